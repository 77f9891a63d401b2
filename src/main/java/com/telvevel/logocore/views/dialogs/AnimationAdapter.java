/*
 * Wraps a BaseAdapter in a ListViewAnimations appearance adapter whose rows, on first display,
 * slide up by a quarter of the parent's measured height and fade in at the same time. setListView
 * hands the list to the library.
 */
package com.telvevel.logocore.views.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Wraps a list adapter so that its rows fade in and rise a little as they first appear
 * (ListViewAnimations). The list it animates is set with setListView; timing is set through
 * getViewAnimator().
 */
public class AnimationAdapter extends com.nhaarman.listviewanimations.appearance.AnimationAdapter {

    private static final String TRANSLATION_Y = "translationY";
    private static final String ALPHA = "alpha";

    public AnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    public void setListView(ListView listView) {
        setAbsListView(listView);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {
        // Both animators run together for each row: in a list 800 pixels tall a row starts 200
        // pixels below its place at alpha 0 and ends in place, fully opaque.
        return new Animator[]{
                ObjectAnimator.ofFloat(view, TRANSLATION_Y, parent.getMeasuredHeight() / 4f, 0),
                ObjectAnimator.ofFloat(view, ALPHA, 0, 1)
        };
    }
}
