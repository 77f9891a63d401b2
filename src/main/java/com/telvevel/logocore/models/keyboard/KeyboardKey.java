/*
 * Wraps a key view and its letter. The constructor installs the view's only click handler, which
 * always calls the typing listener first and then the optional extra listener, so
 * setOnClickListener here adds behaviour without replacing typing.
 */
package com.telvevel.logocore.models.keyboard;

import android.view.View;

/**
 * One letter key of the answer keyboard. A tap types its letter; a listener set with
 * setOnClickListener runs after that (the tutorial uses it to move on).
 */
public class KeyboardKey {

    private final View view;
    private final char letter;
    private boolean used;
    private View.OnClickListener extraListener;

    public KeyboardKey(View view, char letter, final View.OnClickListener typeListener) {
        this.view = view;
        this.letter = letter;
        view.setOnClickListener(v -> {
            typeListener.onClick(v);
            if (extraListener != null) {
                extraListener.onClick(v);
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // Replaces any earlier extra listener; null removes it.
        this.extraListener = listener;
    }

    public char getLetter() {
        return letter;
    }

    public boolean isUsed() {
        return used;
    }

    /** A used key sits in an answer slot and is hidden on the keyboard. */
    public void setUsed(boolean used) {
        this.used = used;
        // INVISIBLE keeps the key's space in the layout, so the other keys do not shift when one
        // is used.
        view.setVisibility(used ? View.INVISIBLE : View.VISIBLE);
    }
}
