/*
 * Immutable record of one answer: the logo id, the chosen text and whether it was right.
 * CurrentAttempt keeps a list of these, which is saved with the pack data as JSON.
 */
package com.telvevel.logocore.models.sync;

/**
 * One answered logo of a multiple choice attempt.
 */
public class MCLogoData {

    private int lid;
    private String answer;
    private boolean correct;

    public MCLogoData(int lid, String answer, boolean correct) {
        this.lid = lid;
        this.answer = answer;
        this.correct = correct;
    }

    public int getLid() {
        return lid;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isCorrect() {
        return correct;
    }
}
