/*
 * Hosts the main game screen. onCreate builds the helper objects, which fragments and other
 * helpers reach through the provider getters, starts the asset load on an IO thread, subscribes to
 * app events and preloads the main fragment. The lifecycle callbacks then drive those helpers in
 * pairs (start and stop, pause and resume, creation in onCreate and release in onDestroy). The
 * callbacks that forward to helpers skip them once the base class has set finished. A sync, a user
 * change and a finished reauth all end in the same reload of user data.
 */
package com.telvevel.logocore.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.AchievementDetector;
import com.telvevel.logocore.helpers.DynamicLinkHelper;
import com.telvevel.logocore.helpers.ImageDownloadCache;
import com.telvevel.logocore.helpers.NotificationsHelper;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.helpers.PackDownloadHelper;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.helpers.notifications.NotificationScheduler;
import com.telvevel.logocore.helpers.services.FacebookShareHelper;
import com.telvevel.logocore.helpers.services.TwitterShareHelper;
import com.telvevel.logocore.helpers.share.ActivityHost;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.helpers.share.AssetLoader;
import com.telvevel.logocore.helpers.share.LifecycleHelper;
import com.telvevel.logocore.helpers.share.PurchaseHelper;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.helpers.share.ads.EventReporter;
import com.telvevel.logocore.helpers.session.EventHub;
import com.telvevel.logocore.helpers.session.ReauthRequester;
import com.telvevel.logocore.helpers.session.SessionTracker;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.base.resources.sync.SyncManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.DefaultSubscriber;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.HintsSessionProvider;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.UserSyncListener;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class MainActivity extends BaseActivity
        implements SessionTracker.SessionListener,
        SyncManager.SyncListener,
        AbTestListener.InterstitialScreen,
        NotificationsHelper.HasNotificationsHelper,
        HintManager.HintManagerHolder,
        AssetLoader.AssetLoaderOwner,
        UserSyncListener,
        AchievementDetector.AchievementDetectorOwner,
        ReauthRequester.ReauthListener,
        ReauthRequester.StateHolder,
        User.UserDataListener,
        ActivityHost.ShareHostProvider,
        MultiplayerHost.MultiplayerHostProvider,
        FacebookShareHelper.Provider,
        TwitterShareHelper.Provider,
        NotificationScheduler.Provider,
        HintsSessionProvider {
    protected EventHub eventHub;
    protected PackDownloadHelper packDownloadHelper;
    protected AssetLoader assetLoader;
    protected SessionTracker sessionTracker;
    protected PurchaseHelper purchaseHelper;
    protected LifecycleHelper lifecycleHelper;
    protected SyncManager syncManager;
    protected NotificationsHelper notificationsHelper;
    protected CompositeDisposable disposables;
    protected ReauthRequester reauthRequester;
    protected AchievementDetector achievementDetector;
    /**
     * Starts false and is set only by the LOGOS_SYNC_COMPLETED event; onResume reads it to decide
     * whether paused downloads may restart.
     */
    private boolean logosSyncCompleted = false;
    protected HintManager hintManager;
    /** Share channels of the multiplayer screens shown in this activity. */
    protected ActivityHost shareHost;
    /** Login of the multiplayer screens shown in this activity. */
    protected MultiplayerHost multiplayerHost;
    protected FacebookShareHelper facebookShareHelper;
    protected TwitterShareHelper twitterShareHelper;
    protected NotificationScheduler notificationScheduler;

    public MainActivity() {
        super();
        // The event hub is the only helper built in the constructor, so it is non-null before
        // onCreate; every other helper field stays null until onCreate runs.
        eventHub = new EventHub(this);
    }

    /**
     * Emits no items, only completion, on whichever thread subscribes. An exception thrown inside
     * the create block is delivered to onError instead, so the image cache is then never marked
     * ready.
     */
    private Observable<Void> loadAssetsAsync() {
        return Observable.create(emitter -> {
            Logger.debug("MainActivity", "Assets file load called!");

            Logger.debug("MainActivity",  "Current Thread: " + Thread.currentThread().getName());

            // Load prepackaged
            if(assetLoader != null){
                assetLoader.load();
            }
            ImageDownloadCache.getInstance().loadAsset("prepackaged");
            // Set only after loadAsset returns, so a true flag means the prepackaged images were
            // loaded.
            ImageDownloadCache.getInstance().setReady(true);

            emitter.onComplete();
        });
    }

    // Reload user data like models, achievement helper, etc
    private void reloadUserData() {
        // Pause achievement detection while the models are reloaded
        AchievementDetector.pauseAchievements();
        try {
            Logger.info("MainActivity-Sync", "Reload User Models!");
            Game.reloadUserModels();
            if (achievementDetector != null) {
                // Taken after reloadUserModels, so the snapshot reflects the reloaded data.
                achievementDetector.snapshotState();
            }
        } finally {
            // Runs even when the reload or the snapshot throws; the exception then propagates and
            // setAchievementsChanged below is skipped.
            AchievementDetector.resumeAchievements();
        }

        // mark achievements as changed
        Config.setAchievementsChanged(true);
    }

    /**
     * Runs the load on an IO thread; with no observeOn, onComplete also runs there, as the
     * thread-name log shows. The subscriber is added to disposables so onDestroy disposes it;
     * onCreate calls this only after disposables exists.
     */
    private void subscribeAssetsLoad() {
        Observable<Void> observable = loadAssetsAsync()
                .subscribeOn(Schedulers.io());

        DefaultSubscriber<Void> subscriber = new DefaultSubscriber<Void>() {
            @Override
            public void onComplete() {
                Logger.debug("MainActivity", "Assets files loaded!");
                Logger.debug("MainActivity", "Current Thread: " + Thread.currentThread().getName());
            }
        };
        observable.subscribe(subscriber);

        if (disposables != null) {
            disposables.add(subscriber);
        }
    }

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public EventHub getEventHub() {
        return eventHub;
    }

    public PackDownloadHelper getPackDownloadHelper() {
        return packDownloadHelper;
    }

    @Override
    public void onInitializationComplete(@Nullable AppLovinSdkConfiguration appLovinSdkConfiguration) {
        // Refreshes the pack tabs when SDK initialization finishes, but only if the tabs fragment
        // currently exists; otherwise nothing happens.
        PackTabsFragment packsFragment = getPackTabs();
        if (packsFragment != null) {
            packsFragment.refreshTabs();
        }
    }

    @Override
    public SyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public AchievementDetector getAchievementDetector() {
        return achievementDetector;
    }

    @Override
    public void onUserSynced() {
        Logger.info("MainActivity-Sync", "User Sync Completed!");
        reloadUserData();
    }

    @Override
    public HintManager getHintManager() {
        return hintManager;
    }

    @Override
    public SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    @Override
    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    @Override
    public NotificationsHelper getNotificationsHelper() {
        return notificationsHelper;
    }

    @Override
    public ReauthRequester getStateHolder() {
        // Returns the ReauthRequester that onCreate builds with this activity.
        return reauthRequester;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once finished is set nothing is forwarded. Otherwise every result goes to all four
        // helpers in this order, whatever its requestCode, and none of them can stop the later
        // ones from seeing it.
        if (finished) {
            return;
        }

        notificationsHelper.onActivityResult(requestCode, resultCode, data);
        assetLoader.onActivityResult(requestCode, resultCode, data);
        purchaseHelper.onActivityResult(requestCode, resultCode, data);
        shareHost.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is offered to handlers in turn, and the first that consumes it ends the method: the
     * play fragment's back handler, then the packs drawer inside it, then the base
     * handleBackPressed, then the navigator stack. With an empty stack the activity finishes.
     */
    @Override
    public void onBackPressed() {
        CrashLog.log("MainActivity", "onBackPressed Called");

        // With the banner flag on, the tabs are closed first, even when a later step consumes the
        // press.
        if (Config.banner_ad_enabled_v2) {
            // The fragment tagged PlayFragment is cast to PackTabsFragment here and below.
            PackTabsFragment currentFragment = (PackTabsFragment) getSupportFragmentManager().findFragmentByTag("PlayFragment");
            if (currentFragment != null) {
                currentFragment.closeTabs();
            }
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PlayFragment");

        if (fragment != null && fragment.isAdded()) {
            PackTabsFragment currentFragment = (PackTabsFragment) fragment;

            PlayBackHandler backHandler = currentFragment.getBackHandler();
            if (backHandler != null && backHandler.handleBack()) {
                return;
            }

            // The drawer fragment lives in the play fragment's child manager, so it is looked up
            // there rather than in the activity's.
            Fragment child = fragment.getChildFragmentManager().findFragmentByTag("PacksFragment");
            if (child != null) {
                PacksFragment packs = (PacksFragment) child;
                if (packs.closeDrawerIfOpen()) {
                    return;
                }
            }
        }

        if(handleBackPressed()) return;

        if (navigator.peek() != null) {
            navigator.pop();

        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Created first because subscribeAssetsLoad below adds to it.
        disposables = new CompositeDisposable();
        reauthRequester = new ReauthRequester(this);
        hintManager = new HintManager(this);
        syncManager = new SyncManager(this);
        notificationsHelper = new NotificationsHelper(this);
        packDownloadHelper = new PackDownloadHelper(this);
        assetLoader = new AssetLoader(this);
        lifecycleHelper = new LifecycleHelper(this);
        purchaseHelper = new PurchaseHelper(this);
        shareHost = new ActivityHost(this);
        multiplayerHost = new MultiplayerHost(this);
        facebookShareHelper = new FacebookShareHelper(this);
        twitterShareHelper = new TwitterShareHelper();
        // Built after notificationsHelper, which it receives.
        notificationScheduler = new NotificationScheduler(this, notificationsHelper);

        sessionTracker = new SessionTracker();
        // hintManager is created just above because it is installed here as the navigator
        // listener.
        navigator.setListener(hintManager);

        achievementDetector = new AchievementDetector(this);

        final Intent intent = getIntent();
        // SplashActivity forwards its own launch intent under EXTRA_INTENT. This unwraps it, or
        // yields null when the activity was started without one.
        Intent launchIntent = intent != null ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        subscribeAssetsLoad();
        Analytics.getInstance().attach(this);

        // Gets the unwrapped intent rather than getIntent(), so it sees what started the splash
        // screen.
        notificationsHelper.handleLaunch(bundle, launchIntent);
        syncManager.init();

        lifecycleHelper.create();

        setContentView(LayoutRes.activity_main);

        // Keyed on this activity; onDestroy removes it with EventBus.unsubscribe(this).
        EventBus.subscribe(this, AppEvent.class, event -> {
            handleEvent(event);
        });
        // Preload main fragment
        MainFragment fragment = MainFragment.newInstance();
        // A new instance is built on every call but added only when no fragment with this tag
        // exists. A recreated activity therefore keeps the fragment the fragment manager restored
        // instead of getting a second one.
        String tag = MainFragment.class.getSimpleName();
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(IdRes.root_container, fragment, tag);
            transaction.commit();
        }
        // An invite link (match_id, creator_id) opens the join panel of its match.
        DynamicLinkHelper.resolveDynamicLink(bundle == null ? launchIntent : null, task -> {
            // Only a fresh start (bundle null) passes the launch intent to the resolver; on
            // recreation it gets null. A failed task or empty result leaves link null and nothing
            // opens. Example: the query match_id=42&creator_id=7 gives forLink("42", "7"). Without
            // creator_id the second argument is null, and without match_id the link is ignored.
            Uri link = task.isSuccessful() && task.getResult() != null ? task.getResult().getLink() : null;
            if (link != null && link.getQueryParameter("match_id") != null) {
                ((MainFragment) getSupportFragmentManager().findFragmentByTag(tag)).openMatchInvite(
                        MatchInviteObject.forLink(link.getQueryParameter("match_id"), link.getQueryParameter("creator_id")));
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View view, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(view, name, context, attrs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first; once finished is set, none of the helpers below are
        // released.
        if (finished) {
            return;
        }

        CrashLog.log("MainActivity", "OnDestroyed Called");

        Analytics.getInstance().detach();

        reauthRequester.release();

        eventHub.release();
        syncManager.release();
        purchaseHelper.release();
        shareHost.release();
        multiplayerHost.release();
        abTestListener.release();
        packDownloadHelper.detach();
        navigator.clear();
        achievementDetector.clearOwner();

        // Disposing ends the asset-load subscription and any hint work added through
        // getHintsSession, since both share this container.
        if (disposables != null && !disposables.isDisposed()) {
            Logger.info("MainActivity", "Total disposable instances: " + disposables.size());
            disposables.dispose();
        }

        EventBus.unsubscribe(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the settings dialog and consumes the event; other keys go to
        // the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            AchievementDialogs.showSettings(getSupportFragmentManager());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (finished) {
            return;
        }
        // Downloads stop whenever the activity pauses; onResume restarts them only after the logos
        // sync has completed.
        packDownloadHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finished) {
            return;
        }

        // Before LOGOS_SYNC_COMPLETED arrives, no downloads resume here; that event's handler
        // starts the next pack itself.
        if (logosSyncCompleted) {
            packDownloadHelper.resumeDownloads();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This log line runs even when finished is set; only the helper starts are skipped.
        CrashLog.log("MainActivity", "onStart Called");

        if (finished) {
            return;
        }

        lifecycleHelper.start();
        sessionTracker.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (finished) {
            return;
        }
        lifecycleHelper.stop();
        sessionTracker.stop();
    }

    @Override
    public void onUserChanged() {
        // when user is changed, this callback will be called
        Logger.info("MainActivity-Sync", "User Changed!");
        reloadUserData();

        // update mode according to user settings
        if (getCurrentFragment() != null) {
            // Runs only when getCurrentFragment returns one: mode 1 for multiple-choice mode, 2
            // otherwise.
            if (Config.multiple_choice_mode) {
                setMode(1);
            } else {
                setMode(2);
            }
        }
    }

    @Override
    public CompositeDisposable getDisposables() {
        return disposables;
    }

    /**
     * Handles the app events subscribed in onCreate; any event other than these five is ignored.
     */
    private void handleEvent(AppEvent event) {
        if (event == AppEvent.HINTS_EARNED) {
            Object obj = event.getPayload();
            // A non-Integer payload drops the event. The count is reported both as the hints
            // parameter and as the numeric value, but only while abTestListener exists. Example: a
            // payload of 5 logs hints_earn with hints=5 and value 5.0.
            if (!(obj instanceof Integer)) return;
            if (getAbTestListener() != null) {
                double targetHints = ((Integer) obj).doubleValue();
                EventReporter.logEvent(this, "hints_earn", new HashMap<String, Object>() {{
                    put("hints", obj);
                }}, targetHints);
            }
            Logger.info(EventBus.TAG, "Event: " + event + " -- MainActivity");

        } else if (event == AppEvent.HINTS_DEDUCTED) {
            Object obj = event.getPayload();
            // Unlike HINTS_EARNED, this report does not depend on abTestListener. The payload is a
            // HashMap whose "hints" entry is an Integer and whose "source" entry is a String.
            // Example: {hints=3, source="shop"} logs hints_use with both parameters and value 3.
            if (!(obj instanceof HashMap)) return;

            HashMap payload = (HashMap) obj;
            int total = (Integer) payload.get("hints");
            String source = (String) payload.get("source");

            EventReporter.logEvent(this, "hints_use", new HashMap<String, Object>() {{
                put("hints", total);
                put("source", source);
            }}, total);

            Logger.info(EventBus.TAG, "Event: " + event + " -- MainActivity");

        } else if (event == AppEvent.LOGOS_SYNC_COMPLETED) {
            // The flag is set even when packDownloadHelper is null, so a later onResume can still
            // resume downloads.
            logosSyncCompleted = true;
            if (packDownloadHelper != null) {
                // start downloading next pack
                packDownloadHelper.downloadNextPackInBackground();
                Logger.info(EventBus.TAG, "Event: " + event + " -- MainActivity");
            }

        } else if (event == AppEvent.PACKS_UPDATED) {
            // Without an achievement detector the event and its log line are dropped; USER_UPDATED
            // below runs the wider checkAll instead.
            if (achievementDetector != null) {
                achievementDetector.checkPacksAchievements();
                Logger.info(EventBus.TAG, "Event: " + event + " -- MainActivity");
            }

        } else if (event == AppEvent.USER_UPDATED) {
            if (achievementDetector != null) {
                achievementDetector.checkAll();
                Logger.info(EventBus.TAG, "Event: " + event + " -- MainActivity");
            }
        }
    }

    @Override
    public AbTestListener getAbTestListener() {
        return abTestListener;
    }

    /**
     * The previous session was re-authorized and its data synced, so the player's data is reloaded
     * the same way as after a sync.
     */
    @Override
    public void onReauthFinished() {
        Logger.info("MainActivity-Sync", "Reauth finished!");
        reloadUserData();
    }

    @Override
    public ActivityHost getShareHost() {
        return shareHost;
    }

    @Override
    public MultiplayerHost getMultiplayerHost() {
        return multiplayerHost;
    }

    @Override
    public FacebookShareHelper getFacebookShareHelper() {
        return facebookShareHelper;
    }

    @Override
    public TwitterShareHelper getTwitterShareHelper() {
        return twitterShareHelper;
    }

    @Override
    public NotificationScheduler getNotificationScheduler() {
        return notificationScheduler;
    }

    /**
     * Hint work of the logo pages runs in the activity's subscriptions.
     */
    @Override
    public CompositeDisposable getHintsSession() {
        // The same container as getDisposables, so onDestroy disposes hint work together with the
        // asset load.
        return disposables;
    }

    /**
     * Opens the daily puzzle, as the daily notification does.
     */
    public void openDailyPuzzle() {
        AchievementDialogs.showDailyPuzzle(getSupportFragmentManager());
    }
}
