/*
 * Gson holder of the login answer with getters only; toString shows the user by id alone, or null
 * when no user came back, rather than printing the whole user object.
 */
package com.telvevel.logocore.models.responses;

import com.telvevel.logocore.models.user.User;

/**
 * Body of the auth and deauth answers: the server's user and the session token (Gson target).
 */
public class AuthResponse {
    private User user;
    private String authToken;

    public User getUser() {
        return user;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public String toString() {
        return "AuthResponse{user=" + (user != null ? user.getId() : null) + ", authToken=" + authToken + "}";
    }
}
