/*
 * Gson fills both fields from the answer to a game-data upload, and the getters return them
 * unchanged, so either may be null.
 */
package com.telvevel.logocore.models.responses;

import com.google.gson.JsonElement;
import com.telvevel.logocore.models.user.User;

/**
 * Body of the gameData/kb and gameData/mc answers: the game data of one mode as the server holds
 * it after the upload (null when it holds none), and the server's user (Gson target).
 */
public class GameDataResponse {
    private JsonElement data;
    private User user;

    public JsonElement getData() {
        return data;
    }

    public User getUser() {
        return user;
    }
}
