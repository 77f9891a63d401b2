/*
 * Hint with id 45 and priority 2 that passes 5 where other hints pass a configured amount. Its
 * action, when the device is online, calls AppUtils.followTwitter with the manager's activity.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.DrawableRes;
import app.resources.StringRes;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;

public class FirstLaunchReward extends Hint {
    public FirstLaunchReward(HintManager hintManager) {
        super(hintManager, 45, 2, DrawableRes.colorFirstLaunch, ResourceUtils.getString(StringRes.firstLaunchHintTitle), 5);
    }

    @Override
    public void performAction() {
        // runIfOnline wraps the call, so whether the action happens depends on the online check.
        AppUtils.runIfOnline(manager.getActivity(), new AppUtils.ActionCallback() {
            @Override
            public void call() {
                AppUtils.followTwitter(manager.getActivity());
            }
        });
    }
}
