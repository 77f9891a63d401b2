/*
 * Collects the anim resource ids the code uses under one class, each equal to the R.anim field of
 * the same resource. Most names repeat the resource name; popEnter and popExit are camelCase names
 * for pop_enter and pop_exit. The values are ids for AnimationUtils.loadAnimation or fragment
 * transitions, not the animations themselves.
 */
package app.resources;

import app.R;

/** Names the code reads for app resources of type anim; each holds the aapt id. */
public final class AnimRes {
    public static final int common_out = R.anim.common_out;
    public static final int enter = R.anim.enter;
    public static final int exit = R.anim.exit;
    public static final int fragment_enter = R.anim.fragment_enter;
    public static final int fragment_exit = R.anim.fragment_exit;
    public static final int fragment_pop_enter = R.anim.fragment_pop_enter;
    public static final int fragment_pop_exit = R.anim.fragment_pop_exit;
    public static final int game_enter = R.anim.game_enter;
    public static final int left_panel_in = R.anim.left_panel_in;
    public static final int left_panel_out = R.anim.left_panel_out;
    public static final int overlay_in = R.anim.overlay_in;
    public static final int pack_timer_reset = R.anim.pack_timer_reset;
    public static final int popEnter = R.anim.pop_enter;
    public static final int popExit = R.anim.pop_exit;
    public static final int right_panel_in = R.anim.right_panel_in;
    public static final int right_panel_out = R.anim.right_panel_out;
    public static final int slide_in = R.anim.slide_in;
    public static final int slide_out = R.anim.slide_out;
}
