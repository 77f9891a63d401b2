/*
 * Runs one match on screen. The arguments carry the game (its logos and players), the first round
 * and the match id. Each RoundObject from the ActionQueue listeners redraws the round number,
 * scores and answer buttons and restarts a per-second countdown. A tap sends the round's single
 * answer with its elapsed time through InviteLinkAction. The flags answered, finished and
 * connectionLost decide what taps and socket events may still do, and close() resets the user to
 * IDLE and pops this fragment's back stack entry. Listeners live from onCreateView to
 * onDestroyView.
 */
package com.telvevel.logocore.views.multiplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvevel.logocore.helpers.FileUtils;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.helpers.socket.InviteLinkAction;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.GameObject;
import com.telvevel.logocore.models.socket.LoadingObject;
import com.telvevel.logocore.models.socket.LogoObject;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.socket.MatchJoinedObject;
import com.telvevel.logocore.models.socket.MatchNotJoinedObject;
import com.telvevel.logocore.models.socket.OpponentBusyObject;
import com.telvevel.logocore.models.socket.RoundObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.multiplayer.dialogs.ExitConfirmDialog;
import com.telvevel.logocore.views.multiplayer.dialogs.MessageDialogFragment;

import java.io.File;
import java.util.ArrayList;

import app.resources.ColorIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * The multiplayer game: each round shows one logo and its answer options; the first answer given
 * is sent to the server, which sends the next round (with the scores so far) or the end of the
 * match. Back asks before leaving the match.
 */
public class MultiplayerFragment extends Fragment
        implements ActionQueue.MatchListener, ActionQueue.MatchEventListener, ActionQueue.ConnectionListener {
    /**
     * Also the key used to remove all three ActionQueue registrations in onDestroyView.
     */
    private static final String TAG = MultiplayerFragment.class.getSimpleName();

    private static final String ARG_GAME = "game";
    private static final String ARG_ROUND = "round";
    private static final String ARG_MATCH_ID = "match_id";
    private static final String ARG_LINK_SHARED = "link_shared";

    private GameObject game;
    private String matchId;
    /**
     * The round on screen. It outlives the view, so onCreateView redraws it instead of the
     * starting round from the arguments.
     */
    private RoundObject round;
    /**
     * answered blocks a second answer in the same round. finished blocks rounds, answers and the
     * exit confirmation once the match has ended or been cancelled. connectionLost is set by
     * connection errors and cleared on reconnect.
     */
    private boolean answered;
    private boolean finished;
    private boolean connectionLost;
    /**
     * Taken from elapsedRealtime, so the answer time sent is not affected by changes to the wall
     * clock.
     */
    private long roundStartedAt;
    private int secondsLeft;
    /**
     * Bound to the looper of the thread that creates the fragment, and drives the countdown. All
     * pending ticks are cleared before each new timer and when the view goes.
     */
    private final Handler timerHandler = new Handler();

    private TextView roundText;
    private TextView timerText;
    private TextView myNameText;
    private TextView myScoreText;
    private TextView opponentNameText;
    private TextView opponentScoreText;
    private ImageView logoImage;
    private LinearLayout optionsLayout;
    private TextView resultText;
    private View closeButton;

    public static Fragment newInstance(GameObject game, RoundObject round, String matchId, boolean linkShared) {
        MultiplayerFragment fragment = new MultiplayerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_GAME, game);
        args.putSerializable(ARG_ROUND, round);
        args.putString(ARG_MATCH_ID, matchId);
        args.putBoolean(ARG_LINK_SHARED, linkShared);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registered with this fragment as lifecycle owner, so it handles back only while the fragment
     * is started. After the match, back closes at once. During the match it asks for confirmation
     * first, and while state is saved the press is swallowed.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (finished) {
                close();
            } else if (!getChildFragmentManager().isStateSaved()) {
                ExitConfirmDialog.newInstance().show(getChildFragmentManager(), ExitConfirmDialog.class.getSimpleName());
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets the arguments. The round argument is read later, in onCreateView, and
        // only when no round is kept.
        game = (GameObject) getArguments().getSerializable(ARG_GAME);
        matchId = getArguments().getString(ARG_MATCH_ID);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
        Analytics.logEvent(getActivity(), "mp_game_start", "link_shared", String.valueOf(getArguments().getBoolean(ARG_LINK_SHARED)));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_mp_game, container, false);
        roundText = view.findViewById(IdRes.game_round_text);
        timerText = view.findViewById(IdRes.game_timer_text);
        myNameText = view.findViewById(IdRes.game_my_name);
        myScoreText = view.findViewById(IdRes.game_my_score);
        opponentNameText = view.findViewById(IdRes.game_opponent_name);
        opponentScoreText = view.findViewById(IdRes.game_opponent_score);
        logoImage = view.findViewById(IdRes.game_logo_image);
        optionsLayout = view.findViewById(IdRes.game_options);
        resultText = view.findViewById(IdRes.game_result_text);
        closeButton = view.findViewById(IdRes.game_close_button);
        closeButton.setOnClickListener(v -> close());

        User user = User.getInstance();
        if (user != null) {
            // The user is marked IN_MATCH each time a view is built; close() sets the state back
            // to IDLE.
            user.setMpUserState(User.MPUserState.IN_MATCH);
            myNameText.setText(user.getName());
        }
        MPPlayer opponent = MPPlayer.getSingleOpponent(game.getPlayers());
        opponentNameText.setText(opponent != null ? opponent.getName() : "");

        // Registration is tied to the view: onDestroyView removes all three, and each socket
        // callback also checks getView().
        ActionQueue.getInstance().addMatchListener(TAG, this);
        ActionQueue.getInstance().addEventListener(TAG, this);
        ActionQueue.getInstance().addConnectionListener(TAG, this);

        // round is cleared before redrawing because showRound skips any round whose number is not
        // higher than the current one. For example, redrawing round 3 while round is still 3 would
        // otherwise be skipped.
        RoundObject current = round != null ? round : (RoundObject) getArguments().getSerializable(ARG_ROUND);
        round = null;
        showRound(current);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timerHandler.removeCallbacksAndMessages(null);
        ActionQueue.getInstance().removeMatchListener(TAG);
        ActionQueue.getInstance().removeEventListener(TAG);
        ActionQueue.getInstance().removeConnectionListener(TAG);
    }

    /**
     * Scores map player ids to points. A null id, or an id missing from the map, scores 0.
     */
    private int scoreOf(RoundObject round, String playerId) {
        Integer score = playerId == null ? null : round.getScores().get(playerId);
        return score != null ? score : 0;
    }

    private void showRound(RoundObject next) {
        // Ignored: null, anything after the match has ended, and rounds not newer than the one
        // shown. For example, a late round 2 arriving after round 3 is dropped, so duplicate or
        // out-of-order messages cannot rewind the screen.
        if (next == null || finished || (round != null && next.getRound() <= round.getRound())) {
            return;
        }
        round = next;
        answered = false;
        ArrayList<LogoObject> logos = game.getLogos();
        // The total is the number of logos in the game. For example, round 2 of a 10-logo game
        // fills [round] with 2 and [rounds] with 10.
        roundText.setText(ResourceUtils.getString(ResourceIds.game_round_format)
                .replace("[round]", String.valueOf(next.getRound()))
                .replace("[rounds]", String.valueOf(logos.size())));
        User user = User.getInstance();
        MPPlayer opponent = MPPlayer.getSingleOpponent(game.getPlayers());
        myScoreText.setText(String.valueOf(scoreOf(next, user != null ? user.getId() : null)));
        opponentScoreText.setText(String.valueOf(scoreOf(next, opponent != null ? opponent.getId() : null)));

        // The old buttons are removed before the index check, so a round with an out-of-range logo
        // index shows its number and scores but no options, image change or timer.
        optionsLayout.removeAllViews();
        if (next.getLogoIndex() < 0 || next.getLogoIndex() >= logos.size()) {
            return;
        }
        final LogoObject logo = logos.get(next.getLogoIndex());
        showImage(logo.getQuestionImageUrl());
        for (final String option : logo.getOptions()) {
            LButton button = (LButton) LayoutInflater.from(getContext()).inflate(LayoutRes.item_mp_answer, optionsLayout, false);
            button.setText(option);
            button.setOnClickListener(v -> answer(logo, option, (LButton) v));
            optionsLayout.addView(button);
        }
        // Timing starts after the buttons are added; the elapsed time sent with an answer is
        // measured from here.
        roundStartedAt = SystemClock.elapsedRealtime();
        startTimer(next.getDuration());
    }

    /**
     * The image the matchmaking panel stored, or the server's copy.
     */
    private void showImage(String url) {
        if (url == null || url.isEmpty()) {
            logoImage.setImageDrawable(null);
            return;
        }
        // A local copy is used when it exists as a file and decodes. Otherwise
        // AppUtils.displayImage loads the URL with a transparent placeholder.
        String path = FileUtils.getLocalImagePath(url);
        Bitmap bitmap = path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap != null) {
            logoImage.setImageBitmap(bitmap);
        } else {
            AppUtils.displayImage(url, logoImage, android.R.color.transparent);
        }
    }

    private void startTimer(int seconds) {
        // Pending ticks are removed so only one countdown runs. A duration of 0 or less shows no
        // timer and never disables the options.
        timerHandler.removeCallbacksAndMessages(null);
        secondsLeft = seconds;
        timerText.setText(seconds > 0 ? String.valueOf(seconds) : "");
        if (seconds <= 0) {
            return;
        }
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ticks every 1000 ms and posts itself again while time remains. For example, a
                // 10-second round shows 9 after the first tick and disables the options at 0, ten
                // ticks in.
                secondsLeft--;
                timerText.setText(String.valueOf(Math.max(0, secondsLeft)));
                if (secondsLeft > 0) {
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // Time is up: the round counts as not answered.
                    setOptionsEnabled(false);
                }
            }
        }, 1000);
    }

    private void setOptionsEnabled(boolean enabled) {
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            optionsLayout.getChildAt(i).setEnabled(enabled);
        }
    }

    private void answer(LogoObject logo, String option, LButton button) {
        if (answered || finished) {
            return;
        }
        answered = true;
        timerHandler.removeCallbacksAndMessages(null);
        setOptionsEnabled(false);
        // Case is ignored when matching the logo's answer. Only the tapped button is recoloured:
        // status_online for a match, status_busy otherwise.
        boolean correct = option.equalsIgnoreCase(logo.getAnswer());
        button.setTextColor(ResourceUtils.getColor(correct ? ColorIds.status_online : ColorIds.status_busy));
        if (logo.getAnswerImageUrl() != null && !logo.getAnswerImageUrl().isEmpty()) {
            showImage(logo.getAnswerImageUrl());
        }
        // Sent once per round, with the round number and the milliseconds elapsed since the round
        // began.
        InviteLinkAction.sendAnswer(matchId, round.getRound(), option, SystemClock.elapsedRealtime() - roundStartedAt);
    }

    private void showResult(MatchFinishedObject matchFinished) {
        // Setting finished stops later rounds and answers, and makes back close directly.
        finished = true;
        timerHandler.removeCallbacksAndMessages(null);
        setOptionsEnabled(false);
        resultText.setText(matchFinished.getUserGameResultMessage());
        resultText.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Back to the screen the game was started from; the user is free for new matches.
     */
    private void close() {
        User user = User.getInstance();
        if (user != null) {
            user.setMpUserState(User.MPUserState.IDLE);
        }
        // Popping is skipped while state is saved, where a pop would throw; the user state is
        // reset either way. The inclusive pop by this class's simple name removes that back stack
        // entry and every entry above it.
        if (getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStack(MultiplayerFragment.class.getSimpleName(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Confirmed in ExitConfirmDialog: the match is given up.
     */
    public void leaveMultiplayer() {
        // A finished match needs no leave message; the local close happens in both cases.
        if (!finished) {
            InviteLinkAction.leaveMatch(matchId);
        }
        close();
    }

    /**
     * The connection message was closed: without a connection the match cannot go on.
     */
    public void onMessageDialogClosed() {
        // Closes only when the connection is still lost. If it came back before the dialog was
        // closed, the match stays open.
        if (connectionLost && !finished) {
            close();
        }
    }

    // ------------------------------ socket ------------------------------ //

    @Override
    public void onRound(RoundObject next) {
        // Rounds that arrive without a view are dropped; a later round redraws the screen.
        if (getView() != null) {
            showRound(next);
        }
    }

    @Override
    public void onMatchFinished(MatchFinishedObject matchFinished) {
        // Only a finish whose opponent match id equals this match id ends the game; results of
        // other matches are ignored.
        if (getView() != null && matchFinished.getOpponentMatch() != null
                && matchFinished.getOpponentMatch().getId() != null
                && matchFinished.getOpponentMatch().getId().equals(matchId)) {
            showResult(matchFinished);
        }
    }

    @Override
    public void onMatchCancelled(MatchCancelObject matchCancel) {
        // Ends the match the same way showResult does, but with the opponent-left message. A
        // cancel for another match id, or one arriving after the finish, is ignored.
        if (getView() != null && !finished && matchCancel.getMatch() != null && matchId != null
                && matchId.equals(matchCancel.getMatch().getId())) {
            finished = true;
            timerHandler.removeCallbacksAndMessages(null);
            setOptionsEnabled(false);
            resultText.setText(ResourceUtils.getString(ResourceIds.opponent_left_message));
            resultText.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConnectionError(Object... args) {
        // The flag is set even without a view, so a later dialog close still knows the link
        // dropped. At most one message dialog is shown, and none while state is saved.
        connectionLost = true;
        if (getView() != null && !finished && !getChildFragmentManager().isStateSaved()
                && getChildFragmentManager().findFragmentByTag(MessageDialogFragment.class.getSimpleName()) == null) {
            AchievementDialogs.showMessage(getChildFragmentManager(), ResourceUtils.getString(ResourceIds.connection_error));
        }
    }

    @Override
    public void onDisconnected(Object... args) {
        onConnectionError(args);
    }

    @Override
    public void onConnected(Object... args) {
        // Clearing the flag lets the match continue when the message dialog is closed later.
        connectionLost = false;
    }

    /**
     * Socket events that do not concern a running match are ignored here.
     */
    @Override
    public void onServerMessage(ServerMessage serverMessage) {
    }

    @Override
    public void onMatchInvite(MatchInviteObject matchInvite) {
    }

    @Override
    public void onMatchJoined(MatchJoinedObject matchJoined) {
    }

    @Override
    public void onMatchNotJoined(MatchNotJoinedObject matchNotJoined) {
    }

    @Override
    public void onLoading(LoadingObject loading) {
    }

    @Override
    public void onOpponentBusy(OpponentBusyObject opponentBusy) {
    }
}
