/*
 * Base for dialogs that act on a logo page through a LogoViewHolder, which is handed in by setter
 * after construction.
 */
package com.telvevel.logocore.views.dialogs;

import com.telvevel.logocore.views.adapters.LogoViewHolder;

/**
 * A dialog acting on one logo page. The holder is not saved with the fragment, so a dialog
 * re-created by the system has none.
 */
public abstract class LogoDialogFragment extends BaseDialogFragment {

  protected LogoViewHolder logoViewHolder;

  public void setLogoViewHolder(LogoViewHolder logoViewHolder) {
    this.logoViewHolder = logoViewHolder;
  }
}
