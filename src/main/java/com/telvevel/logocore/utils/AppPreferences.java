/*
 * Persists game settings and cached game state in Android SharedPreferences. Many values go
 * through the Game.pref reader and the Game.pref_editor editor. Others go to named private stores
 * reached through getPrefs: "preferences", "last_synced", "LogosData", "PacksData", "EventsData",
 * "GameData", "FriendsData", "UserData" and "mopub". Values are kept as primitives, as
 * comma-separated id lists, or as JSON written by JsonHelper and read back by JsonHelper or Gson.
 * Each clear method wipes a whole named store, and the two map readers rebuild per-pack data by
 * parsing the pack id out of keys shaped pack_<id>_<suffix>.
 */
package com.telvevel.logocore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvevel.logocore.helpers.JsonHelper;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.KBGameData;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.sync.MCLogoData;
import com.telvevel.logocore.models.types.Friend;
import com.telvevel.logocore.models.user.User;

import app.core.resources.AppContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AppPreferences {

    // For hints tooltip usage
    public static void setDailyHintsTooltipTs(long time) {
        // Written with apply, so the value is visible in memory at once and reaches disk in the
        // background.
        Game.pref_editor.putLong("daily_hints_tooltip_ts", time).apply();
    }

    public static long getDailyHintsTooltipTs() {
        return Game.pref.getLong("daily_hints_tooltip_ts", 0L);
    }

    /**
     * Returns true until setPackTypesTooltipDone runs, because a missing flag reads as false.
     */
    public static boolean isPackTypesTooltipPending() {
        return !Game.pref.getBoolean("pack_types_tooltip_done", false);
    }

    public static void setPackTypesTooltipDone() {
        // Puts and applies on the editor held in Game.pref_editor, so any other edit still pending
        // on that editor is applied with it.
        Game.pref_editor.putBoolean("pack_types_tooltip_done", true);
        Game.pref_editor.apply();
    }

    public static boolean isFirstHintDialogShown() {
        return Game.pref.getBoolean("first_hint_dialog_shown", false);
    }

    public static void setFirstHintDialogShown() {
        Game.pref_editor.putBoolean("first_hint_dialog_shown", true);
        Game.pref_editor.apply();
    }

    public static boolean isSecondHintDialogShown() {
        return Game.pref.getBoolean("second_hint_dialog_shown", false);
    }

    public static void setSecondHintDialogShown() {
        Game.pref_editor.putBoolean("second_hint_dialog_shown", true);
        Game.pref_editor.apply();
    }

    public static boolean isFilterSorted() {
        return Game.pref.getBoolean("filter_sorted", false);
    }

    /**
     * Reads the current value first, so each call flips it; the first call on a fresh install
     * stores true.
     */
    public static void toggleFilterSorted() {
        Game.pref_editor.putBoolean("filter_sorted", !isFilterSorted());
        Game.pref_editor.apply();
    }

    /**
     * Returns 0 for a name that was never set, so a stored 0 cannot be told apart from an absent
     * value.
     */
    public static int getIntPref(String name) {
        return Game.pref.getInt(name, 0);
    }

    public static void setIntPref(String name, int value) {
        Game.pref_editor.putInt(name, value).apply();
    }


    public static void removePref(String name) {
        Game.pref_editor.remove(name).apply();
    }

    /**
     * The daily challenge timestamp getters return -1 when their key is missing, which marks that
     * no value is stored.
     */
    public static long getDailyChallengeOpenTime() {
        return Game.pref.getLong("daily_challenge_open_time", -1);
    }

    public static long getDailyChallengeOpenDay() {
        return Game.pref.getLong("daily_challenge_open_day", -1);
    }

    public static long getDailyChallengeCompletion() {
        return Game.pref.getLong("daily_challenge_completion", -1);
    }

    public static long getDailyChallengeReminderShown() {
        return Game.pref.getLong("daily_challenge_reminder_shown", -1);
    }

    /**
     * Adds the caller's offset to the stored position; for example, a stored 4 with an offset of 1
     * gives 5. With nothing stored, the base is 0.
     */
    public static int getDailyChallengePositionOffset(int offset) {
        return Game.pref.getInt("daily_challenge_position", 0) + offset;
    }

    public static void setDailyChallengeOpenTime(long time) {
        Game.pref_editor.putLong("daily_challenge_open_time", time).apply();
    }

    /**
     * Stamps the current wall-clock time in milliseconds instead of taking a time from the caller.
     */
    public static void setDailyChallengeCompletion() {
        Game.pref_editor.putLong("daily_challenge_completion", System.currentTimeMillis()).apply();
    }

    public static void setDailyChallengeReminderShown(long time) {
        Game.pref_editor.putLong("daily_challenge_reminder_shown", time).apply();
    }

    /**
     * Writes the day and the position in one apply, so both are stored together.
     */
    public static void setDailyChallengeOpenDayAndPosition(long day, int position) {
        Game.pref_editor.putLong("daily_challenge_open_day", day).putInt("daily_challenge_position", position).apply();
    }

    /**
     * Queues the removal of all five daily challenge keys on the editor and applies them in a
     * single call.
     */
    public static void clearDailyChallengeData() {
        Game.pref_editor.remove("daily_challenge_open_day");
        Game.pref_editor.remove("daily_challenge_open_time");
        Game.pref_editor.remove("daily_challenge_completion");
        Game.pref_editor.remove("daily_challenge_position");
        Game.pref_editor.remove("daily_challenge_reminder_shown");
        Game.pref_editor.apply();
    }

    public static String getAuthToken() {
        return Game.pref.getString("auth_token", "");
    }

    public static void setAuthToken(String token) {
        Game.pref_editor.putString("auth_token", token);
        Game.pref_editor.apply();
    }

    /**
     * Stores an empty string instead of removing the key; getAuthToken returns the same empty
     * string in both cases.
     */
    public static void clearAuthToken() {
        Game.pref_editor.putString("auth_token", "");
        Game.pref_editor.apply();
    }

    public static String getAuthVia() {
        return Game.pref.getString("auth_via", "");
    }

    public static void setAuthVia(String authVia) {
        Game.pref_editor.putString("auth_via", authVia);
        Game.pref_editor.apply();
    }

    public static String getPreviousUserAuthToken() {
        return Game.pref.getString("previous_user_auth_token", "");
    }

    public static void setPreviousUserAuthToken(String token) {
        Game.pref_editor.putString("previous_user_auth_token", token);
        Game.pref_editor.apply();
    }

    /**
     * The offline flags live in the "preferences" store, not in Game.pref.
     */
    public static boolean isOfflineMode() {
        return getDefaultPrefs().getBoolean("offline_mode", false);
    }

    public static void setOfflineMode(boolean mode) {
        getDefaultPrefs().edit().putBoolean("offline_mode", mode).apply();
    }

    public static boolean isOfflineModeDialogSeen() {
        return getDefaultPrefs().getBoolean("offline_mode_dialog_seen", false);
    }

    public static void setOfflineModeDialogSeen(boolean mode) {
        getDefaultPrefs().edit().putBoolean("offline_mode_dialog_seen", mode).apply();
    }


    /**
     * The key suffix comes from Game.getTypeId() at call time, while getLastPackOpened and
     * clearLastPackOpened take the suffix from their argument, so readers must pass that same type
     * id to reach the value.
     */
    public static void setLastPackOpened(int id) {
        Game.pref_editor.putInt("last_packed_opened_" + Game.getTypeId(), id).apply();
    }

    public static int getLastPackOpened(int typeId) {
        return Game.pref.getInt("last_packed_opened_" + typeId, 0);
    }

    public static void clearLastPackOpened(int id) {
        Game.pref_editor.remove("last_packed_opened_" + id).apply();
    }


    /**
     * The ad settings and the interstitial counter are kept in the separate "mopub" store.
     */
    public static boolean isShowAdsForTesting() {
        return getMopubPrefs().getBoolean("show_ads_for_testing", false);
    }

    public static void setShowAdsForTesting(boolean show) {
        SharedPreferences.Editor editor = getMopubPrefs().edit();
        editor.putBoolean("show_ads_for_testing", show);
        editor.apply();
    }

    public static int getInterstitialAdsShown() {
        return getMopubPrefs().getInt("interstitial_ads_shown", 0);
    }

    public static void setInterstitialAdsShown(int count) {
        SharedPreferences.Editor editor = getMopubPrefs().edit();
        editor.putInt("interstitial_ads_shown", count);
        editor.apply();
    }

    /**
     * Reads the count and then writes it back plus one; for example, 3 becomes 4.
     */
    public static void incrementInterstitialAdsShown() {
        int count = getInterstitialAdsShown();
        setInterstitialAdsShown(count + 1);
    }

    /**
     * Uses the same read-then-write increment, but on the Game.pref store;
     * resetTotalRequestFbPermission sets it back to 0.
     */
    public static void incrementTotalRequestFbPermission() {
        int count = getTotalRequestFbPermission();
        setTotalRequestFbPermission(count + 1);
    }

    public static int getTotalRequestFbPermission() {
        return Game.pref.getInt("total_request_fb_permission", 0);
    }

    public static void setTotalRequestFbPermission(int count) {
        Game.pref_editor.putInt("total_request_fb_permission", count);
        Game.pref_editor.apply();
    }

    public static void resetTotalRequestFbPermission() {
        setTotalRequestFbPermission(0);
    }

    /**
     * Reads the key pack_<position>_pack_start_time from the PacksData store, and returns 0 when
     * that pack was never started.
     */
    public static long getPackStartTime(int position) {
        return getPacksPrefs().getLong("pack_" + position + "_pack_start_time", 0);
    }

    public static void setPackStartTime(int position) {
        // Stores the wall clock, which keeps counting across reboots, as getMinutesSincePackStart
        // reads it.
        getPacksPrefs().edit().putLong("pack_" + position + "_pack_start_time", System.currentTimeMillis()).apply();
    }

    public static int getHintsUsedCount() {
        return Game.pref.getInt("hints_used_count", 0);
    }

    /**
     * Stores the argument plus one without reading the stored count, so callers pass the current
     * count; for example, passing 4 stores 5.
     */
    public static void incrementHintsUsedCount(int hintsUsed) {
        Game.pref_editor.putInt("hints_used_count", (hintsUsed + 1)).apply();
    }

    /**
     * Returns the raw string kept in LogosData; this class does not parse or check its format.
     */
    public static String getHintsAwardedLogos() {
        return getLogosPrefs().getString("hints_awarded_logos", "");
    }

    public static void setHintsAwardedLogos(String data) {
        getLogosPrefs().edit().putString("hints_awarded_logos", data).apply();
    }

    public static long getMinutesSincePackStart(int position) {
        long startTime = getPackStartTime(position);
        long deltaMillis = System.currentTimeMillis() - startTime;
        // The conversion truncates, so 150 seconds gives 2. When no start time is stored, the
        // start is 0 and the result measures from the epoch.
        return TimeUnit.MINUTES.convert(deltaMillis, TimeUnit.MILLISECONDS);
    }


    /**
     * Builds a map from pack id to progress using every PacksData key that ends in _progress;
     * other keys, such as the pack start times, are skipped.
     */
    @Deprecated
    public static HashMap<Integer, Integer> getPackProgressMap() {
        Map<String, ?> packsData = getPacksPrefs().getAll();
        HashMap<Integer, Integer> packProgressMap = new HashMap<>();

        for (Map.Entry<String, ?> entry : packsData.entrySet()) {
            String idStringWithSuffix = entry.getKey();

            // Keys look like "pack_<id>_progress"
            if (idStringWithSuffix.endsWith("_progress")) {
                // For "pack_12_progress", taking the text after the first underscore gives
                // "12_progress", and the text before the next underscore gives "12".
                String idString = idStringWithSuffix.substring(idStringWithSuffix.indexOf("_") + 1);
                idString = idString.substring(0, idString.indexOf("_"));
                int packId = Integer.parseInt(idString);

                // The stored value is turned into text whatever its type, so an int 80 and a
                // string "80" both parse; a value that is not numeric throws
                // NumberFormatException.
                String progressString = entry.getValue().toString();
                int progress = Integer.parseInt(progressString);

                packProgressMap.put(packId, progress);
            }
        }
        return packProgressMap;
    }


    @Deprecated
    public static int getPackRetakeCount(int position) {
        return getPacksPrefs().getInt("pack_" + position + "_retake_count", 0);
    }

    @Deprecated
    public static int getPackBestAnswers(int position) {
        // Defaults to -1 when no best score is stored, unlike the neighbouring legacy getters,
        // which default to 0.
        return getPacksPrefs().getInt("pack_" + position + "_best_answers", -1);
    }

    @Deprecated
    public static long getPackCompletedAt(int position) {
        return getPacksPrefs().getLong("pack_" + position + "_completed_at", 0);
    }

    @Deprecated
    public static int getHighestCorrectStreak() {
        return Game.pref.getInt("highest_correct_streak", 0);
    }

    @Deprecated
    public static int getCurrentCorrectStreak() {
        return Game.pref.getInt("current_correct_streak", 0);
    }


    public static String getAdvertisingId() {
        return Game.pref.getString("advertising_id", "");
    }

    public static void setAdvertisingId(String advertisingId) {
        Game.pref_editor.putString("advertising_id", advertisingId);
        Game.pref_editor.apply();
    }

    /**
     * Each named store is private to the app; Android returns the same SharedPreferences object
     * for the same name, so repeated lookups share state.
     */
    private static SharedPreferences getPrefs(String name) {
        Context context = AppContextHolder.getContext();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getLastSyncedPrefs() {
        return getPrefs("last_synced");
    }

    /**
     * The caller supplies the fallback that is returned when no time was stored.
     */
    public static int getTime(int defaultInt) {
        return getLastSyncedPrefs().getInt("time", defaultInt);
    }

    public static void setTime(int time) {
        getLastSyncedPrefs().edit().putInt("time", time).apply();
    }

    /**
     * Empties the whole last_synced store, not just the time key.
     */
    public static void clearLastSynced() {
        getLastSyncedPrefs().edit().clear().apply();
    }

    private static SharedPreferences getDefaultPrefs() {
        return getPrefs("preferences");
    }

    /**
     * The key includes the id from User.getInstance(), so each user has a separate value; it
     * returns "0" when that user has never synced.
     */
    public static String getLastSyncedTime() {
        String key = "last_synced_times_" + User.getInstance().getId();
        return getDefaultPrefs().getString(key, "0");
    }

    public static void setLastSyncedTime(String date) {
        String key = "last_synced_times_" + User.getInstance().getId();
        getDefaultPrefs().edit().putString(key, date).apply();
    }

    public static void clearLastSyncedTime() {
        String key = "last_synced_times_" + User.getInstance().getId();
        getDefaultPrefs().edit().remove(key).apply();
    }

    public static void setLastCrashTime(long time) {
        getDefaultPrefs().edit().putLong("last_crash_time", time).apply();
    }

    public static long getLastCrashTime() {
        return getDefaultPrefs().getLong("last_crash_time", 0L);
    }

    // Logos Data

    public static void clearLogosData() {
        // Removes every entry in LogosData, including the liked/disliked data and the
        // hints-awarded data.
        getLogosPrefs().edit().clear().apply();
    }

    private static SharedPreferences getLogosPrefs() {
        return getPrefs("LogosData");
    }

    public static String getLikedAndDislikedLogos() {
        return getLogosPrefs().getString("liked_and_disliked_logos", "");
    }

    /**
     * Uses commit, so the write happens synchronously and the method returns whether it succeeded,
     * unlike the apply calls elsewhere.
     */
    public static boolean setLikedAndDislikedLogos(String data) {
        return getLogosPrefs().edit().putString("liked_and_disliked_logos", data).commit();
    }


    // Packs Data

    public static void clearPacksData() {
        getPacksPrefs().edit().clear().apply();
    }

    private static SharedPreferences getPacksPrefs() {
        return getPrefs("PacksData");
    }

    // Events Data

    public static void clearEvents() {
        getEventsPrefs().edit().clear().apply();
    }

    private static SharedPreferences getEventsPrefs() {
        return getPrefs("EventsData");
    }

    /**
     * Turns the stored comma-separated ids into a JSONArray of ints; for example, "3,7" gives
     * [3,7]. An empty string gives an empty array, and any part that is not numeric throws
     * NumberFormatException.
     */
    public static JSONArray getLikedLogosArray() {
        String likedIds = getLikedLogos();
        JSONArray liked = new JSONArray();

        if (!TextUtils.isEmpty(likedIds)) {
            String[] split = likedIds.split(",");
            for (String s : split) {
                liked.put(Integer.parseInt(s));
            }
        }
        return liked;
    }

    /**
     * Parses the disliked list the same way getLikedLogosArray parses the liked list.
     */
    public static JSONArray getDislikedLogosArray() {
        String dislikedIds = getDislikedLogos();
        JSONArray disliked = new JSONArray();

        if (!TextUtils.isEmpty(dislikedIds)) {
            String[] split = dislikedIds.split(",");
            for (String s : split) {
                disliked.put(Integer.parseInt(s));
            }
        }
        return disliked;
    }

    public static String getLikedLogos() {
        return getEventsPrefs().getString("liked_logos", "");
    }

    public static String getDislikedLogos() {
        return getEventsPrefs().getString("disliked_logos", "");
    }

    /**
     * Appends the id to the comma-separated list unless it is already there; for example, "3,7"
     * plus 9 becomes "3,7,9", while "3,7" plus 7 is left unchanged.
     */
    public static void addLikedLogo(int id) {
        SharedPreferences prefs = getEventsPrefs();
        String likedLogos = getLikedLogos();

        List<String> existingLogos = Arrays.asList(likedLogos.split(","));
        // Splitting an empty list yields one empty element, which never equals an id, so the first
        // id is always added.
        if (existingLogos.contains(String.valueOf(id))) return;

        String newLogos;
        // Leaving out the comma when the list is empty keeps the string from starting with a
        // comma.
        if (!likedLogos.isEmpty()) {
            newLogos = likedLogos + "," + id;
        } else {
            newLogos = String.valueOf(id);
        }

        prefs.edit().putString("liked_logos", newLogos).apply();
    }

    /**
     * Mirrors addLikedLogo on the disliked_logos key; neither method checks the other list, so an
     * id can end up in both.
     */
    public static void addDislikedLogo(int id) {
        SharedPreferences prefs = getEventsPrefs();
        String dislikedLogos = getDislikedLogos();

        List<String> existingLogos = Arrays.asList(dislikedLogos.split(","));
        if (existingLogos.contains(String.valueOf(id))) return;

        String newLogos;
        if (!dislikedLogos.isEmpty()) {
            newLogos = dislikedLogos + "," + id;
        } else {
            newLogos = String.valueOf(id);
        }

        prefs.edit().putString("disliked_logos", newLogos).apply();
    }


    // Game Data

    public static MCGameData getMcGameData() {
        // Parses the stored mc_game_data JSON; when nothing has been saved, the input is an empty
        // string.
        String data = getGameDataPrefs().getString("mc_game_data", "");
        return JsonHelper.fromJson(data, MCGameData.class);
    }

    public static void saveMcGameData(String data) {
        SharedPreferences prefs = getGameDataPrefs();
        // Empty data is ignored, so a blank string never overwrites saved game data.
        if (!TextUtils.isEmpty(data)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mc_game_data", data);
            editor.apply();
        }
    }

    public static KBGameData getKbGameData() {
        String data = getGameDataPrefs().getString("kb_game_data", "");
        KBGameData kbGameData = JsonHelper.fromJson(data, KBGameData.class);

        if (kbGameData != null) {
            // onDeserialize runs right after parsing so that KBGameData can finish building
            // itself; it is skipped when parsing returns null.
            kbGameData.onDeserialize();
        }

        return kbGameData;
    }

    public static void saveKbGameData(String data) {
        SharedPreferences prefs = getGameDataPrefs();
        if (!TextUtils.isEmpty(data)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("kb_game_data", data);
            editor.apply();
        }
    }


    private static SharedPreferences getGameDataPrefs() {
        return getPrefs("GameData");
    }

    // Friends Data

    public static void saveFriends(ArrayList<Friend> friends) {
        SharedPreferences prefs = getFriendsPrefs();
        // Serializes the list to JSON; empty output is not stored, which leaves the previously
        // saved list in place.
        String data = JsonHelper.toJson(friends);
        if (!TextUtils.isEmpty(data)) {
            prefs.edit().putString("friends_data", data).apply();
        }
    }

    public static ArrayList<Friend> getFriends() {
        String friendsJson = getFriendsPrefs().getString("friends_data", "");
        ArrayList<Friend> friends = new Gson().fromJson(friendsJson, new TypeToken<ArrayList<Friend>>() {
        }.getType());
        // Gson returns null for an empty string, so when no friends are saved this returns a new
        // empty list.
        return friends == null ? new ArrayList<>() : friends;
    }

    private static SharedPreferences getFriendsPrefs() {
        return getPrefs("FriendsData");
    }

    // User Data
    public static User getUser() {
        String userJson = getUserPrefs().getString("user", "");
        // Reads back the JSON written by saveUser; when no user is saved, the result is whatever
        // JsonHelper.fromJson returns for an empty string.
        return JsonHelper.fromJson(userJson, User.class);
    }

    public static void saveUser(User user) {
        SharedPreferences prefs = getUserPrefs();
        String data = JsonHelper.toJson(user);
        if (!TextUtils.isEmpty(data)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user", data);
            editor.apply();
        }
    }

    private static SharedPreferences getUserPrefs() {
        return getPrefs("UserData");
    }

    // MoPub Data
    private static SharedPreferences getMopubPrefs() {
        return getPrefs("mopub");
    }

    /**
     * Keeps one rank per leaderboard name under user_google_rank_<name>; the getter returns 0 when
     * no rank is set.
     */
    public static void setUserGoogleRank(String leaderboardName, long rank) {
        Game.pref_editor.putLong("user_google_rank_" + leaderboardName, rank);
        Game.pref_editor.apply();
    }

    public static long getUserGoogleRank(String leaderboardName) {
        return Game.pref.getLong("user_google_rank_" + leaderboardName, 0L);
    }

    /**
     * Saves the logos as JSON in EventsData under pack_<packId>_first_attempt_played_logos, the
     * key that getFirstAttemptPlayedLogosMap scans for; clearEvents removes these entries along
     * with the rest of the store.
     */
    public static void savePackFirstAttemptLogos(int packId, CopyOnWriteArrayList<MCLogoData> mcLogosData) {
        String data = JsonHelper.toJson(mcLogosData);
        if(!TextUtils.isEmpty(data)) {
            getEventsPrefs().edit().putString("pack_" + packId + "_first_attempt_played_logos", data).apply();
        }
    }

    /**
     * Rebuilds a map from pack id to logo list using every EventsData key that ends in
     * _first_attempt_played_logos; the liked_logos and disliked_logos keys fail the suffix check
     * and are skipped.
     */
    public static HashMap<Integer, ArrayList<MCLogoData>> getFirstAttemptPlayedLogosMap() {
        Map<String, ?> firstAttemptPlayedLogos = getEventsPrefs().getAll();
        HashMap<Integer, ArrayList<MCLogoData>> firstAttemptPlayedLogosMap = new HashMap<>();

        for (Map.Entry<String, ?> entry : firstAttemptPlayedLogos.entrySet()) {
            String idStringWithSuffix = entry.getKey();

            // Keys look like "pack_<id>_first_attempt_played_logos"
            if (idStringWithSuffix.endsWith("_first_attempt_played_logos")) {
                // For "pack_5_first_attempt_played_logos", this gives
                // "5_first_attempt_played_logos", and the next step cuts it down to "5".
                String idString = idStringWithSuffix.substring(idStringWithSuffix.indexOf("_") + 1);
                idString = idString.substring(0, idString.indexOf("_"));

                int packId = Integer.parseInt(idString);
                String dataString = entry.getValue().toString();

                ArrayList<MCLogoData> firstAttemptLogos = new Gson().fromJson(dataString, new TypeToken<ArrayList<MCLogoData>>() {
                }.getType());

                // A value that parses to null, such as an empty string, is stored as an empty
                // list, so every matched pack maps to a list.
                if(firstAttemptLogos == null) {
                    firstAttemptLogos = new ArrayList<>();
                }
                firstAttemptPlayedLogosMap.put(packId, firstAttemptLogos);
            }
        }
        return firstAttemptPlayedLogosMap;
    }
}
