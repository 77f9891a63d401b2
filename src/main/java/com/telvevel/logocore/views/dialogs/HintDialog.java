/*
 * Asks the player to confirm taking the next hint on a logo, with a message chosen by how many
 * hints are already used. newInstance stores that count in the fragment arguments, and
 * onCreateView reads it back to pick the first or second hint message, each with its cost from
 * Config filled in. On OK it records in AppPreferences, in multiple-choice mode only, that the
 * first or second dialog was shown, then advances the hint through the LogoViewHolder and closes.
 * A missing holder closes the dialog and records a non-fatal error before any view is built.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.LogoViewHolder;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

public class HintDialog extends LogoDialogFragment {
    private int usedCount;

    public static final String TAG = HintDialog.class.getSimpleName();

    public static HintDialog newInstance(LogoViewHolder logoViewHolder, int usedCount) {
        HintDialog hintDialog = new HintDialog();
        hintDialog.setLogoViewHolder(logoViewHolder);

        Bundle args = new Bundle();
        args.putInt("usedCount", usedCount);
        hintDialog.setArguments(args);

        return hintDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (logoViewHolder == null) {
            dismissAllowingStateLoss();
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(this + " : LogoViewHolder instance is null"));

            return null;
        }

        Bundle args = getArguments();
        // Defaults to 0 if the key is missing, which selects the first-hint message.
        usedCount = args.getInt("usedCount");

        // Inflate the hint dialog layout for this fragment
        View root = inflater.inflate(LayoutRes.hint_dialog, container, false);
        TextView okay = root.findViewById(IdRes.dialog_ok_button);
        TextView cancel = root.findViewById(IdRes.dialog_cancel_button);


        // Message
        TextView message = root.findViewById(IdRes.dialog_message);
        String messageString = "";

        // E.g. usedCount 1 uses the second message with Config.second_hint_cost filled into
        // [hints_amount]. A count of 2 or more matches neither branch, so the message stays empty.
        if (usedCount == 0) {
            messageString = getActivity().getApplicationContext().getResources()
                    .getString(ResourceIds.first_hint_dialog_message);
            messageString = messageString.replace("[hints_amount]", ""+Config.first_hint_cost);
        } else if (usedCount == 1) {
            messageString = ResourceUtils.getString(ResourceIds.second_hint_dialog_message);
            messageString = messageString.replace("[hints_amount]", ""+Config.second_hint_cost);
        }

        message.setText(messageString);


        cancel.setOnClickListener(view -> dismissAllowingStateLoss());

        okay.setOnClickListener(view -> {

            // Mark one-time first/second hint dialog showed.
            if (Config.multiple_choice_mode) {
                // Only counts 0 and 1 set a flag, matching the two messages above; higher counts
                // still advance the hint but save nothing.
                if (usedCount == 0) {
                    AppPreferences.setFirstHintDialogShown();
                }else if (usedCount == 1) {
                    AppPreferences.setSecondHintDialogShown();
                }
            }

            if (logoViewHolder != null) {
                // Called before the dismiss so the hint is applied even though the dialog closes
                // right after.
                logoViewHolder.advanceHint();
            }

            dismissAllowingStateLoss();
        });



        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and using the state-loss variant keeps it from throwing once
        // state has been saved.
        dismissAllowingStateLoss();
    }
}
