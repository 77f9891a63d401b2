/*
 * Keeps a weak reference to its activity until release clears it. A second release finds owner
 * null and does nothing, so release may be called more than once.
 */
package com.telvevel.logocore.helpers.session;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity-scoped event hub. It exists from the activity's construction until release, and
 * holds the activity only weakly so it never keeps a destroyed screen alive.
 */
public class EventHub {

    private WeakReference<Activity> owner;

    public EventHub(Activity owner) {
        this.owner = new WeakReference<>(owner);
    }

    public void release() {
        if (owner != null) {
            owner.clear();
            owner = null;
        }
    }
}
