/*
 * Repeating reward whose state lives in one timestamp, "25_clm_ts", instead of the claimed and
 * completed flags: it counts as claimed for the 15 minutes after that time and as completed
 * afterwards. A click while online starts a rewarded video with this object as listener and stores
 * the current time. The video callbacks report the award to the manager. When no video is
 * available, it shows an interstitial if possible, grants the hints directly and shows a dialog.
 */
package com.telvevel.logocore.helpers.hints;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import app.resources.DrawableRes;
import app.resources.ResourceIds;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of {@link Hint} that can be claimed again every 15 minutes through a rewarded video.
 */
public class PeriodicHint extends Hint implements AdManager.RewardedVideoListener, Countdown, Claimable
{
	public final static String TAG = "PeriodicHint";
	public final static int HINT_ID = 25;
	public final static long COOLDOWN_MS = TimeUnit.MINUTES.toMillis(15);

	public PeriodicHint(HintManager manager)
	{
		super(manager, HINT_ID, 1, DrawableRes.periodicHint, ResourceUtils.getString(ResourceIds.periodicHintTitle), Config.periodic_hints_amount);
	}

	private void notifyManagerClaimed()
	{
		manager.onHintAwarded(this);
	}

	@Override
	public long getRemainingMillis()
	{
		// With no stored timestamp the base is 0, so the result is far negative and the hint is
		// ready.
		return (manager.prefs.getLong(HINT_ID + "_clm_ts", 0) + COOLDOWN_MS) - System.currentTimeMillis();
	}

	@Override
	public String getCountdownText()
	{
		long remainingMillis = getRemainingMillis();
		// Example: 125000 ms left gives 2 minutes and 125 % 60 = 5 seconds, so "02:05"; minutes
		// wrap at 60, which the 15-minute cooldown never reaches.
		if(remainingMillis <= 0) return "";

		return String.format(Locale.US, "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(remainingMillis) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(remainingMillis) % TimeUnit.MINUTES.toSeconds(1));
	}

	@Override
	public void onRewardedVideoUnavailable()
	{
		if(manager != null)
		{
			Object activity = manager.getActivity();
			if(activity instanceof AdManager.AdManagerProvider)
			{
				((AdManager.AdManagerProvider) activity).getAdManager().showInterstitialCounted("periodic_fallback");
			}
		}
		// Unlike the video-completed path, this path awards the hints to the user itself.
		User.getInstance().awardHints(Config.periodic_hints_amount);
		notifyManagerClaimed();

		if(manager != null && manager.getActivity() != null)
		{
			AchievementDialogs.showHintsAwarded(manager.getActivity().getSupportFragmentManager(), Config.periodic_hints_amount);
		}
	}

	@Override
	public boolean isReady()
	{
		return isCompleted();
	}

	@Override
	public boolean isClaimed()
	{
		// isClaimed and isCompleted are exact opposites, so the isVisible inherited from Hint is
		// always true for this hint.
		return getRemainingMillis() > 0;
	}

	@Override
	public boolean isCompleted()
	{
		return getRemainingMillis() <= 0;
	}

	@Override
	public void performAction()
	{
	}

	@Override
	public void onRewardedVideoCompleted()
	{
		notifyManagerClaimed();
	}

	@Override
	public void onRewardGranted()
	{
	}

	@Override
	public void handleClick()
	{
		if (manager != null)
		{
			final FragmentActivity activity = manager.getActivity();
			AppUtils.runIfOnline(activity, () ->
			{
				if (activity instanceof AdManager.AdManagerProvider && !activity.isFinishing())
				{
					((AdManager.AdManagerProvider) activity).getAdManager().showRewardedVideo(Config.periodic_hints_amount, "periodic", PeriodicHint.this);
				}
				else
				{
					Logger.error(TAG, "Activity is null!");
				}
				// Stored whether or not the video could be shown, so the cooldown starts either
				// way; this runs only inside the online callback.
				manager.prefsEditor.putLong(HINT_ID + "_clm_ts", System.currentTimeMillis());
				manager.prefsEditor.apply();
			});
		}
	}
}
