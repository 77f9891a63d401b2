/*
 * App-download hint with id 72 and priority 1; the install check, store link and reward all come
 * from AppDownloadReward.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class FoodQuizMPromoReward extends AppDownloadReward {

    public FoodQuizMPromoReward(HintManager hintManager) {
        super(hintManager, 72, 1,
                ResourceUtils.getString(StringRes.foodQuizMPromoTitle), "com.taplane.foodquizm");
    }

}
