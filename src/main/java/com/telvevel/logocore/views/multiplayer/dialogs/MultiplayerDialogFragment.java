/*
 * Abstract base for the multiplayer settings-style dialogs that adds nothing but a log tag they
 * share.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import com.telvevel.logocore.views.dialogs.BaseDialogFragment;

/**
 * Base of the multiplayer settings-style dialogs; TAG is their shared log tag.
 */
public abstract class MultiplayerDialogFragment extends BaseDialogFragment {
    /**
     * getSimpleName names this class, so every subclass logs under "MultiplayerDialogFragment" and
     * not under its own name.
     */
    public static final String TAG = MultiplayerDialogFragment.class.getSimpleName();
}
