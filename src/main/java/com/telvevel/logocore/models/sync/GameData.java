/*
 * Single lazily created holder that loads each mode's progress from AppPreferences on first access
 * and keeps it in memory until reload, reset or releaseInstance. All its methods are synchronized,
 * so every caller shares one loaded copy and the progress is never loaded twice at once.
 */
package com.telvevel.logocore.models.sync;

import com.telvevel.logocore.utils.AppPreferences;

/**
 * The player's game-mode progress: multiple choice pack attempts and keyboard hints, each kept as
 * JSON in the "GameData" preferences.
 */
public class GameData {

    private static GameData instance;

    private MCGameData mcGameData;
    private KBGameData kbGameData;

    public static synchronized GameData getInstance() {
        if (instance == null) instance = new GameData();
        return instance;
    }

    /** Drops the loaded progress (a new application start reads it again). */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    public synchronized MCGameData getMCGameData() {
        if (mcGameData == null) {
            // When nothing is stored, the player starts with empty progress, which is kept in
            // memory but not written until something changes.
            mcGameData = AppPreferences.getMcGameData();
            if (mcGameData == null) mcGameData = new MCGameData();
        }
        return mcGameData;
    }

    public synchronized KBGameData getKBGameData() {
        if (kbGameData == null) {
            kbGameData = AppPreferences.getKbGameData();
            if (kbGameData == null) kbGameData = new KBGameData();
        }
        return kbGameData;
    }

    /** Drops the in-memory copies, so the next read loads what is stored (after a download). */
    public synchronized void reload() {
        mcGameData = null;
        // Objects handed out earlier stay with their callers but are no longer the ones GameData
        // returns.
        kbGameData = null;
    }

    /** Forgets all progress, in memory and stored. */
    public synchronized void reset() {
        mcGameData = new MCGameData();
        kbGameData = new KBGameData();
        mcGameData.saveGameDataInPref(true);
        kbGameData.save();
    }
}
