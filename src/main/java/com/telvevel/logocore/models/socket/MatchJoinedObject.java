/*
 * Gson target for the joined event; getOpponents filters its players against the local user's id.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.Match;

import java.util.ArrayList;

/**
 * Socket event "matchJoined": the match every player has joined, with its players.
 */
public class MatchJoinedObject {
    private Match match;
    private ArrayList<MPPlayer> players;

    public Match getMatch() {
        return match;
    }

    public ArrayList<MPPlayer> getPlayers() {
        return players != null ? players : new ArrayList<>();
    }

    /**
     * The players other than the one with the given id.
     */
    public ArrayList<MPPlayer> getOpponents(String myUserId) {
        ArrayList<MPPlayer> opponents = new ArrayList<>();
        for (MPPlayer player : getPlayers()) {
            // A null id keeps every player; otherwise only players whose id differs are kept, e.g.
            // players a, b, c with id b give a and c.
            if (myUserId == null || !myUserId.equals(player.getId())) {
                opponents.add(player);
            }
        }
        return opponents;
    }
}
