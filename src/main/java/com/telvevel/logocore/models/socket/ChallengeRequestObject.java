/*
 * Carries the ids of a reserved match from the socket reply and passes them to DynamicLinkHelper
 * when a caller wants the shareable link.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.helpers.DynamicLinkHelper;

import java.io.Serializable;

/**
 * Socket reply "challengeRequest": the match the server reserved for the user's next invite. The
 * shareable link to it is built on demand.
 */
public class ChallengeRequestObject implements Serializable {
    private String matchId;
    private String creatorId;

    public String getMatchId() {
        return matchId;
    }

    /**
     * Builds the short invite link (match_id and creator_id in the deep link) and hands it to the
     * callback once it exists.
     */
    public void getInviteLink(DynamicLinkHelper.LinkCallback callback) {
        // The link arrives later through the callback, not as a return value.
        DynamicLinkHelper.createShortLink(matchId, creatorId, callback);
    }
}
