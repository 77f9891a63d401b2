/*
 * A two-button confirmation built on the shared hint_dialog layout. newInstance hands it the
 * LogoViewHolder. OK calls revealAnswer on that holder and then dismisses, while Cancel only
 * dismisses.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.LogoViewHolder;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * Confirms revealing the answer of a logo; OK calls revealAnswer on the holder.
 */
public class RevealDialog extends LogoDialogFragment {

  public static final String TAG = RevealDialog.class.getSimpleName();

  public static RevealDialog newInstance(LogoViewHolder logoViewHolder) {
    RevealDialog dialog = new RevealDialog();
    dialog.setLogoViewHolder(logoViewHolder);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Re-created by the system without a holder: nothing to reveal.
    if (logoViewHolder == null) {
      dismissAllowingStateLoss();
      // Returning null gives the fragment no view; the dismiss requested just before removes it.
      return null;
    }

    View root = inflater.inflate(LayoutRes.hint_dialog, container, false);
    TextView message = root.findViewById(IdRes.dialog_message);
    message.setText(ResourceUtils.getString(ResourceIds.reveal_dialog_message));

    root.findViewById(IdRes.dialog_cancel_button).setOnClickListener(v -> dismissAllowingStateLoss());
    root.findViewById(IdRes.dialog_ok_button).setOnClickListener(v -> {
      // The holder is checked again at click time, because the public setLogoViewHolder can
      // replace it with null after the view was built.
      if (logoViewHolder != null) {
        logoViewHolder.revealAnswer();
      }
      dismissAllowingStateLoss();
    });
    return root;
  }
}
