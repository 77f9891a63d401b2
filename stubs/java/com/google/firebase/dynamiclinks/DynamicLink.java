// Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its builders (Firebase Dynamic
// Links, a discontinued service, not served here). buildShortDynamicLink cannot reach the
// shortening service, so it completes with the long form of the link, built from the same
// parameters (domain prefix, link, apn, st, sd, si); it fails like the real builder when the
// domain prefix or the link is missing.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private String domainUriPrefix;
        private Uri link;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /**
         * The task is complete before this returns, since no service is waited on; the real
         * builder completes after its network call and can fail for network reasons.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            if (TextUtils.isEmpty(domainUriPrefix) || link == null) {
                source.setException(new IllegalArgumentException(
                        "Dynamic link needs a domain URI prefix and a link"));
                return source.getTask();
            }
            Uri.Builder builder = Uri.parse(domainUriPrefix).buildUpon()
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName);
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(builder, "st", socialMetaTagParameters.title);
                appendIfSet(builder, "sd", socialMetaTagParameters.description);
                appendIfSet(builder, "si", socialMetaTagParameters.imageUrl != null
                        ? socialMetaTagParameters.imageUrl.toString() : null);
            }
            final Uri longLink = builder.build();
            source.setResult(() -> longLink);
            return source.getTask();
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null) {
                builder.appendQueryParameter(name, value);
            }
        }
    }

    public static final class AndroidParameters {
        private final String packageName;

        private AndroidParameters(String packageName) {
            this.packageName = packageName;
        }

        public static final class Builder {
            private final String packageName;

            /**
             * The real AndroidParameters.Builder also has a no-argument form that uses the app's
             * own package name.
             */
            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        private final String title;
        private final String description;
        private final Uri imageUrl;

        private SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
