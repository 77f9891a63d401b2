/*
 * Offers free hints for a rewarded video. The message shows Config.hints_per_video in place of
 * [amount]. Cancel just dismisses; OK dismisses and then calls the listener passed to newInstance
 * to start the video.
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
 * Offers a rewarded video for free hints; OK asks the listener to play it.
 */
public class WatchVideoDialog extends BaseDialogFragment {

  public static final String TAG = WatchVideoDialog.class.getSimpleName();

  public interface Listener {
    void onRewardedVideoRequested();
  }

  /**
   * Set only through newInstance and held only in memory. A system re-creation through the
   * no-argument constructor leaves it null.
   */
  private Listener listener;

  public static WatchVideoDialog newInstance(Listener listener) {
    WatchVideoDialog dialog = new WatchVideoDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // The listener is not saved with the fragment: a re-created dialog closes.
    if (listener == null) {
      dismissAllowingStateLoss();
      return null;
    }

    View root = inflater.inflate(LayoutRes.hint_dialog, container, false);
    TextView message = root.findViewById(IdRes.dialog_message);
    message.setText(ResourceUtils.getString(ResourceIds.watch_video_dialog_message)
        .replace("[amount]", "" + Config.hints_per_video));

    root.findViewById(IdRes.dialog_cancel_button).setOnClickListener(v -> dismissAllowingStateLoss());
    root.findViewById(IdRes.dialog_ok_button).setOnClickListener(v -> {
      // Dismissal is requested before the listener runs, so whatever the listener opens appears
      // with this dialog already leaving. The field itself stays set, so the call still goes
      // through.
      dismissAllowingStateLoss();
      listener.onRewardedVideoRequested();
    });
    return root;
  }
}
