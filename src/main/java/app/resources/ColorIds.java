/*
 * Collects color resource ids under one class. Each field holds an id, not a color value, so it
 * must go through ContextCompat.getColor or Resources.getColor before it is drawn. Some fields use
 * camelCase names for snake_case resources, for example buttonGreen for button_green and
 * scoreHigh, scoreMedium and scoreLow for the score_* colors. The rest repeat the resource name as
 * it stands.
 */
package app.resources;

import app.R;

/** Names the code reads for app resources of type color; each holds the aapt id. */
public final class ColorIds {
    public static final int buttonGreen = R.color.button_green;
    public static final int daily_btn_locked_text = R.color.daily_btn_locked_text;
    public static final int daily_btn_unlocked_text = R.color.daily_btn_unlocked_text;
    public static final int daily_status_locked_text = R.color.daily_status_locked_text;
    public static final int daily_status_unlocked_text = R.color.daily_status_unlocked_text;
    public static final int gradient_end = R.color.gradient_end;
    public static final int gradient_primary = R.color.gradient_primary;
    public static final int gradient_secondary = R.color.gradient_secondary;
    public static final int gradient_start = R.color.gradient_start;
    public static final int notificationColor = R.color.notification_color;
    public static final int packTypesBackground = R.color.pack_types_background;
    public static final int packs_header_background = R.color.packs_header_background;
    public static final int scoreHigh = R.color.score_high;
    public static final int scoreLow = R.color.score_low;
    public static final int scoreMedium = R.color.score_medium;
    public static final int search_icon = R.color.search_icon;
    public static final int status_busy = R.color.status_busy;
    public static final int status_offline = R.color.status_offline;
    public static final int status_online = R.color.status_online;
    public static final int tooltip_background = R.color.tooltip_background;
    public static final int tooltip_text = R.color.tooltip_text;
}
