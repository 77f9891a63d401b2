package app.resources;

import app.R;

/** Names the code reads for app resources of type id; each holds the aapt id. */
public final class ViewIds {
    public static final int actionText = R.id.action_text;
    public static final int back = R.id.back;
    public static final int buy_hint = R.id.buy_hint;
    public static final int clear_canvas = R.id.clear_canvas;
    public static final int clear_input = R.id.clear_input;
    public static final int close = R.id.close;
    public static final int content = R.id.content;
    public static final int delete_list = R.id.delete_list;
    public static final int errorText_res = R.id.error_text_res;
    public static final int general_share = R.id.general_share;
    public static final int h2 = R.id.h2;
    public static final int invite_button = R.id.invite_button;
    public static final int invite_share = R.id.invite_share;
    public static final int maxCount = R.id.max_count;
    public static final int my_avatars = R.id.my_avatars;
    public static final int my_logos = R.id.my_logos;
    public static final int p_game = R.id.p_game;
    public static final int pause = R.id.pause;
    public static final int pause_game = R.id.pause_game;
    public static final int play_game = R.id.play_game;
    public static final int restart_puzzle = R.id.restart_puzzle;
    public static final int seri = R.id.seri;
    public static final int seve = R.id.seve;
    public static final int stuff = R.id.stuff;
    public static final int text2 = R.id.text2;
    public static final int whatsapp_share = R.id.whatsapp_share;
    public static final int you = R.id.you;
}
