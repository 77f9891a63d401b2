package app.core.resources;

import app.R;

/** Names the code reads for app resources of type style; each holds the aapt id. */
public final class Style {
    public static final int match_panel_dialog = R.style.match_panel_dialog;
    public static final int panel_window_enter = R.style.panel_window_enter;
    public static final int panel_window_resume = R.style.panel_window_resume;
    public static final int Circle = R.style.circle;
    public static final int Rectangle = R.style.rectangle;
}
