package com.telvevel.logocore.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.FileUtils;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.DatabaseCopyException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <h3>Description</h3>
 * Database will be checked when the helper is created. <br>
 * if not exist, database will be copied from the app assets.<br>
 * onUpgrade method will be called when database version is changed.
 */

public class UsersDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, set by the constructor before ensureDatabase, since the path and copy helpers read
     * it.
     */
    private static String usersDbName;

    public UsersDatabaseHelper(Context context) throws DatabaseCopyException {
        super(context, Config.users_db_name, null, Config.users_db_version);
        usersDbName = Config.users_db_name;
        ensureDatabase(context);
    }

    public void onCreate(SQLiteDatabase db) {
        // NOT USED
    }
    
    /**
     * Copies the database from the app assets to the databases folder
     * @param context Context
     */
    private static void copyDatabase(final Context context) throws DatabaseCopyException {
        // Same two-attempt copy as the content helper, but nothing is reloaded afterwards.
        int tryCount = 0;
        while(tryCount++ < 2) {
            InputStream myInput = null;
            OutputStream myOutput = null;
            try {
                myInput = context.getAssets().open("databases/" + usersDbName);

                String dbDir = getDatabaseDir(context);
                String outFileName = getDatabasePath(context);

                // Make database folder if it is missing
                FileUtils.makeDirs(dbDir);

                myOutput = new FileOutputStream(outFileName);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                //Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();
                break;

            } catch (IOException e) {
                // After the second failure, free storage under 100*1024*1024 gives
                // DatabaseCopyException, otherwise a RuntimeException.
                if(tryCount >= 2){
                    if(FileUtils.getAvailableStorage() < 100*1024*1024)
                        throw new DatabaseCopyException(e);
                    else
                        throw new RuntimeException("Copy User database failed!");
                }
                FirebaseCrashlytics.getInstance().log("Retrying... " + (tryCount + 1));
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

        String fileName = getDatabasePath(context);
        return FileUtils.isFile(fileName);
    }

    public static String getDatabaseDir(Context context) {
        return FileUtils.getAppDataPath(context) + "databases/";
    }

    public static String getDatabasePath(Context context) {
        return getDatabaseDir(context) + usersDbName;
    }

    /**
     * Only checks that the file exists: an existing file and its data are never replaced, and
     * schema changes are left to onUpgrade, which SQLiteOpenHelper runs when
     * Config.users_db_version is higher than the file's version.
     */
    public static void ensureDatabase(final Context context) throws DatabaseCopyException {
        if(databaseExists(context)){
            return;
        }

        //Database doesn't exist, copy it from assets
        copyDatabase(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 2) {
            // IF EXISTS keeps these drops from failing when a table is already absent.
            db.execSQL("DROP TABLE IF EXISTS LOGOS");
            db.execSQL("DROP TABLE IF EXISTS LEVELS");
            db.execSQL("DROP TABLE IF EXISTS PACKS");
            db.execSQL("DROP TABLE IF EXISTS TYPES");
            db.execSQL("DROP TABLE IF EXISTS USERSTATS");
            // Requires HINTS to exist without a CLUES column, or execSQL throws.
            db.execSQL("ALTER TABLE HINTS ADD CLUES INTEGER");
        }
        if(oldVersion < 3) {
            // The composite key allows one row per UID and GUID pair.
            db.execSQL("CREATE TABLE `USERS_GOOGLE` (`UID` INTEGER NOT NULL,`GUID` TEXT NOT NULL,PRIMARY KEY(UID,GUID))");
        }
    }

}
