/*
 * Builds the share Bundle for a logo. It fills the string templates from ResourceIds with the
 * object name, the logo's category name, its pack's promotion name and its order number. It then
 * stores the filled name, the combined description, Config.fb_url as the link and the logo's feed
 * image URL as the picture.
 */
package com.telvevel.logocore.utils;

import android.os.Bundle;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;

import app.resources.ResourceIds;

public class ShareBundleBuilder {

    public static Bundle buildShareBundle(Logo logo) {
        Pack pack  = Game.packs.getPack(logo.getPid());

        String category = Game.cat_types.getNameById(logo.getCid());

        // A category id with no known name leaves the [category] placeholder replaced by an empty
        // string.
        String title = ResourceUtils.getString(ResourceIds.shareNameTemplate)
                .replace("[object_lower]", ResourceUtils.getString(ResourceIds.objectName))
                .replace("[category]", category != null ? category : "");

        String caption = ResourceUtils.getString(ResourceIds.shareCaptionTemplate);
        // A missing pack empties the [pack] placeholder; [num] takes the logo's order, so order 5
        // puts "5" in the caption.
        caption = caption.replace("[object]", ResourceUtils.getString(ResourceIds.objectName))
                .replace("[pack]", pack != null ? pack.getPromotionName() : "")
                .replace("[num]", logo.getOrder() + "");

        String description = ResourceUtils.getString(ResourceIds.shareDescription);

        Bundle params = new Bundle();
        params.putString("name", title);
        // Joins the filled caption and the fixed description text with " - ".
        params.putString("description", caption + " - " + description);
        params.putString("link", Config.fb_url);
        params.putString("picture", logo.getFeedImageUrl());
        return params;
    }
}
