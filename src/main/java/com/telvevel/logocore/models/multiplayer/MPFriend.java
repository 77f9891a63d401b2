package com.telvevel.logocore.models.multiplayer;

/**
 * A friend of the user as the server lists it for the invite screen (Gson body of the friends call):
 * the same fields as a match's player.
 */
public class MPFriend extends MPPlayer {
}
