/*
 * Tracks three flags in the private "rate_us" preferences. "rated" is set when the store page is
 * opened, "declined" after a low rating, and "prompted" after the one automatic ask. onLogosSolved
 * and showRateDialog open RateDialogFragment with a RateDialogConfig, and the dialog reports back
 * through the two public ResultListener fields. Those listeners update the flags, call rate(), and
 * forward the outcome to the optional RateUsListener. The listener may be set at any time; each
 * callback checks it for null.
 */
package app.rate;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.models.Config;

import app.R;
import app.rate.RateCallbacks.ResultListener;
import app.util.analytics.AnalyticsTracker;

/**
 * The "rate us" feature of one activity: decides whether the player may still be asked, shows
 * the rating dialog and turns its results into store visits and listener calls. The answer is
 * remembered, so a player who rated or gave a low rating is not asked again.
 */
public class AppComponent
{
    /**
     * Implemented by activities so that fragments can reach this component. This is a different
     * interface from the top-level app.rate.AppHost.
     */
    public interface AppHost
    {
        AppComponent getAppComponent();
    }

    public interface RateUsListener
    {
        void onDeclined();

        void onDismissed();

        void onRated();
    }

    private static final String PREFS = "rate_us";
    private static final String KEY_RATED = "rated";
    private static final String KEY_DECLINED = "declined";
    private static final String KEY_PROMPTED = "prompted";
    private static final String TAG_DIALOG = "RateDialogFragment";

    /** Read by the dialog: 24 positive, 25 low rating. */
    public ResultListener resultListener;
    /** Read by the dialog: 0 when closed without rating. */
    public ResultListener dismissListener;

    private final FragmentActivity activity;
    private final SharedPreferences prefs;
    private final AnalyticsTracker tracker;
    private RateUsListener rateUsListener;

    public AppComponent(FragmentActivity activity)
    {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.tracker = new AnalyticsTracker(activity);

        // Any code other than 24 or 25 is ignored.
        resultListener = code -> {
            if (code == 24)
            {
                // rate() stores the flag before the listener hears onRated, so canRate() is
                // already false inside the callback.
                rate();
                if (rateUsListener != null) rateUsListener.onRated();
            }
            else if (code == 25)
            {
                prefs.edit().putBoolean(KEY_DECLINED, true).apply();
                if (rateUsListener != null) rateUsListener.onDeclined();
            }
        };
        // The code passed in is not read; every dismiss maps to onDismissed.
        dismissListener = code -> {
            if (rateUsListener != null) rateUsListener.onDismissed();
        };
    }

    public AnalyticsTracker getTracker()
    {
        return tracker;
    }

    public boolean isRated()
    {
        return prefs.getBoolean(KEY_RATED, false);
    }

    /**
     * True while the player has neither rated nor given a low rating.
     */
    public boolean canRate()
    {
        // The "prompted" flag is not checked here, so a manual showRateDialog can still ask after
        // the automatic prompt.
        return !isRated() && !prefs.getBoolean(KEY_DECLINED, false);
    }

    /**
     * Opens the app's store page for a review and remembers that the player rated.
     */
    public void rate()
    {
        // The flag is written before the store is opened, so the player counts as rated even if
        // they leave the store page without reviewing.
        prefs.edit().putBoolean(KEY_RATED, true).apply();
        Config.app_market.openApp(activity, activity.getPackageName());
    }

    public void setRateUsListener(RateUsListener listener)
    {
        this.rateUsListener = listener;
    }

    /**
     * Asks once, after the player has solved the configured minimum of logos.
     */
    public void onLogosSolved(int logosSolved)
    {
        // With Config.logo_solve_rate_us_min_logos at 10, calls with 9 return here; the first call
        // with 10 or more sets "prompted" and shows the dialog, and every later call returns at
        // the first check.
        if (!canRate() || prefs.getBoolean(KEY_PROMPTED, false)) return;
        if (logosSolved < Config.logo_solve_rate_us_min_logos) return;
        // Marked before showing, so further solves do not ask again while the dialog is open.
        prefs.edit().putBoolean(KEY_PROMPTED, true).apply();
        showRateDialog("logo_solve");
    }

    public void showRateDialog(String source)
    {
        // A fragment transaction after state is saved throws IllegalStateException, so the dialog
        // is skipped instead.
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved()) return;
        // The fixed tag keeps a second rating dialog from stacking on one already shown.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG) != null) return;

        RateDialogConfig config = new RateDialogConfig();
        config.subtitle = activity.getString(R.string.rate_subtitle);
        // Type 0 selects the plain stars dialog, and the threshold of 4 makes ratings of 4 or
        // higher positive (code 24).
        config.dialogType = 0;
        config.positiveThreshold = 4;
        config.confirmEnabled = true;
        config.confirmMessage = activity.getString(R.string.rate_confirm_message);
        config.confirmButtonText = activity.getString(R.string.rate_confirm_button);
        config.feedbackEnabled = true;
        config.feedbackMessage = activity.getString(R.string.rate_feedback_message);
        config.feedbackButtonText = activity.getString(R.string.rate_feedback_button);
        config.feedbackEmail = Config.support_email;

        RateDialogFragment.newInstance(config, source).show(activity.getSupportFragmentManager(), TAG_DIALOG);
    }
}
