/*
 * Handles the two kinds of pack rows. Reads return the English base rows and, separately, the name
 * and image for the current language, which callers combine by pid. Reads go through DbQuery,
 * which releases the connection. savePack instead writes on the database the caller passes in and
 * leaves acquiring and releasing that connection to the caller. COLUMNS is shared by the reads and
 * the insert, so its order is also the placeholder order.
 */
package app.resources.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.models.types.Pack;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Reads and writes the packs of the content database (CONTENT.PACKS).
 */
public class PackDataSource {

    private static final String COLUMNS = "PID, LANG, TID, NAME, LOGOS_COUNT, `ORDER`, UNLOCK_SCORE, UNLOCK_LEVEL, IMAGE, ENABLED, OPTIONS";

    /** The base (English) rows of enabled packs, in type and pack order. */
    public static ArrayList<ContentValues> getPacks() {
        // Sorted by type first and by pack position within a type second.
        return DbQuery.rows("SELECT " + COLUMNS + " FROM CONTENT.PACKS WHERE LANG = 'en' AND ENABLED = 'y' ORDER BY TID, `ORDER`");
    }

    /** Name and image of each pack in the current language, keyed by pid. */
    public static LinkedHashMap<Integer, ContentValues> getLocalizedPacks() {
        LinkedHashMap<Integer, ContentValues> result = new LinkedHashMap<>();
        // IFNULL replaces a NULL name or image with an empty string, so callers never get null for
        // those keys. A pid with several rows in one language keeps the last one read.
        for (ContentValues row : DbQuery.rows("SELECT PID, IFNULL(NAME, '') AS NAME, IFNULL(IMAGE, '') AS IMAGE FROM CONTENT.PACKS WHERE LANG = ?",
                LanguageHelper.getLanguage())) {
            result.put(row.getAsInteger("PID"), row);
        }
        return result;
    }

    /** Stores a pack received from the server (insert or replace its base row). */
    public static void savePack(SQLiteDatabase db, Pack pack) {
        // Deleting and then inserting the row with the same pid and language acts as an upsert, so
        // a saved pack is never duplicated.
        db.execSQL("DELETE FROM CONTENT.PACKS WHERE PID = ? AND LANG = ?", new Object[]{pack.getPid(), pack.getLang()});
        // The eleven placeholders line up one to one with COLUMNS. IS_NEW is not part of that
        // list, so this insert does not write it.
        db.execSQL("INSERT INTO CONTENT.PACKS (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{
                pack.getPid(), pack.getLang(), pack.getTid(), pack.getNameEnglish(), pack.getLogosCount(), pack.getOrder(),
                pack.getUnlockScore(), pack.getUnlockLevelFromServer(), pack.getImage(), pack.getEnabled(), pack.getOptions()});
    }

    /** Pids of the packs the current content release marks as new. */
    public static ArrayList<Integer> getNewPackIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Checks only the English base rows, so a pack counts as new only if its 'en' row has
        // IS_NEW = 1.
        for (ContentValues row : DbQuery.rows("SELECT PID FROM CONTENT.PACKS WHERE LANG = 'en' AND IS_NEW = 1"))
            ids.add(row.getAsInteger("PID"));
        return ids;
    }
}
