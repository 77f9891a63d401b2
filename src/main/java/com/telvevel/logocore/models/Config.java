/*
 * Holds the game settings as public static fields and fills them in three steps. The static block
 * snapshots every public static non-final field. init resets the fields to that snapshot and reads
 * the device metrics and the stored user switches. load then applies the cached remote config at
 * once and the fetched one when it arrives. load maps each field to the store key of the same name
 * through reflection, and four composite fields are parsed by hand. The user switches (sound,
 * notifications, remove ads) are kept in the "config" SharedPreferences and mirrored in private
 * fields.
 */
package com.telvevel.logocore.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.parse.ParseConfig;
import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.helpers.renderers.AnswerRenderer;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ParseConfigAdapter;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.resources.AppContextHolder;
import app.util.ConfigStore;
import app.util.StoreTarget;

/**
 * Static game settings. Every public static field keeps its default below until the remote config
 * (ConfigStore over ParseConfig) is applied by {@link #load(ConfigStore)}: a key of the same name
 * overrides the field. Fields stay non-final because AbTestManager writes them by reflection.
 */
public class Config {

    private static final String TAG = "Config";
    private static final String PREFS = "config";

    public interface ConfigLoadCallback {
        void onConfigLoaded();
    }

    // App
    public static String name = "Logo Quiz";
    /**
     * init overwrites this with the context's package name before the remote config is applied.
     */
    public static String package_name = "com.telvevel.logocore";
    public static int version = 1;
    public static String versionName = "1.0";
    public static boolean is_debug = false;
    public static boolean crashlytics_logs_enabled = true;
    public static String support_email = "support@example.com";
    /**
     * load has no branch for this type, so the remote config never replaces it; the same holds for
     * answer_renderer.
     */
    public static StoreTarget app_market = StoreTarget.GOOGLE;

    // Servers (set through the remote config settings file)
    public static String api_base_url = "";
    public static String api_version = "v1/";
    public static String cdn_url = "";
    public static String mp_images_cdn_url = "";
    public static String dynamic_link_base_uri = "";
    public static String dynamic_link_uri_prefix = "";

    // Social
    public static String fb_page_id = "";
    public static String fb_page_url = "";
    public static String fb_url = "";
    public static String twitter_screen_name = "";

    // Databases
    public static String content_db_name = "content.db";
    public static int content_db_version = 1;
    public static int content_db_build_time = 0;
    public static String users_db_name = "users.db";
    public static int users_db_version = 3;

    // Images
    public static String pack_image_size_name = "medium";
    public static String logo_image_size_name = "medium";
    public static String type_badge_image_prefix = "badge_";
    public static Point logo_image_size_large = new Point(400, 300);
    public static int scrambled_image_total_rows = 3;
    public static int scrambled_image_total_cols = 3;
    /**
     * Stays empty unless the remote config supplies a "scrambled_types" string, which parseIntList
     * turns into this array.
     */
    public static int[] scrambled_types = new int[0];

    // Game modes
    public static boolean multiple_choice_mode = false;
    public static boolean multiplayer_standalone_mode = false;
    public static boolean multiplayer_enabled = true;
    public static boolean unlock_all_packs = false;
    public static boolean has_questions = true;
    public static boolean has_image_credits = true;
    public static boolean allow_fullscreen_logo = true;
    public static boolean like_and_dislike_enabled = false;
    /**
     * The generic loop in load skips map fields, so this map is filled only by parseWaitTimes from
     * the remote "mc_wait_time_by_type" object.
     */
    public static HashMap<Integer, HashMap<String, Integer>> mc_wait_time_by_type = new HashMap<>();
    public static AnswerRenderer answer_renderer = new AnswerRenderer();

    // Main screen
    public static int primary_play_flags = 1;
    public static int secondary_play_flags = 3;
    public static int primary_play_type_id = 1;
    public static int secondary_play_type_id = 2;
    public static boolean secondary_play_disable_tutorial = false;
    public static int promo_pid = 0;
    public static boolean rate_us_button_enabled = true;
    public static boolean settings_rate_us_enabled = true;
    public static boolean sister_app_btn_enabled = true;
    public static boolean sister_app_btn_new_flag_enabled = true;
    public static String sister_app_btn_label = "More Quizzes";
    public static String sister_app_btn_package = "com.telvevel.logocore.sister";
    public static boolean our_apps_realign_onsession = false;

    // Types and packs lists
    public static int types_flags = 11;
    public static int types_animation_delay = 100;
    public static int pack_list_adapter = 102;
    public static boolean scrollable_subheader = false;
    public static boolean packs_more_soon_message_enabled = true;
    public static boolean pack_list_remember_last_open = true;
    public static int achievement_dialogs_enabled = 63;

    // Daily puzzle
    public static boolean daily_puzzle_enabled = true;
    public static int daily_puzzle_pid = 9999;
    public static int daily_puzzle_unlock_amount = 10;
    public static int daily_hints_amount = 3;
    public static int daily_puzzle_notification_days = 3;

    // Hints
    public static int first_hint_cost = 1;
    public static int second_hint_cost = 2;
    public static int reveal_cost = 3;
    public static int clue_cost = 1;
    public static int hints_for_login = 10;
    public static int periodic_hints_amount = 2;
    public static int app_download_hints = 10;
    public static int hints_per_video = 3;
    public static boolean blink_free_hint = true;
    public static boolean awarded_rate_us_enabled = true;

    // Pack retry (multiple choice)
    public static long pack_retry_interval = 4 * 60 * 60;
    public static double pack_retry_time_decrement_by = 0.25;
    public static int pack_retry_hint_amount = 5;

    // Logo solve prompts
    public static boolean logo_solve_fb_login_enabled = true;
    public static int logo_solve_fb_login_max_logos = 0;
    public static boolean logo_solve_rate_us_enabled = true;
    public static int logo_solve_rate_us_min_logos = 20;
    public static int logo_solve_rate_us_max_logos = 0;

    // Ranks
    public static boolean user_percentile_enabled = true;
    public static int user_rank_enabled = 1;
    public static int user_rank_min_show_rank = 100;
    public static int user_rank_min_show_percentile = 50;
    public static int user_significant_value = 1;

    // Ads and store
    public static String ads_provider = "applovin_max";
    public static boolean banner_ad_enabled_v2 = true;
    public static boolean interstitial_ad_enabled = true;
    public static boolean interstitial_ad_pack_open_enabled = true;
    public static boolean interstitial_ad_logo_solve_enabled = true;
    public static int interstitial_ad_interval = 180;
    public static int interstitial_ad_min_delay = 60;
    public static int interstitial_rv_wait_time = 60;
    public static int interstitial_ad_load_delay = 2;
    public static boolean rewarded_video_ad_enabled = true;
    public static boolean offerwall_enabled = false;
    public static boolean ironsource_ads_enabled = false;
    public static boolean remove_ads_dialog_after_intersitial_enabled = true;
    public static boolean iap_enabled = true;
    public static double sales_multiplier = 1.0;
    public static String sale_id = "";

    // Offline mode
    public static boolean is_offline_mode_enabled = true;
    /**
     * init sets this from AppPreferences before load, so a remote "offline_mode" key would still
     * override it.
     */
    public static boolean offline_mode = false;
    public static int pack_download_limit = 3;
    public static int pack_manual_download_limit = 3;

    // Localization
    public static boolean localization_enabled = true;
    /**
     * Replaced only through LanguageHelper.fromJson when the remote config has a
     * "localization_languages" object.
     */
    public static ArrayList<LanguageHelper.Language> localization_languages = LanguageHelper.defaultLanguages();

    // Updates
    public static int update_min_version = 0;
    public static int update_new_version = 0;
    public static JSONObject update_bad_versions = null;
    public static String update_change_log = "";
    public static boolean update_has_change_log = false;

    // A/B test
    public static boolean ab_test_enabled = false;
    public static String ab_test_id = "";
    public static long ab_test_end_time = 0;
    public static JSONObject ab_test_ratios = null;
    public static JSONObject ab_test_variants = null;

    /**
     * These fields are private, so neither the defaults snapshot nor load touches them; they
     * change only through init and their setters.
     */
    private static boolean removeAds = false;
    private static boolean soundFX = true;
    private static boolean notifications = true;
    private static boolean achievementsChanged = false;
    private static boolean loaded = false;
    /**
     * The screen width and height are 0, and the density DENSITY_DEFAULT, until init runs.
     */
    private static int screenWidth, screenHeight, screenDpi = DisplayMetrics.DENSITY_DEFAULT;
    private static ConfigLoadCallback configLoadCallback;

    /** The values above, so that every start begins from them. */
    private static final HashMap<Field, Object> defaults = new HashMap<>();

    static {
        // Runs once when the class loads, before init or load can change anything. The snapshot
        // therefore holds the values written in the code. getFields returns public fields only, so
        // TAG and PREFS are never included.
        for (Field field : Config.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                    defaults.put(field, field.get(null));
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Reads the device metrics and the stored switches, applies the cached remote config at once and
     * the fetched one when it arrives (then the load callback runs).
     */
    public static void init(Context context) {
        // Resetting first means a second init drops the values that an earlier remote config or
        // A/B test wrote.
        for (Map.Entry<Field, Object> entry : defaults.entrySet()) {
            try {
                entry.getKey().set(null, entry.getValue());
            } catch (IllegalAccessException ignored) {
            }
        }
        // Clearing both means a listener from before this init is not called for the new load, and
        // setConfigLoadCallback waits for the new fetch.
        loaded = false;
        configLoadCallback = null;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screenDpi = dm.densityDpi;
        package_name = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        soundFX = prefs.getBoolean("sound_fx", true);
        notifications = prefs.getBoolean("notifications", true);
        offline_mode = AppPreferences.isOfflineMode();
        updateRemoveAds(context);
        // The cached config is applied synchronously, so every field has its last known remote
        // value before init returns; the background fetch may change the fields again.
        load(new ParseConfigAdapter(ParseConfig.getCurrentConfig()));
        ParseConfig.getInBackground((config, e) -> {
            if (e == null && config != null) {
                load(new ParseConfigAdapter(config));
            } else {
                Logger.error(TAG, "Remote config not fetched: " + e);
            }
            // loaded is set and the callback runs even when the fetch fails, so a waiting screen
            // is still told, with the cached values in place.
            loaded = true;
            if (configLoadCallback != null) configLoadCallback.onConfigLoaded();
        });
    }

    /** Overrides each public static field whose name is a key of the store. */
    public static void load(ConfigStore store) {
        // Each lookup falls back to the field's current value, so a key missing from the store
        // keeps the default or an earlier load's value.
        for (Field field : Config.class.getFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
            String key = field.getName();
            try {
                Class<?> type = field.getType();
                // Only int, long, double, boolean, String and JSONObject fields are mapped here.
                // Fields of other types, such as arrays, Point, maps, lists, StoreTarget or
                // AnswerRenderer, keep their value unless they are handled below.
                if (type == int.class) field.setInt(null, store.getInt(key, field.getInt(null)));
                else if (type == long.class) field.setLong(null, store.getLong(key, field.getLong(null)));
                else if (type == double.class) field.setDouble(null, store.getDouble(key, field.getDouble(null)));
                else if (type == boolean.class) field.setBoolean(null, store.getBoolean(key, field.getBoolean(null)));
                else if (type == String.class) field.set(null, store.getString(key, (String) field.get(null)));
                else if (type == JSONObject.class) field.set(null, store.getJson(key, (JSONObject) field.get(null)));
            } catch (Exception e) {
                // A failing key is logged and the loop goes on, so one bad value does not stop the
                // others.
                Logger.error(TAG, "Config key " + key + ": " + e);
            }
        }
        // These four share one try, so a failure in one, for example "1,x" in scrambled_types,
        // skips those after it while those before stay applied. logo_image_size_large is read from
        // an object with int keys "x" and "y".
        try {
            String types = store.getString("scrambled_types", null);
            if (types != null) scrambled_types = parseIntList(types);
            JSONObject size = store.getJson("logo_image_size_large", null);
            if (size != null) logo_image_size_large = new Point(size.getInt("x"), size.getInt("y"));
            JSONObject waits = store.getJson("mc_wait_time_by_type", null);
            if (waits != null) mc_wait_time_by_type = parseWaitTimes(waits);
            JSONObject languages = store.getJson("localization_languages", null);
            if (languages != null) localization_languages = LanguageHelper.fromJson(languages);
        } catch (Exception e) {
            Logger.error(TAG, "Config: " + e);
        }
        // Called after every field is set, so initUrls sees the values just loaded.
        ApiUrls.initUrls();
    }

    /**
     * Splits on commas and trims each part, so "3, 5,7" gives {3, 5, 7} and a blank string gives
     * an empty array. An empty part, as in "1,,2", or a non-number throws NumberFormatException,
     * which load catches.
     */
    private static int[] parseIntList(String list) {
        String[] parts = list.trim().isEmpty() ? new String[0] : list.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i].trim());
        return result;
    }

    /**
     * Turns {"1": {"a": 5}} into a map from 1 to {a=5}. Every outer key must parse as an integer
     * and every inner value as an int; otherwise the NumberFormatException or JSONException
     * reaches load's catch.
     */
    private static HashMap<Integer, HashMap<String, Integer>> parseWaitTimes(JSONObject json) throws Exception {
        HashMap<Integer, HashMap<String, Integer>> result = new HashMap<>();
        Iterator<String> tids = json.keys();
        while (tids.hasNext()) {
            String tid = tids.next();
            JSONObject times = json.getJSONObject(tid);
            HashMap<String, Integer> map = new HashMap<>();
            Iterator<String> keys = times.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, times.getInt(key));
            }
            result.put(Integer.parseInt(tid), map);
        }
        return result;
    }

    /**
     * Registers the listener of the remote config load. If the config is already in, it runs next on
     * the main thread (as a load finishing then would), so a screen registering while it builds its
     * view is called once the view is there.
     */
    public static void setConfigLoadCallback(ConfigLoadCallback callback) {
        configLoadCallback = callback;
        if (callback != null && loaded) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The identity check skips the call when the listener was replaced or cleared
                // before the posted task ran.
                if (configLoadCallback == callback) callback.onConfigLoaded();
            });
        }
    }

    public static boolean isMultiplayerMode() {
        // Either switch enables multiplayer, so standalone mode turns it on even when
        // multiplayer_enabled is false.
        return multiplayer_standalone_mode || multiplayer_enabled;
    }

    public static boolean isOfflineModeEnabled() {
        // Offline mode needs both the remote permission and the user's stored choice.
        return is_offline_mode_enabled && offline_mode;
    }

    public static String getAdsProvider() {
        return ads_provider;
    }

    public static boolean hasPromoPack() {
        // A promo pack id of 0 or less means there is no promo.
        return promo_pid > 0;
    }

    public static boolean salesEnabled() {
        // A sale needs both a multiplier above 1.0 and a sale id: 1.5 with id "x" is a sale, while
        // 1.0 is not, whatever the id.
        return sales_multiplier > 1.0 && !sale_id.isEmpty();
    }

    /** True the first time a sale id is seen; the id is remembered. */
    public static boolean newSale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With "a" stored and sale_id "b", this stores "b" and returns true. The next call returns
        // false until the id changes, since apply updates the in-memory preferences at once.
        if (sale_id.equals(prefs.getString("last_sale_id", ""))) return false;
        prefs.edit().putString("last_sale_id", sale_id).apply();
        return true;
    }

    /** True on the first launch only; later calls answer false. */
    public static boolean firstLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The stored flag starts true and is flipped by the first call, so the answer is true once
        // until the app's data is cleared.
        boolean first = prefs.getBoolean("first_launch", true);
        if (first) prefs.edit().putBoolean("first_launch", false).apply();
        return first;
    }

    public static boolean hasRemoveAds() {
        return removeAds;
    }

    /** Ads are removed once "remove_ads" is owned, unless ads testing is switched on. */
    public static void updateRemoveAds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The testing switch wins, so an owned remove_ads with ads testing on still shows ads.
        // Both init and setRemoveAds recompute the value through here.
        removeAds = prefs.getBoolean("remove_ads", false) && !AppPreferences.isShowAdsForTesting();
    }

    /** Stores an owned "remove_ads" purchase, then applies it. */
    public static void setRemoveAds(Context context, boolean owned) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("remove_ads", owned).apply();
        updateRemoveAds(context);
    }

    public static boolean hasSoundFX() {
        return soundFX;
    }

    public static void setSoundFX(Context context, boolean enabled) {
        // The field changes at once, while apply writes the preference in the background.
        soundFX = enabled;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("sound_fx", enabled).apply();
    }

    public static boolean hasNotifications() {
        return notifications;
    }

    public static boolean hasNotifications(Context context) {
        // Reads the stored switch, falling back to the in-memory value when nothing is stored yet.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("notifications", notifications);
    }

    public static void setNotifications(Context context, boolean enabled) {
        notifications = enabled;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("notifications", enabled).apply();
    }

    public static void setAchievementsChanged(boolean changed) {
        achievementsChanged = changed;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int getScreenDpi() {
        return screenDpi;
    }

    public static String getPackageName() {
        // Reads the package from the global context, not from package_name, so a remote override
        // of that field has no effect here.
        return AppContextHolder.getContext().getPackageName();
    }

    /** Root of the local image mirror of the CDN. */
    public static String getSaveDir() {
        return AppContextHolder.getContext().getFilesDir().getAbsolutePath();
    }

    public static String getCacheDir() {
        return AppContextHolder.getContext().getCacheDir().getAbsolutePath();
    }
}
