package com.telvevel.logocore.helpers.hints;

/**
 * Interface representing an entity that can be claimed for some reward.
 */
public interface Claimable
{
    /**
     * Check whether reward is ready to be claimed (matching event has been completed)
     * @return true if can be claimed, false otherwise
     */
    boolean isReady();

    /**
     * Callback for a granted reward. Implementations may leave it empty.
     */
    void onRewardGranted();
}
