/*
 * Runs the multiplayer matchmaking lobby as a dialog: depending on the "match_type" argument set
 * by the static factories, it starts a random search, creates a friend match or rematch, or joins
 * an invitation. In onCreateView it registers with ActionQueue under one tag, and the server
 * callbacks drive it between a waiting screen, a players ("versus") screen and cancelled or
 * not-joined screens by switching view visibility, with their UI work posted through
 * runOnUiThread. A set of shared boolean flags ties the callbacks and Handler timers together, so
 * the players screen is shown once, full load progress is reported once, and a lobby that has
 * ended ignores later events. When a round arrives it swaps in MultiplayerFragment, plays exit
 * animations and dismisses itself after the longest one. onDestroyView cancels every timer,
 * unregisters the listeners and drops the activity reference, which the callbacks check before
 * doing UI work.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.ImageDownloader;
import com.telvevel.logocore.helpers.ShakeAnimator;
import com.telvevel.logocore.helpers.SoundPlayer;
import com.telvevel.logocore.helpers.share.ActivityHost;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.share.CopyShareHost;
import com.telvevel.logocore.helpers.share.MessengerShare;
import com.telvevel.logocore.helpers.share.WhatsAppSharer;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.helpers.socket.InviteLinkAction;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.EventCache;
import com.telvevel.logocore.models.multiplayer.MPFriend;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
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
import com.telvevel.logocore.models.socket.StatusObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.DiagonalGradientView;
import com.telvevel.logocore.utils.DiagonalView;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.BaseDialogFragment;
import com.telvevel.logocore.views.multiplayer.MatchesFragment;
import com.telvevel.logocore.views.multiplayer.MultiplayerFragment;
import com.telvevel.logocore.views.multiplayer.adapters.PlayerAdapter;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.resources.AnimRes;
import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.ResStyle;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One instance listens for four kinds of ActionQueue events, all registered and removed under
 * listenerTag, so registerListeners and unregisterListeners must stay in step.
 */
public class MatchPanelFragment extends BaseDialogFragment
        implements ActionQueue.MatchListener, ActionQueue.ConnectionListener, ActionQueue.ActionListener, ActionQueue.StatusListener {
    /**
     * Selected once from the "match_type" argument; onCreateView, the back-press handler,
     * showMatchCancelled, showMatchNotJoined and the status and busy handlers all branch on it,
     * and startGame copies it into the GameObject.
     */
    public enum MultiplayerLobby {
        CREATE_FRIEND_MATCH,
        JOIN_FRIEND_MATCH,
        FIND_RANDOM_MATCH,
        OPPONENT_REMATCH;
    }

    private static final String TAG = MatchPanelFragment.class.getSimpleName();
    /**
     * Key for every add and remove call on ActionQueue; removal only finds the listeners if the
     * same string is used for both.
     */
    private static final String listenerTag = MatchPanelFragment.class.getSimpleName();
    private Activity activity;
    private PlayerAdapter playerAdapter;
    private ImageDownloader imageDownloader;
    /**
     * Read from the arguments at the start of onCreateView's mode branch; every later switch
     * assumes it is non-null.
     */
    private MultiplayerLobby matchType;
    /**
     * Set by onMatchJoined; startGame needs it, together with loadingObject, before it will open
     * the game.
     */
    private MatchJoinedObject matchJoined;
    /**
     * Other players of the match: the rematch opponent from the arguments, or the list
     * onMatchJoined derives by excluding the current user's id.
     */
    private ArrayList<MPPlayer> opponents;
    /**
     * Only filled for CREATE_FRIEND_MATCH; the back-press handler reads it only in that mode.
     */
    private ArrayList<MPFriend> friends;
    private MatchInviteObject matchInvite;
    private ChallengeRequestObject challengeRequest;
    /**
     * Set by onLoading; supplies both the image URLs for preloading and the logos handed to the
     * game.
     */
    private LoadingObject loadingObject;
    private int screenWidth;
    private int screenHeight;
    private Animation fadeInAnimation;
    private Animation slideInAnimation;
    private Animation fadeOutAnimation;
    private Animation slideOutAnimation;
    private Animation exitAnimation;
    private Animation hintAnimation;
    /**
     * Marks the lobby as over: cancelMatch, onMatchFinished and onMatchCancelled set it, and most
     * callbacks and showPlayers return early while it is true. onMatchJoined, onLoading and the
     * countdown restart clear it again.
     */
    private boolean matchStarted = false;
    /**
     * Set when the server refuses the join; with roundStarted it keeps cancelMatch from sending a
     * cancel for a match that never began or already began.
     */
    private boolean matchNotJoined = false;
    private boolean roundStarted = false;
    /**
     * One of the two conditions for showing the players screen, the other being loadingReceived;
     * whichever of the wait timer and onLoading happens second calls showPlayers.
     */
    private boolean waitScreenShown;
    /**
     * Latch set by the first finishPlayersScreen call after the players screen opens; setProgress
     * only sends 100 once it is set.
     */
    private boolean loadingComplete;
    /**
     * Guarantees that progress 100 is sent to the server at most once per players screen, whether
     * finishPlayersScreen or setProgress gets there first.
     */
    private boolean progressComplete;
    private boolean loadingReceived = false;
    private boolean playerDataShown = false;
    /**
     * Set when the share-link button is tapped and passed on to MultiplayerFragment when the game
     * starts.
     */
    private boolean linkShared = false;
    /**
     * Set in onResume, so the first onStart uses the enter window animation and later ones use the
     * resume animation.
     */
    private boolean resumed;
    /**
     * Set on each connection error and cleared only when the message dialog reports it was closed,
     * so an unacknowledged error is shown again at the next onResume.
     */
    private boolean pendingChildDialog = false;
    private boolean connectionLost = false;
    /**
     * Result of the last server message dialog; while true, connection errors do not open a dialog
     * of their own.
     */
    private boolean serverMessageHandled = false;
    /**
     * Last preload progress, from 0 to 100. It is recorded even after the latch is set, and
     * resetState clears it for the next match.
     */
    private int progressValue = 0;
    /**
     * Remaining time of the post-cancel countdown, set to 5000 and lowered by one second per tick.
     */
    private long countdownMillis = 0;
    private long elapsedMillis = 0;
    /**
     * Defaults to 2 and is overwritten by the create arguments, the rematch branch or the joined
     * match's size; several branches act only when it is 2 or less.
     */
    private int matchSize = 2;
    /**
     * Each Handler below is created on first use by ensureHandler and reused afterwards, so
     * cancelHandler on one of them removes every runnable it has pending.
     */
    private Handler lobbyHandler;
    private Handler joinHandler;
    private Handler inviteHandler;
    private Handler exitHandler;
    private Handler userHideHandler;
    private Handler opponentHideHandler;
    private Handler exitHideHandler;
    private Handler waitHandler;
    private Handler timerHandler;
    private Handler countdownHandler;
    private Handler inviteHideHandler;
    /**
     * Id of the match this lobby belongs to; finished, cancelled, busy and invite events for other
     * ids are ignored or handled as foreign.
     */
    private String matchId;
    private User user;
    /**
     * Filled asynchronously from onChallengeRequest; getInviteLink treats an empty value as not
     * yet known.
     */
    private String inviteLink;
    private View rootView;

    /**
     * View references bound by findViewById in onCreateView; they stay set after onDestroyView.
     */
    LTextView matchTitleText;
    LImageView userAvatarView;
    LTextView userCountryText;
    LButton userLevelButton;
    LImageView userFlagView;
    ProgressBar searchProgressBar;
    ProgressBar userProgressBar;
    LTextView opponentNameText;
    LImageView opponentAvatarView;
    LButton opponentLevelButton;
    LTextView opponentCountryText;
    LImageView opponentFlagView;
    DiagonalView leftDiagonal;
    DiagonalView rightDiagonal;
    View dividerView;
    DiagonalGradientView leftGradient;
    DiagonalGradientView rightGradient;
    ImageView backgroundImage;
    ConstraintLayout userPanel;
    ConstraintLayout opponentPanel;
    LTextView elapsedText;
    TextView pulseText;
    LTextView statusText;
    LTextView presenceText;
    View waitOverlay;
    LTextView extraText;
    LTextView extraLabel;
    LImageView inviteAvatarView;
    LImageView messengerButton;
    LImageView whatsAppButton;
    LImageView defaultShareButton;
    LButton cancelButton;
    LButton shareLinkButton;
    LButton closeButton;
    LTextView titleText;
    LTextView subtitleText;
    LTextView countdownLabel;
    LTextView countdownText;
    ConstraintLayout invitePanel;
    LTextView inviteNameText;
    LTextView inviteMessageText;
    ConstraintLayout playersPanel;
    LTextView playersTitleText;
    RecyclerView playersRecyclerView;
    LButton backButton;
    LButton inviteFriendsButton;

    /**
     * Random matches need no other arguments; the search starts as soon as the view is created.
     */
    public static MatchPanelFragment newRandomMatchInstance() {
        MatchPanelFragment dialog = new MatchPanelFragment();
        Bundle args = new Bundle();
        args.putSerializable("match_type", MultiplayerLobby.FIND_RANDOM_MATCH);
        dialog.setArguments(args);
        return dialog;
    }

    private void registerListeners() {
        ActionQueue.getInstance().addConnectionListener(listenerTag, this);
        ActionQueue.getInstance().addActionListener(listenerTag, this);
        ActionQueue.getInstance().addMatchListener(listenerTag, this);
        ActionQueue.getInstance().addStatusListener(listenerTag, this);
    }

    /**
     * A user-facing close, so the user's multiplayer state is reset to IDLE as well.
     */
    private void closePanel() {
        dismissPanel(true);
    }

    private void requestInviteLink() {
        InviteLinkAction.requestInviteLink();
    }

    /**
     * Called from onDestroyView, after which no ActionQueue callback reaches this instance under
     * this tag.
     */
    private void unregisterListeners() {
        ActionQueue.getInstance().removeMatchListener(listenerTag);
        ActionQueue.getInstance().removeConnectionListener(listenerTag);
        ActionQueue.getInstance().removeActionListener(listenerTag);
        ActionQueue.getInstance().removeStatusListener(listenerTag);
    }

    /**
     * Ends the minimum display time of the players screen. Both the minimum-time path and the 3500
     * ms fallback call it, and the loadingComplete latch makes only the first call count. If the
     * downloads already reached 100 (for example images done at 1.2 s and this runs at 2 s), that
     * 100 is sent here because setProgress held it back; if they finish later, setProgress sends
     * it instead.
     */
    private void finishPlayersScreen() {
        // Does nothing once the dialog is gone or hidden.
        if (dialog != null && dialog.isShowing()) {
            if (loadingComplete) {
                return;
            }

            loadingComplete = true;

            if (!progressComplete && progressValue == 100 && !matchStarted) {
                progressComplete = true;
                InviteLinkAction.sendProgress(100);
            }
        }
    }

    /**
     * Keeps the search screen up for at least 1500 ms; if onLoading arrived earlier, the players
     * screen opens when this fires, otherwise onLoading opens it later.
     */
    private void startWaitScreenTimer() {
        waitScreenShown = false;
        waitHandler = ensureHandler(waitHandler);
        waitHandler.postDelayed(() -> {
            waitScreenShown = true;
            if (!playerDataShown && loadingReceived) {
                showPlayers();
            }
        }, 1500);
    }

    /**
     * Each sharer getter returns null when the fragment has no activity, and the click handlers
     * then do nothing.
     */
    private CopyShareHost getDefaultSharer() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getDefaultSharer();
        }

        return null;
    }

    /**
     * When no link is known yet, a new one is requested and "" is returned, so the click that
     * caused the request shares nothing.
     */
    private String getInviteLink() {
        if (TextUtils.isEmpty(inviteLink)) {
            requestInviteLink();
            return "";
        }

        return inviteLink;
    }

    /**
     * Only a visible, added MessageDialogFragment under its class-name tag counts;
     * showConnectionDialog uses this to avoid opening a second one.
     */
    private MessageDialogFragment findMessageDialog() {
        String tag = MessageDialogFragment.class.getSimpleName();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);

        if (fragment != null && fragment.isAdded() && fragment.isVisible() && fragment instanceof MessageDialogFragment) {
            return (MessageDialogFragment) fragment;
        }

        return null;
    }

    private MessengerShare getMessengerSharer() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getMessengerSharer();
        }

        return null;
    }

    /**
     * The hosting activity must implement ActivityHost.ShareHostProvider, since the cast throws
     * ClassCastException otherwise.
     */
    private ActivityHost getShareHost() {
        if (activity != null) {
            return ((ActivityHost.ShareHostProvider) activity).getShareHost();
        }

        return null;
    }

    private WhatsAppSharer getWhatsAppSharer() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getWhatsAppSharer();
        }

        return null;
    }

    private void hideBackgroundImage() {
        if (backgroundImage != null) {
            backgroundImage.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the fragment is added, has a view and is visible; onLoading skips preloading
     * otherwise.
     */
    private boolean isViewVisible() {
        return getView() != null && isAdded() && isVisible();
    }

    /**
     * Sends the cancel request only while the match is still pending, that is not ended, not
     * refused and without a started round. It then marks the lobby as ended, so a second call, for
     * example a failed download followed by a back press, sends nothing more.
     */
    private void cancelMatch() {
        boolean pending = !matchStarted && !matchNotJoined && !roundStarted;
        if (pending) {
            InviteLinkAction.cancelMatch();
        }
        matchStarted = true;
    }

    /**
     * Switches from waiting to the versus screen. It needs opponents to be filled, by
     * onMatchJoined or the rematch argument, because the single opponent is taken from that list.
     */
    private void showPlayers() {
        if (matchStarted) {
            return;
        }

        // The search timers, the looped tick sound and any pending wait-overlay post are stopped
        // first so none of them fires over the players screen.
        stopElapsedTimer();
        stopCountdown();
        cancelWaitOverlay();

        playSound(EventRes.match_found);

        playerDataShown = true;
        matchTitleText.setText(ResourceUtils.getString(ResourceIds.players_title));

        // Populate user
        MPPlayer.setCountryName(userCountryText, user.getCountry());
        MPPlayer.setPlayerLevel(userLevelButton, user.getLevel());
        MPPlayer.setProfileRoundImageView(userAvatarView, user.getPicture(), 250);
        MPPlayer.setCountryFlag(userFlagView, user.getCountry());

        // Populate opponent
        MPPlayer opponent = MPPlayer.getSingleOpponent(opponents);
        opponentNameText.setText(opponent.getName());

        MPPlayer.setCountryName(opponentCountryText, opponent.getCountry());
        MPPlayer.setPlayerLevel(opponentLevelButton, opponent.getLevel());
        MPPlayer.setProfileRoundImageView(opponentAvatarView, opponent.getPicture(), 250);
        MPPlayer.setCountryFlag(opponentFlagView, opponent.getCountry());

        // Cleared after the texts are set, so the panels appear already filled once made visible.
        hideAll();

        userPanel.setVisibility(View.VISIBLE);
        opponentPanel.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);

        if (userProgressBar != null) {
            userProgressBar.setVisibility(View.VISIBLE);
        }

        pulseText.setVisibility(View.VISIBLE);
        startEnterAnimations();


        // Resets the latch so the new players screen can finish once; startPlayersScreenTimer
        // clears it again before starting its timers.
        loadingComplete = false;
        startPlayersScreenTimer();
    }

    /**
     * The friend list, challenge request and size are read back in onCreateView; the challenge
     * request must carry the match id.
     */
    public static MatchPanelFragment newCreateInstance(ArrayList<MPFriend> friends, ChallengeRequestObject challengeRequest, int matchSize) {
        MatchPanelFragment dialog = new MatchPanelFragment();
        Bundle args = new Bundle();
        args.putSerializable("match_type", MultiplayerLobby.CREATE_FRIEND_MATCH);
        args.putSerializable("friends_list", friends);
        args.putSerializable("challenge_request_object", challengeRequest);
        args.putInt("match_size", matchSize);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The opponent is serialized into the arguments and becomes the sole entry of opponents.
     */
    public static MatchPanelFragment newRematchInstance(MPPlayer opponent) {
        MatchPanelFragment dialog = new MatchPanelFragment();
        Bundle args = new Bundle();
        args.putSerializable("match_type", MultiplayerLobby.OPPONENT_REMATCH);
        args.putSerializable("opponent_object", opponent);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The invite must provide both the creator, shown while waiting, and the opponent match id to
     * join.
     */
    public static MatchPanelFragment newJoinInstance(MatchInviteObject matchInvite) {
        MatchPanelFragment dialog = new MatchPanelFragment();
        Bundle args = new Bundle();
        args.putSerializable("match_type", MultiplayerLobby.JOIN_FRIEND_MATCH);
        args.putSerializable("invite_object", matchInvite);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The listener is cleared before anything else, and cancelAll only runs when a download has
     * started.
     */
    private void releaseImageDownloader() {
        if (imageDownloader != null) {
            imageDownloader.clearListener();
            if (imageDownloader.isStarted()) {
                imageDownloader.cancelAll();
            }
        }
    }

    /**
     * The elapsed and countdown handlers are not listed; onDestroyView stops them through
     * stopElapsedTimer and stopCountdown just before calling this.
     */
    private void clearHandlers() {
        cancelHandler(inviteHideHandler);
        cancelHandler(inviteHandler);
        cancelHandler(exitHandler);
        cancelHandler(userHideHandler);
        cancelHandler(opponentHideHandler);
        cancelHandler(exitHideHandler);
        cancelHandler(waitHandler);
        cancelHandler(lobbyHandler);
        cancelHandler(joinHandler);
    }

    /**
     * Clears the loading and players-screen flags so a later search or join goes through the
     * wait-then-players sequence again; the ended flags are reset elsewhere.
     */
    private void resetState() {
        waitScreenShown = false;
        loadingComplete = false;
        progressComplete = false;
        progressValue = 0;
        loadingReceived = false;
        playerDataShown = false;
    }

    /**
     * For random matches it shows a 5-second countdown that starts a new search on its own; for
     * friend matches and rematches it shows a reason-specific message and a close button.
     */
    private void showMatchCancelled(MatchCancelObject matchCancel) {
        hideAll();

        // The pulse text may still run its shake animation from the players screen; it is
        // cancelled and detached only while it is actually in progress.
        Animation waitAnimation = pulseText.getAnimation();
        if (waitAnimation != null && waitAnimation.hasStarted() && !waitAnimation.hasEnded()) {
            waitAnimation.cancel();
            pulseText.setAnimation(null);
        }

        showTitles();

        switch (matchType) {
            case FIND_RANDOM_MATCH: {
                titleText.setText(ResourceUtils.getString(ResourceIds.match_cancelled_title));
                subtitleText.setText(ResourceUtils.getString(ResourceIds.match_cancelled_message));

                showCountdown();

                startCountdown();

                break;
            }

            case OPPONENT_REMATCH:
            case CREATE_FRIEND_MATCH:
            case JOIN_FRIEND_MATCH: {
                // A null or empty reason becomes "", which falls into the default branch, because
                // a switch on a null String would throw NullPointerException.
                String reason = TextUtils.isEmpty(matchCancel.getReason()) ? "" : matchCancel.getReason();
                String caption;
                String message;

                switch (reason) {
                    case "playerReject": {
                        caption = ResourceUtils.getString(ResourceIds.match_rejected_title);
                        message = ResourceUtils.getString(ResourceIds.match_rejected_message);
                        break;
                    }

                    case "playerDisconnect": {
                        caption = ResourceUtils.getString(ResourceIds.match_cancelled_title);
                        message = ResourceUtils.getString(ResourceIds.player_disconnected_message);
                        break;
                    }

                    case "playerCancel":
                    default: {
                        caption = ResourceUtils.getString(ResourceIds.match_cancelled_title);
                        message = ResourceUtils.getString(ResourceIds.match_cancelled_message);
                        break;
                    }
                }

                titleText.setText(caption);

                // The message texts take the player's name as a format argument; without a player
                // the subtitle keeps whatever text it had before.
                MPPlayer player = matchCancel.getPlayer();
                if (player != null) {
                    subtitleText.setText(String.format(message, player.getName()));
                }

                // Friend waiting screens run the elapsed timer and its tick sound, which would
                // otherwise keep going under the cancelled message.
                stopElapsedTimer();
                showCloseButton();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closePanel();
                    }
                });

                break;
            }
        }

        // Runs for every mode, so a later restart of the search begins with clean loading flags.
        resetState();
    }

    /**
     * Only join attempts get a message; for other modes the screen ends up with everything hidden
     * except the title pair, whose text is left as it was.
     */
    private void showMatchNotJoined(MatchNotJoinedObject notJoined) {
        hideAll();
        showTitles();

        switch (matchType) {
            // Player tried to join a match invitation that has already expired or canceled
            case JOIN_FRIEND_MATCH: {
                String caption = "";
                String message = "";
                String reason = notJoined.getReason();

                // Known reasons map to their own texts; any other reason, including "unavailable",
                // falls back to the status of the match object.
                switch (reason) {
                    case "alreadyPlayed": {
                        caption = ResourceUtils.getString(ResourceIds.already_played_title);
                        message = ResourceUtils.getString(ResourceIds.already_played_message);
                        break;
                    }

                    case "full": {
                        caption = ResourceUtils.getString(ResourceIds.match_full_title);
                        message = ResourceUtils.getString(ResourceIds.match_full_message);
                        break;
                    }

                    case "unavailable":
                    default: {
                        if (TextUtils.isEmpty(message)) {
                            // Rejected and Expired have their own texts, and any other status is
                            // shown as a cancellation.
                            String status = notJoined.getMatch().getStatus();

                            switch (status) {
                                case "Rejected": {
                                    caption = ResourceUtils.getString(ResourceIds.invite_rejected_title);
                                    message = ResourceUtils.getString(ResourceIds.invite_rejected_message);
                                    break;
                                }

                                case "Expired": {
                                    caption = ResourceUtils.getString(ResourceIds.match_expired_title);
                                    message = ResourceUtils.getString(ResourceIds.match_expired_message);
                                    break;
                                }

                                case "Canceled":
                                default: {
                                    caption = ResourceUtils.getString(ResourceIds.match_cancelled_title);
                                    message = ResourceUtils.getString(ResourceIds.match_cancelled_message);
                                    break;
                                }
                            }
                        }
                    }
                }

                titleText.setText(caption);
                subtitleText.setText(message);

                showCloseButton();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closePanel();
                    }
                });
                break;
            }

            default:
                break;
        }

        resetState();
    }

    /**
     * Sends the ids of real players only, so [friend A, dummy] becomes ["A"]; a null list sends an
     * empty id list with the current matchSize.
     */
    private void createMatch(ArrayList<MPPlayer> players) {
        ArrayList<String> opponents = new ArrayList<>();
        if (players != null) {
            for (MPPlayer player : players) {
                if (!player.isDummyPlayer()) {
                    opponents.add(player.getId());
                }
            }
        }

        InviteLinkAction.createMatch(opponents, matchSize);
    }

    private void playSound(int eventId) {
        SoundPlayer.getInstance().play(eventId);
    }

    /**
     * Shows the "waiting for" screen for the first player in the list, which must therefore have
     * at least one entry.
     */
    private void showWaitingFor(ArrayList<MPPlayer> players) {
        hideAll();
        searchProgressBar.setVisibility(View.VISIBLE);
        shareLinkButton.setVisibility(View.VISIBLE);
        elapsedText.setVisibility(View.VISIBLE);

        String message = String.format(ResourceUtils.getString(ResourceIds.waiting_for_player), players.get(0).getName());
        statusText.setText(message);
        statusText.setVisibility((View.VISIBLE));

        // Counts up from zero with a tick each second until a screen change stops it.
        startElapsedTimer();

        // Friend waiting screens count as shown at once, without the 1500 ms minimum of the random
        // search.
        waitScreenShown = true;
    }

    /**
     * When this dialog is a child of MatchesFragment, the game is placed through the parent's
     * manager. Without both the joined match and the loading data nothing is committed, while
     * onRound still plays the exit animations and dismisses the panel.
     */
    private void startGame(RoundObject round) {
        FragmentManager manager = getFragmentManager();

        if (getParentFragment() instanceof MatchesFragment) {
            manager = getParentFragment().getFragmentManager();
        }

        GameObject game = new GameObject();

        if (matchJoined != null && loadingObject != null) {
            game.setMatchType(matchType);
            game.setPlayers(matchJoined.getPlayers());
            game.setLogos(loadingObject.getLogos());
            // The replace is added to the back stack under MultiplayerFragment's name and
            // committed with state loss allowed, so it still goes through after the host's state
            // has been saved.
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.setCustomAnimations(AnimRes.game_enter, 0, 0, 0);
            transaction.replace(IdRes.fragment_container,
                    MultiplayerFragment.newInstance(game, round, matchId, linkShared),
                    MultiplayerFragment.class.getSimpleName());

            transaction.addToBackStack(MultiplayerFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();

            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Uses the overlay_in animation loaded in onCreateView.
     */
    private void showWaitOverlay() {
        waitOverlay.setVisibility(View.VISIBLE);
        waitOverlay.startAnimation(hintAnimation);
    }

    /**
     * A no-op until showPlayersList has created the adapter.
     */
    private void updatePlayers(ArrayList<MPPlayer> opponents) {
        if (playerAdapter != null) {
            playerAdapter.setPlayers(opponents);
        }
    }

    /**
     * Player list for join matches larger than two; the adapter is built from the current
     * opponents and later refreshed by updatePlayers.
     */
    private void showPlayersList() {
        playersPanel.setVisibility(View.VISIBLE);

        playersTitleText.setText(ResourceUtils.getString(ResourceIds.players_list_title));

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        playersRecyclerView.setLayoutManager(layoutManager);
        playerAdapter = new PlayerAdapter(opponents);
        playersRecyclerView.setAdapter(playerAdapter);
        playersRecyclerView.setHasFixedSize(true);
        backButton.setVisibility(View.GONE);

        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InviteLinkAction.sendInvite();
            }
        });
    }

    private void stopSound(int eventId) {
        SoundPlayer.getInstance().stop(eventId);
    }

    /**
     * Picks the "no internet" text when the network was reported lost and the generic error
     * otherwise, and opens nothing while a message dialog is already visible.
     */
    private void showConnectionDialog() {
        MessageDialogFragment dialog = findMessageDialog();
        if (dialog == null) {
            int messageId = ResourceIds.connection_error;
            if (connectionLost) {
                messageId = ResourceIds.no_internet_connection;
            }

            String message = ResourceUtils.getString(messageId);

            AchievementDialogs.showMessage(getChildFragmentManager(), message);
        }
    }

    /**
     * The connection dialog was closed with OK: it is not shown again at the next resume.
     */
    public void onMessageDialogClosed() {
        pendingChildDialog = false;
    }

    /**
     * Loads asynchronously; the callback checks getActivity so a panel that was closed in the
     * meantime gets no bitmap or shake.
     */
    private void loadBackgroundImage() {
        if (backgroundImage != null) {
            AppUtils.loadResourceImage(DrawableRes.match_background, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (getActivity() == null) {
                        return;
                    }

                    backgroundImage.setImageBitmap(loadedImage);
                    backgroundImage.setVisibility(View.VISIBLE);

                    ShakeAnimator.animateView(backgroundImage);
                }
            });
        }
    }

    /**
     * Search screen for random matches: the tick sound loops until stopCountdown or
     * stopElapsedTimer stops it, and two timers start, the 1500 ms minimum and the 8 s overlay.
     */
    private void startRandomSearch() {
        hideAll();
        searchProgressBar.setVisibility(View.VISIBLE);

        String message = String.format(ResourceUtils.getString(ResourceIds.waiting_for_player),
                ResourceUtils.getString(ResourceIds.random_opponent));

        statusText.setText(message);
        statusText.setVisibility((View.VISIBLE));

        SoundPlayer.getInstance().loop(EventRes.search_tick);
        startWaitScreenTimer();
        scheduleWaitOverlay();
    }

    /**
     * If nothing cancels it within 8000 ms (onLoading, showPlayers, a finish or a cancel event),
     * the share overlay appears over the search.
     */
    private void scheduleWaitOverlay() {
        inviteHandler = ensureHandler(inviteHandler);
        inviteHandler.postDelayed(() -> {
            if (waitOverlay != null) {
                showWaitOverlay();
            }
        }, 8000);
    }

    /**
     * The diagonal line animations run at the same time as the panel slides;
     * startPlayersScreenTimer hooks the left line's end to time the players screen.
     */
    private void startEnterAnimations() {
        leftDiagonal.startLineAnimation();
        leftDiagonal.setVisibility(View.VISIBLE);

        rightDiagonal.startLineAnimation();
        rightDiagonal.setVisibility(View.VISIBLE);

        leftGradient.setVisibility(View.VISIBLE);
        leftGradient.startAnimation(fadeInAnimation);

        rightGradient.setVisibility(View.VISIBLE);
        rightGradient.startAnimation(slideInAnimation);

        ShakeAnimator.shake(pulseText, 750, 100, false, new int[]{31}, new ShakeAnimator.ShakeParams(0, 16));

        opponentPanel.startAnimation(slideInAnimation);
        userPanel.startAnimation(fadeInAnimation);

        loadBackgroundImage();
    }

    /**
     * Each view group is hidden 50 ms before its own out-animation ends, so with a 400 ms exit
     * animation the dividers, pulse text and diagonals disappear at 350 ms. The root background
     * becomes transparent at once.
     */
    private void startExitAnimations() {
        hideBackgroundImage();

        leftDiagonal.startAnimation(exitAnimation);
        rightDiagonal.startAnimation(exitAnimation);

        opponentPanel.startAnimation(slideOutAnimation);
        userPanel.startAnimation(fadeOutAnimation);

        leftGradient.startAnimation(fadeOutAnimation);
        rightGradient.startAnimation(slideOutAnimation);

        if (userProgressBar != null) {
            userProgressBar.startAnimation(exitAnimation);
        }

        dividerView.startAnimation(exitAnimation);
        pulseText.startAnimation(exitAnimation);

        exitHideHandler = ensureHandler(exitHideHandler);
        exitHideHandler.postDelayed(() -> {
            if (userProgressBar != null) {
                userProgressBar.setVisibility(View.GONE);
            }

            dividerView.setVisibility(View.GONE);
            pulseText.setVisibility(View.GONE);

            leftDiagonal.setVisibility(View.GONE);
            rightDiagonal.setVisibility(View.GONE);
        }, exitAnimation.getDuration() - 50);

        userHideHandler = ensureHandler(userHideHandler);
        userHideHandler.postDelayed(() -> {
            userPanel.setVisibility(View.GONE);

            leftGradient.setVisibility(View.GONE);
        }, fadeOutAnimation.getDuration() - 50);

        opponentHideHandler = ensureHandler(opponentHideHandler);
        opponentHideHandler.postDelayed(() -> {
            opponentPanel.setVisibility(View.GONE);

            rightGradient.setVisibility(View.GONE);
        }, slideOutAnimation.getDuration() - 50);

        rootView.setBackgroundColor(ResourceUtils.getColor(android.R.color.transparent));
    }

    /**
     * Collects the question and answer image URLs of every logo, skipping empty ones. When
     * queueImages returns true, progress is reported as 100 at once; otherwise a download starts
     * and reports progress. With no loading data nothing happens.
     */
    private void preloadImages() {
        ArrayList<String> images = new ArrayList<>();

        if (loadingObject != null) {
            for (LogoObject logo : loadingObject.getLogos()) {
                String btnImageUrl = logo.getQuestionImageUrl();
                if (!TextUtils.isEmpty(btnImageUrl)) {
                    images.add(btnImageUrl);
                }

                String logoImageUrl = logo.getAnswerImageUrl();
                if (!TextUtils.isEmpty(logoImageUrl)) {
                    images.add(logoImageUrl);
                }
            }

            boolean queued = imageDownloader.queueImages(images);
            if (queued) {
                setProgress(100);
            } else {
                imageDownloader.startDownload(new ImageDownloader.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        Logger.debug(TAG, "Progress: " + progress);

                        // A progress event of 100 is dropped here so that onComplete is the only
                        // source of the final value.
                        if (progress != 100) {
                            setProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete() {
                        setProgress(100);
                    }

                    @Override
                    public void onCancelled() {
                        // A cancelled download ends the lobby: cancelMatch sends the cancel if the
                        // match is still pending, then the panel closes.
                        cancelMatch();
                        closePanel();
                    }
                });
            }
        }
    }

    /**
     * Starts at 5000 and drops by 1000 each second: 4000, 3000, 2000 and 1000 each play a tick and
     * repost, and at 0, five seconds in, the flags are reset and a fresh random search starts.
     */
    private void startCountdown() {
        countdownMillis = 5000;
        countdownText.setText(AppUtils.formatMinutesSeconds(countdownMillis));

        countdownHandler = ensureHandler(countdownHandler);
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countdownMillis -= DateUtils.SECOND_IN_MILLIS;

                countdownText.setText(AppUtils.formatMinutesSeconds(countdownMillis));

                if (countdownMillis <= 0) {
                    stopCountdown();

                    // Clearing the ended flags lets the new search's callbacks and cancelMatch act
                    // again.
                    matchStarted = false;
                    matchNotJoined = false;
                    roundStarted = false;
                    InviteLinkAction.findRandomMatch();

                    startRandomSearch();
                } else {
                    playSound(EventRes.search_tick);
                    countdownHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Keeps the players screen between 2000 and 3500 ms: the end of the left diagonal animation
     * enforces the minimum, and a posted runnable enforces the maximum.
     */
    private void startPlayersScreenTimer() {
        loadingComplete = false;
        long startTime = System.currentTimeMillis();

        leftDiagonal.setOnAnimationEndListener(() -> {
            Logger.debug(TAG, "DiagonalLine animation completed!");

            // Keep the players screen visible for a minimum time
            long diff = System.currentTimeMillis() - startTime;
            // If the animation ends at 1200 ms, finishing is posted 800 ms later; at 2600 ms it
            // happens at once. Clearing lobbyHandler here also removes the pending 3500 ms
            // runnable.
            if (diff < 2000) {
                lobbyHandler.removeCallbacksAndMessages(null);
                lobbyHandler.postDelayed(() -> finishPlayersScreen(), 2000 - diff);
            } else {
                finishPlayersScreen();
            }
        });

        // Add a maximum delay after which we go to the next screen
        lobbyHandler = ensureHandler(lobbyHandler);
        lobbyHandler.postDelayed(() -> {
            Logger.debug(TAG, "PLAYERS_SCREEN_MAX_DELAY: completed!");
            finishPlayersScreen();
        }, 3500);
    }

    /**
     * Blanks every screen element so each screen builder can then show only its own views; the
     * invite banner is not touched and runs on its own timer.
     */
    public void hideAll() {
        userPanel.setVisibility(View.GONE);
        opponentPanel.setVisibility(View.GONE);
        playersPanel.setVisibility(View.GONE);

        dividerView.setVisibility(View.GONE);

        searchProgressBar.setVisibility(View.GONE);

        if (userProgressBar != null) {
            userProgressBar.setVisibility(View.GONE);
        }

        pulseText.setVisibility(View.GONE);

        elapsedText.setVisibility(View.GONE);

        statusText.setVisibility(View.GONE);
        presenceText.setVisibility(View.GONE);

        titleText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);

        countdownLabel.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        waitOverlay.setVisibility(View.GONE);
        shareLinkButton.setVisibility(View.GONE);

        leftDiagonal.setVisibility(View.GONE);
        rightDiagonal.setVisibility(View.GONE);

        leftGradient.setVisibility(View.GONE);
        rightGradient.setVisibility(View.GONE);

        hideBackgroundImage();
    }

    /**
     * Each second plays a tick, adds 1000 ms and reposts itself, so it runs until stopElapsedTimer
     * removes it.
     */
    private void startElapsedTimer() {
        elapsedMillis = 0;
        elapsedText.setText(AppUtils.formatMinutesSeconds(elapsedMillis));

        timerHandler = ensureHandler(timerHandler);
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SoundPlayer.getInstance().playTick(EventRes.search_tick);

                elapsedMillis += DateUtils.SECOND_IN_MILLIS;

                elapsedText.setText(AppUtils.formatMinutesSeconds(elapsedMillis));
                timerHandler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Only removes the pending 8 s post; an overlay that is already visible stays until hideAll
     * hides it.
     */
    private void cancelWaitOverlay() {
        cancelHandler(inviteHandler);
    }

    /**
     * The countdown and the elapsed timer share the tick sound, so stopping either one also stops
     * the loop started by startRandomSearch.
     */
    private void stopCountdown() {
        cancelHandler(countdownHandler);
        stopSound(EventRes.search_tick);
    }

    private void stopElapsedTimer() {
        cancelHandler(timerHandler);
        stopSound(EventRes.search_tick);
    }

    // --------------------------------------------------------------------------------------------
    // Lifetime Methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Dialog theme and first window animation; onStart later chooses between enter and resume
        // animations.
        setStyle(DialogFragment.STYLE_NORMAL, ResStyle.match_panel_dialog);
        setAnimationStyle(ResStyle.panel_window_enter);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back press cancels the match and closes the panel; a friend match is only cancelled when
        // at least one friend was invited.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // After onDestroyView the activity is null and the press is ignored.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(() -> {
                    if (matchType.equals(MultiplayerLobby.CREATE_FRIEND_MATCH)) {
                        if (friends.size() >= 1) {
                            cancelMatch();
                        }
                    } else {
                        cancelMatch();
                    }

                    closePanel();
                });
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setDismissible(false);
        // Registered before the requests below are sent, so their responses reach this fragment.
        registerListeners();

        playSound(EventRes.panel_open);

        ArrayList<Integer> events = new ArrayList<>();

        events.add(EventRes.match_found);
        events.add(EventRes.search_tick);

        // The found and tick sounds are loaded up front because the search loops the tick
        // immediately.
        SoundPlayer.getInstance().load(getContext(), events);

        // Cached for the callbacks, which skip their UI work once onDestroyView sets it back to
        // null.
        activity = getActivity();

        imageDownloader = new ImageDownloader(activity);

        rootView = inflater.inflate(LayoutRes.match_panel, container, false);
        matchTitleText = rootView.findViewById(IdRes.match_title);

        userLevelButton = rootView.findViewById(IdRes.user_level);
        userAvatarView = rootView.findViewById(IdRes.user_avatar);
        userCountryText = rootView.findViewById(IdRes.user_country);
        userFlagView = rootView.findViewById(IdRes.user_flag);

        opponentNameText = rootView.findViewById(IdRes.opponent_name);
        opponentLevelButton = rootView.findViewById(IdRes.opponent_level);
        opponentAvatarView = rootView.findViewById(IdRes.opponent_avatar);
        opponentCountryText = rootView.findViewById(IdRes.opponent_country);
        opponentFlagView = rootView.findViewById(IdRes.opponent_flag);

        userProgressBar = rootView.findViewById(IdRes.user_progress);
        searchProgressBar = rootView.findViewById(IdRes.search_progress);

        dividerView = rootView.findViewById(IdRes.divider);

        pulseText = rootView.findViewById(IdRes.pulse_text);

        leftDiagonal = rootView.findViewById(IdRes.left_diagonal);
        rightDiagonal = rootView.findViewById(IdRes.right_diagonal);

        leftGradient = rootView.findViewById(IdRes.left_gradient);
        rightGradient = rootView.findViewById(IdRes.right_gradient);

        backgroundImage = rootView.findViewById(IdRes.background_image);

        userPanel = rootView.findViewById(IdRes.user_panel);
        opponentPanel = rootView.findViewById(IdRes.opponent_panel);

        elapsedText = rootView.findViewById(IdRes.elapsed_time);
        statusText = rootView.findViewById(IdRes.status_text);
        presenceText = rootView.findViewById(IdRes.presence_text);

        waitOverlay = rootView.findViewById(IdRes.wait_overlay);
        extraText = rootView.findViewById(IdRes.extra_text);
        extraLabel = rootView.findViewById(IdRes.extra_label);

        whatsAppButton = rootView.findViewById(IdRes.whatsapp_button);

        messengerButton = rootView.findViewById(IdRes.messenger_button);
        defaultShareButton = rootView.findViewById(IdRes.default_share_button);
        cancelButton = rootView.findViewById(IdRes.cancel_button);
        shareLinkButton = rootView.findViewById(IdRes.share_link_button);

        titleText = rootView.findViewById(IdRes.title_text);
        subtitleText = rootView.findViewById(IdRes.subtitle_text);

        closeButton = rootView.findViewById(IdRes.close_button);

        countdownLabel = rootView.findViewById(IdRes.countdown_label);
        countdownText = rootView.findViewById(IdRes.countdown_text);

        invitePanel = rootView.findViewById(IdRes.invite_panel);
        inviteNameText = rootView.findViewById(IdRes.invite_name);
        inviteMessageText = rootView.findViewById(IdRes.invite_message);
        inviteAvatarView = rootView.findViewById(IdRes.invite_avatar);

        playersPanel = rootView.findViewById(IdRes.players_panel);
        playersTitleText = rootView.findViewById(IdRes.players_title);
        playersRecyclerView = rootView.findViewById(IdRes.players_list);

        backButton = rootView.findViewById(IdRes.back_button);
        inviteFriendsButton = rootView.findViewById(IdRes.invite_friends_button);

        // The invite banner starts hidden and only appears through onMatchInvite.
        invitePanel.setVisibility(View.GONE);

        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.left_panel_in);
        slideInAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.right_panel_in);


        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.left_panel_out);
        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.right_panel_out);

        exitAnimation = AnimationUtils.loadAnimation(getContext(), AnimRes.common_out);
        hintAnimation = AnimationUtils.loadAnimation(getActivity(), AnimRes.overlay_in);

        screenWidth = ShakeAnimator.getScreenWidth();
        screenHeight = ShakeAnimator.getScreenHeight();

        // Both lines start at the screen centre; one runs to the top-right corner and the other to
        // the bottom-left, splitting the screen diagonally.
        leftDiagonal.setLine(screenWidth / 2, screenHeight / 2, screenWidth, 0);
        rightDiagonal.setLine(screenWidth / 2, screenHeight / 2, 0, screenHeight);

        int start = ResourceUtils.getColor(ColorIds.gradient_primary);
        int end = ResourceUtils.getColor(ColorIds.gradient_secondary);
        Point topLeft = new Point(0, 0);
        Point topRight = new Point(screenWidth, 0);
        Point bottomLeft = new Point(0, screenHeight);
        // The left gradient covers the top-left triangle and the right one the bottom-right
        // triangle, with the two colours swapped between them.
        leftGradient.setGradient(topLeft, topRight, bottomLeft, start, end);

        start = ResourceUtils.getColor(ColorIds.gradient_secondary);
        end = ResourceUtils.getColor(ColorIds.gradient_primary);
        Point rightBottomLeft = new Point(0, screenHeight);
        Point rightTopRight = new Point(screenWidth, 0);
        Point rightBottomRight = new Point(screenWidth, screenHeight);
        rightGradient.setGradient(rightBottomLeft, rightTopRight, rightBottomRight, start, end);

        user = User.getInstance();
        // Marks the user as matchmaking; dismissPanel(true) returns the state to IDLE.
        user.setMpUserState(User.MPUserState.IN_MATCH_MAKING);

        // The argument is required; without it the equals calls below throw NullPointerException.
        matchType = (MultiplayerLobby) getArguments().getSerializable("match_type");
        if (matchType.equals(MultiplayerLobby.FIND_RANDOM_MATCH)) {
            if (challengeRequest == null) {
                requestInviteLink();
            }

            InviteLinkAction.findRandomMatch();
            startRandomSearch();
        } else if (matchType.equals(MultiplayerLobby.CREATE_FRIEND_MATCH)) {
            friends = (ArrayList<MPFriend>) getArguments().getSerializable("friends_list");
            challengeRequest = (ChallengeRequestObject) getArguments().getSerializable("challenge_request_object");
            matchSize = getArguments().getInt("match_size");
            // The challenge request is required in this mode and supplies the match id used to
            // filter later events.
            matchId = challengeRequest.getMatchId();

            // Wrap every invited friend as a waiting player and create the match
            ArrayList<MPPlayer> players = new ArrayList<>();
            for (MPFriend friend : friends) {
                MPPlayer player = new MPPlayer(friend);
                player.setStatus("Waiting");
                players.add(player);
            }

            createMatch(players);

            // Only one-on-one matches get the waiting screen; larger sizes only log an error and
            // leave the screen as inflated.
            if (matchSize <= 2) {
                showWaitingFor(players);
            } else {
                Logger.error(TAG, "Match size can not be greater than 2!");
            }

        } else if (matchType.equals(MultiplayerLobby.JOIN_FRIEND_MATCH)) {
            matchInvite = (MatchInviteObject) getArguments().getSerializable("invite_object");

            // Wait for the match creator
            ArrayList<MPPlayer> players = new ArrayList<>();
            players.add(matchInvite.getCreator());

            showWaitingFor(players);

            // showWaitingFor has just set the flag; it is cleared again until the posted join
            // request runs.
            waitScreenShown = false;
            joinHandler = ensureHandler(joinHandler);
            // A zero delay still defers the join until after onCreateView returns; a match that
            // has already ended by then sends no join.
            joinHandler.postDelayed(() -> {
                waitScreenShown = true;

                // Join friend match
                if (matchStarted) {
                    return;
                }

                matchId = matchInvite.getOpponentMatch().getId();
                InviteLinkAction.joinMatch(matchInvite.getOpponentMatch().getId());
            }, 0);
        } else if (matchType.equals(MultiplayerLobby.OPPONENT_REMATCH)) {
            MPPlayer player = (MPPlayer) getArguments().getSerializable("opponent_object");
            matchSize = 2;
            player.setStatus("Waiting");

            opponents = new ArrayList<>();
            opponents.add(player);

            createMatch(opponents);

            if (matchSize <= 2) {
                showWaitingFor(opponents);
            } else {
                Logger.error(TAG, "Match size can not be greater than 2!");
            }
        }

        // The share, cancel and link buttons are only wired when the layout provides the wait
        // overlay.
        if (waitOverlay != null) {
            cancelButton.setOnClickListener(view -> {
                cancelMatch();
                closePanel();
            });

            // Each share channel needs a known link and an available sharer; on success
            // onInviteShared runs and the channel is logged.
            whatsAppButton.setOnClickListener(view -> {
                String link = getInviteLink();
                if (!link.isEmpty()) {
                    WhatsAppSharer sharer = getWhatsAppSharer();

                    if (sharer != null) {
                        sharer.share(user.getName(), link, MatchPanelFragment.this::onInviteShared);
                        logInviteEvent("whatsApp");
                    }
                }
            });

            messengerButton.setOnClickListener(view -> {
                String link = getInviteLink();
                if (!link.isEmpty()) {
                    // Runs before the Messenger sharer is fetched and used.
                    InviteLinkAction.prepareMessenger();
                    MessengerShare sharer = getMessengerSharer();

                    if (sharer != null) {
                        sharer.share(user.getName(), link, MatchPanelFragment.this::onInviteShared);
                        logInviteEvent("messenger");
                    }
                }
            });

            defaultShareButton.setOnClickListener(view -> {
                String link = getInviteLink();
                if (!link.isEmpty()) {
                    CopyShareHost sharer = getDefaultSharer();

                    if (sharer != null) {
                        sharer.share(user.getName(), link, MatchPanelFragment.this::onInviteShared);
                        logInviteEvent("default_share");
                    }
                }
            });

            // Reset for each new view, so only a tap on this view's share button marks the link as
            // shared.
            linkShared = false;

            // Sends the invite, stops the elapsed timer and its tick, and records that the link
            // was shared for the game.
            shareLinkButton.setOnClickListener(view -> {
                stopElapsedTimer();
                InviteLinkAction.sendInvite();
                linkShared = true;
            });
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Teardown order: timers and sounds, pending handler posts, ActionQueue listeners, the
        // downloader, then the references that the callbacks check.
        super.onDestroyView();

        stopCountdown();
        stopElapsedTimer();

        clearHandlers();

        unregisterListeners();

        releaseImageDownloader();

        // Callbacks that arrive later find a null activity and return without touching views.
        activity = null;

        rootView = null;

        dialog = null;

        fadeInAnimation = null;
        slideInAnimation = null;

        fadeOutAnimation = null;
        slideOutAnimation = null;

        exitAnimation = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the next onStart use the resume window animation.
        resumed = true;
        // A connection error that has not been acknowledged is shown again whenever the panel
        // comes back to the foreground.
        if (pendingChildDialog) {
            showConnectionDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unsubscribe in onStop, so network events are handled only while the
        // panel is started.
        EventBus.subscribe(this, AppEvent.class, new Consumer<AppEvent>() {
            @Override
            public void accept(AppEvent appEvent) throws Exception {
                onAppEvent(appEvent);
            }
        });

        int style = !resumed ? ResStyle.panel_window_enter : ResStyle.panel_window_resume;
        // The dialog window may not exist yet, so the animation is only set when getDialog returns
        // one.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(style);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.unsubscribe(this);
    }

    // --------------------------------------------------------------------------------------------
    // Listener Methods
    // --------------------------------------------------------------------------------------------

    private void setProgress(int progress) {
        progressValue = progress;

        if (matchStarted) {
            return;
        }

        // Full progress is reported only once the players screen is done
        if (progress != 100) {
            InviteLinkAction.sendProgress(progress);
        } else if (loadingComplete && !progressComplete) {
            progressComplete = true;
            InviteLinkAction.sendProgress(100);
        }
    }

    @Override
    public void onConnected(Object... args)
    {
    }

    @Override
    public void onConnectionError(Object... args)
    {
        // Set even when no dialog can be shown now, so onResume can show it later.
        pendingChildDialog = true;

        Activity activity = this.activity;
        // A server message dialog that was shown takes the place of the connection error.
        if (activity != null && !serverMessageHandled) {
            activity.runOnUiThread(() -> showConnectionDialog());
        }
    }

    @Override
    public void onDisconnected(Object... args)
    {
    }

    /**
     * Stores the joined match on the calling thread, including size and the opponents without the
     * current user, then updates the list UI: the adapter for created matches and the list screen
     * for joins of more than two players.
     */
    @Override
    public void onMatchJoined(MatchJoinedObject joined)
    {
        Logger.debug(TAG, "playerDataLoaded: " + playerDataShown + " waitScreenShown: " + waitScreenShown);
        matchStarted = false;
        matchJoined = joined;
        matchId = joined.getMatch().getId();
        matchSize = matchJoined.getMatch().getSize();
        opponents = matchJoined.getOpponents(user.getId());

        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (matchType.equals(MultiplayerLobby.CREATE_FRIEND_MATCH)) {
                    updatePlayers(opponents);
                } else if (matchType.equals(MultiplayerLobby.JOIN_FRIEND_MATCH) && matchSize > 2) {
                    showPlayersList();
                }
            });
        }
    }

    @Override
    public void onMatchNotJoined(MatchNotJoinedObject notJoined)
    {
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                matchNotJoined = true;
                showMatchNotJoined(notJoined);
            });
        }
    }

    /**
     * The flags and loading data are stored before the UI post, so the wait timer sees them even
     * if the post is skipped.
     */
    @Override
    public void onLoading(LoadingObject loading)
    {
        loadingReceived = true;
        matchStarted = false;
        loadingObject = loading;

        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // With the view gone or hidden, no preload starts and the players screen is not
                // shown.
                if (!isViewVisible()) {
                    return;
                }

                cancelWaitOverlay();
                preloadImages();

                // If the 1500 ms wait timer has already run, the players screen opens now;
                // otherwise the timer opens it.
                if (!playerDataShown && waitScreenShown) {
                    showPlayers();
                }
            });
        }
    }

    /**
     * A round after the lobby ended is ignored; otherwise the game fragment is placed and the
     * panel animates out.
     */
    @Override
    public void onRound(RoundObject round)
    {
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (getView() == null) {
                    Logger.debug(TAG, "View is destroyed");
                    return;
                }

                if (matchStarted) {
                    return;
                }

                roundStarted = true;
                startGame(round);
                startExitAnimations();

                // The panel is dismissed after the longest exit animation, so with 300, 400 and
                // 500 ms it waits 500 ms; passing false leaves the user state as it is for the
                // game.
                long max = Math.max(Math.max(fadeOutAnimation.getDuration(), slideOutAnimation.getDuration()),
                        exitAnimation.getDuration());
                Logger.debug(TAG, "Total exit duration: " + max);

                exitHandler = ensureHandler(exitHandler);
                exitHandler.postDelayed(() -> dismissPanel(false), max);
            });
        }
    }

    /**
     * Shows presence only for the one player this mode waits on: the first invited friend, the
     * invite's creator, or the rematch opponent; other ids are ignored.
     */
    @Override
    public void onStatusUpdated(StatusObject status)
    {
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (matchStarted) {
                    return;
                }

                if (matchType.equals(MultiplayerLobby.CREATE_FRIEND_MATCH) && matchSize <= 2) {
                    if (friends != null && friends.size() > 0 && status.getId().equals(friends.get(0).getId())) {
                        showPresence(status.getStatus(), friends.get(0).getName());
                    }
                } else if (matchType.equals(MultiplayerLobby.JOIN_FRIEND_MATCH)) {
                    if (matchInvite != null) {
                        MPPlayer creator = matchInvite.getCreator();
                        if (creator.getId().equals(status.getId())) {
                            showPresence(status.getStatus(), creator.getName());
                        }
                    }
                } else if (matchType.equals(MultiplayerLobby.OPPONENT_REMATCH)) {
                    if (opponents != null && opponents.size() > 0) {
                        MPPlayer player = opponents.get(0);
                        if (player.getId().equals(status.getId())) {
                            showPresence(status.getStatus(), player.getName());
                        }
                    }
                }
            });
        }
    }

    /**
     * Busy notices count only for this match and only before loading data arrives; after that the
     * match is going ahead.
     */
    @Override
    public void onOpponentBusy(OpponentBusyObject busy)
    {
        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (loadingReceived) {
                    return;
                }

                if (!TextUtils.isEmpty(matchId) && matchId.equals(busy.getMatchId())) {
                    if (matchType.equals(MultiplayerLobby.CREATE_FRIEND_MATCH) && matchSize <= 2) {
                        MPPlayer player = busy.getPlayer();
                        if (friends != null) {
                            for (MPFriend friend : friends) {
                                // Each invited friend whose id matches the busy player gets the
                                // busy presence text.
                                if (player.getId().equals(friend.getId())) {
                                    showPresence("Busy", player.getName());
                                }
                            }
                        }
                    } else if (matchType.equals(MultiplayerLobby.OPPONENT_REMATCH)
                            || matchType.equals(MultiplayerLobby.JOIN_FRIEND_MATCH)) {
                        MPPlayer player = busy.getPlayer();
                        if (opponents != null) {
                            for (MPPlayer opponent : opponents) {
                                if (player.getId().equals(opponent.getId())) {
                                    showPresence("Busy", player.getName());
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onChallengeRequest(ChallengeRequestObject request)
    {
        // Stored on the calling thread; the link is fetched on the UI thread and fills inviteLink
        // once its callback runs.
        challengeRequest = request;
        matchId = request.getMatchId();

        Activity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                challengeRequest.getInviteLink(link -> inviteLink = link);
                // A rematch sends createMatch again with the stored opponent.
                if (matchType.equals(MultiplayerLobby.OPPONENT_REMATCH)) {
                    createMatch(opponents);
                }
            });
        }
    }

    /**
     * An invite for this lobby's own match is only removed from EventCache. Any other invite shows
     * the creator in a banner for 4500 ms, which then slides out with a HideOnAnimationEnd
     * listener attached.
     */
    public void onMatchInvite(final MatchInviteObject matchInvite) {
        if (matchId != null && matchId.equals(matchInvite.getOpponentMatch().getId())) {
            EventCache.getInstance().removeMatchInvite(matchId);
            return;
        }

        String message = ResourceUtils.getString(ResourceIds.invite_received);
        // The text depends on whether the invite reports an opponent joining or a new invitation.
        if (matchInvite.getInvitationType().equals(MatchInviteObject.InvitationType.OPPONENT_JOINED)) {
            message = ResourceUtils.getString(ResourceIds.opponent_joined);
        }

        MPPlayer invite = matchInvite.getCreator();
        MPPlayer.setProfileRoundImageView(inviteAvatarView, invite.getPicture(), 50);
        inviteNameText.setText(invite.getName());

        inviteMessageText.setText(message);
        invitePanel.setVisibility(View.VISIBLE);
        invitePanel.startAnimation(slideInAnimation);

        inviteHideHandler = ensureHandler(inviteHideHandler);
        inviteHideHandler.postDelayed(() -> {
            if (invitePanel != null) {
                invitePanel.startAnimation(slideOutAnimation);
                invitePanel.getAnimation().setAnimationListener(new HideOnAnimationEnd(this));
            }
        }, 4500);
    }

    /**
     * Only ever sets the flag; nothing in this class clears it, so later connection dialogs keep
     * the "no internet" text.
     */
    public void setConnected(Boolean connected) {
        if (!connected) {
            connectionLost = true;
        }
    }

    /**
     * Only the finish of this lobby's match counts; it ends the lobby, closes the panel and shows
     * the match-finished dialog.
     */
    public void onMatchFinished(final MatchFinishedObject matchFinished) {
        if (matchId == null || !matchId.equals(matchFinished.getOpponentMatch().getId())) {
            return;
        }

        Activity activity = this.activity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            matchStarted = true;
            cancelWaitOverlay();

            closePanel();

            // Show the match finished dialog
            AchievementDialogs.showMatchFinished(getFragmentManager(), matchFinished);
        });
    }

    /**
     * Cancellations for other matches, or sent by the current user, are ignored; otherwise the
     * lobby ends, the cancelled screen is shown and the event is removed from EventCache.
     */
    public void onMatchCancelled(final MatchCancelObject matchCancel) {
        if (matchId == null || !matchId.equals(matchCancel.getMatch().getId())) {
            return;
        }

        // Ignore cancellations sent by the current user
        String playerId = user.getId();
        if (playerId.equals(matchCancel.getPlayer().getId())) {
            return;
        }

        Activity activity = this.activity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            matchStarted = true;
            cancelWaitOverlay();
            showMatchCancelled(matchCancel);

            EventCache.getInstance().removeCancelledMatch(matchCancel.getMatch().getId());
        });
    }

    /**
     * Only network changes with a Boolean payload are handled; other events are ignored.
     */
    private void onAppEvent(AppEvent event) {
        switch (event) {
            case NETWORK_CONNECTION_CHANGED: {
                Object object = event.getPayload();
                if (object instanceof Boolean) {
                    setConnected((Boolean) object);
                }

                break;
            }

            default:
                break;
        }
    }

    public void onServerMessage(ServerMessage serverMessage) {
        // Its return value decides whether later connection errors show their own dialog.
        serverMessageHandled = AchievementDialogs.showServerMessage(getFragmentManager(), serverMessage);
    }

    private void logInviteEvent(final String channelType) {
        // The double-brace initializer creates an anonymous HashMap subclass holding the two event
        // parameters.
        Analytics.INSTANCE.logEvent(activity, "mp_invite", new HashMap<String, Object>() {
            {
                put("channel", channelType);
                put("source", "waiting_screen");
            }
        });
    }

    /**
     * Matches Busy, Offline and Online case-insensitively and colours the text for each; any other
     * status shows an empty, visible line, and an empty name skips the update.
     */
    private void showPresence(String status, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        String message;
        if (status.equalsIgnoreCase("Busy")) {
            message = String.format(ResourceUtils.getString(ResourceIds.player_busy), name);
            presenceText.setTextColor(ResourceUtils.getColor(ColorIds.status_busy));
        } else if (status.equalsIgnoreCase("Offline")) {
            message = String.format(ResourceUtils.getString(ResourceIds.player_offline), name);
            presenceText.setTextColor(ResourceUtils.getColor(ColorIds.status_offline));
        } else if (status.equalsIgnoreCase("Online")) {
            message = String.format(ResourceUtils.getString(ResourceIds.player_online), name);
            presenceText.setTextColor(ResourceUtils.getColor(ColorIds.status_online));
        } else {
            message = "";
        }

        presenceText.setText(message);
        presenceText.setVisibility(View.VISIBLE);
    }

    private void cancelHandler(Handler handler) {
        if (handler != null) {
            // A null token removes every pending runnable and message of this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private Handler ensureHandler(Handler handler) {
        // A Handler created with no arguments binds to the looper of the calling thread, so these
        // must be created from the UI thread.
        return handler == null ? new Handler() : handler;
    }

    /**
     * Dismisses with state loss allowed, so it also works after the host saved its state;
     * resetUserState is true for user closes and false when the game takes over.
     */
    private void dismissPanel(boolean resetUserState) {
        dismissAllowingStateLoss();

        if (resetUserState) {
            User user = this.user;
            if (user != null) {
                user.setMpUserState(User.MPUserState.IDLE);
            }
        }

        Logger.debug(TAG, "Parent fragment: " + getParentFragment());
    }

    /**
     * Public entry for outside callers, with the same cancel-then-close order as the back press.
     */
    public void cancelAndClose() {
        cancelMatch();
        closePanel();
    }

    /**
     * Waits for a connection, shows the invite-sent dialog on the parent's child manager while the
     * parent and activity are still alive, then cancels the pending match and closes the panel.
     */
    public void onInviteShared() {
        ActionQueue.getInstance().runWhenConnected(activity, () -> {
            if (getParentFragment() != null && getParentFragment().isAdded()) {
                Activity activity = this.activity;
                if (activity != null && !activity.isFinishing()) {
                    AchievementDialogs.showInviteSent(getParentFragment().getChildFragmentManager());
                }
            }

            cancelMatch();
            closePanel();
        });
    }

    /**
     * The close button and the countdown occupy the same place, so showing one hides the other.
     */
    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        countdownLabel.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
    }

    public void showTitles() {
        titleText.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.VISIBLE);
    }

    public void showCountdown() {
        countdownLabel.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
    }

}
