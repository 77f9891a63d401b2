/*
 * Hint tied to a rewarded video ad. When online, a click asks the activity's AdManager to show a
 * video for Config.hints_per_video, with this object as the listener. The hint is ready only when
 * a rewarded ad is available and may be requested. onRewardedVideoCompleted and onRewardGranted
 * are empty here, and the hint always reports completed and never claimed. When no video is
 * available, the listener shows the remove-ads dialog instead.
 */
package com.telvevel.logocore.helpers.hints;

import androidx.fragment.app.FragmentActivity;

import app.resources.DrawableRes;
import app.resources.StringRes;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

/**
 * Video watching reward
 */
public class WatchVideoHintReward extends Hint implements AdManager.RewardedVideoListener, Claimable {

    public static final String TAG = "WatchVideoHintReward";

    public WatchVideoHintReward(HintManager hintManager) {
        super(hintManager, 20, 1, DrawableRes.colorWatchVideo, ResourceUtils.getString(StringRes.watchVideoHintTitle), Config.hints_per_video,
                ResourceUtils.getString(StringRes.watchVideoHintDescription));
    }

    @Override
    public void performAction() {
    }

    /**
     * @return true when video watching ready
     */
    @Override
    public boolean isReady() {
        // A null manager or activity means not ready; the cast below assumes the activity
        // implements AdManagerProvider.
        if(manager == null || manager.getActivity() == null) {
            return false;
        }
        AdManager.AdManagerProvider provider = ((AdManager.AdManagerProvider) manager.getActivity());
        if(provider != null) {
            AdManager adManager = provider.getAdManager();
            // All three must hold: an AdManager exists, a rewarded ad is available, and the
            // manager allows a request now.
            return adManager != null && adManager.isRewardedAvailable() && adManager.canRequestRewarded();
        }
        return false;
    }

    @Override
    public boolean isCompleted() {
        // Reports completed regardless of whether any video was watched.
        return true;
    }

    @Override
    public void handleClick() {
        if(manager == null) return;
        // The activity is read once before the online check, so the callback uses that same
        // activity even if the manager's activity changes later.
        final FragmentActivity activity = manager.getActivity();
        AppUtils.runIfOnline(activity, ()-> {
            // The instanceof test also rejects a null activity, and a finishing activity is
            // skipped, so no video is started for a screen that is closing.
            if(activity instanceof AdManager.AdManagerProvider && !activity.isFinishing()){
                ((AdManager.AdManagerProvider) activity).getAdManager().showRewardedVideo(
                        Config.hints_per_video, "watch_video_store", WatchVideoHintReward.this);
            } else {
                Logger.error(TAG, "Activity is null!");
            }
        });
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoUnavailable() {
        // Called through the listener passed to showRewardedVideo; it returns quietly when no
        // activity is left to show the dialog on.
        if(manager == null || manager.getActivity() == null) return;
        AdManager.showRemoveAdsDialog(manager.getActivity());
    }

    @Override
    public boolean isClaimed() {
        return false;
    }

    @Override
    public void onRewardGranted() {
        // Do nothing
    }

    @Override
    public void completeIfIncomplete() {
        // Do nothing
    }
}
