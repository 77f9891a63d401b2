/*
 * Asks the player to confirm using a clue on a logo, then applies it through the LogoViewHolder.
 * The clue number is stored in the fragment arguments by newInstance and read back in
 * onCreateView, and the holder is handed over through setLogoViewHolder. If no holder is present
 * when the view is built, the dialog closes and records a non-fatal error instead of showing
 * anything. Either button closes the dialog, and only OK uses the clue.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.LogoViewHolder;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

public class ClueDialog extends LogoDialogFragment {

    private int clueNumber;

    public static ClueDialog newInstance(LogoViewHolder logoViewHolder, int clueNumber) {
        ClueDialog clueDialog = new ClueDialog();
        clueDialog.setLogoViewHolder(logoViewHolder);

        Bundle args = new Bundle();
        args.putInt("clue_num", clueNumber);
        clueDialog.setArguments(args);

        return clueDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a holder the OK button would have nothing to act on, so the dialog closes and
        // returns null, which gives it no content view.
        if (logoViewHolder == null) {
            dismissAllowingStateLoss();
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(this + " : LogoViewHolder instance is null"));

            return null;
        }

        Bundle args = getArguments();
        // getInt falls back to 0 if the key is missing.
        clueNumber = args.getInt("clue_num");

        // Inflate the clue dialog layout for this fragment
        View root = inflater.inflate(LayoutRes.clue_dialog, container, false);
        TextView okay = root.findViewById(IdRes.dialog_ok_button);
        TextView cancel = root.findViewById(IdRes.dialog_cancel_button);

        TextView message = root.findViewById(IdRes.dialog_message);
        // Fills the message's [object_lower] placeholder with the text of a second string
        // resource.
        message.setText(ResourceUtils.getString(ResourceIds.clue_dialog_message).replace("[object_lower]", ResourceUtils.getString(ResourceIds.object_lower)));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss does not throw if the host's state has already been
                // saved.
                dismissAllowingStateLoss();
            }
        });

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is checked again when clicked; if it is null the dialog just closes.
                if (logoViewHolder != null) {
                    logoViewHolder.useClue(clueNumber);
                }

                dismissAllowingStateLoss();
            }
        });

        return root;
    }
}
