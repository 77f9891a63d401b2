package com.telvevel.logocore.helpers.hints;

import app.resources.ColorRes;
import app.core.resources.ResString;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;

/**
 * Hint whose action runs AppUtils.followTwitter, wrapped in AppUtils.runIfOnline.
 */
public class FirstLaunchReward extends Hint {
    public FirstLaunchReward(HintManager hintManager) {
        super(hintManager, 45, 2, ColorRes.colorFirstLaunch, ResourceUtils.getString(ResString.firstLaunchHintTitle), 5);
    }

    @Override
    public void performAction() {
        AppUtils.runIfOnline(manager.getActivity(), new AppUtils.ActionCallback() {
            @Override
            public void call() {
                AppUtils.followTwitter(manager.getActivity());
            }
        });
    }
}
