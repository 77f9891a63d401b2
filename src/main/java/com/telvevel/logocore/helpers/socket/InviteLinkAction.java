/*
 * Turns each multiplayer request into one named event, plus an optional map payload, and hands
 * both to the ActionQueue singleton. The class keeps no state between calls, so nothing here
 * enforces an order. The order lives in the event flow: requestInviteLink reserves the match that
 * createMatch then opens. Requests without arguments pass null instead of an empty map.
 */
package com.telvevel.logocore.helpers.socket;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The client's multiplayer requests. Each is one socket event; the server knows the user from the
 * connection and the match from the user's last request, so most carry no match id.
 */
public class InviteLinkAction {

    /**
     * Only static requests, so it is never instantiated.
     */
    private InviteLinkAction() {
    }

    /**
     * Asks the server to reserve a match for an invite; the reply is "challengeRequest".
     */
    public static void requestInviteLink() {
        ActionQueue.getInstance().emit("requestInviteLink", null);
    }

    /**
     * Pairs the user with any waiting player: "matchJoined", "loading" and "round" follow.
     */
    public static void findRandomMatch() {
        ActionQueue.getInstance().emit("findRandomMatch", null);
    }

    /**
     * Opens the reserved match for the given players, who get a "matchInvite".
     */
    public static void createMatch(ArrayList<String> opponentIds, int matchSize) {
        // The keys "opponents" and "size" are the names the payload is read by, so renaming one on
        // this side alone breaks the request.
        HashMap<String, Object> data = new HashMap<>();
        data.put("opponents", opponentIds);
        data.put("size", matchSize);
        ActionQueue.getInstance().emit("createMatch", data);
    }

    /**
     * Like sendAnswer and leaveMatch, this one names its match in the payload under "matchId"
     * instead of relying on the user's last request.
     */
    public static void joinMatch(String matchId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("matchId", matchId);
        ActionQueue.getInstance().emit("joinMatch", data);
    }

    /**
     * Cancels the match the user is setting up; the other players get "matchCancelled".
     */
    public static void cancelMatch() {
        ActionQueue.getInstance().emit("cancelMatch", null);
    }

    /**
     * How much of the match's images is loaded, 0 to 100; when every player sent 100 the first
     * "round" comes.
     */
    public static void sendProgress(int progress) {
        // Nothing here clamps the value, so callers must keep it within 0 to 100 themselves.
        HashMap<String, Object> data = new HashMap<>();
        data.put("progress", progress);
        ActionQueue.getInstance().emit("progress", data);
    }

    /**
     * Sends the invite of the waiting match to the invited players again (push notification).
     */
    public static void sendInvite() {
        ActionQueue.getInstance().emit("sendInvite", null);
    }

    /**
     * Tells the server the link is about to be shared through Messenger.
     */
    public static void prepareMessenger() {
        ActionQueue.getInstance().emit("prepareMessenger", null);
    }

    /**
     * The user's answer in the running round; the next "round" or "matchFinished" follows.
     */
    public static void sendAnswer(String matchId, int round, String answer, long timeMillis) {
        // round goes in as an Integer and time as a Long, so the full millisecond value is kept in
        // the payload.
        HashMap<String, Object> data = new HashMap<>();
        data.put("matchId", matchId);
        data.put("round", round);
        data.put("answer", answer);
        data.put("time", timeMillis);
        ActionQueue.getInstance().emit("answer", data);
    }

    /**
     * The user gives up the running match.
     */
    public static void leaveMatch(String matchId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("matchId", matchId);
        ActionQueue.getInstance().emit("leaveMatch", data);
    }
}
