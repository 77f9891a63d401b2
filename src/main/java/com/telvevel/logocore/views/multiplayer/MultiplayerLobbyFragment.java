/*
 * Hosts the multiplayer home screen and its stack of child fragments, and passes socket match
 * events on to the match list. The listener is registered with the ActionQueue singleton under TAG
 * in onCreate and removed in onDestroy, and the socket is connected in every onStart. The factory
 * methods pack the lobby mode, invite and sender into the arguments. openLobby reads them back
 * once, from onResume, guarded by lobbyOpened, which survives recreation through the saved state.
 * Event callbacks reach MatchesFragment only while it is added and has a view; otherwise the event
 * is dropped, except server messages, which fall back to a dialog.
 */
package com.telvevel.logocore.views.multiplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.MainFragment;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.SettingsDialogFragment;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The multiplayer home: a bar with settings and exit above the user's matches (MatchesFragment,
 * in fragment_container, where the game screen and the history also go). It keeps the socket
 * connected while shown and routes the server's invites, finished and cancelled matches and
 * messages to the match list. Opened for a lobby mode, an invite or a sender, it starts the
 * matching panel once.
 */
public class MultiplayerLobbyFragment extends Fragment implements ActionQueue.MatchEventListener {
    /**
     * Also the key under which this fragment is registered in ActionQueue, so the add in onCreate
     * and the remove in onDestroy must use the same string.
     */
    public static final String TAG = MultiplayerLobbyFragment.class.getSimpleName();

    private static final String ARG_LOBBY = "lobby";
    private static final String ARG_INVITE = "invite";
    private static final String ARG_SENDER = "sender";
    private static final String STATE_LOBBY_OPENED = "lobby_opened";

    /**
     * Set once openLobby has run and saved in onSaveInstanceState, so a recreated fragment does
     * not show the panel a second time.
     */
    private boolean lobbyOpened;

    public static MultiplayerLobbyFragment create() {
        return new MultiplayerLobbyFragment();
    }

    /**
     * Opens the lobby and the join panel of the invite.
     */
    public static MultiplayerLobbyFragment forInvite(MatchInviteObject invite) {
        MultiplayerLobbyFragment fragment = new MultiplayerLobbyFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOBBY, MatchPanelFragment.MultiplayerLobby.JOIN_FRIEND_MATCH);
        args.putSerializable(ARG_INVITE, invite);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the lobby and then: a random match search, or the new-game screen to pick a friend.
     */
    public static MultiplayerLobbyFragment forLobby(MatchPanelFragment.MultiplayerLobby lobby) {
        MultiplayerLobbyFragment fragment = new MultiplayerLobbyFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LOBBY, lobby);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the lobby and a match against the player who sent the invitation (a rematch).
     */
    public static MultiplayerLobbyFragment forLobbyWithSender(MatchPanelFragment.MultiplayerLobby lobby, MPPlayer sender) {
        MultiplayerLobbyFragment fragment = forLobby(lobby);
        // forLobby always sets a Bundle, so getArguments is non-null here.
        fragment.getArguments().putSerializable(ARG_SENDER, sender);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh fragment starts with false; a recreated one takes the saved flag.
        lobbyOpened = savedInstanceState != null && savedInstanceState.getBoolean(STATE_LOBBY_OPENED);
        // The listener stays registered from creation until onDestroy, including while the
        // fragment is stopped; the handlers below decide whether an event can be shown.
        ActionQueue.getInstance().addEventListener(TAG, this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_multiplayer, container, false);
        view.findViewById(IdRes.mp_settings_button).setOnClickListener(v -> {
            // DialogFragment.show commits a transaction, which throws IllegalStateException once
            // the state is saved, so the tap is ignored then.
            if (!getChildFragmentManager().isStateSaved()) {
                SettingsDialogFragment.newInstance().show(getChildFragmentManager(), SettingsDialogFragment.class.getSimpleName());
            }
        });
        view.findViewById(IdRes.mp_exit_button).setOnClickListener(v -> exitMultiplayer());
        view.findViewById(IdRes.mp_random_button).setOnClickListener(v -> findRandomMatch());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The match list is the first screen of the container; the game and the history go on
        // top of it.
        if (getChildFragmentManager().findFragmentById(IdRes.fragment_container) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(IdRes.fragment_container, MatchesFragment.newInstance(), MatchesFragment.TAG)
                    .commitNow();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This class closes the connection only in exitMultiplayer, not on stop.
        ActionQueue.getInstance().connect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the call, so a mode that ends up showing nothing still counts as
        // opened and is not retried.
        if (!lobbyOpened) {
            lobbyOpened = true;
            openLobby();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LOBBY_OPENED, lobbyOpened);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionQueue.getInstance().removeEventListener(TAG);
    }

    /**
     * The panel (or new-game screen) the fragment was opened for, shown over the match list.
     */
    private void openLobby() {
        Bundle args = getArguments();
        // create() sets no arguments, so the plain lobby shows only the match list.
        if (args == null || args.getSerializable(ARG_LOBBY) == null) {
            return;
        }
        MatchPanelFragment.MultiplayerLobby lobby = (MatchPanelFragment.MultiplayerLobby) args.getSerializable(ARG_LOBBY);
        MatchInviteObject invite = (MatchInviteObject) args.getSerializable(ARG_INVITE);
        MPPlayer sender = (MPPlayer) args.getSerializable(ARG_SENDER);
        FragmentManager fm = getChildFragmentManager();
        String panelTag = MatchPanelFragment.class.getSimpleName();
        // JOIN_FRIEND_MATCH prefers the invite and falls back to a rematch with the sender.
        // CREATE_FRIEND_MATCH without a sender shows the invite share dialog. A mode whose invite
        // or sender is missing shows nothing.
        switch (lobby) {
            case FIND_RANDOM_MATCH:
                MatchPanelFragment.newRandomMatchInstance().show(fm, panelTag);
                break;
            case JOIN_FRIEND_MATCH:
                if (invite != null) {
                    MatchPanelFragment.newJoinInstance(invite).show(fm, panelTag);
                } else if (sender != null) {
                    MatchPanelFragment.newRematchInstance(sender).show(fm, panelTag);
                }
                break;
            case OPPONENT_REMATCH:
                if (sender != null) {
                    MatchPanelFragment.newRematchInstance(sender).show(fm, panelTag);
                }
                break;
            case CREATE_FRIEND_MATCH:
                if (sender != null) {
                    MatchPanelFragment.newRematchInstance(sender).show(fm, panelTag);
                } else {
                    AchievementDialogs.showInviteShare(fm);
                }
                break;
        }
    }

    /**
     * A match against a random opponent: the main menu opens the lobby again for the search, in
     * place of this one; the standalone app, without a main menu, opens the search panel here.
     */
    private void findRandomMatch() {
        // getFragmentManager is the manager holding this fragment, where the MainFragment is
        // looked up by its tag.
        Fragment main = getFragmentManager().findFragmentByTag(MainFragment.TAG);
        if (main instanceof MainFragment) {
            // This lobby is popped first, so the lobby that MainFragment opens for the search
            // replaces it rather than stacking on top of it.
            getFragmentManager().popBackStack();
            ((MainFragment) main).openMultiplayerLobby(MatchPanelFragment.MultiplayerLobby.FIND_RANDOM_MATCH);
        } else {
            MatchPanelFragment.newRandomMatchInstance().show(getChildFragmentManager(), MatchPanelFragment.class.getSimpleName());
        }
    }

    @Nullable
    private MatchesFragment getMatchesFragment() {
        // getChildFragmentManager throws when the fragment is not attached, so events that arrive
        // then are dropped here.
        if (!isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(MatchesFragment.TAG);
        // When the history or game screen replaces MatchesFragment on the back stack, it stays in
        // the manager but its view is destroyed; the view check drops events it could not draw.
        if (fragment instanceof MatchesFragment && fragment.getView() != null) {
            return (MatchesFragment) fragment;
        }
        return null;
    }

    @Override
    public void onMatchInvite(MatchInviteObject matchInvite) {
        MatchesFragment matches = getMatchesFragment();
        if (matches != null) {
            matches.onMatchInvite(matchInvite);
        }
    }

    @Override
    public void onMatchFinished(MatchFinishedObject matchFinished) {
        MatchesFragment matches = getMatchesFragment();
        if (matches != null) {
            matches.onMatchFinished(matchFinished);
        }
    }

    @Override
    public void onMatchCancelled(MatchCancelObject matchCancel) {
        MatchesFragment matches = getMatchesFragment();
        if (matches != null) {
            matches.onMatchCancelled(matchCancel);
        }
    }

    @Override
    public void onServerMessage(ServerMessage serverMessage) {
        MatchesFragment matches = getMatchesFragment();
        if (matches != null) {
            matches.onServerMessage(serverMessage);
        } else if (isAdded() && !getChildFragmentManager().isStateSaved()) {
            AchievementDialogs.showServerMessage(getChildFragmentManager(), serverMessage);
        }
    }

    /**
     * Leaves multiplayer: the socket is closed and the screen below comes back (the standalone
     * multiplayer activity closes).
     */
    public void exitMultiplayer() {
        User user = User.getInstance();
        // User.getInstance may return null; then only the state change is skipped.
        if (user != null) {
            user.setMpUserState(User.MPUserState.IDLE);
        }
        // The socket is closed before the screen goes away, even when no activity is attached.
        ActionQueue.getInstance().disconnect();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // In the standalone MPMainActivity the whole activity closes; elsewhere this lobby is
        // popped from its parent's back stack, unless that state is already saved.
        if (activity instanceof MPMainActivity) {
            activity.finish();
        } else if (getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStack();
        }
    }
}
