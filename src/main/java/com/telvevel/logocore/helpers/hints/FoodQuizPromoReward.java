package com.telvevel.logocore.helpers.hints;

import app.core.resources.ResString;
import com.telvevel.logocore.utils.ResourceUtils;

public class FoodQuizPromoReward extends AppDownloadReward {

    public FoodQuizPromoReward(HintManager hintManager) {
        // hintId 65, priority 1, default colorAppDownload colour via the shorter constructor.
        super(hintManager, 65, 1,
                ResourceUtils.getString(ResString.foodQuizPromoTitle), "foodquiz.guessthefood");
    }

}
