/*
 * App-download hint with id 61 and priority 1; AppDownloadReward opens its store page and
 * completes it once the package is found.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class LogoGamePromoReward extends AppDownloadReward {

    public LogoGamePromoReward(HintManager hintManager) {
        super(hintManager, 61, 1,
                ResourceUtils.getString(StringRes.logoGamePromoTitle), "com.telvevel.logogame");
    }

}
