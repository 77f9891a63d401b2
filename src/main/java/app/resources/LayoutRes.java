package app.resources;

import app.R;

/** Names the code reads for app resources of type layout; each holds the aapt id. */
public final class LayoutRes {
    public static final int activity_main = R.layout.activity_main;
    public static final int clue_dialog = R.layout.clue_dialog;
    public static final int dialog_confirm = R.layout.dialog_confirm;
    public static final int dialog_error_message = R.layout.dialog_error_message;
    public static final int dialog_exit_confirm = R.layout.dialog_exit_confirm;
    public static final int dialog_invite_share = R.layout.dialog_invite_share;
    public static final int dialog_logo = R.layout.dialog_logo;
    public static final int dialog_mp_message = R.layout.dialog_mp_message;
    public static final int dialog_mp_opponent_matches = R.layout.dialog_mp_opponent_matches;
    public static final int dialog_mp_settings = R.layout.dialog_mp_settings;
    public static final int dialog_pack_retry = R.layout.dialog_pack_retry;
    public static final int dialog_product_list = R.layout.dialog_product_list;
    public static final int dialog_session_expired = R.layout.dialog_session_expired;
    public static final int dialog_store = R.layout.dialog_store;
    public static final int fragmentPackTypes = R.layout.fragment_pack_types;
    public static final int fragment_main = R.layout.fragment_main;
    public static final int fragment_matches = R.layout.fragment_matches;
    public static final int fragment_packs = R.layout.fragment_packs;
    public static final int hint_dialog = R.layout.hint_dialog;
    public static final int hints_dialog = R.layout.hints_dialog;
    public static final int language_spinner_item = R.layout.language_spinner_item;
    public static final int match_panel = R.layout.match_panel;
    public static final int packListItem = R.layout.pack_list_item;
    public static final int packListItemCompleted = R.layout.pack_list_item_completed;
    public static final int packListItemInProgress = R.layout.pack_list_item_in_progress;
    public static final int packListItemLocked = R.layout.pack_list_item_locked;
    public static final int packListMoreSoon = R.layout.pack_list_more_soon;
    public static final int packListSubheader = R.layout.pack_list_subheader;
    public static final int packTypeItem = R.layout.pack_type_item;
    public static final int pack_download_dialog = R.layout.pack_download_dialog;
    public static final int pack_list_item = R.layout.pack_list_item;
    public static final int pack_list_more_soon_item = R.layout.pack_list_more_soon_item;
    public static final int pack_promo_dialog = R.layout.pack_promo_dialog;
    public static final int pack_type_item = R.layout.pack_type_item;
    public static final int score_list_item = R.layout.score_list_item;
    public static final int settings_dialog = R.layout.settings_dialog;
    public static final int wiki = R.layout.wiki;
}
