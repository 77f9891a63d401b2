/*
 * Makes sure a readable, current copy of the content SQLite database sits in the app's databases
 * folder before anything opens it. The constructor hands the configured name and version to
 * SQLiteOpenHelper and stores them in static fields, then runs prepareDatabase. That step reads
 * the version stored in the existing file and copies the asset over it when the file is missing,
 * cannot be opened, or is older. It then runs checkDatabase, which test-queries the file and
 * copies again if the query fails. The file path and the asset name both come from the static
 * contentDbName, so a constructor must have run before the static helpers are called.
 */
package com.telvevel.logocore.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.FileUtils;
import com.telvevel.logocore.helpers.content.ContentReloader;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.DatabaseCopyException;
import com.telvevel.logocore.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper for the content database, which is copied from the app assets
 */
public class ContentDatabaseHelper extends SQLiteOpenHelper {

    /**
     * These are static so the static copy and path helpers can read them; they hold the values set
     * by the most recently constructed helper.
     */
    public static String contentDbName;
    public static int contentDbVersion;
    public static int contentDbBuildTime;

    /**
     * prepareDatabase runs inside the constructor, so a copy failure on both attempts surfaces
     * here as DatabaseCopyException (or RuntimeException) and no helper is returned.
     */
    public ContentDatabaseHelper(Context context) throws DatabaseCopyException {
        super(context, Config.content_db_name, null, Config.content_db_version);
        contentDbName = Config.content_db_name;
        contentDbVersion = Config.content_db_version;
        contentDbBuildTime = Config.content_db_build_time;
        prepareDatabase(context);
    }

    /**
     * Nothing is built with SQL here; the tables come from the copied asset file.
     */
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Opens the file read-write and queries TYPES for enabled English rows, closing the cursor at
     * once. The query only proves that the table and these columns can be read. A SQLiteException
     * replaces the file with the asset copy, and a missing or unreadable file is copied straight
     * away.
     */
    private static void checkDatabase(final Context context) throws DatabaseCopyException {

        File dbFile = new File(getDatabasePath(context));
        if (dbFile.exists() && dbFile.canRead()) {
            SQLiteDatabase checkDb = null;
            try {
                //Open database from internal Databases folder
                checkDb = SQLiteDatabase.openDatabase(getDatabasePath(context), null, SQLiteDatabase.OPEN_READWRITE);
                // ORDER is quoted with backticks because it is an SQL keyword.
                checkDb.query("TYPES", new String[] {
                        "TID",
                        "NAME",
                        "FULL_NAME",
                        "FULL_NAME_P",
                        "PRIORITY_LOCALES",
                        "COLOR",
                        "IMAGE",
                        "ENABLED",
                        "OPTIONS",
                        "`ORDER`"
                }, "ENABLED = 'y' and LANG = 'en'", null, null, null, "`ORDER`").close();
                checkDb.close();
            } catch (SQLiteException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Closed first so no handle stays open on the file that the copy overwrites.
                if(checkDb != null) checkDb.close();

                //Database can't be read, copy it from assets
                CrashLog.log("DBLogosHelper", "Copying Database...");
                copyDatabase(context);
            }
        } else {
            Logger.log("DBLogosHelper", "file doesn't exist");
            CrashLog.log("DBLogosHelper", "getDatabasePath file does not exist");
            copyDatabase(context);
        }
    }
    
    /**
     * Copies the database from the app assets to the databases folder
     * @param context Context
     */
    public static void copyDatabase(final Context context) throws DatabaseCopyException {
        // Makes at most two attempts. tryCount is post-incremented, so the body runs with tryCount
        // 1 and then 2, and the catch throws only once it has reached 2.
        int tryCount = 0;
        while(tryCount++ < 2) {
            InputStream myInput = null;
            OutputStream myOutput = null;
            try {
                myInput = context.getAssets().open("databases/" + contentDbName);

                String dbDir = getDatabaseDir(context);
                String outFileName = getDatabasePath(context);

                // Make database folder if it is missing
                FileUtils.makeDirs(dbDir);

                myOutput = new FileOutputStream(outFileName);

                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream; the > 0 test also ends the loop on a
                // zero-length read.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                //Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
                // ContentReloader.reload is reached only after a complete copy, and break then
                // skips the second attempt.
                ContentReloader.reload();
                break;

            } catch (IOException e) {
                if(tryCount >= 2){
                    // On the second failure, free storage below 100*1024*1024 (104,857,600) raises
                    // a checked DatabaseCopyException that wraps the cause; otherwise an unchecked
                    // RuntimeException without the cause is thrown.
                    if(FileUtils.getAvailableStorage() < 100*1024*1024)
                        throw new DatabaseCopyException(e);
                    else
                        throw new RuntimeException("Copy Content database failed!");
                }
                FirebaseCrashlytics.getInstance().log("Retrying... " + (tryCount + 1));
                // After a first failure the partly written file is deleted, so the retry starts
                // from an empty target.
                FileUtils.deleteFile(getDatabasePath(context));
            } finally {
                // Closed here too, so a failed copy leaves no stream open.
                try {
                    if (myOutput != null) myOutput.close();
                    if (myInput != null) myInput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Check the internal Databases folder to see if our database exists
     */
    public static boolean databaseExists(Context context){

        // Only tests that a regular file is present; its contents are checked later by
        // prepareDatabase and checkDatabase.
        String fileName = getDatabasePath(context);
        return FileUtils.isFile(fileName);
    }

    public static String getDatabaseDir(Context context) {
        return FileUtils.getAppDataPath(context) + "databases/";
    }

    public static String getDatabasePath(Context context) {
        return getDatabaseDir(context) + contentDbName;
    }

    /**
     * Check if database exist and is up to date
     */
    private static void prepareDatabase(final Context context) throws DatabaseCopyException {
        if (databaseExists(context)) {
            // A file that cannot be opened or read is treated as version 0, so it is recopied
            // whenever the configured version is above 0.
            int currentVersion = 0;

            try {
                SQLiteDatabase tempdb = SQLiteDatabase.openDatabase(getDatabasePath(context), null, SQLiteDatabase.OPEN_READONLY);
                //Open database from internal Databases folder
                currentVersion = tempdb.getVersion();
                tempdb.close();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                currentVersion = 0;
            }

            // Equal or newer files are kept. For example, a stored version of 3 with a configured
            // version of 4 triggers a copy, while a stored version of 4 keeps the file.
            if (currentVersion < contentDbVersion) {
                copyDatabase(context);
            }
        } else {
            copyDatabase(context);
        }
        // Runs on every path, even right after a copy, so a freshly copied file is also
        // test-queried.
        checkDatabase(context);
    }

    /**
     * Version changes are handled by recopying in prepareDatabase, so nothing runs here.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

}
