/*
 * Hint with id 10 whose action, when online, starts a share through the activity's ShareProvider.
 * It is ready only while the share controller reports that sharing is available. It never reports
 * claimed or completed, and its click, reward and completion hooks do nothing, so the normal hint
 * flow never rewards it here. It passes -99 in the slot that other hints fill with their amount.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.DrawableRes;
import app.resources.StringRes;
import com.telvevel.logocore.helpers.services.share.ShareProvider;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;

/**
 * Hint that grants reward for sharing application
 */
public class RateAppReward extends Hint implements Claimable {

    public RateAppReward(HintManager hintManager) {
        super(hintManager, 10, 1, DrawableRes.colorRateApp,
                ResourceUtils.getString(StringRes.rateAppHintTitle), -99);
    }

    @Override
    public void performAction() {
        AppUtils.runIfOnline(manager.getActivity(), new AppUtils.ActionCallback() {
            @Override
            public void call() {
                // The cast assumes the activity implements ShareProvider; a null activity passes
                // the cast and is skipped.
                ShareProvider helper = (ShareProvider)manager.getActivity();
                if (helper != null) {
                    helper.getShareController().startShare();
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        // The null check on the activity is needed because the cast alone would let null through.
        if (manager.getActivity() != null) {
            ShareProvider helper = (ShareProvider)manager.getActivity();
            if (helper != null) {
                return helper.getShareController().isShareAvailable();
            }
        }
        return false;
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
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void handleClick() {
        // Do nothing
    }

    @Override
    public void completeIfIncomplete() {
        // Do nothing
    }

}
