/*
 * Shows a one-button message that states how many hints a video gives. The count is read from
 * Config.hints_per_video each time the view is built, and OK only dismisses.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * Explains the free-hint label: a short video gives free hints.
 */
public class FreeHintDialog extends BaseDialogFragment {

  public static final String TAG = FreeHintDialog.class.getSimpleName();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View root = inflater.inflate(LayoutRes.hint_dialog, container, false);
    TextView message = root.findViewById(IdRes.dialog_message);
    // The [amount] placeholder in the string resource is replaced by the count. For example, with
    // hints_per_video 3 the text shows 3 where [amount] stood. Joining with an empty string turns
    // the int into text.
    message.setText(ResourceUtils.getString(ResourceIds.free_hint_dialog_message)
        .replace("[amount]", "" + Config.hints_per_video));

    // Hiding the cancel button of the shared hint_dialog layout leaves OK as the only way out.
    root.findViewById(IdRes.dialog_cancel_button).setVisibility(View.GONE);
    root.findViewById(IdRes.dialog_ok_button).setOnClickListener(v -> dismissAllowingStateLoss());
    return root;
  }
}
