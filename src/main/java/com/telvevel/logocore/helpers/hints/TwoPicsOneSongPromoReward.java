package com.telvevel.logocore.helpers.hints;

import app.resources.StringRes;
import com.telvevel.logocore.utils.ResourceUtils;

public class TwoPicsOneSongPromoReward extends AppDownloadReward {

    public TwoPicsOneSongPromoReward(HintManager hintManager) {
        // hintId 70 and priority 1; the colour defaults to colorAppDownload via the shorter
        // constructor.
        super(hintManager, 70, 1,
                ResourceUtils.getString(StringRes.twoPicsOneSongPromoTitle), "com.taplane.twopicsonesong");
    }

}
