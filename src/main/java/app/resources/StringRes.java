/*
 * Collects string resource ids under one class. Each value is an id to pass to Context.getString
 * or to a view's setText; strings with format arguments need the getString overload that takes
 * arguments. Names keep the resource name or switch to camelCase, for example multipleChoiceHint
 * for multiple_choice_hint.
 */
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
    /**
     * From here on every field uses a camelCase name for its snake_case resource.
     */
    public static final int packTypeLocked = R.string.pack_type_locked;
    public static final int dailyPuzzleHintDescription = R.string.daily_puzzle_hint_description;
    public static final int dailyPuzzleHintTitle = R.string.daily_puzzle_hint_title;
    public static final int emojisQuizPromoTitle = R.string.emojis_quiz_promo_title;
    public static final int firstLaunchHintTitle = R.string.first_launch_hint_title;
    public static final int foodQuizMPromoTitle = R.string.food_quiz_m_promo_title;
    public static final int foodQuizPromoTitle = R.string.food_quiz_promo_title;
    public static final int fourPicsPromoTitle = R.string.four_pics_promo_title;
    public static final int iconQuizMPromoTitle = R.string.icon_quiz_m_promo_title;
    public static final int logoGamePromoTitle = R.string.logo_game_promo_title;
    public static final int logoQuizMPromoTitle = R.string.logo_quiz_m_promo_title;
    public static final int rateAppHintTitle = R.string.rate_app_hint_title;
    public static final int twoPicsOneSongPromoTitle = R.string.two_pics_one_song_promo_title;
    public static final int twoPicsPromoTitle = R.string.two_pics_promo_title;
    public static final int watchVideoHintDescription = R.string.watch_video_hint_description;
    public static final int watchVideoHintTitle = R.string.watch_video_hint_title;
}
