package app.resources;

import app.R;

/** Names the code reads for app resources of type drawable; each holds the aapt id. */
public final class DrawableRes {
    public static final int clue1_bg = R.drawable.clue1_bg;
    public static final int clue1_bg_used = R.drawable.clue1_bg_used;
    public static final int clue2_bg = R.drawable.clue2_bg;
    public static final int clue2_bg_used = R.drawable.clue2_bg_used;
    public static final int facebook_login_icon = R.drawable.facebook_login_icon;
    public static final int rate_1 = R.drawable.rate_1;
    public static final int rate_2 = R.drawable.rate_2;
    public static final int rate_3 = R.drawable.rate_3;
}
