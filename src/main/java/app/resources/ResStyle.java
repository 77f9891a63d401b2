/*
 * Collects style resource ids under one class. DialogAnimation and dialog_animation hold the same
 * id, as do the DialogEnterAnimation and DialogResumeAnimation pairs, so either spelling can be
 * used. FullScreenDialog maps to full_screen_dialog.
 */
package app.resources;

import app.R;

/** Names the code reads for app resources of type style; each holds the aapt id. */
public final class ResStyle {
    public static final int DialogAnimation = R.style.dialog_animation;
    public static final int DialogEnterAnimation = R.style.dialog_enter_animation;
    public static final int DialogResumeAnimation = R.style.dialog_resume_animation;
    public static final int FullScreenDialog = R.style.full_screen_dialog;
    public static final int dialog_animation = R.style.dialog_animation;
    public static final int dialog_enter_animation = R.style.dialog_enter_animation;
    public static final int dialog_resume_animation = R.style.dialog_resume_animation;
    public static final int dialog_theme = R.style.dialog_theme;
    public static final int match_panel_dialog = R.style.match_panel_dialog;
    public static final int panel_window_enter = R.style.panel_window_enter;
    public static final int panel_window_resume = R.style.panel_window_resume;
}
