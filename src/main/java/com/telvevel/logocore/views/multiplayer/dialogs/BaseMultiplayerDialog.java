package com.telvevel.logocore.views.multiplayer.dialogs;

import com.telvevel.logocore.views.dialogs.BaseDialogFragment;

/**
 * Base of the multiplayer screens shown as full-screen dialogs (the new-game / invite screen).
 */
public abstract class BaseMultiplayerDialog extends BaseDialogFragment {
}
