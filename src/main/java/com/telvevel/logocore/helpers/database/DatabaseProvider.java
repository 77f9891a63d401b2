package com.telvevel.logocore.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvevel.logocore.utils.DatabaseCopyException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is single class to provide all database operations
 */
public class DatabaseProvider {

	private AtomicInteger openCount = new AtomicInteger();

	// Singleton instance
	private static DatabaseProvider instance;

	/**
	 * Only the first call does any work; later calls ignore their context. Copy failures propagate
	 * as DatabaseCopyException.
	 */
	public static synchronized void initialize(Context context) throws DatabaseCopyException {
		if (instance == null) {
			// Construct singleton instance
			instance = new DatabaseProvider();
            // The helper is built only for its constructor's check-and-copy and is not kept.
            new ContentDatabaseHelper(context.getApplicationContext());
		}
	}

	/**
	 * Forgets the instance of an earlier application start in this process.
	 */
	public static synchronized void releaseInstance() {
		instance = null;
	}

	/**
	 * Get the singleton user instance
	 */
	public static synchronized DatabaseProvider getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseProvider.class.getSimpleName() +
					" is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	public DatabaseProvider() {

	}

	/**
	 * Open a database
	 */
	public synchronized SQLiteDatabase getDatabase() {

        // LegacyDatabaseManager must be initialized too, or this throws IllegalStateException.
        // Every getDatabase needs a matching closeDatabase.
        return LegacyDatabaseManager.getInstance().openDatabase();
	}

	/**
	 * Close a database
	 */
	public synchronized void closeDatabase() {

        LegacyDatabaseManager.getInstance().closeDatabase();
	}
}
