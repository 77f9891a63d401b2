package com.telvevel.logocore.views.multiplayer.dialogs;

import com.telvevel.logocore.views.dialogs.BaseDialogFragment;

/**
 * Base of the small multiplayer message dialogs (server messages).
 */
public abstract class BaseMessageDialog extends BaseDialogFragment {
}
