package com.telvevel.logocore.helpers;

import android.content.DialogInterface;

class SecondConfirmListener implements DialogInterface.OnClickListener {
    final ResetConfirmListener parent;

    SecondConfirmListener(ResetConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Starts the reset with the activity and disposables held by the first dialog's listener.
        GameResetHelper.resetAccount(parent.activity, parent.disposables);
    }
}
