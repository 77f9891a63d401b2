/*
 * Asks the player to confirm leaving multiplayer in a full-screen dialog. The back text only
 * dismisses it. The other button calls leaveMultiplayer on the parent when that parent is a
 * MultiplayerFragment, then dismisses either way. Building the view also logs the exit-dialog
 * screen to analytics.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.views.dialogs.BaseDialogFragment;
import com.telvevel.logocore.views.multiplayer.MultiplayerFragment;

import app.resources.LayoutRes;
import app.resources.EventRes;
import app.resources.IdRes;

public class ExitConfirmDialog extends BaseDialogFragment {

    public static ExitConfirmDialog newInstance() {
        return new ExitConfirmDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullScreen(true);

        final View view = inflater.inflate(LayoutRes.dialog_exit_confirm, container, false);
        final TextView title = view.findViewById(IdRes.h2);
        final TextView text = view.findViewById(IdRes.clear_input);
        final TextView back = view.findViewById(IdRes.back);
        final TextView logout = view.findViewById(IdRes.delete_list);

        // Dismissing with state loss allowed keeps a late click after state saving from throwing.
        back.setOnClickListener(v -> {
            ExitConfirmDialog.this.dismissAllowingStateLoss();
        });

        logout.setOnClickListener(v -> {
            Fragment fragment = getParentFragment();
            // With any other parent, or none, the button just closes the dialog without leaving.
            if (fragment instanceof MultiplayerFragment) {
                ((MultiplayerFragment) fragment).leaveMultiplayer();
            }
            ExitConfirmDialog.this.dismissAllowingStateLoss();
        });
        // Logged each time the view is created, so a recreated dialog counts as another open.
        Analytics.getInstance().logScreen(EventRes.exit_dialog_open);
        return view;
    }
}
