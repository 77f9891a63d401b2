/*
 * Turns rows of the attached CONTENT tables into model objects and maps. Every query goes through
 * DbQuery.rows, which copies the rows out and releases the shared connection before any model is
 * built. Maps that must keep query order are LinkedHashMaps. Missing column values in types and
 * logos become 0 or an empty string through DbQuery.asInt and asString.
 */
package app.resources.data;

import android.content.ContentValues;

import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.types.PackTypeStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads pack types, logos, categories, type statistics and daily puzzles from the content
 * database.
 */
public class ContentDataSource {

    /** Enabled types of a language, in display order, keyed by tid. */
    public static LinkedHashMap<Integer, PackType> getTypes(String lang) {
        LinkedHashMap<Integer, PackType> types = new LinkedHashMap<>();
        // ORDER is backquoted because it is an SQL keyword. Only rows with ENABLED = 'y' in the
        // requested language are read. If two rows share a tid, the later one replaces the value
        // but keeps the position of the first.
        for (ContentValues r : DbQuery.rows("SELECT TID, NAME, FULL_NAME, FULL_NAME_P, UNLOCK_SCORE, UNLOCK_TID, UNLOCK_PACKS_COMPLETE, "
                + "PRIORITY_LOCALES, COLOR, IMAGE, ENABLED, OPTIONS, `ORDER` FROM CONTENT.TYPES WHERE ENABLED = 'y' AND LANG = ? ORDER BY `ORDER`", lang)) {
            PackType t = new PackType(DbQuery.asInt(r, "TID"), DbQuery.asString(r, "NAME"), DbQuery.asString(r, "FULL_NAME"),
                    DbQuery.asString(r, "FULL_NAME_P"), DbQuery.asInt(r, "UNLOCK_SCORE"), DbQuery.asInt(r, "UNLOCK_TID"),
                    DbQuery.asInt(r, "UNLOCK_PACKS_COMPLETE"), DbQuery.asString(r, "PRIORITY_LOCALES"), DbQuery.asString(r, "COLOR"),
                    DbQuery.asString(r, "IMAGE"), DbQuery.asString(r, "ENABLED"), DbQuery.asString(r, "OPTIONS"), DbQuery.asInt(r, "ORDER"));
            types.put(t.getTid(), t);
        }
        return types;
    }

    /**
     * Shared by both logo queries so that toLogo finds every key it reads. A column added here
     * must also be read in toLogo.
     */
    private static final String LOGO_COLUMNS = "LID, PID, CID, `ORDER`, NAME, IMAGE, ANSWER_IMAGE, QUESTION, WIKI, LINK, RATING, IMAGE_CREDITS, OPTIONS, CLUE1, CLUE2";

    private static Logo toLogo(ContentValues r) {
        Logo logo = new Logo(DbQuery.asInt(r, "LID"), DbQuery.asInt(r, "PID"), DbQuery.asInt(r, "CID"), DbQuery.asInt(r, "ORDER"),
                DbQuery.asString(r, "NAME"), DbQuery.asString(r, "IMAGE"), DbQuery.asString(r, "ANSWER_IMAGE"),
                DbQuery.asString(r, "QUESTION"), DbQuery.asString(r, "WIKI"), DbQuery.asString(r, "LINK"),
                DbQuery.asInt(r, "RATING"), DbQuery.asString(r, "IMAGE_CREDITS"), DbQuery.asString(r, "OPTIONS"));
        // The clues are not constructor arguments and are set afterwards; missing ones arrive as
        // empty strings.
        logo.setClues(DbQuery.asString(r, "CLUE1"), DbQuery.asString(r, "CLUE2"));
        return logo;
    }

    public static ArrayList<Logo> getPackLogos(int pid) {
        ArrayList<Logo> logos = new ArrayList<>();
        // Ordered by the logos' ORDER column, so list index follows position within the pack.
        for (ContentValues r : DbQuery.rows("SELECT " + LOGO_COLUMNS + " FROM CONTENT.LOGOS WHERE PID = ? ORDER BY `ORDER`", String.valueOf(pid)))
            logos.add(toLogo(r));
        return logos;
    }

    public static Logo getLogo(int lid) {
        ArrayList<ContentValues> rows = DbQuery.rows("SELECT " + LOGO_COLUMNS + " FROM CONTENT.LOGOS WHERE LID = ?", String.valueOf(lid));
        // Null when no logo has this lid.
        return rows.isEmpty() ? null : toLogo(rows.get(0));
    }

    /** Logo ids of the daily puzzles in day order. */
    public static ArrayList<Integer> getDailyLogoIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Sorted by DAY, so list position follows the day order.
        for (ContentValues r : DbQuery.rows("SELECT LID FROM CONTENT.DAILY ORDER BY DAY"))
            ids.add(r.getAsInteger("LID"));
        return ids;
    }

    public static HashMap<Integer, String> getCategories(String lang) {
        HashMap<Integer, String> names = new HashMap<>();
        // Reads English rows plus those of the requested language. ORDER BY LANG = ? sorts the
        // non-matching rows (0) before the matching ones (1), so a translated name overwrites the
        // English one for the same CID. For example, with lang "fr", cid 3 ends up with its French
        // name if one exists and keeps its English name otherwise.
        for (ContentValues r : DbQuery.rows("SELECT CID, NAME, LANG FROM CONTENT.CATEGORIES WHERE LANG = 'en' OR LANG = ? ORDER BY LANG = ?", lang, lang))
            names.put(r.getAsInteger("CID"), r.getAsString("NAME"));
        return names;
    }

    public static HashMap<Integer, PackTypeStats> getTypeStats() {
        HashMap<Integer, PackTypeStats> stats = new HashMap<>();
        for (ContentValues r : DbQuery.rows("SELECT TID, ANSWERS, PLAYERS FROM CONTENT.TYPE_STATS")) {
            int tid = r.getAsInteger("TID");
            PackTypeStats s = stats.get(tid);
            // Creates one PackTypeStats per tid; every row for that tid then goes to the same
            // object through addPlayers.
            if (s == null) stats.put(tid, s = new PackTypeStats());
            s.addPlayers(r.getAsInteger("ANSWERS"), r.getAsInteger("PLAYERS"));
        }
        return stats;
    }
}
