package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;

import java.io.Serializable;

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

    public InvitationType getInvitationType() {
        return invitationType != null ? invitationType : InvitationType.DEFAULT_MATCH_INVITE;
    }

    public OpponentMatch getOpponentMatch() {
        return opponentMatch;
    }

    public MPPlayer getCreator() {
        return creator;
    }
}
