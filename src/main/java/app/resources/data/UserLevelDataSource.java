/*
 * Builds every level from CONTENT.LEVELS, sorted by LID so that iteration runs from the lowest
 * level upward.
 */
package app.resources.data;

import android.content.ContentValues;

import com.telvevel.logocore.models.types.UserLevel;

import java.util.LinkedHashMap;

/**
 * Player levels (CONTENT.LEVELS), keyed by level number from 1.
 */
public class UserLevelDataSource {

    public static LinkedHashMap<Integer, UserLevel> getUserLevels() {
        LinkedHashMap<Integer, UserLevel> levels = new LinkedHashMap<>();
        for (ContentValues row : DbQuery.rows("SELECT LID, NAME, UNLOCK_SCORE FROM CONTENT.LEVELS ORDER BY LID")) {
            // Unboxes the LID value read from the row.
            int lid = row.getAsInteger("LID");
            levels.put(lid, new UserLevel(lid, row.getAsString("NAME"), row.getAsInteger("UNLOCK_SCORE")));
        }
        return levels;
    }
}
