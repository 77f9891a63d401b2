/*
 * Builds and runs the app's main menu screen: it inflates the menu layout, shows or hides each
 * button from Config flags, and wires clicks that replace the fragment container with play,
 * daily-puzzle, multiplayer or dialog screens on the back stack. The daily-puzzle button has three
 * states (disabled, locked, available), and a quarter-second timer updates its countdown text
 * while it is locked by time. Login, config-load, overlay, rate-us, EventBus and back-stack
 * callbacks are registered in onCreateView and undone in onDestroyView. Global game state (Game,
 * Config, User) is read directly rather than passed in. The host activity must implement several
 * host interfaces, which the code reaches through casts.
 */
package com.telvevel.logocore.views;

import android.animation.Animator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.AbTestManager;
import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.FileUtils;
import com.telvevel.logocore.helpers.ImageDownloadCache;
import com.telvevel.logocore.helpers.PackDownloadHelper;
import com.telvevel.logocore.helpers.ShakeAnimator;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.TutorialHelper;
import com.telvevel.logocore.helpers.share.LobbyHost;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AnimatorEndAdapter;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.LimitedClickListener;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.ProductListDialog;
import com.telvevel.logocore.views.multiplayer.MultiplayerLobbyFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;

import app.resources.AnimRes;
import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import core.common.app.billing.BillingManager;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;

import lib.app.overlay.OverlayController;
import app.rate.AppComponent;
import app.update.UpdateChecker;
import app.util.AppInfo;

import java.util.List;
import java.util.Locale;

/**
 * Receives login-state changes as a LoginListener and remote config completion as a
 * ConfigLoadCallback; both registrations are tied to the view's lifetime.
 */
public class MainFragment extends Fragment implements AuthStateUtils.LoginListener, Config.ConfigLoadCallback {

    public static final String TAG = "MainFragment";

    /**
     * Taken from the host activity in onCreateView; stays null only if no activity was attached
     * then, and the code null-checks it before each use.
     */
    AuthStateUtils authState;
    /**
     * Also taken from the host activity; it drives the ad/overlay slot and is hidden whenever the
     * user leaves the menu for another screen.
     */
    OverlayController overlayController;

    // Views
    View removeAdsButton;
    TextView countText;
    View topIcon;
    View overlayView;
    ImageView dailyIcon;
    LTextView primaryPlayButton;
    LTextView secondaryPlayButton;
    LTextView dailyButton;
    View promoView;
    LTextView dailyStatusText;
    LButton sisterAppButton;
    LTextView userNameText;
    View multiplayerButton;
    ImageView userPicture;
    View featureButton;
    View moreButton;
    View multipleChoiceButton;
    View settingsButton;
    View rateUsButton;
    View adSlot;
    ViewGroup adContainer;
    View infoButton;
    View leftActionButton;
    View rightActionButton;
    View loginPanel;
    View syncButton;
    View sessionView;
    ImageView opponentImage;


    // Our Daily counter
    CountDownTimer dailyTimer;

    // Tutorial
    private TutorialHelper tutorialHelper;

    // AB test
    private AbTestListener abTestListener;

    // The play screens cover this fragment without pausing it, so Back to the menu refreshes the
    // daily status here instead of in onResume.
    private final FragmentManager.OnBackStackChangedListener menuShownListener = () -> {
        // getFragmentManager() may return null once the fragment is detached, so it is checked
        // before the back-stack count is read.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 0) updateDailyButton();
    };

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    /**
     * In multiplayer mode the badges are placed next to the multiplayer button; otherwise they go
     * next to the daily button. Both calls use opponentImage and dailyIcon as the two badges.
     */
    public void startButtonAnimations() {
        if (Config.isMultiplayerMode()) {
            animateMatchmaking(multiplayerButton, opponentImage, dailyIcon);
        } else {
            animateMatchmaking(dailyButton, opponentImage, dailyIcon);
        }
    }

    /**
     * Treats an image as present when its prepackaged path is in the download cache's list or its
     * local file exists. The answer image is checked only when the logo reports a different answer
     * URL. For example, if the main image is cached but a separate answer image is neither cached
     * nor on disk, the result is false.
     */
    public boolean isDailyImageDownloaded() {
        Logger.log(TAG, "isDailyImageDownloaded before");
        Logo dailyLogo = Game.daily_puzzle.getLogo();
        String imageUrl = dailyLogo.getImageUrl();
        String answerImageUrl = dailyLogo.getAnswerImageUrl();
        List<String> downloadedAssets = ImageDownloadCache.getInstance().getCachedPaths();
        boolean foundImage = false;
        boolean foundAnswerImage = false;
        String prepackagedFilePath = FileUtils.getPrepackagedPath(imageUrl);
        String prepackagedAnswerFilePath = FileUtils.getPrepackagedPath(answerImageUrl);
        // The cache hands out its shared list, so iteration holds the list's lock to avoid a
        // concurrent modification while downloads add entries.
        synchronized (downloadedAssets) {
            //Look up the images in the download list before checking the files.
            for (String fileUrl : downloadedAssets) {
                // Stops scanning as soon as both paths have matched. Each flag is only set, never
                // cleared, once it becomes true.
                if (foundImage && foundAnswerImage) {
                    break;
                }
                if (!foundImage) {
                    foundImage = fileUrl.equals(prepackagedFilePath);
                }
                // answer image could be the same as main image
                if (!foundAnswerImage) {
                    foundAnswerImage = fileUrl.equals(prepackagedAnswerFilePath);
                }
            }
        }
        //If image found neither in download list nor on file then returning false.
        if (!FileUtils.isFile(FileUtils.getLocalImagePath(imageUrl)) && !foundImage) {
            return false;
        }
        if (dailyLogo.hasDifferentAnswerImageUrl()
                && !FileUtils.isFile(FileUtils.getLocalImagePath(answerImageUrl))
                && !foundAnswerImage) {
            return false;
        }
        Logger.log(TAG, "isDailyImageDownloaded after");
        return true;
    }

    /**
     * Only ever sets the seen flag under the "tutorial" key; it never clears it. It runs on view
     * creation and on every USER_UPDATED event.
     */
    private void showTutorialIfNeeded() {
        //Mark the tutorial as seen once the user has solved a logo.
        if (User.getInstance().getSpStats().getLogosSolved() > 0) {
            TutorialHelper.setTutorialSeen(getActivity(), "tutorial");
        }
    }

    /**
     * Builds a fresh checker from the current Config values each time, so values changed by a
     * config load take effect on the next call. It is called after each config load and on every
     * resume.
     */
    private void checkForUpdates() {
        UpdateChecker updateChecker = new UpdateChecker();
        updateChecker.setThresholds(Config.update_min_version, Config.update_new_version);
        updateChecker.setVersionsFromJson(Config.update_bad_versions);
        updateChecker.setNote(Config.update_change_log, Config.update_has_change_log);
        updateChecker.checkAndShow(getContext());
    }

    /**
     * Returns true if any one of the five conditions holds. Callbacks that can arrive after the
     * view is gone use it to bail out before touching views or the activity.
     */
    public boolean isDetachedOrGone() {
        return isRemoving() || isDetached() || !isAdded() || getView() == null || getActivity() == null;
    }

    //Config load callback
    @Override
    public void onConfigLoaded() {
        // Config can finish loading after the user has left this screen, so nothing runs unless
        // the fragment still has a view and an activity.
        if (isDetachedOrGone()) {
            return;
        }
        // The sale dialog needs all three conditions: sales enabled, not the first launch, and a
        // sale that counts as new.
        if (Config.salesEnabled() && !Config.firstLaunch(getContext())) {
            if (Config.newSale(getContext())) {
                // If showing the dialog throws IllegalStateException, the error is dropped, so the
                // A/B setup and update check below still run.
                try {
                    new ProductListDialog().show(getFragmentManager());
                } catch (IllegalStateException ignored) {}
            }
        }

        // abTestListener is assigned near the end of onCreateView, just before this fragment is
        // registered as the config callback, so a callback arriving after registration finds it
        // set. Init, variant assignment and overrides run in that order on a new manager each
        // time.
        if (abTestListener != null) {
            AbTestManager abTestManager = new AbTestManager();
            abTestManager.init();
            abTestManager.assignVariant(abTestListener);
            abTestManager.applyOverrides();
        }

        checkForUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each field below is looked up by id; a view absent from this layout leaves its field
        // null, which is why many later uses are null-checked.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(LayoutRes.fragment_main, container, false);

        topIcon          = rootView.findViewById(IdRes.top_icon);
        overlayView      = rootView.findViewById(IdRes.overlay_image);
        dailyIcon        = rootView.findViewById(IdRes.daily_icon);
        primaryPlayButton = rootView.findViewById(IdRes.primary_play_btn);
        secondaryPlayButton = rootView.findViewById(IdRes.secondary_play_btn);
        dailyButton      = rootView.findViewById(IdRes.daily_btn);
        promoView        = rootView.findViewById(IdRes.promo_container);
        dailyStatusText  = rootView.findViewById(IdRes.daily_status_text);
        sisterAppButton  = rootView.findViewById(IdRes.sister_app_btn);
        userNameText     = rootView.findViewById(IdRes.user_name_text);
        multiplayerButton = rootView.findViewById(IdRes.multiplayer_btn);
        userPicture      = rootView.findViewById(IdRes.user_picture);
        featureButton    = rootView.findViewById(IdRes.feature_btn);
        moreButton       = rootView.findViewById(IdRes.more_btn);
        multipleChoiceButton = rootView.findViewById(IdRes.multiple_choice_btn);
        settingsButton   = rootView.findViewById(IdRes.settings_btn);
        rateUsButton     = rootView.findViewById(IdRes.rate_us_btn);
        adContainer      = rootView.findViewById(IdRes.ad_container);
        adSlot           = rootView.findViewById(IdRes.ad_slot);
        infoButton       = rootView.findViewById(IdRes.info_btn);
        leftActionButton = rootView.findViewById(IdRes.left_action_btn);
        rightActionButton = rootView.findViewById(IdRes.right_action_btn);
        loginPanel       = rootView.findViewById(IdRes.login_panel);
        syncButton       = rootView.findViewById(IdRes.sync_btn);
        sessionView      = rootView.findViewById(IdRes.session_view);
        opponentImage    = rootView.findViewById(IdRes.opponent_image);
        removeAdsButton  = rootView.findViewById(IdRes.remove_ads_btn);
        countText        = rootView.findViewById(IdRes.count_text);

        //Log
        Logger.log(TAG, "onCreateView before");

        //Subscribe to EventBus
        EventBus.subscribe(this, AppEvent.class, this::handleEvent);
        // Pairs with removeOnBackStackChangedListener in onDestroyView.
        getFragmentManager().addOnBackStackChangedListener(menuShownListener);

        // Session
        if (getActivity() != null) {
            // The casts require the host activity to implement AuthStateHost and OverlayHost; any
            // other activity fails here with ClassCastException.
            authState = ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState();
            overlayController = ((OverlayController.OverlayHost) getActivity()).getOverlayController();
        }

        // countText is optional in the layout, so the label is built only when the view exists.
        String countLabel = "";
        if (countText != null) {
            String text = ResourceUtils.getString(ResourceIds.total_count_text);
            int textStart = text.indexOf("[total_count]");
            if (textStart >= 0) {
                // The total is rounded down to a whole hundred strictly below it. For example,
                // 1250 logos gives (1249 / 100) * 100 = 1200, and exactly 1200 gives 1100, because
                // the minus one comes before the integer division.
                countLabel = text.replace("[total_count]", "" + (Game.packs.getTotalLogoCount() - 1) / 100 * 100);
            } else {
                countLabel = text;
            }
            // The plural placeholder is replaced whether or not the count placeholder was found.
            countLabel = countLabel.replace("[object_plural]", ResourceUtils.getString(ResourceIds.object_plural));
            countText.setText(countLabel);
        }

        AppUtils.displayResourceImage(DrawableRes.top_icon_image, (ImageView) topIcon);
        if (overlayView != null) {
            AppUtils.displayResourceImage(DrawableRes.overlay_image, (ImageView) overlayView);
        }

        //When overlayController is already initialized we do update the ad space because there will be no view refresh in the listener
        if (!overlayController.isInitialized()) {
            // The listener may fire off the main thread, so view work is posted to the UI thread.
            // It does nothing if the activity has gone by then.
            overlayController.setListener(() -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        overlayController.refresh();
                        if (adContainer != null) {
                            overlayController.attachTo(adContainer);
                        }
                        if (adSlot != null) {
                            adSlot.setVisibility(overlayController.isShown() ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            });
        } else if (adContainer != null) {
            overlayController.attachTo(adContainer);
        }

        // The primary play button appears only when Config.primary_play_flags passes the hasFlag
        // check for 1; clicking it opens play mode 1 and hides the overlay.
        if (AppUtils.hasFlag(Config.primary_play_flags, 1)) {
            primaryPlayButton.setVisibility(View.VISIBLE);
            primaryPlayButton.setOnClickListener(new LimitedClickListener() {
                @Override
                public void onLimitedClick(View view) {
                    openPlayFragment(1);
                    overlayController.hide();
                }
            });
        } else {
            primaryPlayButton.setVisibility(View.GONE);
        }
        // A promo pack takes precedence over the secondary play flags, so only one of the two
        // branches configures the secondary button.
        if (Config.hasPromoPack()) {
            if (promoView != null) {
                promoView.setVisibility(View.VISIBLE);
            }
            if (secondaryPlayButton != null) {
                Pack promoPack = Game.packs.getPack(Config.promo_pid);
                if (promoPack != null) {
                    secondaryPlayButton.setText(promoPack.getName());
                }
                secondaryPlayButton.setVisibility(View.VISIBLE);
                secondaryPlayButton.setOnClickListener(v -> {

                    // The pack is looked up again at click time rather than reusing promoPack. A
                    // missing pack is logged and recorded as a non-fatal exception instead of
                    // crashing, and the click then does nothing.
                    final Pack pack = Game.packs.getPack(Config.promo_pid);
                    if (pack == null) {
                        CrashLog.log(TAG, "PromoPack is not loaded!");
                        FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("PromoPack is not loaded: Pid: " + Config.promo_pid));
                        return;
                    }
                    PackDownloadHelper downloadHelper = new PackDownloadHelper(getActivity());
                    // Play mode 5 opens only from the download helper's completion callback, after
                    // the pack has been fetched. The overlay is hidden right away, without waiting
                    // for the download.
                    downloadHelper.downloadPack(pack, () -> {
                        openPlayFragment(5);
                    });
                    overlayController.hide();
                });
            }
        } else if (AppUtils.hasFlag(Config.secondary_play_flags, 1)) {
            if (promoView != null) {
                promoView.setVisibility(View.VISIBLE);
            }
            // When the flags enable this mode, the layout must contain the secondary button;
            // otherwise view creation fails with this exception.
            if (secondaryPlayButton == null) {
                throw new IllegalArgumentException("Secondary play button does not exist!");
            }
            String label = ResourceUtils.getString(ResourceIds.secondary_play_label);
            // Flag 2 is tested before flag 4, so with both set, [type_name] becomes the configured
            // pack type's name. With neither set, the placeholder is left as it is.
            if (AppUtils.hasFlag(Config.secondary_play_flags, 2)) {
                label = label.replace("[type_name]", Game.packTypesViewModel.getNameById(Config.secondary_play_type_id));
            } else if (AppUtils.hasFlag(Config.secondary_play_flags, 4)) {
                label = label.replace("[type_name]", ResourceUtils.getString(ResourceIds.categories_label));
            }
            secondaryPlayButton.setText(label);
            secondaryPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlayFragment(2);
                    overlayController.hide();
                }
            });
        } else {
            if (secondaryPlayButton != null) {
                secondaryPlayButton.setVisibility(View.GONE);
            }
        }
        if (Config.isMultiplayerMode()) {
            // As with the secondary button, enabling multiplayer mode requires the button to exist
            // in the layout.
            if (multiplayerButton == null) {
                throw new IllegalArgumentException("MultiPlayer button does not exist!");
            }
            multiplayerButton.setVisibility(View.VISIBLE);

            multiplayerButton.setOnClickListener(v -> {
                // Without a network connection the click only shows a toast and the lobby is not
                // opened.
                boolean hasInternet = AppUtils.isNetworkAvailable();
                if (!hasInternet) {
                    String message = ResourceUtils.getString(ResourceIds.no_internet_message);
                    ToastHelper.show(getContext(), message);
                } else {
                    openMultiplayerFragment();
                    overlayController.hide();
                }
            });
        } else {
            if (multiplayerButton != null) {
                multiplayerButton.setVisibility(View.GONE);
            }
        }

        // Rate us button
        if (Config.rate_us_button_enabled) {
            // This cast requires the activity to implement AppComponent.AppHost, but only when the
            // rate-us button is enabled.
            final AppComponent rateUs = ((AppComponent.AppHost) getActivity()).getAppComponent();
            if (rateUs.canRate()) {
                rateUsButton.setVisibility(View.VISIBLE);
                rateUsButton.setOnClickListener(v -> {
                    rateUs.showRateDialog("main_fragment");
                });

                // The listener is set on the shared rate component and cleared in onDestroyView.
                // Only onRated has an effect here: it fades the button out.
                rateUs.setRateUsListener(new AppComponent.RateUsListener() {
                    @Override
                    public void onDeclined() {

                    }
                    @Override
                    public void onDismissed() {

                    }
                    @Override
                    public void onRated() {
                        if (rateUsButton != null) {
                            // The fade takes 500 ms after a 100 ms delay. The button becomes GONE
                            // only when the animation ends, so it keeps its space until then.
                            rateUsButton.animate().alpha(0f).setDuration(500).setStartDelay(100).setListener(new AnimatorEndAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (rateUsButton != null) {
                                        rateUsButton.setVisibility(View.GONE);
                                    }
                                }
                            }).start();
                        }
                    }
                });
            } else {
                rateUsButton.setVisibility(View.GONE);
            }

        }

        // Called during creation so the daily button has its state and click listener before the
        // user can tap it.
        updateDailyButton();

        if (sisterAppButton != null) {
            // The two decorations follow the same enabled flag as the button. The new flag also
            // needs sister_app_btn_new_flag_enabled.
            View decor1 = rootView.findViewById(IdRes.sister_app_decor_1);
            if (decor1 != null) {
                decor1.setVisibility(Config.sister_app_btn_enabled ? View.VISIBLE : View.GONE);
            }
            View decor2 = rootView.findViewById(IdRes.sister_app_decor_2);
            if (decor2 != null) {
                decor2.setVisibility(Config.sister_app_btn_enabled ? View.VISIBLE : View.GONE);
            }
            View newFlag = rootView.findViewById(IdRes.sister_app_new_flag);
            if (newFlag != null) {
                newFlag.setVisibility(Config.sister_app_btn_enabled && Config.sister_app_btn_new_flag_enabled ? View.VISIBLE : View.GONE);
            }

            sisterAppButton.setVisibility(Config.sister_app_btn_enabled ? View.VISIBLE : View.GONE);
            if (Config.sister_app_btn_enabled) {
                sisterAppButton.setText(Config.sister_app_btn_label);
                sisterAppButton.setOnClickListener(view -> {
                    String packageName = Config.sister_app_btn_package;
                    // An installed app is opened directly. Otherwise, a non-empty package name
                    // opens its market page with a URL-encoded referrer naming this button as the
                    // source and this app's own package as the medium. An empty package name makes
                    // the click do nothing.
                    if (AppInfo.isAppInstalled(getActivity(), packageName)) {
                        // Open app
                        AppInfo.openApp(getActivity(), packageName);
                    } else if (!packageName.isEmpty()) {
                        // Open play store
                        String packageNameShort = getActivity().getPackageName();
                        String extraParams = "referrer=utm_source%3Dsister_app_btn%26utm_medium%3D" + packageNameShort;
                        AppUtils.openMarketPage(getActivity(), packageName, extraParams);
                    }
                });
            }
        }

        // login panel
        if (leftActionButton != null) {
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.left_action_icon, "left", (LButton) leftActionButton);
            // The auth state is fetched from the activity again at click time rather than using
            // the authState field. Each login call passes "main_screen" as its source.
            leftActionButton.setOnClickListener(v -> ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState().loginWithFacebook("main_screen"));
        }
        if (rightActionButton != null) {
            AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.right_action_icon, "left", (LButton) rightActionButton);
            rightActionButton.setOnClickListener(v -> ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState().loginWithGoogle("main_screen"));
        }

        if (syncButton != null && authState != null) {
            // The sync is not started directly: authState.sync is handed to the sync dialog as its
            // action.
            syncButton.setOnClickListener(v -> AchievementDialogs.showSync(getFragmentManager(), () -> authState.sync()));
        }

        if (infoButton != null) {
            infoButton.setOnClickListener(v -> AchievementDialogs.showInfo(getFragmentManager()));
        }

        // LimitedClickListener wraps the feature, settings and ad-slot clicks; they use
        // onLimitedClick instead of onClick.
        featureButton.setOnClickListener(new LimitedClickListener() {
            @Override
            public void onLimitedClick(View view) {
                AchievementDialogs.showFeature(getFragmentManager());
            }
        });

        // Without multiple-choice mode the button is hidden. With the mode on, it keeps its layout
        // visibility and gets a click listener.
        if (Config.multiple_choice_mode && multipleChoiceButton != null) {
            multipleChoiceButton.setOnClickListener(v -> AchievementDialogs.showMultipleChoice(getFragmentManager()));
        } else if (multipleChoiceButton != null) {
            multipleChoiceButton.setVisibility(View.GONE);
        }

        settingsButton.setOnClickListener(new LimitedClickListener() {
            @Override
            public void onLimitedClick(View view) {
                AchievementDialogs.showSettings(getFragmentManager());
            }
        });

        // The BillingHost cast is unconditional, so every host activity must implement it, even
        // when removeAdsButton is absent.
        final BillingManager iap = ((BillingManager.BillingHost) getActivity()).getBillingManager();
        if (removeAdsButton != null) {
            // The buy button is only shown when in-app purchases are enabled.
            removeAdsButton.setVisibility(!Config.hasRemoveAds() && Config.iap_enabled ? View.VISIBLE : View.GONE);
            // The purchase starts only if the catalog has a "remove_ads" product and the billing
            // manager is non-null; otherwise the click does nothing.
            removeAdsButton.setOnClickListener(view -> {
                Product product = ProductCatalog.getProduct("remove_ads");
                if (product != null && iap != null) {
                    iap.purchase(product, "main_screen");
                }
            });
        }

        // lobbyHost is captured once here. The click also checks that the activity is still a
        // LobbyHostProvider.
        final LobbyHost lobbyHost = ((LobbyHost.LobbyHostProvider) getActivity()).getLobbyHost();
        moreButton.setVisibility(AuthStateUtils.shouldShowMoreButton() ? View.VISIBLE : View.GONE);
        moreButton.setOnClickListener(v -> {
            if (getActivity() instanceof LobbyHost.LobbyHostProvider && lobbyHost != null) {
                lobbyHost.openLobby();
            }
        });

        // The slot is shown only while the overlay is shown, matching the rule the overlay
        // listener applies later. A tap shows the overlay only through runIfOnline.
        if (adSlot != null) {
            adSlot.setVisibility(overlayController.isShown() ? View.VISIBLE : View.GONE);
            adSlot.setOnClickListener(new LimitedClickListener() {
                @Override
                public void onLimitedClick(View view) {
                    AppUtils.runIfOnline(getActivity(), () -> overlayController.show());
                }
            });
        }

        if (authState != null) {
            // Registering here lets onSessionChanged update the login panel. The matching
            // removeListener is in onDestroyView.
            authState.addListener(this);
        }

        showTutorialIfNeeded();

        // The reminder flag is cleared after opening, so a recreated view does not open the daily
        // puzzle a second time.
        if (Game.daily_puzzle.reminderClicked) {
            openDailyPuzzle();
            Game.daily_puzzle.reminderClicked = false;
        }

        //Start button animation when user is on main screen.
        startButtonAnimations();

        // This cast requires the activity to implement AbTestListener.InterstitialScreen. The
        // field must be set before the config callback below can call onConfigLoaded.
        abTestListener = ((AbTestListener.InterstitialScreen) getActivity()).getAbTestListener();
        abTestListener.onScreen(TAG);

        //Setting the config load callback
        Config.setConfigLoadCallback(this);

        onInitDone();

        //Log
        Logger.log(TAG, "onCreateView after");

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes every registration made in onCreateView — login listener, config callback,
        // overlay listener, rate listener, EventBus and back stack — so no callback reaches
        // destroyed views.
        if (authState != null) {
            authState.removeListener(this);
        }

        // Cancelling here stops the self-restarting timer from writing to the destroyed status
        // text.
        stopDailyCountdown();

        Config.setConfigLoadCallback(null);

        overlayController.setListener(null);

        if (getActivity() instanceof AppComponent.AppHost) {
            ((AppComponent.AppHost) getActivity()).getAppComponent().setRateUsListener(null);
        }

        if (tutorialHelper != null) {
            tutorialHelper.dismiss();
            tutorialHelper.release();
        }

        // Unsubscribe from the EventBus
        EventBus.unsubscribe(this);
        // Removing the back-stack listener stops updateDailyButton from running against views of a
        // destroyed layout.
        getFragmentManager().removeOnBackStackChangedListener(menuShownListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer restarts itself indefinitely, so it is stopped while the screen is paused.
        // updateDailyButton in onResume starts it again when needed.
        stopDailyCountdown();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (authState != null) {
            // Besides resuming the auth state, each resume refreshes the daily button and runs the
            // update check again.
            authState.resume();
        }
        updateDailyButton();
        checkForUpdates();
    }

    /**
     * Always styles the button as locked first. Below the solve threshold it shows how many more
     * logos are needed; otherwise the lock is time-based and the countdown timer supplies the
     * text.
     */
    public void updateDailyUnlockText() {
        lockDailyPuzzle(true);

        if (User.getInstance().getSpStats().getLogosSolved() < Config.daily_puzzle_unlock_amount) {
            // For example, with an unlock amount of 10 and 3 logos solved, remaining is 7 and
            // replaces [solved_count].
            int remaining = Config.daily_puzzle_unlock_amount - User.getInstance().getSpStats().getLogosSolved();
            String dailyStatus = "";
            if (Config.multiple_choice_mode) {
                String format = ResourceUtils.getString(ResourceIds.daily_unlock_format);
                // In multiple-choice mode the format string gets the full unlock amount, not the
                // remaining count.
                dailyStatus = String.format(Locale.US, format, Config.daily_puzzle_unlock_amount);
            } else {
                dailyStatus = ResourceUtils.getString(ResourceIds.daily_unlock_text);
                dailyStatus = dailyStatus.replace("[solved_count]", "" + remaining);
                dailyStatus = dailyStatus.replace("[object_plural_lower]", getResources().getString(ResourceIds.object_plural_lower));
            }
            dailyStatusText.setText(dailyStatus);
        } else {
            startDailyCountdown();
        }
    }

    public void openMultiplayerFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        fragmentTransaction.replace(IdRes.fragment_container, MultiplayerLobbyFragment.create(), MultiplayerLobbyFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void updateGuestButtons() {
        if (getActivity() == null) {
            return;
        }
        AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.right_action_icon, "left", (LButton) rightActionButton);
        AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.left_action_icon, "left", (LButton) leftActionButton);
    }

    public void updateUserInfo() {
        if (userNameText != null && User.getInstance().getName() != null) {
            userNameText.setText(User.getInstance().getName());
        }
        if (userPicture != null) {
            AppUtils.displayPlayerImage(User.getInstance().getPicture(), userPicture);
            userPicture.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only one timer exists at a time, because a new one is created only while dailyTimer is null.
     * Each 250 ms run ends in onFinish, which either finishes the countdown or updates the text
     * and calls start() to run another 250 ms, so the text is refreshed four times a second.
     */
    public void startDailyCountdown() {
        if (dailyTimer == null) {
            dailyTimer = new CountDownTimer(250, 250) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (Game.daily_puzzle.getTimeUntilNextDaily() <= 0) {
                        // Run out, update the button state
                        stopDailyCountdown();
                        updateDailyButton();
                    } else {
                        if (dailyStatusText != null) {
                            dailyStatusText.setText(Game.daily_puzzle.getTimeTillDailyUnlockText());
                        }
                        start();
                    }
                }
            }.start();
        }
    }

    /**
     * Cancelling and nulling makes this safe to call repeatedly and lets startDailyCountdown
     * create a new timer afterwards.
     */
    public void stopDailyCountdown() {
        if (dailyTimer != null) {
            dailyTimer.cancel();
            dailyTimer = null;
        }
    }

    public void updateDailyButton() {
        if (dailyButton == null) {
            return;
        }

        // When daily puzzles are disabled, the button and status are hidden and no click listener
        // is set.
        if (!Config.daily_puzzle_enabled) {
            dailyStatusText.setVisibility(View.GONE);
            dailyButton.setVisibility(View.GONE);
            return;
        }

        // When the puzzle is available, the countdown is stopped and the status shows the daily
        // hint amount in place of [amount].
        if (Game.daily_puzzle.isDailyAvailable()) {
            stopDailyCountdown();
            lockDailyPuzzle(false);
            dailyStatusText.setText(ResourceUtils.getString(ResourceIds.daily_hints_text).replace("[amount]", "" + Config.daily_hints_amount));
        } else {
            updateDailyUnlockText();
        }

        // The badge image depends on daily availability, so the badges are placed and drawn again
        // on every state update.
        startButtonAnimations();

        // Update button click
        dailyButton.setOnClickListener(new LimitedClickListener() {
            @Override
            public void onLimitedClick(View view) {
                if (Game.daily_puzzle.isDailyAvailable()) {
                    openDailyPuzzle();
                } else {
                    // Below the solve threshold the message asks for more solved logos; otherwise
                    // it gives the remaining time. All four placeholders are replaced either way,
                    // and a replacement is a no-op when the chosen text lacks that placeholder.
                    // For example, with 10 needed and 4 solved, [solved_count] becomes 6.
                    String message = ResourceUtils.getString(User.getInstance().getSpStats().getLogosSolved() < Config.daily_puzzle_unlock_amount ? ResourceIds.daily_locked_solve_message : ResourceIds.daily_locked_time_message);
                    message = message.replace("[solved_count]", "" + (Config.daily_puzzle_unlock_amount - User.getInstance().getSpStats().getLogosSolved()));
                    message = message.replace("[object_plural_lower]", getResources().getString(ResourceIds.object_plural_lower));
                    message = message.replace("[daily_puzzle]", getResources().getString(ResourceIds.daily_puzzle_name));
                    message = message.replace("[time]", Game.daily_puzzle.getTimeTillDailyUnlockText());

                    ToastHelper.show(getContext(), message);

                    ShakeAnimator.shake(dailyIcon, 1000, new int[] { 36 }, new ShakeAnimator.ShakeParams(6));
                }
            }
        });

        Logger.log(TAG, "Updating button state");
    }

    /**
     * Passing true applies the locked style and false the unlocked style. Callers must make sure
     * dailyButton and dailyStatusText exist.
     */
    public void lockDailyPuzzle(boolean lock) {

        // The button is activated only when unlocked; the instanceof check also skips this step
        // for a null button.
        if (dailyButton instanceof LTextView)
            dailyButton.setActivated(!lock);

        Logger.log(TAG, "lockDailyPuzzle before");
        dailyButton.setBackgroundResource(lock ? DrawableRes.daily_btn_locked_bg : DrawableRes.daily_btn_unlocked_bg);
        dailyButton.setTextColor(ResourceUtils.getColor(lock ? ColorIds.daily_btn_locked_text : ColorIds.daily_btn_unlocked_text));
        // setBackgroundResource can replace the view's padding with the new drawable's padding, so
        // the old padding is saved here and restored right after the swap.
        int[] padding = new int[] {
                dailyStatusText.getPaddingLeft(),
                dailyStatusText.getPaddingTop(),
                dailyStatusText.getPaddingRight(),
                dailyStatusText.getPaddingBottom(),
        };
        dailyStatusText.setBackgroundResource(lock ? DrawableRes.daily_status_locked_bg : DrawableRes.daily_status_unlocked_bg);
        dailyStatusText.setPadding(padding[0], padding[1], padding[2], padding[3]);
        dailyStatusText.setTextColor(ResourceUtils.getColor(lock ? ColorIds.daily_status_locked_text : ColorIds.daily_status_unlocked_text));
        Logger.log(TAG, "lockDailyPuzzle after");
    }

    /**
     * The dialog opens when the images are already on the device or the network is up; only the
     * offline case with missing images shows a toast. The overlay is hidden in both cases.
     */
    private void openDailyPuzzle() {
        boolean isDownloaded = isDailyImageDownloaded();
        boolean isInternetAvailable = AppUtils.isNetworkAvailable();
        if (!isDownloaded && !isInternetAvailable) {
            String message = ResourceUtils.getString(ResourceIds.no_internet_message);
            ToastHelper.show(getActivity(), message);
        } else {
            AchievementDialogs.showDailyPuzzle(getFragmentManager());
            if (tutorialHelper != null) {
                tutorialHelper.dismiss();
            }
        }
        overlayController.hide();
    }

    @Override
    public void onSessionChanged(AuthStateUtils session) {
        // Session callbacks can arrive after the view is destroyed, so nothing is done without a
        // view.
        if (getView() == null) {
            return;
        }
        if (AuthStateUtils.isLoggedIn()) {
            // Logged
            loginPanel.setVisibility(View.GONE);
            if (sessionView != null) {
                sessionView.setVisibility(View.VISIBLE);
                // The ad slot is moved only when realignment on session is enabled. Logged in, it
                // aligns to the parent's right and its centering rule is cleared by passing 0; the
                // guest branch below does the reverse.
                if (adSlot != null && Config.our_apps_realign_onsession) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adSlot.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                    adSlot.setLayoutParams(params);
                }
            }
            // Logged-in users get their name and picture; guests get an empty name and an
            // invisible picture that still keeps its space.
            updateUserInfo();
        } else {
            // Not logged user
            loginPanel.setVisibility(View.VISIBLE);
            updateGuestButtons();
            if (sessionView != null) {
                sessionView.setVisibility(View.GONE);
            }
            if (adSlot != null && Config.our_apps_realign_onsession) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adSlot.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                adSlot.setLayoutParams(params);
            }
            if (userNameText != null) {
                userNameText.setText("");
            }
            if (userPicture != null) {
                userPicture.setVisibility(View.INVISIBLE);
            }
        }

        // More-button visibility is recomputed for both session states.
        moreButton.setVisibility(AuthStateUtils.shouldShowMoreButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * The play screen replaces the menu and is added to the back stack, so Back returns here and
     * menuShownListener then refreshes the daily status. The mode value is passed unchanged to
     * PlayFragment.newInstance.
     */
    private void openPlayFragment(int mode) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        fragmentTransaction.replace(IdRes.fragment_container, PlayFragment.newInstance(mode), "PlayFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * This and the next two methods follow the same transaction pattern as openMultiplayerFragment
     * and differ only in the MultiplayerLobbyFragment factory used. All of them use the same tag,
     * MultiplayerLobbyFragment.TAG.
     */
    public void openMatchInvite(MatchInviteObject invite) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        fragmentTransaction.replace(IdRes.fragment_container, MultiplayerLobbyFragment.forInvite(invite), MultiplayerLobbyFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void openMultiplayerLobby(MatchPanelFragment.MultiplayerLobby multiplayerLobby) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        fragmentTransaction.replace(IdRes.fragment_container, MultiplayerLobbyFragment.forLobby(multiplayerLobby), MultiplayerLobbyFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public void openMultiplayerLobbyForPlayer(MatchPanelFragment.MultiplayerLobby multiplayerLobby, MPPlayer invitationSender) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit, AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        fragmentTransaction.replace(IdRes.fragment_container, MultiplayerLobbyFragment.forLobbyWithSender(multiplayerLobby, invitationSender), MultiplayerLobbyFragment.TAG);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    /**
     * Places two badges beside the anchor button. The positions are computed in a callback from
     * AppUtils.runOnGlobalLayout, because getWidth and getHeight return zero until a view has been
     * laid out.
     */
    public void animateMatchmaking(View anchor, ImageView bubbleA, ImageView bubbleB) {
        if (bubbleA == null || bubbleB == null || primaryPlayButton == null) {
            return;
        }
        bubbleA.setVisibility(View.VISIBLE);
        bubbleB.setVisibility(View.VISIBLE);

        AppUtils.runOnGlobalLayout(bubbleB, () -> {
            // The layout callback can run after the fragment has left its activity; in that case
            // nothing is changed.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams) bubbleB.getLayoutParams();
            RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) primaryPlayButton.getLayoutParams();
            RelativeLayout.LayoutParams anchorParams = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
            RelativeLayout.LayoutParams bubbleAParams = (RelativeLayout.LayoutParams) bubbleA.getLayoutParams();

            // The secondary button's height and margins are counted only while it is visible, so a
            // hidden button adds no vertical offset.
            int secondaryPlayH = 0;
            if (secondaryPlayButton != null && secondaryPlayButton.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams secondaryParams = (RelativeLayout.LayoutParams) secondaryPlayButton.getLayoutParams();
                secondaryPlayH = secondaryParams.topMargin + secondaryParams.bottomMargin + secondaryPlayButton.getHeight();
            }

            //Align head icon a center bottom corner of the anchor
            headerParams.leftMargin = Config.getScreenWidth() / 2 + anchor.getWidth() / 2 - bubbleB.getWidth() + 15;
            headerParams.topMargin = primaryPlayButton.getHeight() + playParams.topMargin + playParams.bottomMargin + secondaryPlayH + anchorParams.topMargin;
            bubbleB.setLayoutParams(headerParams);
            bubbleB.setRotation(15);

            //Align bot icon as bottom center of the anchor
            bubbleAParams.leftMargin = Config.getScreenWidth() / 2 + anchor.getWidth() / 2 - bubbleB.getWidth() / 2 - bubbleA.getWidth() / 2 + 15;
            bubbleAParams.topMargin = primaryPlayButton.getHeight() + playParams.topMargin + playParams.bottomMargin + anchorParams.topMargin + secondaryPlayH + bubbleB.getHeight() / 2 - opponentImage.getHeight()/2;
            bubbleA.setLayoutParams(bubbleAParams);

            bubbleA.setImageResource(DrawableRes.opponent_icon);

            bubbleB.setVisibility(View.VISIBLE);
            // Special icons for multiplayer mode
            if (Config.isMultiplayerMode()) {
                bubbleB.setImageDrawable(getResources().getDrawable(DrawableRes.multiplayer_badge));
            } else {
                // In single-player mode with the daily puzzle locked, bubbleA is hidden, the
                // locked badge is shown, and running animations are cleared. The method returns
                // before the shakes are started.
                if (!Game.daily_puzzle.isDailyAvailable()) {
                    bubbleA.setVisibility(View.INVISIBLE);
                    bubbleB.setImageDrawable(getResources().getDrawable(DrawableRes.daily_locked_badge));
                    bubbleA.clearAnimation();
                    bubbleB.clearAnimation();
                    return;
                } else {
                    bubbleB.setImageDrawable(getResources().getDrawable(DrawableRes.daily_available_badge));
                }
            }

            // Shake icons
            AppUtils.runOnGlobalLayout(bubbleA, () -> {
                ShakeAnimator.shake(bubbleA, 10000, new int[]{30, 50}, new ShakeAnimator.ShakeParams(2, 18));
            });
            AppUtils.runOnGlobalLayout(bubbleB, () -> ShakeAnimator.shake(bubbleB, 1000, new int[]{37, 50}, new ShakeAnimator.ShakeParams(5)));
        });
    }

    /**
     * Only DAILY_UPDATED and USER_UPDATED are handled; any other event is ignored. A user update
     * also re-checks the tutorial-seen flag, since the solved count may have changed.
     */
    private void handleEvent(AppEvent event) {
        if (event == AppEvent.DAILY_UPDATED) {
            updateDailyButton();
            CrashLog.log(EventBus.TAG, "Event: " + event + " -- MainFragment");
        } else if (event == AppEvent.USER_UPDATED) {
            updateUserInfo();
            showTutorialIfNeeded();
            CrashLog.log(EventBus.TAG, "Event: " + event + " -- MainFragment");
        }
    }


    /**
     * Called once at the end of onCreateView, after all listeners and callbacks are registered.
     */
    private void onInitDone() {

    }
}
