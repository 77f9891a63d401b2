/*
 * Base host activity: onCreate builds every helper, handing each the activity, and the
 * host-interface getters return those same instances. Ads start only when remove-ads is not owned,
 * and the ad start-up callback reaches onInitializationComplete. onResume, onPause and onDestroy
 * forward the lifecycle to the ad manager and release the lobby and billing helpers, null-checking
 * because a subclass may finish before the helpers exist. Screens are fragments in
 * fragment_container, found by container id or by tag, and handleBackPressed pops them off the
 * back stack.
 */
package com.telvevel.logocore.views;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.GuestSessionManager;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.share.LobbyHost;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.models.Config;

import app.rate.AppComponent;
import app.rate.AppHost;
import app.rate.ScoreReporter;
import app.resources.IdRes;
import core.common.app.billing.BillingManager;
import lib.app.overlay.OverlayController;

/**
 * Base of the game's host activities. It owns the services the screens reach through their host
 * interfaces (ads, session, rating, lobby, cross-promotion) and the screen stack: play screens are
 * put in fragment_container, on top of the main menu, with a back stack entry each.
 */
public class BaseActivity extends FragmentActivity
        implements AdManager.AdManagerProvider,
        AuthStateUtils.AuthStateHost,
        GuestSessionManager.SessionManagerHolder,
        LobbyHost.LobbyHostProvider,
        AppComponent.AppHost,
        AppHost,
        BillingManager.BillingHost,
        OverlayController.OverlayHost {

    /**
     * Set by a subclass that has finished itself before setting up its helpers; the lifecycle
     * methods then skip the helpers.
     */
    protected boolean finished = false;

    /**
     * Cross-promotion panels shown over the screens. Back closes the top one before leaving.
     */
    protected Navigator navigator;

    protected AbTestListener abTestListener;

    protected AdManager adManager;
    protected AuthStateUtils authState;
    protected GuestSessionManager guestSessionManager;
    protected LobbyHost lobbyHost;
    protected AppComponent appComponent;
    protected ScoreReporter scoreReporter;
    protected BillingManager billingManager;
    protected OverlayController overlayController;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The getters below return these fields, so every one is null until onCreate has run.
        navigator = new Navigator();
        abTestListener = new AbTestListener();
        authState = new AuthStateUtils(this);
        lobbyHost = new LobbyHost(this);
        appComponent = new AppComponent(this);
        scoreReporter = new ScoreReporter(this);
        billingManager = new BillingManager(this);
        overlayController = new OverlayController(this);

        // The ad manager is created even when remove-ads is owned, so getAdManager is not null
        // after onCreate; only initAds is skipped.
        adManager = new AdManager(this);
        // With remove-ads owned no ads are started.
        if (!Config.hasRemoveAds()) adManager.initAds(this::onInitializationComplete);

        guestSessionManager = new GuestSessionManager();
        guestSessionManager.attach(this);
    }

    /**
     * Called once the ad SDK has started. Subclasses refresh the views that show ads.
     */
    public void onInitializationComplete(@Nullable AppLovinSdkConfiguration appLovinSdkConfiguration) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null checks let these lifecycle calls run even when the helpers were never created.
        if (adManager != null) adManager.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) adManager.onActivityPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the ad manager, lobby host and billing manager get a release call here; the other
        // helpers are simply dropped with the activity.
        if (adManager != null) adManager.destroy();
        if (lobbyHost != null) lobbyHost.release();
        if (billingManager != null) billingManager.destroy();
    }

    /**
     * Goes back one screen: pops the last screen put on top of the main menu.
     *
     * @return true when a screen was popped.
     */
    public boolean handleBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Popping after the state was saved would throw, so it is skipped and false hands Back to
        // the caller, as it does with an empty back stack.
        if (fm.getBackStackEntryCount() > 0 && !fm.isStateSaved()) {
            // The pop is immediate, so getCurrentFragment already returns the screen underneath
            // when this returns.
            fm.popBackStackImmediate();
            return true;
        }
        return false;
    }

    /**
     * The screen shown on top of the main menu, or null while the main menu is shown.
     */
    public Fragment getCurrentFragment() {
        // Looks up by container id, so it returns whatever fragment currently sits in
        // fragment_container.
        return getSupportFragmentManager().findFragmentById(IdRes.fragment_container);
    }

    /**
     * Switches the pack browsing of the current play screen to the given play mode (1 primary,
     * 2 secondary); it restarts at the pack types list.
     */
    public void setMode(int mode) {
        Fragment current = getCurrentFragment();
        // Only the play screen can switch mode; any other screen, or none, leaves the call
        // unanswered.
        if (current instanceof PackTabsFragment) {
            ((PackTabsFragment) current).setPlayMode(mode);
        }
    }

    /**
     * The play screen, or null when it is not open.
     */
    public PackTabsFragment getPackTabs() {
        // Found by the tag "PlayFragment" rather than by container; the instanceof also gives null
        // when that tag belongs to a fragment of another type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PlayFragment");
        return fragment instanceof PackTabsFragment ? (PackTabsFragment) fragment : null;
    }

    /**
     * These getters hand out the instances created in onCreate, without creating any.
     */
    @Override
    public AdManager getAdManager() {
        return adManager;
    }

    @Override
    public AuthStateUtils getAuthState() {
        return authState;
    }

    @Override
    public GuestSessionManager getSessionManager() {
        return guestSessionManager;
    }

    @Override
    public LobbyHost getLobbyHost() {
        return lobbyHost;
    }

    @Override
    public AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    public ScoreReporter getScoreReporter() {
        return scoreReporter;
    }

    @Override
    public BillingManager getBillingManager() {
        return billingManager;
    }

    @Override
    public OverlayController getOverlayController() {
        return overlayController;
    }
}
