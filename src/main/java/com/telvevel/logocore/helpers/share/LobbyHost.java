/*
 * Adds the lobby fragment to the activity's container under a tag and checks for it by the same
 * tag. Also shows or hides a single cancelable, indeterminate ProgressDialog, and passes guest
 * logins to the activity's GuestSessionManager. After release the activity is null and every
 * method does nothing.
 */
package com.telvevel.logocore.helpers.share;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.helpers.GuestSessionManager;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.multiplayer.MultiplayerLobbyFragment;

import app.resources.AnimRes;
import app.resources.IdRes;

/**
 * Opens and controls the multiplayer lobby (MultiplayerLobbyFragment) over the single-player screens
 * of its activity, and the loading indicator of the lobby's screens.
 */
public class LobbyHost {

    private static final String TAG = "LobbyHost";

    public interface LobbyHostProvider {
        LobbyHost getLobbyHost();
    }

    private FragmentActivity activity;
    private ProgressDialog loader;

    public LobbyHost(FragmentActivity activity) {
        this.activity = activity;
    }

    public void openLobby() {
        open("main_screen");
    }

    /**
     * Puts the lobby on top of the current screen, with a back stack entry so Back closes it. An
     * open lobby is not opened twice.
     */
    public void open(String source) {
        // Nothing happens after release, or when a fragment with the lobby tag is already added.
        if (activity == null || isAvailable()) return;
        Logger.info(TAG, "Open lobby from " + source);
        // replace removes what the container showed and addToBackStack records that, so popping
        // restores the previous screen. commitAllowingStateLoss lets the commit go through even
        // after the activity saved its state, but the change is then not kept in that state.
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit)
                .replace(IdRes.fragment_container, MultiplayerLobbyFragment.create(), MultiplayerLobbyFragment.TAG)
                .addToBackStack(MultiplayerLobbyFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * True while the lobby is part of the activity.
     */
    public boolean isAvailable() {
        Fragment lobby = getLobby();
        // A fragment found by tag but not added, for example one being removed, does not count.
        return lobby != null && lobby.isAdded();
    }

    /**
     * Shows the loading indicator over the lobby's screens while a login started there runs.
     */
    public void show() {
        // Hiding first keeps at most one dialog; otherwise the reference to the previous one would
        // be lost.
        hide();
        if (activity != null && !activity.isFinishing()) {
            // The dialog has no title or message, is indeterminate and can be cancelled with Back.
            loader = ProgressDialog.show(activity, null, null, true, true);
        }
    }

    /**
     * Hides the loading indicator; the lobby stays.
     */
    public void hide() {
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    public void dismiss() {
        hide();
    }

    /**
     * Starts a guest session for the lobby through the activity's guest session manager.
     */
    public void loginGuest(boolean saveUser) {
        // Does nothing when the activity holds no session manager, has none yet, or after release.
        if (activity instanceof GuestSessionManager.SessionManagerHolder) {
            GuestSessionManager sessionManager = ((GuestSessionManager.SessionManagerHolder) activity).getSessionManager();
            if (sessionManager != null) {
                sessionManager.loginGuest(saveUser);
            }
        }
    }

    public void release() {
        hide();
        activity = null;
    }

    private Fragment getLobby() {
        if (activity == null) return null;
        return activity.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
    }
}
