package com.telvevel.logocore.helpers.hints;

import app.core.resources.ResString;
import com.telvevel.logocore.utils.ResourceUtils;

public class TwoPicsOneSongPromoReward extends AppDownloadReward {

    public TwoPicsOneSongPromoReward(HintManager hintManager) {
        // hintId 70 and priority 1; the colour defaults to colorAppDownload via the shorter
        // constructor.
        super(hintManager, 70, 1,
                ResourceUtils.getString(ResString.twoPicsOneSongPromoTitle), "com.taplane.twopicsonesong");
    }

}
