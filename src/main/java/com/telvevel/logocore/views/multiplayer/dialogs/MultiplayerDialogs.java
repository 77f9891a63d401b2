/*
 * Holds the callback through which a list row asks its hosting multiplayer dialog to close.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

/**
 * Callbacks between the multiplayer dialogs and the lists they host.
 */
public final class MultiplayerDialogs {
    /**
     * Private constructor: the class only serves as a namespace for the interface.
     */
    private MultiplayerDialogs() {
    }

    /**
     * A list row asks its dialog to close (e.g. before it opens another screen).
     */
    public interface Listener {
        void onDismissRequested();
    }
}
