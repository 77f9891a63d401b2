/*
 * After a content database copy, marks the packs flagged as new and rebuilds the loaded content
 * models on the main thread.
 */
package com.telvevel.logocore.helpers.content;

import android.os.Handler;
import android.os.Looper;

import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;

import app.resources.data.PackDataSource;

/**
 * Runs after a new content database was copied in: the packs it marks as new get their "new" flag,
 * and models already loaded are rebuilt from it. The copy happens while the databases are being
 * opened, so the work is posted to the main thread to run once start-up is done.
 */
public class ContentReloader {

    public static void reload() {
        // Posting defers the work until the main thread is free, after the database opening that
        // triggered it.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int pid : PackDataSource.getNewPackIds()) Pack.setNewFlag(pid);
            // With Game.packs null nothing is loaded yet, so only the new flags are set.
            if (Game.packs != null) {
                // Logos are reloaded before the packs and the pack type view model.
                Game.logos.reload();
                Game.packs.reload(true);
                Game.packTypesViewModel.init();
            }
        });
    }
}
