/*
 * App-download hint with id 65 and priority 1; AppDownloadReward handles the store page, the
 * install check and the reward.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class FoodQuizPromoReward extends AppDownloadReward {

    public FoodQuizPromoReward(HintManager hintManager) {
        super(hintManager, 65, 1,
                ResourceUtils.getString(StringRes.foodQuizPromoTitle), "foodquiz.guessthefood");
    }

}
