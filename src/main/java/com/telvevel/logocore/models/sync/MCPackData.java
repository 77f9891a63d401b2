/*
 * Per-pack state created through create and changed by MCGameData; CurrentAttempt tracks the run
 * in progress, while the other fields outlive it.
 */
package com.telvevel.logocore.models.sync;

import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;

/**
 * Multiple choice progress of one pack: attempts made, the running attempt, the best result and
 * when the last attempt was completed (epoch ms).
 */
public class MCPackData {

    private int pid;
    private int attempts = 1;
    /**
     * -1 means no attempt has been completed yet, so a first result of 0 still counts as better.
     */
    private int bestResult = -1;
    private long completedAt = 0;
    private CurrentAttempt currentAttempt;

    public static MCPackData create(int pid) {
        MCPackData data = new MCPackData();
        data.pid = pid;
        Pack pack = Game.packs != null ? Game.packs.getPack(pid) : null;
        // Without loaded packs or a known pid the size is 0, so this attempt never reports
        // complete.
        data.currentAttempt = new CurrentAttempt(pack != null ? pack.getLogosCount() : 0);
        return data;
    }

    public int getPid() {
        return pid;
    }

    public CurrentAttempt getCurrentAttempt() {
        // A stored copy that lacks the attempt gets one of unknown size, which never completes.
        if (currentAttempt == null) currentAttempt = new CurrentAttempt();
        return currentAttempt;
    }

    public int getAttempts() {
        return attempts;
    }

    public void incrementAttempts() {
        attempts++;
    }

    public int getBestResult() {
        return bestResult;
    }

    public void setBestResult(int bestResult) {
        this.bestResult = bestResult;
    }

    public long getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(long completedAt) {
        this.completedAt = completedAt;
    }
}
