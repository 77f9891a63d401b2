/*
 * Asks whether to switch offline mode. The message is picked from the current Config.offline_mode:
 * it offers disabling when the mode is on and enabling when it is off. OK toggles the in-memory
 * flag, stores it through AppPreferences, notifies the parent fragment through either or both
 * listener interfaces, then dismisses. Cancel only dismisses.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * Turns offline mode on or off. OK flips and stores the setting, then tells the parent fragment
 * (settings or the packs list) so it can refresh.
 */
public class OfflineModeDialog extends BaseDialogFragment {

  public interface OfflineModeListener {
    void onOfflineModeChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View root = inflater.inflate(LayoutRes.hint_dialog, container, false);
    TextView message = root.findViewById(IdRes.dialog_message);
    message.setText(ResourceUtils.getString(Config.offline_mode
        ? ResourceIds.offline_mode_disable_message : ResourceIds.offline_mode_enable_message));

    root.findViewById(IdRes.dialog_cancel_button).setOnClickListener(v -> dismissAllowingStateLoss());
    root.findViewById(IdRes.dialog_ok_button).setOnClickListener(v -> {
      // The in-memory flag is flipped first, so the stored value and both listeners see the new
      // state.
      Config.offline_mode = !Config.offline_mode;
      AppPreferences.setOfflineMode(Config.offline_mode);
      // A parent implementing both interfaces gets both calls, the offline change first. A parent
      // implementing neither, or no parent at all, gets none.
      if (getParentFragment() instanceof OfflineModeListener) {
        ((OfflineModeListener) getParentFragment()).onOfflineModeChanged();
      }
      if (getParentFragment() instanceof PackListenerHost.PackListener) {
        ((PackListenerHost.PackListener) getParentFragment()).onPacksChanged();
      }
      dismissAllowingStateLoss();
    });
    return root;
  }
}
