/*
 * Describes an invite either as sent by the socket or built locally: forMatch builds it from a row
 * of the match list, forLink from the two ids of an invite link. Both factories produce the same
 * fields Gson would fill, so callers treat all three sources alike.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Socket event "matchInvite": a player invited the user to a match, or joined the user's match.
 */
public class MatchInviteObject implements Serializable {
    public enum InvitationType {
        DEFAULT_MATCH_INVITE,
        OPPONENT_JOINED
    }

    private InvitationType invitationType;
    private OpponentMatch opponentMatch;
    private MPPlayer creator;

    /**
     * The invite behind a "Requests" row of the match list, for joining that match.
     */
    public static MatchInviteObject forMatch(OpponentMatch match) {
        MatchInviteObject invite = new MatchInviteObject();
        invite.invitationType = InvitationType.DEFAULT_MATCH_INVITE;
        invite.opponentMatch = match;
        invite.creator = MPPlayer.getSingleOpponent(match.getOpponents());
        return invite;
    }

    /**
     * The invite an invite link (match_id, creator_id) stands for. The creator is known by id
     * only; the players come with matchJoined.
     */
    public static MatchInviteObject forLink(String matchId, String creatorId) {
        Gson gson = new Gson();
        MatchInviteObject invite = new MatchInviteObject();
        // OpponentMatch is built through Gson from a one-key map, so only its id is set and every
        // other field keeps the value Gson gives an absent key.
        invite.opponentMatch = gson.fromJson(gson.toJsonTree(Collections.singletonMap("id", matchId)), OpponentMatch.class);
        Map<String, String> creator = new HashMap<>();
        creator.put("id", creatorId);
        // An empty name is stored so the creator's name reads as empty text rather than null until
        // the players arrive.
        creator.put("name", "");
        invite.creator = gson.fromJson(gson.toJsonTree(creator), MPPlayer.class);
        return invite;
    }

    public InvitationType getInvitationType() {
        // forLink, and a message without the field, leave it null; both count as a default invite.
        return invitationType != null ? invitationType : InvitationType.DEFAULT_MATCH_INVITE;
    }

    public OpponentMatch getOpponentMatch() {
        return opponentMatch;
    }

    public MPPlayer getCreator() {
        return creator;
    }
}
