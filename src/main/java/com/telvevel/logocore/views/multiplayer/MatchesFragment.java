/*
 * Shows the player's multiplayer match list with a profile header, and routes live match events to
 * whichever dialog or panel is on screen. When the view is created it registers with ActionQueue,
 * then checkLoginAndLoad either shows an offline message or calls initUser. initUser draws from
 * the cached User at once and also fetches a fresh one through UserFetchCallback. Matches come
 * from FriendsFetcher, are sorted and passed to the adapter with per-group "more available" flags.
 * Invites, cancellations, finishes and server messages are routed by the user's MP state: a dialog
 * when IDLE, the matchmaking panel when IN_MATCH_MAKING.
 */
package com.telvevel.logocore.views.multiplayer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.network.FriendsFetcher;
import com.telvevel.logocore.helpers.network.MPNetworkService;
import com.telvevel.logocore.helpers.network.NetworkServiceFactory;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.GroupCounts;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.socket.MatchUpdatedObject;
import com.telvevel.logocore.models.socket.StatusObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.AutoResizeTextView;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.BaseFragment;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.multiplayer.adapters.MatchListAdapter;
import com.telvevel.logocore.views.multiplayer.dialogs.InviteShareDialog;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchDetailDialogFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.SettingsDialogFragment;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.helpers.sorting.MatchSorter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class MatchesFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener, ActionQueue.MatchUpdateListener, ActionQueue.StatusListener {
    public static final String TAG = MatchesFragment.class.getSimpleName();

    SwipeRefreshLayout swipeRefresh;

    ProgressBar progressBar;

    RecyclerView matchList;

    LTextView messageText;

    LTextView nameText;
    LTextView pointsText;
    AutoResizeTextView levelText;
    ImageView avatarView;
    LImageView newMatchButton;

    /**
     * Created in onCreateView, then released and set to null in onDestroyView; each use checks for
     * null, so network or socket callbacks that arrive after the view is gone leave it alone.
     */
    private MatchListAdapter adapter;
    /**
     * Key for the ActionQueue registrations; because it is static, every instance of this fragment
     * registers under the same key.
     */
    private static final String listenerTag = MatchesFragment.class.getSimpleName();
    /**
     * Becomes true once the list and header have been loaded for a user, so UserFetchCallback
     * starts that first load only when initUser found no cached user.
     */
    boolean userLoaded;
    /**
     * Replaced by the fetched body in UserFetchCallback; while it is null, the event handlers
     * below ignore incoming events.
     */
    User user;


    public static MatchesFragment newInstance() {
        return new MatchesFragment();
    }

    /**
     * Runs on view creation and on each swipe refresh; when offline it only shows the
     * no-connection text and hides the list.
     */
    private void checkLoginAndLoad() {
        if (AppUtils.isNetworkAvailable()) {
            initUser();
        } else {
            messageText.setText(ResourceUtils.getString(ResourceIds.noInternetConnection));
            showState(false, true);
        }
    }

    /**
     * With a cached user, the list and header load immediately and the state resets to IDLE; the
     * network fetch follows either way, and it is the only path that loads anything when no user
     * is cached.
     */
    private void initUser() {
        user = User.getInstance();

        if (user != null) {
            user.setMpUserState(User.MPUserState.IDLE);
            userLoaded = true;
            loadMatches();
            updateUserViews();
        }
        fetchUser();
    }

    private void fetchUser() {
        // DeviceInfo arrives through a callback, so the request, which carries the device JSON and
        // the stored auth token, is built and queued only once that callback runs.
        DeviceInfo.getInstance(deviceInfo -> {
            MPNetworkService networkService = NetworkServiceFactory.getInstance().createService(MPNetworkService.class);
            networkService.getUser(ApiUrls.userUrl, deviceInfo.toJsonString(), AppPreferences.getAuthToken()).enqueue(new UserFetchCallback(this));
        });
    }

    /**
     * Expects a non-null user; TextUtils.isEmpty treats both null and "" as empty, so either one
     * falls back to the full name.
     */
    void updateUserViews() {
        String name = user.getFirstName();

        if (TextUtils.isEmpty(name)) {
            name = user.getName();
        }

        nameText.setText(name);
        pointsText.setText(String.valueOf(user.getMpStats().getTotalPoints()));

        MPPlayer.setPlayerLevel(levelText, user.getLevel());
        MPPlayer.setProfileRoundImageView(avatarView, user.getPicture(), 100);
    }

    void loadMatches() {
        // A result that arrives after the fragment has gone is dropped; errors go to
        // showErrorMessage, which runs the same activity check itself.
        FriendsFetcher.fetchMatches(getActivity(), new AuthManager.ResultCallback<MatchesResponse>() {
            @Override
            public void onSuccess(MatchesResponse result) {
                if (!isFragmentActive()) {
                    return;
                }
                updateMatches(result);
            }

            @Override
            public void onError(String message) {
                showErrorMessage(message);
            }
        });
    }

    boolean isFragmentActive() {
        // Guards asynchronous callbacks: true only while the fragment is added, not being removed
        // or detached, and has both an activity and a view.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    private void registerListeners() {
        // Paired with unregisterListeners in onDestroyView, so these registrations last as long as
        // the view does.
        ActionQueue.getInstance().registerMatchUpdateListener(listenerTag, this);
        ActionQueue.getInstance().addStatusListener(listenerTag, this);
    }

    private void unregisterListeners() {
        ActionQueue.getInstance().unregisterMatchUpdateListener(listenerTag);
        ActionQueue.getInstance().removeStatusListener(listenerTag);
    }

    /**
     * Looks up the visible fragment tagged with the class's simple name and returns it only if it
     * has the expected type; returns null when there is no fragment manager.
     */
    private InviteShareDialog findInviteShareFragment() {
        if (getFragmentManager() != null) {
            Fragment frag = AppUtils.findVisibleFragment(getFragmentManager(), InviteShareDialog.class.getSimpleName());
            if (frag instanceof InviteShareDialog) {
                return (InviteShareDialog) frag;
            }
        }
        return null;
    }

    private MatchPanelFragment findMatchmakingFragment() {
        if (getFragmentManager() != null) {
            Fragment frag = AppUtils.findVisibleFragment(getFragmentManager(), MatchPanelFragment.class.getSimpleName());
            if (frag instanceof MatchPanelFragment) {
                return (MatchPanelFragment) frag;
            }
        }
        return null;
    }

    private SettingsDialogFragment findSettingsFragment() {
        if (getFragmentManager() != null) {
            Fragment frag = AppUtils.findVisibleFragment(getFragmentManager(), SettingsDialogFragment.class.getSimpleName());
            if (frag instanceof SettingsDialogFragment) {
                return (SettingsDialogFragment) frag;
            }
        }
        return null;
    }

    private MatchDetailDialogFragment findMatchDetailsFragment() {
        if (getFragmentManager() != null) {
            Fragment frag = AppUtils.findVisibleFragment(getFragmentManager(), MatchDetailDialogFragment.class.getSimpleName());
            if (frag instanceof MatchDetailDialogFragment) {
                return (MatchDetailDialogFragment) frag;
            }
        }
        return null;
    }

    /**
     * Checks in priority order: invite-share, then settings, then match details; the matchmaking
     * panel is never returned here.
     */
    public DialogFragment findActiveFragment() {
        InviteShareDialog inviteShareDialog = findInviteShareFragment();
        if (inviteShareDialog != null) {
            return inviteShareDialog;
        }

        SettingsDialogFragment settingsDialog = findSettingsFragment();
        if (settingsDialog != null) {
            return settingsDialog;
        }
        MatchDetailDialogFragment detailDialog = findMatchDetailsFragment();
        if (detailDialog != null) {
            return detailDialog;
        }

        return null;
    }

    public void showBusyMessage() {
        // Only IDLE and IN_MATCH_MAKING show the game-playing text, which also hides the list
        // through showErrorMessage; other states and a null user show nothing.
        if (user != null) {
            switch (user.getMpUserState()) {
                case IDLE:
                case IN_MATCH_MAKING:
                    showErrorMessage(ResourceUtils.getString(ResourceIds.gamePlayingMessage));
                    break;
            }
        }
    }

    // Keeps an open match details dialog as host; any other open dialog is dismissed and this fragment is used.
    private Fragment findTopFragment() {
        DialogFragment dialog = findActiveFragment();
        Fragment fragment = dialog;
        if (fragment != null) {
            if (!(fragment instanceof MatchDetailDialogFragment)) {
                // Dismissing with state loss allowed lets this run even after the activity has
                // saved its state, where a plain dismiss would throw.
                dialog.dismissAllowingStateLoss();
                fragment = this;
            }
        } else {
            fragment = this;
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered before the adapter exists; updates that arrive this early reach handlers that
        // skip the adapter while it is null.
        registerListeners();

        // Logs the same event id that the new-match taps log, once each time the view is created.
        ArrayList<Integer> trackers = new ArrayList<>();
        trackers.add(EventRes.toolBarTap);
        Analytics.getInstance().trackEvents(getContext(), trackers);

        View view = inflater.inflate(LayoutRes.fragment_matches, container, false);
        matchList = view.findViewById(IdRes.matchList);
        swipeRefresh = view.findViewById(IdRes.swipeRefreshLayout);
        progressBar = view.findViewById(IdRes.progressBar);
        messageText = view.findViewById(IdRes.messageText);

        nameText = view.findViewById(IdRes.userNameText);
        pointsText = view.findViewById(IdRes.pointsText);
        levelText = view.findViewById(IdRes.levelText);
        avatarView = view.findViewById(IdRes.profilePicImageView);
        newMatchButton = view.findViewById(IdRes.new_match_button);

        ImageView backgroundImageView = view.findViewById(IdRes.backgroundImageView);
        // The layout may not contain a background view, so the image is loaded only when one is
        // found.
        if (backgroundImageView != null) {
            Picasso.with(getActivity()).load(DrawableRes.menuBg).fit().centerInside().into(backgroundImageView);
        }

        // Starts with an empty list; updateMatches fills it when the response arrives.
        adapter = new MatchListAdapter(getActivity(), getFragmentManager(), MatchListAdapter.Type.MATCHES, new ArrayList<>());
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        matchList.setLayoutManager(manager);
        matchList.setAdapter(adapter);
        matchList.setHasFixedSize(true);

        if (newMatchButton != null) {
            newMatchButton.setOnClickListener(v -> {
                Analytics.getInstance().trackEvent(EventRes.toolBarTap);
                AchievementDialogs.showInviteShare(getFragmentManager());
            });
        }

        // The progress bar shows and the list stays hidden until matches or an error arrive.
        showState(true, false);

        swipeRefresh.setColorSchemeResources(ColorIds.buttonGreen);
        // The swipe spinner is cleared at once and the progress bar is not shown again, so a
        // refresh shows only as the list changing or the message appearing.
        swipeRefresh.setOnRefreshListener(() -> {
            checkLoginAndLoad();
            swipeRefresh.setRefreshing(false);
        });

        checkLoginAndLoad();

        // Offline, checkLoginAndLoad skips initUser, so the header is filled here from the cached
        // user while the no-connection message covers the list.
        if (!AppUtils.isNetworkAvailable()) {
            user = User.getInstance();
            if (user != null) {
                user.setMpUserState(User.MPUserState.IDLE);
                updateUserViews();
            }
        }
        AbTestListener listener = getAbTestListener();
        // Screen tracking happens only when the host activity implements
        // AbTestListener.InterstitialScreen.
        if (listener != null) listener.trackScreen("MatchesFragment");
        return view;
    }

    private AbTestListener getAbTestListener() {
        if (getActivity() instanceof AbTestListener.InterstitialScreen) {
            return ((AbTestListener.InterstitialScreen) getActivity()).getAbTestListener();
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Set to null after release so that callbacks arriving later find no adapter and skip
            // it.
            adapter.release();
            adapter = null;
        }
        unregisterListeners();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean result = false;

        // Returns true (handled) only for the new-match item; any other item returns false.
        if (menuItem.getItemId() == IdRes.menu_new_match) {
            Analytics.getInstance().trackEvent(EventRes.toolBarTap);
            AchievementDialogs.showInviteShare(getFragmentManager());
            result = true;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This subscription is tied to start/stop, while the ActionQueue listeners follow the
        // view's lifetime.
        EventBus.subscribe(this, AppEvent.class, appEvent -> onAuthEvent(appEvent));
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.unsubscribe(this);
    }

    public void refreshUser() {
        // Expects User.getInstance() to be non-null, since updateUserViews reads it straight away.
        user = User.getInstance();
        updateUserViews();
    }

    private void updateMatches(MatchesResponse response) {
        if (adapter != null) {
            // The group flags are computed from the response before the list is sorted with
            // MatchSorter, using a null second argument, and handed to the adapter.
            HashMap<String, Boolean> moreByGroup = countMatchGroups(response);
            MatchSorter matchSorter = new MatchSorter();
            ArrayList<OpponentMatch> data = response.getOpponentMatches();
            matchSorter.sort(data, null);
            adapter.setMatches(moreByGroup, data);
        }
        Logger.log(TAG, "Update Matches called");
        // Shows the list even when the response holds no matches, and even when the adapter is
        // already gone.
        showState(false, false);
    }

    private void showErrorMessage(String message) {
        if (!isFragmentActive()) {
            return;
        }
        // messageText is null-checked here, but showState below uses it without a check.
        if (messageText != null) {
            messageText.setText(message);
        }
        showState(false, true);
    }

    public void onStatusChanged(StatusObject status) {
        // Reached on the UI thread through onStatusUpdated; the status goes to the invite-share
        // dialog if it is visible, and to the adapter.
        InviteShareDialog inviteShareDialog = findInviteShareFragment();
        if (inviteShareDialog != null) {
            inviteShareDialog.onStatusChanged(status);
        }
        if (adapter != null) {
            adapter.onStatusUpdated(status);
        }
    }

    /**
     * Used for ActionQueue id updates and for cancellations; in both cases an open details dialog
     * receives it as onRematchAccepted.
     */
    public void refreshMatchById(String matchId) {
        if (adapter != null) {
            adapter.refreshMatchById(matchId);
        }
        MatchDetailDialogFragment fragment = findMatchDetailsFragment();
        if (fragment != null) {
            fragment.onRematchAccepted(matchId);
        }
    }


    // For each group, tells whether the server holds more matches than the response contains.
    public HashMap<String, Boolean> countMatchGroups(MatchesResponse matchesResponse) {

        // Each match's group must be non-null, because a switch on a null String throws; groups
        // other than the three named ones are not counted.
        GroupCounts groupCounts = matchesResponse.getGroupCounts();

        int finishedCount = 0, progressCount = 0, requestsCount = 0;

        for (OpponentMatch match : matchesResponse.getOpponentMatches()) {

            switch (match.getGroup()) {
                case "Finished":
                    finishedCount++;
                    break;

                case "Progress":
                    progressCount++;
                    break;

                case "Requests":
                    requestsCount++;
                    break;
            }
        }

        // Example: 3 "Progress" and 2 "Finished" matches in the response, with server counts
        // Progress 3, Finished 5 and Requests 0, give Progress false, Finished true and Requests
        // false.
        boolean moreProgress = (progressCount < groupCounts.getProgress()),
                moreFinished = (finishedCount < groupCounts.getFinished()),
                moreRequests = requestsCount < groupCounts.getRequests();

        HashMap<String, Boolean> moreByGroup = new HashMap<>();

        moreByGroup.put("Finished", moreFinished);
        moreByGroup.put("Progress", moreProgress);
        moreByGroup.put("Requests", moreRequests);
        return moreByGroup;
    }

    private void updateMatch(OpponentMatch opponentMatch) {
        if (adapter != null) {
            adapter.updateMatch(opponentMatch);
        }

        // The details dialog, if open, receives the same updated match so it stays in step with
        // the list.
        MatchDetailDialogFragment fragment = findMatchDetailsFragment();
        if (fragment != null) {
            fragment.handleOpponentUpdate(opponentMatch);
        }
    }

    public void onMatchFinished(MatchFinishedObject matchFinishedObject) {
        // With a non-null user, the list and any open details dialog reload whatever the state;
        // only IDLE and IN_MATCH_MAKING also show or forward the result.
        if (user != null) {
            switch (user.getMpUserState()) {
                case IDLE:
                    AchievementDialogs.showMatchFinished(getFragmentManager(), matchFinishedObject);
                    break;
                case IN_MATCH_MAKING:
                    MatchPanelFragment fragment = findMatchmakingFragment();
                    if (fragment != null) {
                        fragment.onMatchFinished(matchFinishedObject);
                    }
                    break;
            }
            loadMatches();

            MatchDetailDialogFragment detailFragment = findMatchDetailsFragment();
            if (detailFragment != null) {
                detailFragment.reloadMatches();
            }
        }
    }

    private void addMatch(OpponentMatch opponentMatch) {
        if (adapter != null) {
            adapter.addMatch(opponentMatch);
        }
        // The details dialog decides for itself, through reloadIfOpponentPresent, whether the new
        // match concerns it.
        MatchDetailDialogFragment fragment = findMatchDetailsFragment();
        if (fragment != null) {
            fragment.reloadIfOpponentPresent(opponentMatch);
        }
    }

    @Override
    public void onMatchUpdated(MatchUpdatedObject matchUpdatedObject) {
        updateMatch(matchUpdatedObject.getOpponentMatch());
    }

    @Override
    public void onMatchIdUpdated(String matchId) {
        refreshMatchById(matchId);
    }

    /**
     * Does nothing while user is null, so a state set before the user loads is lost.
     */
    public void setUserState(User.MPUserState state) {
        if (user != null) {
            user.setMpUserState(state);
            Logger.log("TestMatchInvite", "User state set with new state : " + state);
        }
    }

    @Override
    public void onStatusUpdated(final StatusObject status) {
        // Status updates can arrive off the main thread, so they are moved to the UI thread; if
        // the activity is gone the update is dropped.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> onStatusChanged(status));
    }

    private void onAuthEvent(AppEvent event) {
        // Only USER_AUTHENTICATED has an effect: it reloads the header from the shared User.
        switch (event) {
            case USER_AUTHENTICATED:
                refreshUser();
                break;
        }
    }

    /**
     * The list is visible only when both flags are false: (true,false) shows the spinner,
     * (false,true) the message, and (true,true) both, with the list hidden in each case.
     */
    private void showState(boolean progress, boolean message) {
        Logger.log(TAG, "ShowProgress: " + progress + " ShowMessage: " + message);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        messageText.setVisibility(message ? View.VISIBLE : View.GONE);
        matchList.setVisibility(progress || message ? View.GONE : View.VISIBLE);
    }

    public void onMatchInvite(MatchInviteObject matchInviteObject) {
        if (user != null) {
            switch (user.getMpUserState()) {
                case IDLE:
                    // findTopFragment may dismiss another open dialog so the invite is shown over
                    // the match details dialog or this fragment.
                    AchievementDialogs.showMatchInvite(findTopFragment(), matchInviteObject);
                    break;
                case IN_MATCH_MAKING:
                    MatchPanelFragment fragment = findMatchmakingFragment();
                    if (fragment != null) {
                        fragment.onMatchInvite(matchInviteObject);
                    }
                    break;
            }
            // Whatever the state, a default invite that carries a match adds it to the list.
            if (matchInviteObject.getInvitationType().equals(MatchInviteObject.InvitationType.DEFAULT_MATCH_INVITE)) {
                OpponentMatch opponentMatch = matchInviteObject.getOpponentMatch();
                if (opponentMatch != null) {
                    addMatch(opponentMatch);
                }
            }
        }
    }

    public void onMatchCancelled(MatchCancelObject matchCancelObject) {
        if (user != null) {
            switch (user.getMpUserState()) {
                case IDLE:
                    AchievementDialogs.showMatchCancelled(getFragmentManager(), matchCancelObject);
                    break;
                case IN_MATCH_MAKING:
                    MatchPanelFragment fragment = findMatchmakingFragment();
                    if (fragment != null) {
                        fragment.onMatchCancelled(matchCancelObject);
                    }
                    break;
            }

            // Needs a non-null match on the cancel object; the list entry refreshes in every state
            // once the user is known.
            refreshMatchById(matchCancelObject.getMatch().getId());
        }
    }

    public void onServerMessage(ServerMessage serverMessage) {
        // Server messages only show or forward a notice; the list is not reloaded.
        if (user != null) {
            switch (user.getMpUserState()) {
                case IDLE:
                    AchievementDialogs.showServerMessage(getFragmentManager(), serverMessage);
                    break;
                case IN_MATCH_MAKING:
                    MatchPanelFragment fragment = findMatchmakingFragment();
                    if (fragment != null) {
                        fragment.onServerMessage(serverMessage);
                    }
                    break;
            }
        }
    }


}
