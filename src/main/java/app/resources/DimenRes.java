/*
 * Collects dimen resource ids under one class. Each value is an id to resolve with
 * Resources.getDimension or getDimensionPixelSize, which converts the declared unit to pixels for
 * the current screen. notificationImageHeight is the one camelCase name; it maps to
 * notification_image_height.
 */
package app.resources;

import app.R;

/** Names the code reads for app resources of type dimen; each holds the aapt id. */
public final class DimenRes {
    public static final int banner_ad_height = R.dimen.banner_ad_height;
    public static final int bottom_nav_extra_padding = R.dimen.bottom_nav_extra_padding;
    public static final int bottom_navigation_height = R.dimen.bottom_navigation_height;
    public static final int friend_item_width = R.dimen.friend_item_width;
    public static final int mc_button_padding = R.dimen.mc_button_padding;
    public static final int mc_option_size = R.dimen.mc_option_size;
    public static final int mc_sides_padding = R.dimen.mc_sides_padding;
    public static final int notificationImageHeight = R.dimen.notification_image_height;
    public static final int rematch_icon_size = R.dimen.rematch_icon_size;
    public static final int rtl_indent_space = R.dimen.rtl_indent_space;
    public static final int top_navigation_height = R.dimen.top_navigation_height;
    public static final int tutorial_hole_size = R.dimen.tutorial_hole_size;
}
