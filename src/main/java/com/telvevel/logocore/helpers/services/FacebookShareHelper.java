/*
 * Shares a logo link through the Facebook share dialog, with the logo name and description as the
 * quote. The activity hosting the logo pages exposes its instance through Provider.
 */
package com.telvevel.logocore.helpers.services;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares a logo to Facebook through the Facebook share dialog. The activity that hosts the logo
 * pages creates one and hands it out through Provider.
 */
public class FacebookShareHelper {

    public interface Provider {
        FacebookShareHelper getFacebookShareHelper();
    }

    private final Activity activity;

    public FacebookShareHelper(Activity activity) {
        // Shown over this activity; with null, share() does nothing.
        this.activity = activity;
    }

    /**
     * Params as ShareBundleBuilder makes them: "link" is shared, with "name" and "description" as
     * its text. Nothing is shared without a link.
     */
    public void share(Bundle params) {
        String link = params.getString("link");
        if (activity == null || link == null || link.isEmpty()) {
            return;
        }
        String name = params.getString("name");
        String description = params.getString("description");
        // With name "A" and description "B" the quote is "A - B"; an empty or missing description
        // gives "A"; a missing name gives the description, which may be null.
        String quote = name == null ? description
                : (description == null || description.isEmpty()) ? name : name + " - " + description;
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setQuote(quote)
                .build();
        // The dialog is shown over the stored activity.
        ShareDialog.show(activity, content);
    }
}
