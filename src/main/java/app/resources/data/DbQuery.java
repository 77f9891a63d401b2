/*
 * Wraps the shared SQLiteDatabase from DatabaseProvider for the data sources in this package.
 * Every helper takes the database, uses it, and calls closeDatabase in a finally block, so each
 * getDatabase call is paired with one release. Results are copied into ContentValues so they stay
 * valid after the cursor and the connection are released.
 */
package app.resources.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telvevel.logocore.helpers.database.DatabaseProvider;

import java.util.ArrayList;

/**
 * Runs a query on the shared connection (users DB with CONTENT attached) and returns its rows.
 */
class DbQuery {

    /**
     * Arguments bind to the ? placeholders in order and always bind as strings.
     */
    static ArrayList<ContentValues> rows(String sql, String... args) {
        ArrayList<ContentValues> result = new ArrayList<>();
        SQLiteDatabase db = DatabaseProvider.getInstance().getDatabase();
        // try-with-resources closes the cursor before the finally block releases the database.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Each row becomes its own ContentValues, so the list stays valid after the cursor
                // has closed.
                DatabaseUtils.cursorRowToContentValues(c, row);
                result.add(row);
            }
        } finally {
            DatabaseProvider.getInstance().closeDatabase();
        }
        return result;
    }

    /**
     * Same acquire and release pattern as rows, for statements that return nothing.
     */
    static void exec(String sql, Object... args) {
        SQLiteDatabase db = DatabaseProvider.getInstance().getDatabase();
        try {
            db.execSQL(sql, args);
        } finally {
            DatabaseProvider.getInstance().closeDatabase();
        }
    }

    static int asInt(ContentValues row, String key) {
        Integer v = row.getAsInteger(key);
        // A NULL or missing column reads as 0.
        return v == null ? 0 : v;
    }

    static String asString(ContentValues row, String key) {
        String v = row.getAsString(key);
        // A NULL or missing column reads as an empty string, never null.
        return v == null ? "" : v;
    }
}
