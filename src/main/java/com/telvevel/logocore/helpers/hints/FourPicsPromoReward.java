/*
 * Defines an app-download hint with id 68 and priority 1, which completes once its package is
 * installed on the device.
 */
package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class FourPicsPromoReward extends AppDownloadReward {

    public FourPicsPromoReward(HintManager hintManager) {
        super(hintManager, 68, 1,
                ResourceUtils.getString(StringRes.fourPicsPromoTitle), "com.taplane.fourpics");
    }

}
