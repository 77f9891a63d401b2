package com.telvevel.logocore.views;

/**
 * Gets the first chance at the Back key while the play screen is shown.
 */
public interface PlayBackHandler {
    /**
     * @return true when Back was consumed.
     */
    boolean handleBack();
}
