package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class TwoPicsPromoReward extends AppDownloadReward {

    public TwoPicsPromoReward(HintManager hintManager) {
        // hintId 69, priority 1, default colorAppDownload colour via the shorter constructor.
        super(hintManager, 69, 1,
                ResourceUtils.getString(StringRes.twoPicsPromoTitle), "com.taplane.twopics");
    }

}
