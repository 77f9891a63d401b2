/*
 * Keyboard variant of the hint logic that reveals letters of the answer instead of ruling out
 * options. It keeps the parent's costs and clue handling, but stores the counts through KBGameData
 * instead of the attempt map and caps hints by the number of letters and digits in the name.
 */
package com.telvevel.logocore.models;

import com.telvevel.logocore.models.sync.KBGameData;
import com.telvevel.logocore.models.types.Logo;

/**
 * Keyboard hints: each hint shows more letters of the answer (the first letter of every word, then
 * also every third letter). The state is saved with the keyboard game data.
 */
public class LogoSingleHints extends LogoHints {

    public LogoSingleHints(Logo logo, int hints, int clues) {
        super(logo, hints, clues);
    }

    @Override
    protected void save() {
        // Replaces the attempt map; with this constructor the parent's attemptState stays null.
        KBGameData.setLogoHints(logo, hintsCount, cluesUsed);
    }

    @Override
    protected int maxHints() {
        // Counts letters and digits only: "Coca-Cola" gives 8, so min(2, 7) = 2 hints, and a
        // one-letter name gives 0.
        int letters = logo.getName().replaceAll("[^\\p{L}\\p{N}]", "").length();
        return Math.min(MAX_HINTS, Math.max(0, letters - 1));
    }

    /**
     * The answer with the letters given so far and "_" for the others, spaces and punctuation
     * kept: "NIKE" after one hint is "N___", after two "N__E". Null before the first hint.
     */
    @Override
    public String getCurrent() {
        if (hintsCount == 0) {
            return null;
        }
        String name = upper(logo.getName());
        StringBuilder shown = new StringBuilder();
        int letter = 0;
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                shown.append(c);
                // A space or punctuation mark is copied as is and makes the next letter a word
                // start.
                wordStart = true;
                continue;
            }
            // Word starts are always shown; the second hint adds every letter whose running index
            // across all words is a multiple of 3, so in "NIKE" N (index 0) and E (index 3) are
            // shown.
            boolean given = wordStart || (hintsCount >= 2 && letter % 3 == 0);
            shown.append(given ? c : '_');
            wordStart = false;
            letter++;
        }
        return shown.toString();
    }
}
