/*
 * Records each answered logo once, in answer order, and derives progress, the correct count and
 * completion from that list.
 */
package com.telvevel.logocore.models.sync;

import java.util.ArrayList;

/**
 * One run through a multiple choice pack: the logos answered so far and which were right.
 */
public class CurrentAttempt {

    /**
     * Pack size; it is 0 when unknown, and then isComplete is always false.
     */
    private int logosCount;
    private ArrayList<MCLogoData> logos = new ArrayList<>();

    public CurrentAttempt() {
    }

    public CurrentAttempt(int logosCount) {
        this.logosCount = logosCount;
    }

    /** Number of logos answered in this attempt. */
    public int getProgress() {
        return logos.size();
    }

    public int getCorrectCount() {
        int count = 0;
        for (MCLogoData l : logos) if (l.isCorrect()) count++;
        return count;
    }

    public boolean isComplete() {
        return logosCount > 0 && logos.size() >= logosCount;
    }

    public boolean isLogoSolved(int lid) {
        for (MCLogoData l : logos) if (l.getLid() == lid) return l.isCorrect();
        return false;
    }

    public boolean isLogoAnswered(int lid) {
        for (MCLogoData l : logos) if (l.getLid() == lid) return true;
        return false;
    }

    public void addAnswer(int lid, String answer, boolean correct) {
        // A second answer for the same logo is ignored, so the first answer is final and progress
        // never counts a logo twice.
        if (isLogoAnswered(lid)) return;
        logos.add(new MCLogoData(lid, answer, correct));
    }

    public void reset() {
        // Keeps logosCount, so a restarted attempt completes at the same size.
        logos = new ArrayList<>();
    }
}
