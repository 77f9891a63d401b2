package app.core.resources;

import app.R;

/** Names the code reads for app resources of type string; each holds the aapt id. */
public final class ResString {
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
