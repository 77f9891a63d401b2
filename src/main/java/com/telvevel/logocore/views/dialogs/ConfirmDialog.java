/*
 * Shows a two-button confirmation: confirm asks the parent PacksFragment to retry a pack with the
 * source "dialog" and then closes, and cancel only closes.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.views.PacksFragment;

import app.resources.IdRes;
import app.resources.LayoutRes;

public class ConfirmDialog extends BaseDialogFragment {
  private PacksFragment parentCallback;

  public static ConfirmDialog newInstance() {
    return new ConfirmDialog();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Assign parent callback
    parentCallback = (PacksFragment) getParentFragment();

    View root = inflater.inflate(LayoutRes.dialog_confirm, container, false);

    TextView confirm = root.findViewById(IdRes.confirmButton);
    TextView cancel = root.findViewById(IdRes.cancelButton);

    cancel.setOnClickListener(v -> dismissAllowingStateLoss());
    confirm.setOnClickListener(v -> {

      // The parent is read when the view is created, and it is null when the dialog is not nested
      // in a fragment; in that case confirm still dismisses but retries nothing.
      if (parentCallback != null) {
        parentCallback.retryPack("dialog");
      }

      dismissAllowingStateLoss();
    });

    return root;
  }
}
