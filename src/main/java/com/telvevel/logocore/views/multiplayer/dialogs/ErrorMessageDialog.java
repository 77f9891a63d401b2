/*
 * Shows a server-sent error in a dialog that cannot be cancelled. newInstance stores the
 * ServerMessage in the fragment arguments under "message", and onCreateView reads it back to fill
 * the title and body. Both the action text and the close icon dismiss the dialog. When the
 * message's action is "exitMp", they first ask a MultiplayerLobbyFragment parent to leave
 * multiplayer. For code 1011, the action text also opens the market page for the configured
 * package.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.views.multiplayer.MultiplayerLobbyFragment;

import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.ResStyle;
import app.resources.IdRes;

public class ErrorMessageDialog extends BaseMessageDialog {

    /**
     * The message goes into the arguments Bundle rather than a field, so it survives the fragment
     * being recreated. onCreateView reads it back from getArguments().
     */
    public static ErrorMessageDialog newInstance(ServerMessage message) {
        final ErrorMessageDialog fragment = new ErrorMessageDialog();
        Bundle args = new Bundle();
        args.putSerializable("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, ResStyle.dialog_theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        dialog = getDialog();
        // Together with setCancelable(false), outside taps and the back key leave the dialog open,
        // so it closes only through the two click listeners below.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        final View view = inflater.inflate(LayoutRes.dialog_error_message, container,false);
        final TextView title = view.findViewById(IdRes.h2);
        final TextView message = view.findViewById(IdRes.clear_input);
        final TextView actionText = view.findViewById(IdRes.actionText);
        final LImageView imageButton = view.findViewById(IdRes.close);
        // Requires the fragment to come from newInstance, which is what puts the "message"
        // argument in place.
        final ServerMessage serverMessage = (ServerMessage) getArguments().getSerializable("message");
        message.setText(serverMessage.getMessage());
        title.setText(serverMessage.getTitle());
        // Only code 1011 relabels the action text; for any other code the layout's own label
        // stays.
        if (serverMessage.getCode() == 1011) {
            actionText.setText(ResourceUtils.getString(ResourceIds.update));
        }
        // Computed once when the view is built; getAction() must return a non-null string here.
        final boolean shouldExitGame = serverMessage.getAction().equals("exitMp");
        actionText.setOnClickListener(v -> {
            // For code 1011 the market page opens first, then the exit check runs, and the dialog
            // closes last.
            if (serverMessage.getCode() == 1011) {
                AppUtils.openMarket(getContext(), Config.getPackageName());
            }
            if (shouldExitGame) {
                notifyParentExit();
            }
            closeDialog();
        });
        imageButton.setOnClickListener(v -> {
            if (shouldExitGame) {
                notifyParentExit();
            }
            closeDialog();
        });
        return view;
    }

    private void closeDialog() {
        // Allowing state loss keeps a click that lands after the host saved its state from
        // throwing on dismiss.
        dismissAllowingStateLoss();
    }

    private void notifyParentExit() {
        final Fragment parent = getParentFragment();
        // Only a MultiplayerLobbyFragment parent is notified; otherwise the dialog just closes.
        if (parent instanceof MultiplayerLobbyFragment) {
            ((MultiplayerLobbyFragment) parent).exitMultiplayer();
        }
    }
}
