/*
 * Handles the positive button of the first reset confirmation by opening a second, final
 * confirmation dialog. It carries the activity and disposables on to SecondConfirmListener, which
 * starts the reset. Cancelling at either dialog leaves everything untouched.
 */
package com.telvevel.logocore.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

import io.reactivex.disposables.CompositeDisposable;

final class ResetConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Read by SecondConfirmListener to start the reset against this activity.
     */
    final FragmentActivity activity;
    final CompositeDisposable disposables;

    ResetConfirmListener(FragmentActivity activity, CompositeDisposable disposables) {
        this.activity = activity;
        this.disposables = disposables;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The final dialog has its own title, message and button texts, with the button label
        // built the same way as the first dialog's.
        String confirmMessage = activity.getString(ResourceIds.resetFinalMessage);
        String yes = String.format(ResourceUtils.getString(ResourceIds.resetFinalButtonFormat), ResourceUtils.getString(ResourceIds.resetTargetLabel));

        new AlertDialog.Builder(activity)
                .setTitle(ResourceIds.resetFinalTitle)
                .setMessage(confirmMessage)
                .setPositiveButton(yes, new SecondConfirmListener(this))
                .setNegativeButton(ResourceIds.resetFinalCancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
