/*
 * Keeps an in-memory set of solved logo ids and per-pack and per-type tallies. They are rebuilt at
 * construction from the solved triples of whichever mode's synced game data
 * Config.multiple_choice_mode selects. processAnswer compares normalized strings and records
 * multiple choice attempts. On a first correct answer it routes the logo through count, then
 * persists it to game data, credits the user, refreshes packs and posts ANSWERS_UPDATED. count is
 * the single gate that keeps a logo from being tallied twice. The mode flag is read on every call,
 * so changing it after construction leaves tallies built from the other mode's list.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.LogoHints;
import com.telvevel.logocore.models.sync.CurrentAttempt;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.EventBus;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player's solved logos of the current game mode (kept in the synced game data) with counts
 * per pack and per type, and the checking of a given answer.
 */
public class AnswersViewModel {

    /**
     * Guarded by this object's lock; reads go through the synchronized isLogoSolved.
     */
    private final HashSet<Integer> solved = new HashSet<>();
    /**
     * Number of distinct solved logos per pack id; a missing key reads as zero.
     */
    private final ConcurrentHashMap<Integer, Integer> packCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Integer> typeCounts = new ConcurrentHashMap<>();

    public AnswersViewModel() {
        // Each stored entry is read as {logo id, pack id, type id}; a logo id repeated in the
        // stored list is counted once because count ignores it.
        for (int[] s : solvedList()) count(s[0], s[1], s[2]);
    }

    private static List<int[]> solvedList() {
        return Config.multiple_choice_mode ? GameData.getInstance().getMCGameData().getSolved()
                : GameData.getInstance().getKBGameData().getSolved();
    }

    /**
     * Returns false and changes nothing when the logo id was already counted, so a logo adds at
     * most one to its pack and its type. Each read-then-put of a tally runs under the same lock,
     * so two callers cannot both add to the old value.
     */
    private synchronized boolean count(int lid, int pid, int tid) {
        if (!solved.add(lid)) return false;
        packCounts.put(pid, getPackAnswersCount(pid) + 1);
        typeCounts.put(tid, getTypeAnswersCount(tid) + 1);
        return true;
    }

    public int getPackAnswersCount(int pid) {
        Integer c = packCounts.get(pid);
        return c == null ? 0 : c;
    }

    public int getTypeAnswersCount(int tid) {
        Integer c = typeCounts.get(tid);
        return c == null ? 0 : c;
    }

    public synchronized boolean isLogoSolved(int lid) {
        return solved.contains(lid);
    }

    /**
     * Keyboard mode: every logo solved. Multiple choice mode: an attempt was completed.
     */
    public boolean isPackCompleted(Pack pack) {
        // Completion here comes from the stored pack data's completion time, not from the tallies;
        // a pack with no stored data counts as not completed.
        if (Config.multiple_choice_mode) {
            return GameData.getInstance().getMCGameData().getPackData(pack.getPid()) != null
                    && GameData.getInstance().getMCGameData().getPackData(pack.getPid()).getCompletedAt() > 0;
        }
        // A pack reporting zero logos is never completed, which keeps 0 >= 0 from passing.
        return pack.getLogosCount() > 0 && getPackAnswersCount(pack.getPid()) >= pack.getLogosCount();
    }

    /** Letters and digits only, upper case, accents dropped. */
    static String normalize(String s) {
        if (s == null) return "";
        // NFD splits an accented letter into its base letter and combining marks, which \p{M}
        // strips; e.g. "Café-Noir 2" becomes "Cafe-Noir 2", then "CAFE-NOIR 2", then "CAFENOIR2".
        // Locale.US keeps upper-casing free of language-specific rules.
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Checks an answer. A right answer is stored the first time and counted for the player. In
     * multiple choice mode the answer also goes into the running attempt. Returns whether it was
     * right.
     */
    public boolean processAnswer(Logo logo, Pack pack, LogoHints hints, String answer, CurrentAttempt attempt) {
        // An answer that normalizes to empty, such as null or "!?", is always wrong.
        boolean correct = !normalize(answer).isEmpty() && normalize(answer).equals(normalize(logo.getName()));
        // The attempt records every answer, right or wrong, as typed, and is saved before any
        // solved bookkeeping runs.
        if (Config.multiple_choice_mode && attempt != null) {
            attempt.addAnswer(logo.getLid(), answer, correct);
            GameData.getInstance().getMCGameData().saveGameDataInPref(true);
        }
        if (correct) {
            // Without a pack the logo is tallied under type 0.
            int tid = pack != null ? pack.getTid() : 0;
            // Only the first correct answer for a logo reaches persistence, the user credit and
            // the event; later correct answers still return true.
            if (count(logo.getLid(), logo.getPid(), tid)) {
                if (Config.multiple_choice_mode) GameData.getInstance().getMCGameData().addSolved(logo.getLid(), logo.getPid(), tid);
                else GameData.getInstance().getKBGameData().addSolved(logo.getLid(), logo.getPid(), tid);
                User.getInstance().addSolvedLogo();
                if (Game.packs != null) Game.packs.onAnswersCountUpdated();
                EventBus.post(AppEvent.ANSWERS_UPDATED);
            }
        }
        return correct;
    }

    /** The last logo of a pack was played: in multiple choice mode the attempt is closed. */
    public void processPackComplete(Pack pack) {
        if (Config.multiple_choice_mode) {
            GameData.getInstance().getMCGameData().completeAttempt(pack.getPid());
        }
        if (Game.packs != null) Game.packs.onAnswersCountUpdated();
    }
}
