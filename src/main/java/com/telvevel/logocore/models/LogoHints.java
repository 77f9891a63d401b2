/*
 * Tracks how many hints and clues the player bought for one logo and charges the user's hint
 * balance for each. In this class a hint rules out wrong options in a fixed order per logo, and
 * the count is capped by maxHints, which subclasses override. State is kept through save(): for a
 * multiple choice attempt it goes into a static map keyed weakly by the CurrentAttempt, so a new
 * LogoHints for the same logo in the same attempt picks the counts back up, and they vanish once
 * the attempt is no longer referenced.
 */
package com.telvevel.logocore.models;

import com.telvevel.logocore.models.sync.CurrentAttempt;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.adapters.LogoViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * The hints taken on one logo, paid with the player's hints. There are up to two: in multiple
 * choice each one rules out a wrong option, on the keyboard each one shows more letters of the
 * answer. The first costs Config.first_hint_cost, the second Config.second_hint_cost; after them
 * the answer can be revealed for Config.reveal_cost. Clues (two texts per logo) cost
 * Config.clue_cost each. In multiple choice the state lives as long as the pack attempt.
 */
public class LogoHints {

    /**
     * Upper bound on hints per logo; maxHints may return less.
     */
    public static final int MAX_HINTS = 2;

    /** Hints and clues used per logo id, for each running multiple choice attempt. */
    private static final WeakHashMap<CurrentAttempt, HashMap<Integer, int[]>> attempts = new WeakHashMap<>();

    protected final Logo logo;
    protected int hintsCount;
    /** Bit 1: clue 1 used, bit 2: clue 2 used. */
    protected int cluesUsed;
    /**
     * Stays null when built with the three-argument constructor, and save() in this class then
     * does nothing.
     */
    private HashMap<Integer, int[]> attemptState;

    public LogoHints(Logo logo, CurrentAttempt attempt) {
        // Starts from zero, then loads any counts stored for this logo id in the attempt, creating
        // the attempt's map on first use.
        this(logo, 0, 0);
        attemptState = attempts.get(attempt);
        if (attemptState == null) {
            attemptState = new HashMap<>();
            attempts.put(attempt, attemptState);
        }
        int[] state = attemptState.get(logo.getLid());
        if (state != null) {
            hintsCount = state[0];
            cluesUsed = state[1];
        }
    }

    public LogoHints(Logo logo, int hints, int clues) {
        this.logo = logo;
        this.hintsCount = hints;
        this.cluesUsed = clues;
    }

    /** Keeps the state: in the attempt here, saved data in LogoSingleHints. */
    protected void save() {
        if (attemptState != null) {
            attemptState.put(logo.getLid(), new int[]{hintsCount, cluesUsed});
        }
    }

    public int getHintsCount() {
        return hintsCount;
    }

    /** How many hints this logo has: fewer when there is little to give away. */
    protected int maxHints() {
        // Keeps at least one wrong option unhinted: 3 wrong options give min(2, 2) = 2 hints, 2
        // wrong options give 1, one or none give 0.
        return Math.min(MAX_HINTS, Math.max(0, wrongOptions().size() - 1));
    }

    public boolean hasMore() {
        return hintsCount < maxHints();
    }

    private int nextCost() {
        // Only two prices: the first hint uses first_hint_cost and every later one
        // second_hint_cost.
        return hintsCount == 0 ? Config.first_hint_cost : Config.second_hint_cost;
    }

    public boolean canGetNext() {
        return User.getInstance().getHints() >= nextCost();
    }

    /** Takes the next hint if there is one and the player can pay; returns the hint state. */
    public String getNext() {
        // hasMore is checked first, so nothing is charged when no hint is left; if deductHints
        // fails the count stays as it was and the current state is still returned.
        if (hasMore() && User.getInstance().deductHints(nextCost())) {
            hintsCount++;
            save();
        }
        return getCurrent();
    }

    /** Multiple choice: the options ruled out so far, joined by "|"; null before the first hint. */
    public String getCurrent() {
        if (hintsCount == 0) {
            return null;
        }
        // e.g. two hints with wrong options ordered C, B, D give "C|B".
        return String.join("|", getHintsValue());
    }

    /** The wrong options, in a fixed order per logo, so the same ones go first every time. */
    protected ArrayList<String> wrongOptions() {
        ArrayList<String> wrong = new ArrayList<>();
        for (String option : logo.getOptions()) {
            // The answer is matched ignoring case, so an option that differs from the name only in
            // case is not counted as wrong.
            if (!option.equalsIgnoreCase(logo.getName())) {
                wrong.add(option);
            }
        }
        // Sorting by the hash of option plus logo id gives the same order on every call for one
        // logo but a different order across logos, so getHintsValue returns a prefix that only
        // grows as hints are added.
        wrong.sort((a, b) -> Integer.compare((a + logo.getLid()).hashCode(), (b + logo.getLid()).hashCode()));
        return wrong;
    }

    /** The options ruled out by the hints taken (multiple choice). */
    public ArrayList<String> getHintsValue() {
        ArrayList<String> wrong = wrongOptions();
        // Clamped to the list size, so a count above the number of wrong options does not throw.
        return new ArrayList<>(wrong.subList(0, Math.min(hintsCount, wrong.size())));
    }

    public boolean canReveal() {
        return User.getInstance().getHints() >= Config.reveal_cost;
    }

    /** Pays for the answer and gives it through the page, as if the player had answered. */
    public void revealAnswer(LogoViewHolder holder, Logo logo) {
        // Nothing is given if the balance is too low; the hints are deducted before the holder is
        // called.
        if (!User.getInstance().deductHints(Config.reveal_cost)) {
            return;
        }
        // Multiple choice goes through onAnswerGiven, keyboard mode through onAnswerSubmitted,
        // both with the correct name.
        if (Config.multiple_choice_mode) {
            holder.onAnswerGiven(logo.getName());
        } else {
            holder.onAnswerSubmitted(logo.getName());
        }
    }

    // ---------------------------------- clues ---------------------------------- //

    public String getClue1() {
        return logo.getClue1();
    }

    public String getClue2() {
        return logo.getClue2();
    }

    public boolean hasClue1() {
        // A null or empty clue counts as absent.
        return getClue1() != null && !getClue1().isEmpty();
    }

    public boolean hasClue2() {
        return getClue2() != null && !getClue2().isEmpty();
    }

    public boolean isClue1Used() {
        return (cluesUsed & 1) != 0;
    }

    public boolean isClue2Used() {
        return (cluesUsed & 2) != 0;
    }

    public boolean canGetClue() {
        return User.getInstance().getHints() >= Config.clue_cost;
    }

    public void useClue1() {
        useClue(1);
    }

    public void useClue2() {
        useClue(2);
    }

    private void useClue(int bit) {
        // A clue already used is never charged again, and its bit is set only after a successful
        // deduction.
        if ((cluesUsed & bit) == 0 && User.getInstance().deductHints(Config.clue_cost)) {
            cluesUsed |= bit;
            save();
        }
    }

    protected static String upper(String text) {
        // Uses the device locale, so that locale's case rules apply, such as the Turkish dotted I.
        return text.toUpperCase(Locale.getDefault());
    }
}
