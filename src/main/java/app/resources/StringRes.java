package app.resources;

import app.R;

/** Names the code reads for app resources of type string; each holds the aapt id. */
public final class StringRes {
    public static final int clue1_description = R.string.clue1_description;
    public static final int clue2_description = R.string.clue2_description;
    public static final int logo_image_description = R.string.logo_image_description;
    public static final int lower_object = R.string.lower_object;
    public static final int lower_video_game = R.string.lower_video_game;
    public static final int lower_video_game_two = R.string.lower_video_game_two;
    public static final int multipleChoiceHint = R.string.multiple_choice_hint;
    public static final int objectPluralLower = R.string.object_plural_lower;
    public static final int packTypeObject = R.string.pack_type_object;
    public static final int packTypesTitle = R.string.pack_types_title;
    public static final int share_tweet_text = R.string.share_tweet_text;
    public static final int user_percentile_text = R.string.user_percentile_text;
    public static final int user_rank_text = R.string.user_rank_text;
    public static final int packTypeLocked = R.string.pack_type_locked;
}
