/*
 * Holds the tag string used for the multiplayer history screen; the private constructor keeps the
 * class from being instantiated.
 */
package com.telvevel.logocore.views.multiplayer.history;

/**
 * Fragment tags of the multiplayer history screens.
 */
public final class HistoryFragmentTags {
    public static final String HISTORY = "HistoryFragment";

    private HistoryFragmentTags() {
    }
}
