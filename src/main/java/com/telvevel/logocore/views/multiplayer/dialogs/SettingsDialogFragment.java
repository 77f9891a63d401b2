/*
 * Full-screen multiplayer settings dialog. onCreateView binds the login section when both
 * logged-in and logged-out layouts exist. It also wires rows for sound, notifications, ad removal,
 * rating, links, achievements and a hidden ads-testing toggle, most of which read or write Config
 * and AppPreferences. The host activity supplies auth state, billing, overlay and app components
 * through casts, so it must implement those host interfaces. The fragment registers as a login
 * listener in onCreateView and unregisters in onDestroyView, where it also releases the
 * multiplayer login host. onSessionChanged redraws the login section whenever it is called.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.helpers.share.LobbyHost;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.views.AutoResizeTextView;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import lib.app.overlay.OverlayController;
import app.rate.AppComponent;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.resources.ResStyle;
import core.common.app.billing.BillingManager;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;

public class SettingsDialogFragment extends MultiplayerDialogFragment implements AuthStateUtils.LoginListener {
    /**
     * Set true on the first onResume and never cleared here. onStart uses it to choose the enter
     * animation only before that first resume.
     */
    private boolean resumed;
    /**
     * Counts taps on the hidden ads-testing toggle. It is reset in onCreateView and after every
     * tenth tap.
     */
    private int tapCount;

    private View loggedOutView;
    private View loggedInView;
    private TextView loginServiceText;

    private ImageView pictureView;
    private TextView nameText;
    private AutoResizeTextView levelText;

    /**
     * Activity captured in onCreateView so that loginCallback can show a toast later.
     */
    private Activity hostActivity;
    private AuthStateUtils loginManager;

    /**
     * Handed to the login host by startLogin. An error is always logged, but it is shown as a
     * toast only when an activity was captured and the message is not empty.
     */
    private AuthManager.ResultCallback loginCallback = new AuthManager.ResultCallback(){
        @Override
        public void onSuccess(Object data) {

        }
        @Override
        public void onError(String error){
            if(hostActivity != null && !error.isEmpty()) {
                ToastHelper.show(hostActivity, error);
            }
            Logger.log(MultiplayerDialogFragment.TAG,"Facebook Login Error occurred: " + error);
        }
    };

    /**
     * Precondition: loggedInView and loggedOutView are non-null, which onCreateView checks before
     * calling. Shows exactly one of the two layouts and fills the "logged in with" text by
     * replacing [login_service] with the Facebook or Google string. The Facebook button starts
     * login through the multiplayer host, while the Google button opens the lobby. User details
     * are filled only when logged in.
     */
    private void bindViews(View view){

        loggedInView.setVisibility(AuthStateUtils.isLoggedIn() ? View.VISIBLE : View.GONE);
        loggedOutView.setVisibility(AuthStateUtils.isLoggedIn() ? View.GONE : View.VISIBLE);

        loginServiceText = view.findViewById(IdRes.login_service_text);
        loginServiceText.setText(ResourceUtils.getString(ResourceIds.logged_in_with).replace("[login_service]",
            ResourceUtils.getString(AuthStateUtils.isFacebookLogin() ? ResourceIds.facebook : ResourceIds.google)));

        // Needs the activity to implement AuthStateHost.
        view.findViewById(IdRes.logout_button).setOnClickListener(v -> ((AuthStateUtils.AuthStateHost)getActivity()).getAuthState().logout());

        Button loginButton = view.findViewById(IdRes.facebook_login_button);
        if(loginButton != null && getActivity() != null){
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.ic_facebook, "left", loginButton);
            loginButton.setOnClickListener(v -> startLogin());
        }

        Button googleButton = view.findViewById(IdRes.google_login_button);
        if(googleButton != null && getActivity() != null){
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.ic_google, "left", googleButton);
            googleButton.setOnClickListener(v -> openLobby());
        }

        pictureView = view.findViewById(IdRes.user_picture);
        nameText = view.findViewById(IdRes.user_name);
        levelText = view.findViewById(IdRes.user_level);

        if(AuthStateUtils.isLoggedIn()){
            showUserInfo();
        }
    }
    /**
     * Returns null when the activity does not provide a LobbyHost. openLobby then does nothing.
     */
    private LobbyHost getLobbyHost(){
        if(getActivity() instanceof LobbyHost.LobbyHostProvider){
            return ((LobbyHost.LobbyHostProvider)getActivity()).getLobbyHost();
        }
        return null;
    }
    /**
     * Returns null unless the activity provides a MultiplayerHost, and startLogin and
     * detachLoginHost then do nothing.
     */
    private MultiplayerHost getLoginHost(){
        if(getActivity() instanceof MultiplayerHost.MultiplayerHostProvider){
            return ((MultiplayerHost.MultiplayerHostProvider)getActivity()).getMultiplayerHost();
        }
        return null;
    }
    private void detachLoginHost() {
        MultiplayerHost loginHost = getLoginHost();
        if(loginHost != null) {
            loginHost.release();
        }
    }

    /**
     * Sets the callback before starting login so that errors reach loginCallback. The argument
     * names the screen that started the login.
     */
    public void startLogin(){
        MultiplayerHost loginHost = getLoginHost();
        if(loginHost != null){
            loginHost.setLoginCallback(loginCallback);
            loginHost.login("mp_settings_screen");
        }
    }

    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }
    private void closeDialog(){
        dismissAllowingStateLoss();
    }
    private void openLobby(){
        LobbyHost lobbyHost = getLobbyHost();
        if(lobbyHost != null) {
            lobbyHost.open("mp_settings_dialog");
        }
    }

    /**
     * Needs nameText, levelText and pictureView from bindViews. It does nothing when there is no
     * User instance.
     */
    private void showUserInfo(){
        User user = User.getInstance();
        if(user != null){
            nameText.setText(user.getName());
            MPPlayer.setPlayerLevel(levelText, user.getLevel());
            MPPlayer.setProfileRoundImageView(pictureView, user.getPicture(), 100);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, ResStyle.FullScreenDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key closes through dismissAllowingStateLoss, like the close button, instead of
        // the default cancel.
        return new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                closeDialog();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullScreen(true);

        Dialog dialog = getDialog();
        // The menu key also closes the dialog and is consumed. Any other key falls through to
        // default handling.
        dialog.setOnKeyListener((DialogInterface dialogInterface, int keyCode, KeyEvent event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                closeDialog();
                return true;
            }
            return false;
        });
        hostActivity = getActivity();

        View rootView = inflater.inflate(LayoutRes.dialog_mp_settings, container, false);
        loggedInView = rootView.findViewById(IdRes.logged_in_layout);
        loggedOutView = rootView.findViewById(IdRes.logged_out_layout);
        // If the layout lacks either login section, whichever one exists is hidden and bindViews
        // is skipped. onSessionChanged checks the same fields and returns early in that case.
        if(loggedInView == null || loggedOutView == null){
            if(loggedInView != null){
                loggedInView.setVisibility(View.GONE);
            }
            if(loggedOutView != null){
                loggedOutView.setVisibility(View.GONE);
            }
        }
        else {
            bindViews(rootView);
        }
        tapCount = 0;
        // Taps 1 to 9 only add to the count. The tenth tap resets the count, flips the ads-testing
        // preference, lets Config recompute ad removal and shows a toast with the new state. The
        // next flip needs ten more taps.
        View adsTestingToggle = rootView.findViewById(IdRes.ads_testing_toggle);
        if(adsTestingToggle != null) {
            adsTestingToggle.setOnClickListener(v-> {
                tapCount++;
                if(tapCount >= 10) {
                    tapCount = 0;
                    boolean value = !AppPreferences.isShowAdsForTesting();
                    AppPreferences.setShowAdsForTesting(value);
                    Config.updateRemoveAds(getContext());
                    if(value) {
                        Toast.makeText(getContext(), "Ads testing enabled", Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getContext(), "Ads testing disabled", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        rootView.findViewById(IdRes.close_button).setOnClickListener((View v) -> {
            closeDialog();
        });
        final ImageView fxImage = rootView.findViewById(IdRes.sound_icon);
        final TextView fxText = rootView.findViewById(IdRes.sound_text);
        // After each toggle the row text and icon are read back from Config, so they show the
        // value Config reports.
        fxText.setText(Config.hasSoundFX() ? ResourceIds.sound_on : ResourceIds.sound_off);
        fxImage.setImageResource(Config.hasSoundFX() ? DrawableRes.ic_sound_on : DrawableRes.ic_sound_off);
        View fxRow = rootView.findViewById(IdRes.sound_row);
        fxRow.setOnClickListener((View v) -> {
            Config.setSoundFX(v.getContext(), !Config.hasSoundFX());
            fxText.setText(Config.hasSoundFX() ? ResourceIds.sound_on : ResourceIds.sound_off);
            fxImage.setImageResource(Config.hasSoundFX() ? DrawableRes.ic_sound_on : DrawableRes.ic_sound_off);
        });
        final ImageView notificationsImage = rootView.findViewById(IdRes.notifications_icon);
        final TextView notificationsText = rootView.findViewById(IdRes.notifications_text);
        notificationsText.setText(Config.hasNotifications() ? ResourceIds.notifications_on : ResourceIds.notifications_off);
        notificationsImage.setImageResource(Config.hasNotifications() ? DrawableRes.ic_notifications_on : DrawableRes.ic_notifications_off);
        View notificationsRow = rootView.findViewById(IdRes.notifications_row);
        notificationsRow.setOnClickListener((View v) -> {
            Config.setNotifications(v.getContext(), !Config.hasNotifications());
            notificationsText.setText(Config.hasNotifications() ? ResourceIds.notifications_on : ResourceIds.notifications_off);
            notificationsImage.setImageResource(Config.hasNotifications() ? DrawableRes.ic_notifications_on : DrawableRes.ic_notifications_off);
        });

        View removeAds = rootView.findViewById(IdRes.remove_ads_button);
        // Shown only while ads are not removed and in-app purchases are enabled. A click buys only
        // if the catalog has a remove_ads product, and it needs the activity to implement
        // BillingHost.
        removeAds.setVisibility(!Config.hasRemoveAds() && Config.iap_enabled ? View.VISIBLE :  View.GONE);
        removeAds.setOnClickListener((View v) -> {
            Product product = ProductCatalog.getProduct("remove_ads");
            if(product != null) {
                ((BillingManager.BillingHost)getActivity()).getBillingManager().purchase(product, "settings");
            }
        });

        // Needs the activity to implement OverlayHost. The button is visible only when the
        // controller reports it is available.
        OverlayController overlayManager = ((OverlayController.OverlayHost)getActivity()).getOverlayController();
        View resetCountersButton = rootView.findViewById(IdRes.reset_counters_button);
        resetCountersButton.setVisibility(!overlayManager.isAvailable() ?  View.GONE : View.VISIBLE);
        resetCountersButton.setOnClickListener((View v) -> {
            Product product = ProductCatalog.getProduct("remove_ads");
            if(product != null) {
                overlayManager.show();
            }
        });

        View rateUs = rootView.findViewById(IdRes.rate_us_button);
        // The rate button needs both the app component's canRate and the config flag.
        if(((AppComponent.AppHost)getActivity()).getAppComponent().canRate() && Config.settings_rate_us_enabled) {
            rateUs.setVisibility(View.VISIBLE);
        }
        else {
            rateUs.setVisibility(View.GONE);
        }
        rateUs.setOnClickListener((View v) -> {
            ((AppComponent.AppHost)getActivity()).getAppComponent().showRateDialog("mp_settings_dialog");
        });

        rootView.findViewById(IdRes.facebook_page_button).setOnClickListener((View v) -> {
            AppUtils.openFacebookPage(v.getContext());
        });
        View imageCredits = rootView.findViewById(IdRes.image_credits_button);
        // Without the image-credits flag, the button is hidden and gets no listener.
        // FLAG_ACTIVITY_NEW_TASK lets the view's context start the browser even when that context
        // is not an Activity.
        if(Config.has_image_credits) {
            imageCredits.setOnClickListener((View v) -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ApiUrls.imageCreditsUrl));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(browserIntent);
            });
        }
        else {
            imageCredits.setVisibility(View.GONE);
        }

        View achievements = rootView.findViewById(IdRes.achievements_button);
        if(achievements != null) {
            achievements.setOnClickListener((View v) -> {
                AchievementDialogs.showAchievements(getActivity().getSupportFragmentManager());
            });
        }

        rootView.findViewById(IdRes.report_problem_button).setOnClickListener((View v) -> {
            AppUtils.sendEmail(getActivity(), "Problem Report");
        });
        rootView.findViewById(IdRes.twitter_button).setOnClickListener((View v) -> {
            AppUtils.runIfOnline(getActivity(), () -> AppUtils.followTwitter(getActivity()));
        });

        // Registered after all views exist, because onSessionChanged updates them. It is removed
        // again in onDestroyView.
        loginManager = ((AuthStateUtils.AuthStateHost)getActivity()).getAuthState();
        loginManager.addListener(this);

        return rootView;
    }
    /**
     * Undoes the listener registration from onCreateView and releases the login host that
     * startLogin configured.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loginManager.removeListener(this);
        detachLoginHost();
    }
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }
    @Override
    public void onStart() {
        super.onStart();

        // Before the first resume the window gets the enter animation. Later starts, such as
        // returning from the background, get the resume animation.
        int anim = !resumed ? ResStyle.DialogEnterAnimation : ResStyle.DialogResumeAnimation;
        if(getDialog() != null){
            getDialog().getWindow().setWindowAnimations(anim);
        }
    }

    /**
     * Returns early when the layout lacks a login section, matching the skipped bindViews.
     * Otherwise it switches the two sections and rewrites the service name with literal Facebook
     * or Google text. It also calls showUserInfo even when logged out, and that method only checks
     * that a User exists.
     */
    @Override
    public void onSessionChanged(AuthStateUtils authState) {
        if(loggedInView == null || loggedOutView == null){
            return;
        }

        boolean loggedIn = AuthStateUtils.isLoggedIn();
        loggedInView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        loggedOutView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

        loginServiceText.setText(ResourceUtils.getString(ResourceIds.logged_in_with).replace("[login_service]",
                AuthStateUtils.isFacebookLogin() ? "Facebook" : "Google"));

        showUserInfo();
    }
}
