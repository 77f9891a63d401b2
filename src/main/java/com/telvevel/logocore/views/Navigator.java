/*
 * Keeps shown panels in an ArrayDeque used as a stack: peek gives the newest, pop removes it from
 * the deque and from its parent view, and clear pops until empty and then drops the PromoManager
 * listener.
 */
package com.telvevel.logocore.views;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

import crosspromo.client.api.PromoManager;

/**
 * The panels laid over the host activity's screens, such as cross-promotion panels, newest on
 * top. Back closes the top panel before the activity handles it; taps on a promoted app in a panel
 * are reported to the listener.
 */
public class Navigator {

    private final ArrayDeque<View> panels = new ArrayDeque<>();
    private PromoManager.Listener listener;

    public void setListener(PromoManager.Listener listener) {
        this.listener = listener;
    }

    /**
     * The top panel, or null when none is shown.
     */
    public View peek() {
        return panels.peek();
    }

    /**
     * Closes the top panel.
     */
    public void pop() {
        View panel = panels.poll();
        // A panel that is already detached is only dropped from the stack.
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
    }

    /**
     * Closes every panel and forgets the listener.
     */
    public void clear() {
        while (!panels.isEmpty()) {
            pop();
        }
        listener = null;
    }
}
