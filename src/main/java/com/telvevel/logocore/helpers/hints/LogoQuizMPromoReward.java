/*
 * Defines an app-download hint with id 71 and priority 1, using the AppDownloadReward store link,
 * install check and reward.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class LogoQuizMPromoReward extends AppDownloadReward {

    public LogoQuizMPromoReward(HintManager hintManager) {
        super(hintManager, 71, 1,
                ResourceUtils.getString(StringRes.logoQuizMPromoTitle), "com.taplane.logoquizm");
    }

}
