/*
 * Single player object loaded from AppPreferences on first access; every change to hints, the
 * solved count or account data saves it back at once and posts AppEvents through EventBus. The
 * multiplayer state is static, so every User object shares it, including copies Gson builds from
 * server answers, and it is left out of the stored JSON.
 */
package com.telvevel.logocore.models.user;

import com.google.gson.annotations.SerializedName;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

/**
 * The player: account data from the server, single-player stats, hints and multiplayer state.
 * One instance, kept in the "UserData" preferences; id "default" means never registered.
 */
public class User {

    /**
     * The id of a player who never registered; reset restores it.
     */
    public static final String DEFAULT_ID = "default";

    /** Classes that reload their data when another account takes over. */
    public interface UserDataListener {
        void onUserChanged();
    }

    public enum MPUserState {
        IDLE,
        IN_MATCH_MAKING,
        IN_MATCH
    }

    /** Single-player progress. The level follows the solved count through the levels table. */
    public static class SpStats {
        /**
         * Reads either the camelCase or the snake_case key; when writing, Gson uses the first.
         */
        @SerializedName(value = "logosSolved", alternate = "logos_solved")
        private int logosSolved;
        private int level = 1;

        public int getLogosSolved() {
            return logosSolved;
        }

        public int getLevel() {
            return level;
        }

        void setLogosSolved(int logosSolved) {
            this.logosSolved = logosSolved;
            // The level is recomputed only when the levels table is loaded; otherwise the old
            // level stays.
            if (Game.user_levels != null) level = Game.user_levels.calcUserLevel(logosSolved);
        }
    }

    /** Multiplayer totals. */
    public static class MpStats {
        @SerializedName(value = "totalPoints", alternate = "total_points")
        private long totalPoints;

        public long getTotalPoints() {
            return totalPoints;
        }
    }

    private static User instance;

    private String id = DEFAULT_ID;
    private String secret = "";
    private String name = "";
    @SerializedName(value = "firstName", alternate = "first_name")
    private String firstName = "";
    private String picture = "";
    private String country = "";
    private int level = 1;
    private int hints = 0;
    @SerializedName(value = "spStats", alternate = "sp_stats")
    private SpStats spStats = new SpStats();
    @SerializedName(value = "mpStats", alternate = "mp_stats")
    private MpStats mpStats = new MpStats();
    /** The player's multiplayer state, one for every copy of the user (MatchesFragment holds the server's copy). */
    private static MPUserState mpUserState = MPUserState.IDLE;

    public static synchronized User getInstance() {
        if (instance == null) {
            instance = AppPreferences.getUser();
            if (instance == null) instance = new User();
            // A stored copy may lack these objects; they are filled in so getSpStats and
            // getMpStats return objects.
            if (instance.spStats == null) instance.spStats = new SpStats();
            if (instance.mpStats == null) instance.mpStats = new MpStats();
            if (instance.mpUserState == null) instance.mpUserState = MPUserState.IDLE;
        }
        return instance;
    }

    /** Drops the loaded player (a new application start reads it again). */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPicture() {
        return picture;
    }

    public String getCountry() {
        return country;
    }

    public int getLevel() {
        return level;
    }

    public int getHints() {
        return hints;
    }

    public SpStats getSpStats() {
        return spStats;
    }

    public MpStats getMpStats() {
        return mpStats;
    }

    public MPUserState getMpUserState() {
        return mpUserState;
    }

    public void setMpUserState(MPUserState state) {
        mpUserState = state;
        // The state changes for every User object, and listeners get the new state as payload.
        EventBus.post(AppEvent.MP_USER_STATE_CHANGED.withPayload(state));
    }

    public void awardHints(int amount) {
        hints += amount;
        save();
        // Saves before the event goes out, so a listener reading the hints sees the new total.
        EventBus.post(AppEvent.HINTS_EARNED.withPayload(amount));
    }

    /** Takes hints if the player has enough; false otherwise. */
    public boolean deductHints(int amount) {
        // Nothing changes and no event is posted when the player has too few, e.g. 3 hints for a
        // cost of 5.
        if (hints < amount) return false;
        hints -= amount;
        save();
        // MainActivity reads the amount under "hints" (and a "source", none here).
        java.util.HashMap<String, Object> payload = new java.util.HashMap<>();
        payload.put("hints", amount);
        EventBus.post(AppEvent.HINTS_DEDUCTED.withPayload(payload));
        return true;
    }

    /** Counts a solved logo. */
    public void addSolvedLogo() {
        // Goes through setLogosSolved so the SpStats level follows the new count.
        spStats.setLogosSolved(spStats.logosSolved + 1);
        save();
    }

    /** Copies the account data from a server copy; local progress is kept when higher. */
    public void updateFrom(User other) {
        if (other == null) return;
        // Null fields in the server copy leave local values alone, so a partial answer does not
        // blank the account.
        if (other.id != null) id = other.id;
        if (other.secret != null) secret = other.secret;
        if (other.name != null) name = other.name;
        if (other.firstName != null) firstName = other.firstName;
        if (other.picture != null) picture = other.picture;
        if (other.country != null) country = other.country;
        // The level is always taken from the server copy, whether it is higher or lower.
        level = other.level;
        if (other.mpStats != null) mpStats = other.mpStats;
        // The solved count only rises: local 40 and server 35 keep 40, while server 45 gives 45
        // and may raise the level.
        if (other.spStats != null && other.spStats.logosSolved > spStats.logosSolved)
            spStats.setLogosSolved(other.spStats.logosSolved);
        // Hints keep the larger value, e.g. local 5 and server 3 keep 5.
        hints = Math.max(hints, other.hints);
        save();
    }

    /** Back to a fresh, unregistered player. */
    public void reset() {
        id = DEFAULT_ID;
        secret = "";
        name = "";
        firstName = "";
        picture = "";
        country = "";
        level = 1;
        hints = 0;
        spStats = new SpStats();
        mpStats = new MpStats();
        // Also resets the multiplayer state shared by every User object.
        mpUserState = MPUserState.IDLE;
        save();
    }

    public void dispatchUserUpdated() {
        EventBus.post(AppEvent.USER_UPDATED);
    }

    public void save() {
        AppPreferences.saveUser(this);
    }

    public JSONObject toJsonObject() {
        try {
            // Gson writes the non-static fields, secret included; a JSON parse failure is logged
            // and gives an empty object.
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            Logger.error("User", e.toString());
            return new JSONObject();
        }
    }
}
