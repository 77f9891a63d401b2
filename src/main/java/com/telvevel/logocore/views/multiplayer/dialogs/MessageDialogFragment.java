/*
 * Shows one message in a dialog. newInstance stores the text in the arguments, and onCreateView
 * displays it next to a fixed icon. The OK button dismisses the dialog and then tells the parent
 * fragment that it closed.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.views.dialogs.BaseDialogFragment;
import com.telvevel.logocore.views.multiplayer.MultiplayerFragment;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

public class MessageDialogFragment extends BaseDialogFragment {
    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Dismisses first, then notifies the parent. Only a MultiplayerFragment or MatchPanelFragment
     * parent is told. Any other parent gets no callback, and neither does a dialog shown outside a
     * child fragment manager, where there is no parent.
     */
    private void dismissAndNotifyParent(){
        dismissAllowingStateLoss();
        Fragment parent = getParentFragment();
        if(parent instanceof MultiplayerFragment) {
            ((MultiplayerFragment)parent).onMessageDialogClosed();
        }
        else if(parent instanceof MatchPanelFragment) {
            ((MatchPanelFragment)parent).onMessageDialogClosed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reads the value that newInstance stored, so the arguments must already be set.
        String message = getArguments().getString("message");

        final View rootView = inflater.inflate(LayoutRes.dialog_mp_message, container, false);
        ImageView imageView = rootView.findViewById(IdRes.message_image);
        TextView messageText = rootView.findViewById(IdRes.message_text);
        TextView okButton = rootView.findViewById(IdRes.ok_button);
        AppUtils.displayResourceImage(DrawableRes.ic_message, imageView);
        // A null message leaves the layout's own text in place.
        if(message != null) {
            messageText.setText(message);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndNotifyParent();
            }
        });

        return rootView;
    }

}
