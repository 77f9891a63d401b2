// Stand-in for Twitter Kit's tweet composer (com.twitter.sdk.android.tweetcomposer.TweetComposer),
// which is not served here. Like the real Builder it opens the Twitter app's composer when it is
// installed, and otherwise Twitter's web intent page, with the text, link and image given.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.net.URL;
import java.net.URLEncoder;

public class TweetComposer {

    static final String TWITTER_PACKAGE = "com.twitter.android";
    static final String WEB_INTENT = "https://twitter.com/intent/tweet?text=%s&url=%s";

    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        /**
         * A second call replaces the text here; the real Builder throws IllegalStateException when
         * text is already set.
         */
        public Builder text(String text) {
            if (text == null) {
                throw new IllegalArgumentException("text must not be null.");
            }
            this.text = text;
            return this;
        }

        /**
         * A second call replaces the URL here; the real Builder throws IllegalStateException when
         * it is already set.
         */
        public Builder url(URL url) {
            if (url == null) {
                throw new IllegalArgumentException("url must not be null.");
            }
            this.url = url;
            return this;
        }

        /**
         * A second call replaces the image here; the real Builder throws IllegalStateException
         * when it is already set.
         */
        public Builder image(Uri imageUri) {
            if (imageUri == null) {
                throw new IllegalArgumentException("imageUri must not be null.");
            }
            this.imageUri = imageUri;
            return this;
        }

        public Intent createIntent() {
            Intent intent = createTwitterIntent();
            if (intent == null) {
                intent = createWebIntent();
            }
            return intent;
        }

        Intent createTwitterIntent() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            StringBuilder builder = new StringBuilder();
            if (text != null && !text.isEmpty()) {
                builder.append(text);
            }
            if (url != null) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(url.toString());
            }
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            intent.setType("text/plain");
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.setType("image/jpeg");
            }
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo.packageName.startsWith(TWITTER_PACKAGE)) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    return intent;
                }
            }
            return null;
        }

        Intent createWebIntent() {
            String urlString = url == null ? "" : url.toString();
            String tweetUrl = String.format(WEB_INTENT, encode(text), encode(urlString));
            return new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
        }

        private static String encode(String s) {
            try {
                return URLEncoder.encode(s == null ? "" : s, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                return "";
            }
        }

        /** Starts the composer; throws ActivityNotFoundException when nothing can show it. */
        public void show() {
            Intent intent = createIntent();
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
