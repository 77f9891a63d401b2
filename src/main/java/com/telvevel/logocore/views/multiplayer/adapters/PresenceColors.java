/*
 * Maps a player's presence text to a colour int read from the resources, matching "Online" and
 * "Busy" regardless of case.
 */
package com.telvevel.logocore.views.multiplayer.adapters;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ColorIds;

/**
 * The colour of a player's presence ("Online", "Busy", anything else is offline).
 */
final class PresenceColors {
    private PresenceColors() {
    }

    static int forStatus(String status) {
        // Calling equalsIgnoreCase on the literal means a null status never throws, so null, empty
        // or any other text falls through to the offline colour.
        if ("Online".equalsIgnoreCase(status)) {
            return ResourceUtils.getColor(ColorIds.status_online);
        }
        if ("Busy".equalsIgnoreCase(status)) {
            return ResourceUtils.getColor(ColorIds.status_busy);
        }
        return ResourceUtils.getColor(ColorIds.status_offline);
    }
}
