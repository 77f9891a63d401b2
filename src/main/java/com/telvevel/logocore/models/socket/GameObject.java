/*
 * Bundles the lobby type, players and questions that a game screen receives as one Serializable
 * object, filled through setters; the list getters never return null.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the game screen needs to play a match: how it was started, its players and its questions.
 */
public class GameObject implements Serializable {
    private MatchPanelFragment.MultiplayerLobby matchType;
    private ArrayList<MPPlayer> players;
    private ArrayList<LogoObject> logos;

    public void setMatchType(MatchPanelFragment.MultiplayerLobby matchType) {
        this.matchType = matchType;
    }

    public ArrayList<MPPlayer> getPlayers() {
        // A null list yields a fresh empty list that is not stored, so adding to it changes
        // nothing here; setPlayers is the way to change the players.
        return players != null ? players : new ArrayList<>();
    }

    public void setPlayers(ArrayList<MPPlayer> players) {
        this.players = players;
    }

    public ArrayList<LogoObject> getLogos() {
        return logos != null ? logos : new ArrayList<>();
    }

    public void setLogos(ArrayList<LogoObject> logos) {
        this.logos = logos;
    }
}
