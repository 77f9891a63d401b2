/*
 * Holder filled from the socket event; getAction returns an empty string instead of null, so
 * callers can compare it with equals without a null check.
 */
package com.telvevel.logocore.models;

import java.io.Serializable;

/**
 * Socket event "serverMessage": a message from the server to show. code 1011 asks for an app
 * update; action "exitMp" makes the app leave multiplayer.
 */
public class ServerMessage implements Serializable {
    private String title;
    private String message;
    private int code;
    private String action;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public String getAction() {
        return action != null ? action : "";
    }
}
