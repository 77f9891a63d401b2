/*
 * On creation the activity builds its share, multiplayer and lifecycle helpers, attaches
 * analytics, and then shows the multiplayer home. When no auth token is stored, it first waits for
 * a guest login. The lifecycle helper follows onStart and onStop, activity results go to the share
 * host, and onDestroy releases both hosts and detaches analytics. Fragments reach the hosts and
 * the A/B test listener through the provider getters.
 */
package com.telvevel.logocore.views.multiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.share.ActivityHost;
import com.telvevel.logocore.helpers.share.LifecycleHelper;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.BaseActivity;

import java.io.Serializable;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The host activity of the standalone multiplayer app (Config.multiplayer_standalone_mode): it
 * shows the multiplayer home (MultiplayerLobbyFragment) directly, opened on the invite of a match
 * notification when it was started from one, and provides the share and login hosts the
 * multiplayer screens use.
 */
public class MPMainActivity extends BaseActivity
        implements ActivityHost.ShareHostProvider, MultiplayerHost.MultiplayerHostProvider, AbTestListener.InterstitialScreen {

    /**
     * Created in onCreate and released in onDestroy; the getters return null before onCreate has
     * run.
     */
    private ActivityHost shareHost;
    private MultiplayerHost multiplayerHost;
    private LifecycleHelper lifecycleHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareHost = new ActivityHost(this);
        multiplayerHost = new MultiplayerHost(this);
        lifecycleHelper = new LifecycleHelper(this);
        // create() runs right after construction, before the layout is set or any fragment is
        // added. start and stop follow the activity's own callbacks.
        lifecycleHelper.create();
        Analytics.getInstance().attach(this);
        setContentView(LayoutRes.activity_mp_main);

        // A first start has no session yet: the multiplayer server needs at least a guest one, so
        // the multiplayer home, whose first loads go out with it, is shown once that login answers.
        // A recreated activity shows it at once (a 401 there starts the guest login).
        if (savedInstanceState == null && TextUtils.isEmpty(AppPreferences.getAuthToken())) {
            // Success and error both show the home, so a failed guest login still leaves a screen
            // to act on.
            getSessionManager().loginGuestWithCallback(true, new AuthManager.ResultCallback<Object>() {
                @Override
                public void onSuccess(Object nothing) {
                    showHome();
                }

                @Override
                public void onError(String error) {
                    showHome();
                }
            });
        } else {
            showHome();
        }
    }

    /**
     * Commits allowing state loss: a login answer that comes after the activity is gone drops it.
     */
    private void showHome() {
        // The tag check makes repeated calls harmless: a home restored with the activity, or
        // already added, is kept along with its state.
        if (getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG) == null) {
            MatchInviteObject invite = launchInvite();
            // forInvite is used only when the launch intent carried a match invite; otherwise the
            // plain lobby is created. Either one replaces the contents of fragment_container.
            getSupportFragmentManager().beginTransaction()
                    .replace(IdRes.fragment_container,
                            invite != null ? MultiplayerLobbyFragment.forInvite(invite) : MultiplayerLobbyFragment.create(),
                            MultiplayerLobbyFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The invite of the notification the app was opened from (SplashActivity nests the launch
     * intent under EXTRA_INTENT), or null.
     */
    @Nullable
    private MatchInviteObject launchInvite() {
        Intent intent = getIntent();
        // A missing outer intent or a missing nested extra both give null.
        Intent launchIntent = intent != null ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        if (launchIntent == null) {
            return null;
        }
        Serializable data = launchIntent.getSerializableExtra("notification_data");
        // Any other payload type, or no payload, gives null, so such a notification opens the
        // plain lobby.
        return data instanceof MatchInviteObject ? (MatchInviteObject) data : null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleHelper.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleHelper.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the share host, whatever its request code.
        shareHost.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (multiplayerHost != null) {
            multiplayerHost.release();
        }
        if (shareHost != null) {
            shareHost.release();
        }
        // Analytics is detached after the hosts are released, pairing with the attach in onCreate.
        Analytics.getInstance().detach();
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
    public AbTestListener getAbTestListener() {
        // abTestListener is inherited from BaseActivity; this activity exposes it through the
        // InterstitialScreen interface.
        return abTestListener;
    }
}
