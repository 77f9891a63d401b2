/*
 * Exists only to hold the PackListener interface; the private constructor stops it from being
 * instantiated.
 */
package com.telvevel.logocore.views.dialogs;

/**
 * Holds the callback through which a pack screen hears that pack data changed outside it, so it
 * can redraw its rows.
 */
public final class PackListenerHost {

    public interface PackListener {
        void onPacksChanged();
    }

    private PackListenerHost() {
    }
}
