package com.telvevel.logocore.helpers.hints;

import app.core.resources.ResString;
import com.telvevel.logocore.utils.ResourceUtils;

public class LogoGamePromoReward extends AppDownloadReward {

    public LogoGamePromoReward(HintManager hintManager) {
        // hintId 61, priority 1, default colorAppDownload colour via the shorter constructor.
        super(hintManager, 61, 1,
                ResourceUtils.getString(ResString.logoGamePromoTitle), "com.telvevel.logogame");
    }

}
