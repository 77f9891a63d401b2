/*
 * Keeps the solved keyboard logos and the hint and clue counts per logo; every change writes the
 * whole object as JSON through AppPreferences. The static hint accessors always work on the copy
 * GameData holds, not on a given instance.
 */
package com.telvevel.logocore.models.sync;

import com.google.gson.Gson;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.utils.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keyboard mode progress: the solved logos ({lid, pid, tid} each) and the hints and clues used per
 * logo, stored as JSON ("GameData"/"kb_game_data") and synced with the server.
 */
public class KBGameData {

    private ArrayList<int[]> solved = new ArrayList<>();
    private HashMap<String, int[]> logoHints = new HashMap<>();

    /** Gson leaves missing collections null; restores them after loading. */
    public void onDeserialize() {
        // Callers that load this object from JSON should call this before use, or the collections
        // may be null.
        if (solved == null) solved = new ArrayList<>();
        if (logoHints == null) logoHints = new HashMap<>();
    }

    public List<int[]> getSolved() {
        return solved;
    }

    public void addSolved(int lid, int pid, int tid) {
        // Repeats are not checked, so solving the same logo twice stores two entries.
        solved.add(new int[]{lid, pid, tid});
        save();
    }

    private static int[] entry(Logo logo) {
        int[] stored = GameData.getInstance().getKBGameData().logoHints.get(String.valueOf(logo.getLid()));
        // Keys are the logo id as text; an unknown logo gives {0, 0}, meaning no hints or clues
        // used.
        return stored == null ? new int[2] : stored;
    }

    public static int getLogoHints(Logo logo) {
        return entry(logo)[0];
    }

    public static int getLogoClues(Logo logo) {
        return entry(logo)[1];
    }

    public static void setLogoHints(Logo logo, int hints, int clues) {
        KBGameData data = GameData.getInstance().getKBGameData();
        data.logoHints.put(String.valueOf(logo.getLid()), new int[]{hints, clues});
        data.save();
    }

    public void save() {
        AppPreferences.saveKbGameData(new Gson().toJson(this));
    }
}
