/*
 * Models one logo pack and decides whether the player may open it. The constructor derives an
 * unlock method from the answer and level thresholds. isLocked, isUnlockedByDefault and
 * getUnlockMessage all branch on that method, reading live progress from Game.answers and the
 * user's level. Image getters join Config.cdn_url, a folder, a size name and the image file name.
 * A "new" badge is kept in app preferences as a publish timestamp per pack id, set, tested and
 * cleared through static helpers that the instance methods forward to.
 */
package com.telvevel.logocore.models.types;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.models.viewModels.UserLevelsViewModel;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;

import app.core.resources.AppContextHolder;
import app.resources.ResourceIds;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Pack implements Serializable {


    public static final String PREF_FILE_PACKS_DATA = "PacksData";
    public static final int UNLOCK_BY_ANSWERS = 151;
    public static final int UNLOCK_BY_LEVEL = 152;
    public static final int UNLOCK_BY_ANSWERS_OR_LEVEL = 153;

    /**
     * Seven days in seconds (604,800), the window in which hasNewFlag stays true after setNewFlag.
     */
    public static final int NEW_FLAG_DURATION = 86400 * 7;

    private int pid;
    private int tid;
    private int order;
    /**
     * One of the three UNLOCK_ constants, or -1 from the full constructor when neither threshold
     * is positive; the three-argument constructor leaves it 0. Any value outside the constants
     * matches no case, so isLocked reports unlocked, isUnlockedByDefault reports false and
     * getUnlockMessage returns an empty string.
     */
    private int unlockMethod;
    /**
     * Answers needed across this pack's type; the constructor copies it from unlockScore.
     */
    private int unlockAnswersCount;
    private String name;
    private String enabled;
    private String image;
    private String lang;
    private String options;


    /**
     * The required level after conversion by Game.user_levels.calcUserLevel; unlike the annotated
     * fields below, it carries no alternate JSON key.
     */
    private int unlockLevelValue;
    /**
     * Gson accepts either the camelCase or the snake_case key for each annotated field.
     */
    @SerializedName(value = "logosCount", alternate = "logos_count")
    private int logosCount;
    @SerializedName(value = "unlockScore", alternate = "unlock_score")
    private int unlockScore;

    /**
     * Raw level as sent by the server; neither constructor sets it, so only deserialization fills
     * it.
     */
    @SerializedName(value = "unlockLevel", alternate = "unlock_level")
    private int unlockLevelFromServer;




    public Pack(int pid, String lang, int tid, String name, int logosCount, int unlockLevel, int order, int unlockScore, int unlockLevelValue, String image, String enabled, String options){
        this.pid = pid;
        this.tid = tid;
        this.lang = lang;
        this.name = name;
        this.logosCount = logosCount;
        this.order = order;
        this.unlockScore = unlockScore;
        this.unlockAnswersCount = unlockScore;
        // The method choice below tests the raw parameter, not this converted value.
        this.unlockLevelValue = Game.user_levels.calcUserLevel(unlockLevelValue);
        this.unlockMethod = -1;
        // Example: unlockScore 20 with level 0 gives UNLOCK_BY_ANSWERS, 0 with 5 gives
        // UNLOCK_BY_LEVEL, 20 with 5 gives UNLOCK_BY_ANSWERS_OR_LEVEL, and 0 with 0 leaves -1.
        if ((unlockScore > 0) && unlockLevelValue == 0) this.unlockMethod = UNLOCK_BY_ANSWERS;
        else
        if ((unlockScore == 0) && unlockLevelValue > 0) this.unlockMethod = UNLOCK_BY_LEVEL;
        else
        if ((unlockScore > 0) && unlockLevelValue > 0) this.unlockMethod = UNLOCK_BY_ANSWERS_OR_LEVEL;

        this.image = image;
        this.enabled = enabled;
        this.options = options;
    }

    /**
     * Sets only id, name and image; every other field keeps its default, so enabled and options
     * are null and unlockMethod is 0.
     */
    public Pack(int pid, String name, String image){
        this.pid = pid;
        this.name = name;
        this.image = image;
    }



    public void clearNewFlag(){
        clearNewFlag(pid);
    }

    public int getAnswersCount(){
        return Game.answers.getPackAnswersCount(pid);
    }

    public String getCompletionImageUrl(){
        return Config.cdn_url + "packs_comp/" + Config.pack_image_size_name + "/" + image;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getImage() {
        return image;
    }

    public String getImageUrl(){
        return Config.cdn_url + "packs/" + Config.pack_image_size_name + "/" + image;
    }

    public String getLang() {
        return lang;
    }

    public String getLargeCompletionImageUrl(){
        return Config.cdn_url + "packs_comp/large/" + image;
    }

    public String getLargeImage() {
        // Same folder as getImageUrl, but sized by the logo size name rather than the pack size
        // name.
        return Config.cdn_url + "packs/" + Config.logo_image_size_name + "/" + image;
    }

    public String getLargeImageUrl(){
        return Config.cdn_url + "packs/large/" + image;
    }

    public int getLogosCount() {
        return logosCount;
    }

    public String getName() {
        // Generic names like "Pack 12" or "Level 3" are shown with a localized title
        if(name.trim().matches("(?i)Pack(\\s)+[0-9]+")|| name.trim().matches("(?i)Level(\\s)+[0-9]+")){

            String trimmed = name.trim();
            // Starts from the text after the five-letter word, then the loop takes the text after
            // the first space instead. Example: for "Level 3", substring(5) gives " 3", and the
            // space at index 5 turns it into "3".
            String num = trimmed.substring(5);
                       for(int i = 0;i < trimmed.length();i++) {
                if (trimmed.charAt(i) == ' ') {
                    num = trimmed.substring(i+1);
                    break;
                }
            }
            // The localized title carries [num] and [pack_object] placeholders, both filled here.
            return ResourceUtils.getString(ResourceIds.packNumberTitle).replace("[num]", num).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject));
        } else
            return name;
    }

    public String getNameEnglish() {
        return name;
    }

    public String getOptions() {
        return options;
    }

    public int getOrder() {
        return order;
    }

    public int getPid() {
        return pid;
    }

    public String getPromotionName() {
        return getName();
    }

    public String getThumbImage() {
        return Config.cdn_url + "packs/small/" + image;
    }

    public int getTid() {
        return tid;
    }

    public int getUnlockAnswersCount() {
        return unlockAnswersCount;
    }

    public int getUnlockLevel() {
        return unlockLevelValue;
    }

    public int getUnlockLevelFromServer() {
        return unlockLevelFromServer;
    }

    public String getUnlockMessage(){
        Context context = AppContextHolder.getContext();

        // Computed up front, though only the non-multiple-choice branches use it.
        int remaining_answers = getUnlockRemainingAnswersCount();
        String logos_noun;
        String result = "";
        String unlock_message = "";
        String type_name = "";
        String unlock_level = "";

        switch (unlockMethod) {

            case UNLOCK_BY_ANSWERS: {
                if (Config.multiple_choice_mode) {

                    unlock_message = ResourceUtils.getString(ResourceIds.unlockByAnswersMultipleChoice);
                    // The multiple-choice text is a format string filled with the full threshold,
                    // not the remaining count.
                    result = String.format(Locale.US, unlock_message, unlockAnswersCount);


                } else {
                    type_name = Game.packTypesViewModel.getNameById(tid);
                    // Singular noun only for exactly one remaining answer; zero and negative
                    // counts take the plural.
                    logos_noun = context.getResources().getString(remaining_answers == 1 ? ResourceIds.logoSingular : ResourceIds.logosPlural);

                    unlock_message = context.getString(ResourceIds.unlockByAnswers);
                    // The count is wrapped in <b> tags, so the returned string carries HTML
                    // markup.
                    result = unlock_message
                            .replace("[remaining_answers]", "<b>" + remaining_answers + "</b>")
                            .replace("[type_name]", "" + type_name)
                            .replace("[logos_noun]", "" + logos_noun);
                }

                break;
            }
            case UNLOCK_BY_LEVEL: {
                unlock_level = UserLevelsViewModel.getNameById(unlockLevelValue);
                unlock_message = context.getString(ResourceIds.unlockByLevel);
                result = unlock_message.replace("[unlock_level]", "<b>" + unlock_level + "</b>");
                break;
            }
            case UNLOCK_BY_ANSWERS_OR_LEVEL: {

                type_name = Game.packTypesViewModel.getNameById(tid);
                unlock_level = UserLevelsViewModel.getNameById(unlockLevelValue);
                logos_noun = context.getResources().getString(remaining_answers == 1 ? ResourceIds.logoSingular : ResourceIds.logosPlural);

                unlock_message = context.getString(ResourceIds.unlockByAnswersOrLevel);
                result = unlock_message
                        .replace("[remaining_answers]", "<b>" + remaining_answers + "</b>")
                        .replace("[type_name]", "" + type_name)
                        .replace("[logos_noun]", "" + logos_noun)
                        .replace("[unlock_level]", "<b>" + unlock_level + "</b>");

                break;
            }
        }

        return result;
    }

    public int getUnlockMethod() {
        return unlockMethod;
    }

    public int getUnlockRemainingAnswersCount(){
        // Counts answers across the whole type (tid), not just this pack, and goes negative once
        // the threshold is passed: a threshold of 20 with 25 type answers gives -5.
        return unlockAnswersCount - Game.answers.getTypeAnswersCount(tid);
    }

    public int getUnlockScore() {
        return unlockScore;
    }

    public boolean hasNewFlag(){
        return hasNewFlag(pid);
    }

    public boolean isCompleted(){
        return Game.answers.isPackCompleted(this);
    }

    public boolean isEnabled(){
        // Case-insensitive match against "y"; enabled must be set, which the three-argument
        // constructor does not do.
        return enabled.equalsIgnoreCase("y");
    }

    public boolean isLocked(){
        // Config.unlock_all_packs overrides every unlock rule.
        if(Config.unlock_all_packs) return false;
        boolean result = false;
        switch (unlockMethod) {
            case UNLOCK_BY_ANSWERS: {
                result = getUnlockRemainingAnswersCount() > 0;
                break;
            }
            case UNLOCK_BY_LEVEL:{
                result = User.getInstance().getSpStats().getLevel() < unlockLevelValue;
                break;
            }
            case UNLOCK_BY_ANSWERS_OR_LEVEL:{
                // Locked only while both requirements are unmet, so meeting either one unlocks: 3
                // answers short but at level 5 against a required 4 is unlocked.
                result = (getUnlockRemainingAnswersCount() > 0 && User.getInstance().getSpStats().getLevel() < unlockLevelValue);
                break;
            }
        }

        return result;
    }

    /**
     * Reads the "scrambled" key of the options JSON. Empty options, a missing key, malformed JSON
     * or a value getInt can't read all give false.
     */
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

    public boolean isUnlocked(){
        return !isLocked();
    }

    /**
     * Judges the thresholds alone, ignoring the player's progress: true when no answers are needed
     * or the required level is 1 or below.
     */
    public boolean isUnlockedByDefault(){

        boolean result = false;

        switch (unlockMethod) {

            case UNLOCK_BY_ANSWERS:
            {
                result = unlockAnswersCount <= 0;
                break;
            }
            case UNLOCK_BY_LEVEL:{
                result = unlockLevelValue <= 1;
                break;
            }
            case UNLOCK_BY_ANSWERS_OR_LEVEL:
            {
                result = unlockAnswersCount <= 0 || unlockLevelValue <= 1;
                break;
            }
        }

        return result;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNewFlag(){
        setNewFlag(pid);
    }

    @Override
    public String toString() {
        return "Pack{" +
                "pid=" + pid +
                ", tid=" + tid +
                ", order=" + order +
                ", unlockMethod=" + unlockMethod +
                ", unlockAnswersCount=" + unlockAnswersCount +
                ", name='" + name + '\'' +
                ", enabled='" + enabled + '\'' +
                ", image='" + image + '\'' +
                ", lang='" + lang + '\'' +
                ", options='" + options + '\'' +
                ", unlockLevelValue=" + unlockLevelValue +
                ", logosCount=" + logosCount +
                ", unlockScore=" + unlockScore +
                ", unlockLevelFromServer=" + unlockLevelFromServer +
                '}';
    }

    public static void clearNewFlag(int pid){
        AppPreferences.removePref("pack_"+pid+"_pub_time");
    }

    public static boolean hasNewFlag(int pid){
        String pref_key = "pack_"+pid+"_pub_time";
        // Seconds since the stored stamp, compared with NEW_FLAG_DURATION: stored 1,000,000 and
        // now 1,500,000 gives 500,000, within 604,800, so true.
        return (int)(System.currentTimeMillis()/1000L) - AppPreferences.getIntPref(pref_key) <= NEW_FLAG_DURATION;
    }

    public static void setNewFlag(int pid){
        String pref_key = "pack_"+pid+"_pub_time";
        // Stores the current epoch seconds, cast to int, under pack_<pid>_pub_time; clearNewFlag
        // removes the same key.
        AppPreferences.setIntPref(pref_key, (int)(System.currentTimeMillis()/1000L));
    }

}
