/*
 * Collects the ids of raw resources under one class. Each is an id that Resources.openRawResource,
 * or an API that takes a raw resource id, can use. Several fields use camelCase names for
 * snake_case files, for example defaultSound, hintClick, packTypeClick and toolBarTap. Despite the
 * class name, every value here comes from R.raw.
 */
package app.resources;

import app.R;

/** Names the code reads for app resources of type raw; each holds the aapt id. */
public final class EventRes {
    public static final int button_click = R.raw.button_click;
    public static final int correct_answer = R.raw.correct_answer;
    public static final int correct_answer_mc = R.raw.correct_answer_mc;
    public static final int defaultSound = R.raw.default_sound;
    public static final int exit_dialog_open = R.raw.exit_dialog_open;
    public static final int hintClick = R.raw.hint_click;
    public static final int invite_dialog_open = R.raw.invite_dialog_open;
    public static final int match_found = R.raw.match_found;
    public static final int multiplayerDefaultSound = R.raw.multiplayer_default_sound;
    public static final int packTypeClick = R.raw.pack_type_click;
    public static final int pack_promo_shown = R.raw.pack_promo_shown;
    public static final int pack_selected = R.raw.pack_selected;
    public static final int panel_open = R.raw.panel_open;
    public static final int panel_toggle = R.raw.panel_toggle;
    public static final int search_tick = R.raw.search_tick;
    public static final int toolBarTap = R.raw.tool_bar_tap;
    public static final int wrong_answer = R.raw.wrong_answer;
    public static final int wrong_answer_mc = R.raw.wrong_answer_mc;
}
