package com.telvevel.logocore.helpers.hints;

/**
 * Entity exposing the time remaining until it becomes available.
 */
public interface Countdown
{
    /**
     * PeriodicHint returns a negative value once its cooldown has passed.
     */
    long getRemainingMillis();
    String getCountdownText();
}
