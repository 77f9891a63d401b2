/*
 * Declares an app-download hint with id 67 and priority 1; AppDownloadReward supplies the store
 * link, the install check and the reward.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class EmojisQuizPromoReward extends AppDownloadReward {

    public EmojisQuizPromoReward(HintManager hintManager) {
        super(hintManager, 67, 1, ResourceUtils.getString(StringRes.emojisQuizPromoTitle), "com.taplane.emojisquiz");
    }

}
