/*
 * A LogoViewHolder subclass that adds no code: its only constructor forwards the activity, page
 * view and owning LogoPagerFragment to LogoViewHolder unchanged.
 */
package com.telvevel.logocore.views;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.views.adapters.LogoViewHolder;

/**
 * A logo page shown on its own in a fragment rather than as one page of a pack. It works like the
 * pack pages, except that it offers no next-hint or reveal buttons (only clues and sharing).
 */
public class FragmentLogoViewHolder extends LogoViewHolder {

    public FragmentLogoViewHolder(FragmentActivity activity, View view, LogoPagerFragment fragment) {
        super(activity, view, fragment);
    }
}
