/*
 * Builds shareable short links for a match through Firebase Dynamic Links and resolves incoming
 * links from an Intent. createShortLink puts the match and creator ids into a deep link, wraps it
 * with app and preview settings, and hands the short URL to a LinkCallback asynchronously.
 * resolveDynamicLink only forwards the Intent and the caller's listener to Firebase.
 */
package com.telvevel.logocore.helpers;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import app.core.resources.AppContextHolder;
import app.resources.ResourceIds;

public class DynamicLinkHelper {
    
    private static final String TAG = "DynamicLinkHelper";

    /**
     * Both ids become query parameters of the base URI, so match "7" and player "42" give
     * base?match_id=7&creator_id=42. The callback runs later, when the Firebase task completes,
     * not before this method returns.
     */
    public static void createShortLink(String matchId, String playerId, final LinkCallback linkCallback) {
        
        Uri deepLink = Uri.parse(Config.dynamic_link_base_uri).buildUpon()
                .appendQueryParameter("match_id", matchId)
                .appendQueryParameter("creator_id", playerId)
                .build();

        // Build Dynamic Link
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setDomainUriPrefix(Config.dynamic_link_uri_prefix)
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(AppContextHolder.getContext().getPackageName())
                                .build())
                .setLink(deepLink)
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setDescription(ResourceUtils.getString(ResourceIds.dynamicLinkDescription))
                                .setImageUrl(Uri.parse(Config.dynamic_link_base_uri + "/assets/app_notification.png"))
                                .setTitle(ResourceUtils.getString(ResourceIds.dynamicLinkTitle))
                                .build())
                .buildShortDynamicLink()
                .addOnCompleteListener(task -> {
                  // Only a successful task reaches linkCallback; a failed one is only logged.
                  if (task.isSuccessful()) {
                      Uri shortLink = task.getResult().getShortLink();
                      linkCallback.onLinkCreated(shortLink.toString());
                      Logger.log(TAG, shortLink.toString());
                  } else {
                      // Handle error
                      Logger.log(TAG, "Error: " + task.getException());
                  }
                });
    }

    /**
     * Completion, success or failure, goes straight to the caller's listener, and no match_id or
     * creator_id is read here.
     */
    public static void resolveDynamicLink(Intent intent, OnCompleteListener<PendingDynamicLinkData> listener) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnCompleteListener(listener);
    }

    /**
     * Receives the short link as a string, at most once per createShortLink call.
     */
    public interface LinkCallback {
        void onLinkCreated(String shortLink);
    }

}
