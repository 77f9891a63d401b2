package com.telvevel.logocore.helpers.hints;

import app.core.resources.ResString;
import com.telvevel.logocore.utils.ResourceUtils;

public class LogoQuizMPromoReward extends AppDownloadReward {

    public LogoQuizMPromoReward(HintManager hintManager) {
        // hintId 71, priority 1, default colorAppDownload colour via the shorter constructor.
        super(hintManager, 71, 1,
                ResourceUtils.getString(ResString.logoQuizMPromoTitle), "com.taplane.logoquizm");
    }

}
