package com.telvevel.logocore.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.c_2;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

import i.a.n.a;

/**
 * Positive button of the first dialog. It opens a second, final dialog instead of resetting.
 */
final class ResetConfirmListener implements DialogInterface.OnClickListener {
    final c_2 activity;
    final a callback;

    ResetConfirmListener(c_2 activity, a confimCallback) {
        this.activity = activity;
        callback = confimCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        String confirmMessage = activity.getString(ResourceIds.resetFinalMessage);
        String yes = String.format(ResourceUtils.getString2(ResourceIds.resetFinalButtonFormat), ResourceUtils.getString2(ResourceIds.resetTargetLabel));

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
