/*
 * Shows a cancelable dialog that tells the player how many hints they received. newInstance stores
 * the count in the fragment arguments, and onCreateView reads it back and picks a singular or
 * plural string. It then puts the count into that string's "[amount]" placeholder and wires a
 * close button.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

public class HintsDialog extends BaseDialogFragment {

  /**
   * Bundle key that newInstance writes and onCreateView reads.
   */
  public static String hintsAmountKey = "hintsAmount";

  private int amount;

  public static HintsDialog newInstance(int amount) {
    Bundle args = new Bundle();
    args.putInt(hintsAmountKey, amount);
    HintsDialog fragment = new HintsDialog();
    fragment.setArguments(args);
    return fragment;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    if (getArguments() != null) {
      // Arguments are restored when the fragment is re-created, so the count is read from them
      // here and not only from the field; without arguments amount stays 0.
      amount = getArguments().getInt(hintsAmountKey);
    }
    getDialog().setCanceledOnTouchOutside(true);
    setCancelable(true);
    View view = inflater.inflate(LayoutRes.hints_dialog, container, false);
    // text
    TextView text = view.findViewById(IdRes.hints_text);
    // Only amount 1 uses the singular string. Any other value, including 0, uses the plural one,
    // so 3 gives the plural text with "[amount]" replaced by "3".
    text.setText(ResourceUtils.getString(amount == 1 ? ResourceIds.hint_received : ResourceIds.hints_received).replace("[amount]", "" + amount));
    // closer
    text = view.findViewById(IdRes.close_button);
    text.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Allows the dismissal even after the host's state has been saved, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
      }
    });
    return view;
  }
}
