package app.resources;

import app.R;

/** Names the code reads for app resources of type dimen; each holds the aapt id. */
public final class DimenIds {
    public static final int notificationImageHeight = R.dimen.notification_image_height;
}
