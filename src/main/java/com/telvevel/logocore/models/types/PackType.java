/*
 * Models a category of packs and answers three questions about it: how it ranks for a locale,
 * whether it is locked, and whether it is complete. A comma-separated priority-locale string is
 * parsed into a map, which is rebuilt on demand when it is missing. Lookups try an exact key
 * before wildcard patterns. Lock and completion checks read live progress from the user's stats,
 * Game.answers and Game.packs. A per-type notification counter lives in Game.pref under
 * type_<tid>_notif_count, with static helpers that the instance methods forward to.
 */
package com.telvevel.logocore.models.types;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.user.User;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackType implements Serializable {

    private int tid;
    private String name;
    /**
     * Holds the result of the last isLocked call; each call overwrites it.
     */
    private boolean locked;
    private String image;
    private String enabled;
    private String lang;
    private String color;
    private int order;
    private String options;

    @SerializedName(value = "fullName", alternate = "full_name")
    private String fullName;
    @SerializedName(value = "fullNameP", alternate = "full_name_p")
    private String fullNameP;
    @SerializedName(value = "unlockScore", alternate = "unlock_score")
    private int unlockScore;
    @SerializedName(value = "unlockTid", alternate = "unlock_tid")
    private int unlockTid;
    @SerializedName(value = "unlockPacksComplete", alternate = "unlock_packs_complete")
    private int unlockPacksComplete;
    @SerializedName(value = "priorityLocales", alternate = "priority_locales")
    private String priorityLocalesStr;

    /**
     * Filled by the constructor through setPriorityLocalesStr, or on the first lookup when the
     * object was deserialized without the constructor.
     */
    private HashMap<String, PriorityLocale> priorityLocalesMap;

    public PackType(int tid, String name, String fullName, String fullNameP, int unlockScore, int unlockTid, int unlockPacksComplete, String priorityLocales, String color, String image, String enabled, String options, int order) {
        this.tid = tid;
        this.name = name;
        this.fullName = fullName;
        this.fullNameP = fullNameP;
        this.unlockScore = unlockScore;
        this.unlockTid = unlockTid;
        this.unlockPacksComplete = unlockPacksComplete;
        setPriorityLocalesStr(priorityLocales);
        this.color = color;
        this.image = image;
        this.enabled = enabled;
        this.options = options;
        this.order = order;
    }

    public static void clearNotificationsCount(int tid){
        String pref_key = "type_"+tid+"_notif_count";

        // Removes the counter through the shared editor, so a later getNotificationsCount reads
        // the default 0.
        Game.pref_editor.remove(pref_key);
        Game.pref_editor.apply();
    }

    // Tries "*_COUNTRY", then "lang_*", then the global wildcards
    private PriorityLocale findWildcardPriorityLocale(String search_locale){

        // Example for "de_AT": the keys tried are "*_AT", then "de_*", then "*", then "*_*". A
        // bare "de" is searched as "de_*", so its first key is already "*_*". The map must already
        // be built, which findPriorityLocale ensures.
        if (search_locale.indexOf("_") == -1) search_locale += "_*";
        String _locale = "*" + search_locale.substring(search_locale.indexOf("_"));

        if (priorityLocalesMap.containsKey(_locale))
            return priorityLocalesMap.get(_locale);

        _locale = search_locale.substring(0, search_locale.indexOf("_") + 1) + "*";
        if (priorityLocalesMap.containsKey(_locale))
            return priorityLocalesMap.get(_locale);

        _locale = "*";
        if (priorityLocalesMap.containsKey(_locale))
            return priorityLocalesMap.get(_locale);

        _locale = "*_*";
        if (priorityLocalesMap.containsKey(_locale))
            return priorityLocalesMap.get(_locale);

        return null;
    }

    public static int getNotificationsCount(int tid){
        String pref_key = "type_"+tid+"_notif_count";

        return Game.pref.getInt(pref_key,0);
    }

    public static void incrementNotificationsCount(int tid){
        String pref_key = "type_"+tid+"_notif_count";
        int cnt;

        // A missing key reads as 0, so the first increment stores 1.
        cnt = Game.pref.getInt(pref_key, 0);
        cnt++;

        Game.pref_editor.putInt(pref_key, cnt);
        Game.pref_editor.apply();
    }

    /**
     * Entries are comma-separated, each "locale:priority" or a bare locale. For example,
     * "en_US:5,de_*,*" gives en_US 5, de_* 1 and * 2, since a bare entry takes its list position.
     * A later duplicate replaces the earlier one, and a non-numeric priority throws
     * NumberFormatException. The string is kept in the priorityLocalesStr field.
     */
    private void setPriorityLocalesStr(String priorityLocalesStr) {
        this.priorityLocalesStr = priorityLocalesStr;
        priorityLocalesMap = new HashMap<>();

        if(priorityLocalesStr == null || priorityLocalesStr.isEmpty()) return;

        String[] params = priorityLocalesStr.split(",");
        String[] parts;

        // The index advances for every entry, including those with explicit priorities, so a bare
        // entry gets its zero-based position in the list. Entries are not trimmed: in "en_US,
        // de_*" the second key is " de_*". An entry with two colons splits into three parts and is
        // stored as a bare entry under its first part.
        int i = 0;
        for(String item: params){
            parts = item.split(":");

            if (parts.length == 2 ) {
                priorityLocalesMap.put(parts[0], new PriorityLocale(Integer.parseInt(parts[1]),parts[0]));
            }else
                priorityLocalesMap.put(parts[0], new PriorityLocale(i,parts[0]));
            i++;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode both rest on tid alone, so two types with the same tid act as one
        // in hash sets and maps. The argument must be a non-null PackType.
        return tid == ((PackType) o).getTid();
    }

    @Override
    public int hashCode() {
        return tid;
    }

    public PriorityLocale findPriorityLocale(String locale){
        // If the map is null, for instance after deserialization that skipped the constructor, it
        // is rebuilt from priorityLocalesStr first.
        if (priorityLocalesMap == null) setPriorityLocalesStr(priorityLocalesStr);

        // An exact key wins. Otherwise the wildcard search runs, and it returns null when nothing
        // matches.
        if (priorityLocalesMap.containsKey(locale)){

            return priorityLocalesMap.get(locale);

        }else
            return findWildcardPriorityLocale(locale);
    }

    public String getBadgeImageUrl(){
        // With tid 7 the file is <prefix>7.png under type_badges, and getBadgeLockedImageUrl gives
        // <prefix>7_locked.png.
        return Config.cdn_url+"type_badges/"+Config.type_badge_image_prefix+""+getTid()+".png";
    }

    public String getBadgeImageUrlByCompletion(){
        return isComplete() ? getBadgeImageUrl() : getBadgeLockedImageUrl();
    }

    public String getBadgeLockedImageUrl(){
        return Config.cdn_url+"type_badges/"+Config.type_badge_image_prefix+getTid()+"_locked.png";
    }

    public String getColor() {
        return color;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFullNameP() {
        return fullNameP;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl(){
        return Config.cdn_url+"type_icons/"+image;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }



    public String getOptions() {
        return options;
    }

    public int getOrder() {
        return order;
    }

    public String getPriorityLocalesStr() {
        return priorityLocalesStr;
    }

    public int getTid() {
        return tid;
    }

    public int getUnlockPacksComplete() {
        return unlockPacksComplete;
    }

    public int getUnlockScore() {
        return unlockScore;
    }

    public int getUnlockTid() {
        return unlockTid;
    }

    public boolean hasImage(){
        // image must be non-null; an empty name means the type has no icon.
        return !image.isEmpty();
    }

    public boolean hasPriorityLocale(String locale){
        if (priorityLocalesMap == null) setPriorityLocalesStr(priorityLocalesStr);
        return priorityLocalesMap.containsKey(locale);
    }

    public boolean isComplete(){
        if (Config.multiple_choice_mode){
            // In multiple-choice mode, every pack of the type must be completed and have at least
            // as many answers as logos, and an empty list counts as complete. The loop holds the
            // list's monitor, so code that also locks the list can't change it mid-iteration.
            List<Pack> typePacks = Game.packs.getPacksListByType(tid);
            synchronized (typePacks) {
                for (Pack item : typePacks) {
                    if (!item.isCompleted() || item.getAnswersCount() < item.getLogosCount())
                        return false;
                }
            }
            return true;
        }else
            return Game.answers.getTypeAnswersCount(tid) >= Game.packs.getTypeLogoCount(tid);
    }

    public boolean isLocked(){

        // Uses logos solved across all types: unlockScore 50 with 30 solved leaves 20.
        int remainingAnswers = unlockScore - User.getInstance().getSpStats().getLogosSolved();

        // Locked only while the score is short and the type has no answers yet, so a single answer
        // in the type unlocks it whatever the score.
        locked = remainingAnswers > 0 && Game.answers.getTypeAnswersCount(tid) <= 0;

        return locked;

    }

    public boolean isScrambled(){

        boolean result = false;

        try {
            if (!TextUtils.isEmpty(options)) {
                JSONObject options_json = new JSONObject(options);
                if (options_json.has("scrambled"))
                    result = options_json.getInt("scrambled") == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private void checkLocked(){

    }

    public int getNotificationsCount(){
        return getNotificationsCount(tid);
    }

    public void clearNotificationsCount(){
        clearNotificationsCount(tid);
    }

    public void incrementNotificationsCount(){
        incrementNotificationsCount(tid);
    }

    /**
     * Pairs a locale key with its priority; these pairs are the values of priorityLocalesMap.
     */
    public static class PriorityLocale implements Serializable {

        private String locale;
        private int priority;

        public PriorityLocale(int priority, String locale) {
            this.locale = locale;
            this.priority = priority;
        }

        public String getLocale() {
            return locale;
        }

        public int getPriority() {
            return priority;
        }

    }
}
