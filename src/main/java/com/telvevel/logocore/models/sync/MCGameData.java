/*
 * Keeps every pack's multiple choice state and the list of logos ever answered right, and saves
 * the whole object as JSON after each change. The static helpers read the copy GameData holds, so
 * they see what the game screens change, while completeAttempt and addSolved act on the instance
 * they are called on. Pack sizes come from Game.packs.
 */
package com.telvevel.logocore.models.sync;

import com.google.gson.Gson;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.utils.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multiple choice progress of every pack and the logos ever answered right ({lid, pid, tid} each),
 * stored as JSON ("GameData"/"mc_game_data") and synced with the server.
 */
public class MCGameData {

    /**
     * A copy-on-write list, so iterating it while a pack is being added does not throw.
     */
    private CopyOnWriteArrayList<MCPackData> packs = new CopyOnWriteArrayList<>();
    private ArrayList<int[]> solved = new ArrayList<>();

    public List<int[]> getSolved() {
        // A stored copy without "solved" leaves the field null; it is restored here on first read.
        if (solved == null) solved = new ArrayList<>();
        return solved;
    }

    public void addSolved(int lid, int pid, int tid) {
        getSolved().add(new int[]{lid, pid, tid});
        saveGameDataInPref(true);
    }

    private static MCGameData data() {
        return GameData.getInstance().getMCGameData();
    }

    public MCPackData getPackData(int pid) {
        for (MCPackData p : packs) if (p.getPid() == pid) return p;
        return null;
    }

    public List<MCPackData> getPackDataList() {
        return packs;
    }

    public void saveGameDataInPref(boolean changed) {
        // Passing false skips the write, which lets callers report whether anything changed.
        if (changed) AppPreferences.saveMcGameData(new Gson().toJson(this));
    }

    /** A pack with an attempt begun and not finished. */
    public static boolean isPackStartedAndInProgress(Pack pack) {
        MCPackData packData = data().getPackData(pack.getPid());
        // An attempt with no answers yet, or one already complete, does not count as in progress.
        return packData != null && packData.getCurrentAttempt().getProgress() > 0 && !packData.getCurrentAttempt().isComplete();
    }

    public static int getPackProgress(int pid) {
        MCPackData packData = data().getPackData(pid);
        return packData == null ? 0 : packData.getCurrentAttempt().getProgress();
    }

    /** Correct answers of the best completed attempt in percent of the pack's logos, or 0. */
    public static int getPackResult(int pid) {
        MCPackData packData = data().getPackData(pid);
        Pack pack = Game.packs.getPack(pid);
        if (packData == null || pack == null || pack.getLogosCount() <= 0) return 0;
        // bestResult is -1 before any completion and is clamped to 0; integer division rounds
        // down, e.g. 2 correct of 3 gives 66.
        return Math.max(0, packData.getBestResult()) * 100 / pack.getLogosCount();
    }

    /** Attempts made after the first one. */
    public static int getPackRetakes(int pid) {
        MCPackData packData = data().getPackData(pid);
        return packData == null ? 0 : packData.getAttempts() - 1;
    }

    public static boolean isPackPerfectScore(int pid) {
        MCPackData packData = data().getPackData(pid);
        Pack pack = Game.packs.getPack(pid);
        // E.g. a best of 10 in a 10-logo pack is perfect; with no completion bestResult is -1 and
        // never reaches a positive size.
        return packData != null && pack != null && packData.getBestResult() >= pack.getLogosCount();
    }

    public static long getCompletedAt(int pid) {
        MCPackData packData = data().getPackData(pid);
        return packData == null ? 0 : packData.getCompletedAt();
    }

    public static void setCompletedAt(int pid, long time) {
        MCPackData packData = data().getPackData(pid);
        if (packData == null) return;
        packData.setCompletedAt(time);
        data().saveGameDataInPref(true);
    }

    /** Seconds until the pack may be played again after its last completed attempt; 0 if now. */
    public static long calcRetakeAvailableIn(int pid) {
        long completedAt = getCompletedAt(pid);
        if (completedAt <= 0) return 0;
        // Works in whole seconds: the stored time is epoch ms, so it is divided by 1000 before the
        // interval is added; e.g. completed 600 s ago with an interval of 3600 gives 3000.
        long left = completedAt / 1000 + Config.pack_retry_interval - System.currentTimeMillis() / 1000;
        return Math.max(0, left);
    }

    /** Ends the running attempt of a pack: keeps the best result and the completion time. */
    public void completeAttempt(int pid) {
        MCPackData packData = getPackData(pid);
        if (packData == null) return;
        int correct = packData.getCurrentAttempt().getCorrectCount();
        // Only a better count replaces the best, e.g. 8 correct over a best of 6 gives 8; the
        // current attempt and the attempts count are left unchanged.
        if (correct > packData.getBestResult()) packData.setBestResult(correct);
        packData.setCompletedAt(System.currentTimeMillis());
        saveGameDataInPref(true);
    }
}
