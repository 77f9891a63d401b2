/*
 * Lets a player invite others to a match from a full-screen dialog with two collapsible panels:
 * one shares or copies an invite link, the other holds a searchable grid of friends to challenge.
 * On view creation it registers with ActionQueue and requests a challenge; onChallengeRequest
 * stores the ChallengeRequestObject and resolves its invite link, which every share button needs
 * before acting. Logging in through the MultiplayerHost reloads the friend list via
 * FriendsFetcher. A finished share arrives at onInviteCreated and a chosen friend goes to
 * sendChallenge, and both end by closing the dialog. onDestroyView removes the listener and
 * releases both hosts.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.FriendsFetcher;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.socket.InviteLinkAction;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.helpers.share.CopyShareHost;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.helpers.share.LobbyHost;
import com.telvevel.logocore.helpers.share.MessengerShare;
import com.telvevel.logocore.helpers.share.ActivityHost;
import com.telvevel.logocore.helpers.share.WhatsAppSharer;
import com.telvevel.logocore.models.multiplayer.MPFriend;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
import com.telvevel.logocore.models.socket.StatusObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.GridAutoFitLayoutManager;
import com.telvevel.logocore.utils.GridSpacingItemDecoration;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.multiplayer.MultiplayerLobbyFragment;
import com.telvevel.logocore.views.multiplayer.adapters.FriendsAdapter;

import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.EventRes;
import app.resources.ResourceIds;
import app.resources.ResStyle;
import app.resources.IdRes;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteShareDialog extends BaseMultiplayerDialog implements FriendsAdapter.FriendSelectListener, ActionQueue.ActionListener {

    private static final String TAG = MultiplayerLobbyFragment.class.getSimpleName();
    private static final String TAG_CLASS = MultiplayerLobbyFragment.class.getSimpleName();
    /**
     * Label attached to the ClipData when the link is copied.
     */
    private static final CharSequence CLIP_LABEL = "Match Invite Link";
    private LinearLayout contentLayout;
    private ConstraintLayout mainLayout;
    private ConstraintLayout sharePanel;
    private ConstraintLayout friendsPanel;

    private LTextView hintText;
    private LTextView errorText;
    private LTextView emptyText;
    private LImageView messengerButton;
    private LImageView whatsAppButton;
    private LinearLayout copyLinkButton;
    private LButton newGameButton;
    private LButton inviteButton;
    private RecyclerView friendsList;
    private FriendsAdapter friendsAdapter;
    private ArrayList<MPFriend> friends;
    private ProgressBar progressBar;
    private Group friendsGroup;
    private SearchView searchView;
    /**
     * Stays null until the server answers through onChallengeRequest. While it is null,
     * showInviteLayout and onFriendSelected request a link instead of sending anything.
     */
    private ChallengeRequestObject challengeRequest;
    /**
     * Filled asynchronously from challengeRequest. While it is empty, every share or copy tap only
     * starts another request.
     */
    private String inviteLink;
    /**
     * Set on the first onResume and never cleared, so onStart picks the enter animation only
     * before the first resume and the resume animation after it.
     */
    private boolean resumed;
    /**
     * Captured in onCreateView; the host lookups, clipboard, toast, ActionQueue calls and
     * analytics all go through it.
     */
    private Activity activity;
    private EditText searchText;
    private View friendsHeader;
    private View shareHeader;

    /**
     * Every channel sharer gets this handler, so a completed share leads to onInviteCreated.
     */
    private ActivityHost.ShareResultHandler shareResultHandler = this::onInviteCreated;

    /**
     * Returns null unless the activity implements MultiplayerHostProvider; login and release are
     * then skipped.
     */
    private MultiplayerHost getInviteHost() {
        if (activity instanceof MultiplayerHost.MultiplayerHostProvider) {
            return ((MultiplayerHost.MultiplayerHostProvider) activity).getMultiplayerHost();
        }
        return null;
    }

    /**
     * The spinner replaces the list while loading; on success the list is shown 200 ms after the
     * result arrives, on an error at once, under the error message.
     */
    private void loadFriends() {
        setLoading(true);
        // Friends are fetched with the activity current at call time, and the result is shown only
        // through the callbacks below.
        FriendsFetcher.fetchFriends(getActivity(), new AuthManager.ResultCallback<ArrayList<MPFriend>>() {
            @Override
            public void onSuccess(final ArrayList<MPFriend> mpFriends) {
                // The Handler uses the looper of the thread running onSuccess, so the 200 ms delay
                // is scheduled there.
                new Handler().postDelayed(() -> {
                    setLoading(false);
                    showFriends(mpFriends);
                }, 200);
            }

            @Override
            public void onError(String message) {
                setLoading(false);
                showError(message);
            }
        });
    }

    /**
     * Returns null unless the activity implements LobbyHostProvider, which makes all three loader
     * methods do nothing.
     */
    private LobbyHost getLobbyHost() {
        if (activity instanceof LobbyHost.LobbyHostProvider) {
            return ((LobbyHost.LobbyHostProvider) activity).getLobbyHost();
        }
        return null;
    }

    /**
     * Returns "" and starts a fresh request when no link is known yet. Callers treat "" as "do
     * nothing now", so the player must tap again once the link arrives.
     */
    private String getInviteLinkOrFetch() {
        if (TextUtils.isEmpty(inviteLink)) {
            requestInviteLink();
            return "";
        }
        return inviteLink;
    }

    private MessengerShare getMessengerShare() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getMessengerSharer();
        }
        return null;
    }

    /**
     * Casts whenever activity is set, so the hosting activity must implement ShareHostProvider; it
     * returns null only before onCreateView assigns activity.
     */
    private ActivityHost getShareHost() {
        if (activity != null) {
            return ((ActivityHost.ShareHostProvider) activity).getShareHost();
        }
        return null;
    }

    private WhatsAppSharer getWhatsAppShare() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getWhatsAppSharer();
        }
        return null;
    }

    private void clearError() {
        // Blanks the text as well as hiding it, so a later showError never briefly shows an old
        // message.
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    public static InviteShareDialog newInstance() {
        return new InviteShareDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, ResStyle.dialog_theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key goes to dismissDialog, which is dismissAllowingStateLoss, instead of the
        // default cancel path.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismissDialog();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullScreen(true);
        // Registered on every view creation and removed in onDestroyView, so each view lifetime
        // holds one registration under TAG_CLASS.
        registerListener();
        // Must be set before showInviteLayout below, whose link request passes activity to
        // ActionQueue.
        activity = getActivity();
        final View view = inflater.inflate(LayoutRes.dialog_invite_share, container, false);
        final Context context = getContext();
        // Walks the freshly inflated tree before any click listener is set. The touch listeners it
        // adds return false, so the later click listeners still fire.
        attachTouchHandlers(context, view);
        ((TextView) view.findViewById(IdRes.h2)).setText(ResourceUtils.getString(ResourceIds.invite_title));
        ((LImageView) view.findViewById(IdRes.close)).setOnClickListener(v -> dismissDialog());
        contentLayout = view.findViewById(IdRes.content);
        mainLayout = view.findViewById(IdRes.maxCount);
        sharePanel = view.findViewById(IdRes.seve);
        friendsHeader = view.findViewById(IdRes.p_game);
        copyLinkButton = view.findViewById(IdRes.clear_canvas);
        messengerButton = view.findViewById(IdRes.restart_puzzle);
        whatsAppButton = view.findViewById(IdRes.pause_game);
        friendsPanel = view.findViewById(IdRes.play_game);
        shareHeader = view.findViewById(IdRes.you);
        friendsGroup = view.findViewById(IdRes.stuff);
        newGameButton = view.findViewById(IdRes.my_avatars);
        if (getActivity() != null) {
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.login_icon, "left", newGameButton);
        }
        hintText = view.findViewById(IdRes.pause);
        searchView = view.findViewById(IdRes.seri);
        friendsList = view.findViewById(IdRes.my_logos);
        progressBar = view.findViewById(IdRes.buy_hint);
        progressBar.setVisibility(View.GONE);
        errorText = view.findViewById(IdRes.errorText_res);
        errorText.setVisibility(View.GONE);
        emptyText = view.findViewById(IdRes.text2);
        searchView = view.findViewById(IdRes.seri);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter on each keystroke; returning false keeps the default
                // SearchView handling as well.
                if (friendsAdapter != null)
                    friendsAdapter.getFilter().filter(newText);
                return false;
            }
        });

        // Assigns searchText, which every touch handler attached above calls clearFocus on.
        setupSearchView();
        // Clears stale errors, shows the main layout and, with no challenge yet, requests one; the
        // answer comes later through onChallengeRequest.
        showInviteLayout();
        // Logged-out players get no fetch; toggling the friends panel shows the login group
        // instead of the list.
        if (MultiplayerHost.isLoggedIn()) {
            loadFriends();
        }

//expand panel
        friendsHeader.setOnClickListener(v -> toggleFriendsPanel());
        // The share panel starts open, so the first header tap collapses it or swaps panels.
        sharePanel.setVisibility(View.VISIBLE);
        shareHeader.setOnClickListener(v -> toggleSharePanel());

        //log in
        newGameButton.setOnClickListener(v -> onNewGameClicked());

//clipboard
        copyLinkButton.setOnClickListener(v -> {
            // Copies only when a link already exists; otherwise the tap just starts the request.
            String link = getInviteLinkOrFetch();
            if (!link.isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(CLIP_LABEL, link);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, ResourceUtils.getString(ResourceIds.link_copied), Toast.LENGTH_LONG).show();
            }
        });

        int itemWidth = (int) ResourceUtils.getDimension(DimenRes.friend_item_width);
        GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(getContext(), itemWidth);
        GridSpacingItemDecoration gridItemDecorator = new GridSpacingItemDecoration(10, true);
        final FriendsAdapter.FriendSelectListener friendSelectListener = this;
        final User user = User.getInstance();


        // The adapter starts empty and showFriends swaps in the real list once the fetch succeeds.
        ArrayList<MPFriend> mpFriends = new ArrayList<>();
        friendsAdapter = new FriendsAdapter(friendSelectListener, mpFriends);
        friendsList.setNestedScrollingEnabled(false);
        friendsList.setHasFixedSize(true);
        friendsList.setAdapter(friendsAdapter);
        friendsList.setLayoutManager(layoutManager);
        friendsList.addItemDecoration(gridItemDecorator);

        /*whatapp share*/
        view.findViewById(IdRes.whatsapp_share).setOnClickListener(v -> {
            // Starts the share only when both a link and a sharer exist. The channel event is
            // logged when the share starts, not when it completes.
            String link = getInviteLinkOrFetch();
            if (!link.isEmpty()) {
                WhatsAppSharer host = getWhatsAppShare();
                if (host != null) {
                    host.share(user.getName(), link, shareResultHandler);
                    trackChannel("whatsApp");
                }
            }
        });
        //share via messenger
        View.OnClickListener messengerListener = v -> shareViaMessenger(v, user);
        view.findViewById(IdRes.invite_share).setOnClickListener(messengerListener);
        //messenger button
        inviteButton = view.findViewById(IdRes.invite_button);
        inviteButton.setOnClickListener(messengerListener);
        //default share button
        LinearLayout buttonMore = view.findViewById(IdRes.general_share);
        buttonMore.setOnClickListener(v -> {
            // Uses the activity's default sharer and the same result handler as the other
            // channels.
            String link = getInviteLinkOrFetch();
            if (!link.isEmpty()) {
                CopyShareHost host = getCopyShareHost();
                if (host != null) {
                    host.share(user.getName(), link, shareResultHandler);
                    trackChannel("default_share");
                }
            }
        });
        // Logged on every view creation, including after recreation.
        Analytics.getInstance().logScreen(EventRes.invite_dialog_open);
        return view;
    }

    private void releaseShareHost() {
        // Uses the same ShareHostProvider cast as getShareHost, so it has the same activity
        // requirement.
        final ActivityHost host = getShareHost();
        if (host != null) {
            host.release();
        }
    }

    private CopyShareHost getCopyShareHost() {
        ActivityHost host = getShareHost();
        if (host != null) {
            return host.getDefaultSharer();
        }
        return null;
    }

    private void releaseInviteHost() {
        // A no-op when the activity is no MultiplayerHostProvider.
        final MultiplayerHost host = getInviteHost();
        if (host != null) {
            host.release();
        }
    }

    private void setupSearchView() {
        // Keeps the query field open instead of collapsing it to an icon, and starts without focus
        // so the keyboard stays closed.
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        // The platform SearchView's inner views are found by their "android:id/..." names. Each
        // step is skipped when the lookup yields no view.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate != null) {
            final int color = ResourceUtils.getColor(android.R.color.transparent);
            searchPlate.setBackgroundColor(color);
            int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = searchPlate.findViewById(searchTextId);
            if (searchText != null) {
                // Query text is set to 14 sp.
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            }
        }

        int magId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView imageView = searchView.findViewById(magId);
        if (imageView != null) {
            // Tints the magnifier icon with the search_icon colour.
            imageView.setColorFilter(ContextCompat.getColor(getContext(), ColorIds.search_icon), PorterDuff.Mode.SRC_IN);
        }

        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        // Stored in the field so the touch handlers can clear its focus; it stays null if the
        // platform id is not found.
        searchText = searchView.findViewById(searchTextId);
        if (searchText != null) {
            searchText.setOnFocusChangeListener((view, hasFocus) -> {
                // Focus changes only swap the hint and the content gravity through
                // setSearchFocused.
                if (hasFocus) {
                    setSearchFocused(true);
                } else {
                    setSearchFocused(false);
                }
            });
        }
    }

    private void showInviteLayout() {
        clearError();
        mainLayout.setVisibility(View.VISIBLE);
        // A challenge already received is reused, so no second request is sent.
        if (challengeRequest == null) {
            requestInviteLink();
        }
    }

    /**
     * Bound to the share header, but it opens the friends panel (closing the share panel if open)
     * or closes it. Afterwards it shows either the list or the login group depending on login
     * state.
     */
    private void toggleSharePanel() {
        Analytics.getInstance().logEvent(EventRes.panel_toggle);
        clearError();
        if (friendsPanel.getVisibility() != View.VISIBLE) {
            expandView(friendsPanel);
            if (sharePanel.getVisibility() == View.VISIBLE) {
                collapseView(sharePanel);
            }
        } else {
            collapseView(friendsPanel);
        }
        if(getActivity() != null) {
            // Refreshes the invite button icon on every toggle, whether or not the button is
            // visible.
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.invite_icon, "left", inviteButton);
        }
        // When logged in, the login group hides and the list shows, with search still hidden for
        // an empty loaded list. When logged out, the login group replaces the list and search.
        if (MultiplayerHost.isLoggedIn()) {
            friendsGroup.setVisibility(View.GONE);
            setListVisibility(View.VISIBLE);
        } else {
            friendsGroup.setVisibility(View.VISIBLE);
            setListVisibility(View.GONE);
        }
    }

    /**
     * Bound to the friends header, it toggles the share panel and collapses the friends panel when
     * opening. Unlike the other toggle, it logs nothing and leaves list visibility alone.
     */
    private void toggleFriendsPanel() {
        clearError();
        if (sharePanel.getVisibility() != View.VISIBLE) {
            expandView(sharePanel);
            if (friendsPanel.getVisibility() == View.VISIBLE) {
                collapseView(friendsPanel);
            }
        } else {
            collapseView(sharePanel);
        }
    }

    private void dismissLoader() {
        // Dismiss runs only when the host reports itself available, while hideLoader only needs a
        // host.
        LobbyHost host = getLobbyHost();
        if (host != null && host.isAvailable()) {
            host.dismiss();
        }
    }

    private void dismissDialog() {
        dismissAllowingStateLoss();
    }

    private void registerListener() {
        // Keyed by TAG_CLASS, the same key removeActionListener uses in unregisterListener.
        ActionQueue.getInstance().addActionListener(TAG_CLASS, InviteShareDialog.this);
    }

    private void requestInviteLink() {
        // The request goes through ActionQueue.runWhenConnected with the activity, and the
        // server's reply comes back in onChallengeRequest.
        ActionQueue.getInstance().runWhenConnected(activity, () -> InviteLinkAction.requestInviteLink());
    }

    private void unregisterListener() {
        ActionQueue.getInstance().removeActionListener(TAG_CLASS);
    }

    private void showLoader() {
        LobbyHost host = getLobbyHost();
        if (host != null && host.isAvailable()) {
            host.show();
        }
    }

    private void hideLoader() {
        LobbyHost host = getLobbyHost();
        if (host != null) {
            host.hide();
        }
    }

    public void onNewGameClicked() {
        // A stored token is saved as the previous user's token before login replaces it; an empty
        // token is not copied.
        final String authToken = AppPreferences.getAuthToken();
        if (!TextUtils.isEmpty(authToken)) {
            AppPreferences.setPreviousUserAuthToken(authToken);
        }
        // The loader is shown before the host check, and loginCallback hides it again on success
        // or error.
        showLoader();
        final MultiplayerHost host = getInviteHost();
        if (host != null) {
            host.setLoginCallback(loginCallback);
            // The "new_game_screen" source string matches the source used by the analytics helpers
            // below.
            host.login("new_game_screen");
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes registerListener and releases both hosts, balancing the setup in onCreateView.
        super.onDestroyView();
        unregisterListener();
        releaseInviteHost();
        releaseShareHost();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Login results for onNewGameClicked land here. Success hides the loader both ways, replaces
     * the login group with the list and reloads friends.
     */
    private AuthManager.ResultCallback loginCallback = new AuthManager.ResultCallback() {
        @Override
        public void onSuccess(Object o) {
            dismissLoader();
            hideLoader();
            friendsGroup.setVisibility(View.GONE);
            // loadFriends shows the spinner and hides the list, but the next line makes the list
            // visible again at once.
            loadFriends();
            setListVisibility(View.VISIBLE);
        }

        @Override
        public void onError(String error) {
            Logger.log(TAG, "Facebook Login Error occurred: " + error);
            // A null or empty error, or the cancel code, shows nothing. The error is logged and
            // the loader hidden in every case.
            if (error != null && !error.isEmpty()) {
                if (!error.equals("facebook_login_cancelled")) {
                    showError(error);
                }
            }
            hideLoader();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        final int animationRes;
        // Before the first onResume this picks the enter animation; on any later start, after
        // returning to the dialog, it picks the resume animation.
        if (!resumed) {
            animationRes = ResStyle.dialog_enter_animation;
        } else {
            animationRes = ResStyle.dialog_resume_animation;
        }
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(animationRes);
        }
    }

    /**
     * Runs through ActionQueue. It shows the invite-sent dialog only while the parent is added and
     * the activity is not finishing, but it dismisses in every case.
     */
    public void onInviteCreated() {
        ActionQueue.getInstance().runWhenConnected(activity, () -> {
            if (getParentFragment() != null && getParentFragment().isAdded() && activity != null && !activity.isFinishing()) {
                AchievementDialogs.showInviteSent(getParentFragment().getChildFragmentManager());
            }
            dismissDialog();
        });
    }

    /**
     * Shrinks linearly from the current measured height to zero, then hides the view. The duration
     * is the height in dp, used as milliseconds: 300 px at density 2.0 gives 150 ms.
     */
    public static void collapseView(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of writing a zero height, so the layout
                // params keep the previous frame's small height.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Repeats the hide at the end so the view is GONE even if the final frame was not
                // applied.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    public static void expandView(final View view) {
        // Measures at the parent's exact width with unbounded height to find the natural height,
        // so the parent must already be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly toward targetHeight; at 400 px, the halfway frame sets 200 px.
                // The last frame switches to WRAP_CONTENT so later content changes can resize the
                // view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The view stays GONE while the animation runs. Its height is set to 1 at the start, and
        // it becomes VISIBLE only in onAnimationEnd.
        view.setVisibility(View.GONE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.getLayoutParams().height = 1;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Same duration rule as collapseView: 400 px at density 2.0 gives 200 ms.
        animation.setDuration((int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    private void setLoading(boolean loading) {
        // The spinner and the list are never visible together; the search box is not changed here.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        friendsList.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * The list always takes the requested visibility. With friends still null, nothing has loaded
     * yet and search is shown as for a non-empty list.
     */
    private void setListVisibility(int visible) {
        friendsList.setVisibility(visible);
        // the search box stays hidden while the loaded friend list is empty
        if (visible == View.VISIBLE) {
            if (friends != null && friends.size() <= 0) {
                visible = View.GONE;
            }
        }
        searchView.setVisibility(visible);
    }

    public void onStatusChanged(StatusObject status) {
        // Presence updates are ignored until onCreateView has created the adapter.
        if (friendsAdapter != null) {
            friendsAdapter.updateStatus(status);
        }
    }

    @Override
    public void onFriendSelected(MPFriend friend) {
        // Login is checked before the friend, so a logged-out player always sees login_required.
        if (!MultiplayerHost.isLoggedIn()) {
            showError(ResourceUtils.getString(ResourceIds.login_required));
            return;
        }
        if (friend == null) {
            showError(ResourceUtils.getString(ResourceIds.friend_unavailable));
            return;
        }
        ArrayList<MPFriend> mpFriends = new ArrayList<MPFriend>();
        mpFriends.add(friend);
        // With no challenge yet, the tap only requests a link and the player must select again.
        // Otherwise a one-friend challenge with match size 2 is sent and a "friend" match start is
        // logged.
        if (challengeRequest == null) {
            requestInviteLink();
        } else {
            sendChallenge(mpFriends, challengeRequest, 2);
            trackMatchStart("friend");
        }
    }

    @Override
    public void onChallengeRequest(ChallengeRequestObject challenge) {
        // Stored on the calling thread, while the link lookup runs on the UI thread. If activity
        // is null, inviteLink is never resolved and the share buttons keep requesting.
        challengeRequest = challenge;
        if (activity != null) {
            activity.runOnUiThread(() -> challengeRequest.getInviteLink(link -> inviteLink = link));
        }
    }

    /**
     * matchSize is passed unchanged to showChallenge.
     */
    public void sendChallenge(ArrayList<MPFriend> friends, ChallengeRequestObject challenge, int matchSize) {
        ActionQueue.getInstance().runWhenConnected(activity, true, () -> {
            // Uses the parent's fragment manager, not its child manager as onInviteCreated does,
            // so a parent fragment must exist when this runs.
            AchievementDialogs.showChallenge(getParentFragment().getFragmentManager(), friends, challenge, matchSize);
            dismissDialog();
        });
    }

    private void showFriends(ArrayList<MPFriend> mpFriends) {
        // Kept so setListVisibility can tell an empty loaded list from one not yet loaded.
        friends = mpFriends;
        friendsAdapter.setFriends(mpFriends);

        // An empty list shows the empty text and the invite button and hides search. A non-empty
        // list reverses all three.
        if (mpFriends.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.VISIBLE);
            AppUtils.setButtonIcon(getContext(), DrawableRes.invite_icon, "left", inviteButton);
            searchView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            inviteButton.setVisibility(View.GONE);
            searchView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String message) {
        // The message stays until clearError runs on a panel toggle or in showInviteLayout.
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void shareViaMessenger(View view, User user) {
        // Follows the same pattern as the other channels: the share starts only when both a link
        // and a sharer exist, and the "messenger" event is logged at start.
        String link = getInviteLinkOrFetch();
        if (!link.isEmpty()) {
            MessengerShare messengerShare = getMessengerShare();
            if (messengerShare != null) {
                messengerShare.share(user.getName(), link, shareResultHandler);
                trackChannel("messenger");
            }
        }
    }

    // Touching anything but a text field hides the keyboard and clears the search focus
    private void attachTouchHandlers(final Context context, View view) {
        // Recurses through every descendant. EditText views get no listener, so touching them does
        // not clear the focus. An exception is printed and skips the rest of that subtree.
        try {
            if (view != null) {
                if (!(view instanceof EditText)) {
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            AppUtils.hideKeyboard(context, v);
                            // Relies on setupSearchView having found the platform query field.
                            searchText.clearFocus();
                            return false;
                        }
                    });
                }
                if (view instanceof ViewGroup) {
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        View innerView = ((ViewGroup) view).getChildAt(i);
                        attachTouchHandlers(context, innerView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSearchFocused(boolean hasFocus) {
        // While the search field has focus, the hint hides and content aligns to the top; losing
        // focus restores the hint and centres it.
        hintText.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
        contentLayout.setGravity(hasFocus ? Gravity.TOP : Gravity.CENTER);
    }

    private void trackChannel(final String channel) {
        // Double-brace initialisation builds an anonymous HashMap holding the channel and the
        // fixed "new_game_screen" source.
        Analytics.logEvent(activity, "mp_invite", new HashMap<String, Object>() {{
            put("channel", channel);
            put("source", "new_game_screen");
        }});
    }

    private void trackMatchStart(final String type) {
        // Sent with the same fixed source as trackChannel; only the "type" value changes.
        Analytics.logEvent(activity, "mp_match_start", new HashMap<String, Object>() {{
            put("type", type);
            put("source", "new_game_screen");
        }});
    }
}
