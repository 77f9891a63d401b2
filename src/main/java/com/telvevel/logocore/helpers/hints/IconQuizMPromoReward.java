/*
 * App-download hint with id 73 and priority 1; everything except the id, title and package comes
 * from AppDownloadReward.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class IconQuizMPromoReward extends AppDownloadReward {


    public IconQuizMPromoReward(HintManager hintManager) {
        super(hintManager, 73, 1,
                ResourceUtils.getString(StringRes.iconQuizMPromoTitle), "com.taplane.iconquizm");
    }

}
