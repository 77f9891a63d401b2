package com.telvevel.logocore.helpers.hints;

import app.core.resources.ResString;
import com.telvevel.logocore.utils.ResourceUtils;

public class TwoPicsPromoReward extends AppDownloadReward {

    public TwoPicsPromoReward(HintManager hintManager) {
        // hintId 69, priority 1, default colorAppDownload colour via the shorter constructor.
        super(hintManager, 69, 1,
                ResourceUtils.getString(ResString.twoPicsPromoTitle), "com.taplane.twopics");
    }

}
