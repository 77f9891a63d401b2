package com.telvevel.logocore.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.core.resources.AppContextHolder;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.DatabaseCopyException;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages Database connections
 */
@Deprecated
public class LegacyDatabaseManager {

	/**
	 * One shared connection for all callers; openCount holds how many callers currently have it
	 * open.
	 */
	private SQLiteDatabase database;
	private static UsersDatabaseHelper usersHelper;

	private AtomicInteger openCount = new AtomicInteger();

    // Singleton instance
    private static LegacyDatabaseManager instance;

	/**
	 * Initialize singleton instance for this class with application context
	 */
	public synchronized static void initialize(Context context) throws DatabaseCopyException {
		// Both helpers are built here, so both files are checked or copied before the first open.
		if (instance == null) {
			// Construct singleton instance and declare all database helpers
			instance = new LegacyDatabaseManager();
			usersHelper = new UsersDatabaseHelper(context.getApplicationContext());
			new ContentDatabaseHelper(context.getApplicationContext());
		}
	}

    /**
     * Forgets the connection of an earlier application start in this process (closes it), so the
     * next initialize checks and opens the files again.
     */
    public static synchronized void releaseInstance() {
        if (instance != null && instance.database != null && instance.database.isOpen()) instance.database.close();
        instance = null;
    }

    /**
     * Get the singleton user instance
     */
    public static synchronized LegacyDatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(LegacyDatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

	/**
	 * Open a database
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// Only the first opener creates the connection and attaches the content file; later
		// callers get the same object.
		if (openCount.incrementAndGet() == 1) {
			// Opening new database
			database = usersHelper.getWritableDatabase();

			// Attach content database
			File contentPath = AppContextHolder.getContext().getDatabasePath(Config.content_db_name);
			// Content tables are then reached with the CONTENT prefix, e.g. CONTENT.TYPES.
			database.execSQL("ATTACH DATABASE ? AS CONTENT", new String[]{contentPath.getAbsolutePath()});
		}
		return database;
	}

	/**
	 * Close a database
	 */
	public synchronized void closeDatabase() {
		// Each openDatabase needs exactly one closeDatabase; the connection is detached and closed
		// only when the count returns to 0.
		if (openCount.decrementAndGet() == 0) {
			// Closing the database
			database.execSQL("DETACH DATABASE CONTENT");
			database.close();
		}
	}
}
