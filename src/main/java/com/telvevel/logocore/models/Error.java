/*
 * Plain holder filled by Gson from the error body; the fields keep the JSON names code, action and
 * friendlyMessage and have getters only.
 */
package com.telvevel.logocore.models;

/**
 * Error body the server sends with a non-2xx answer (Gson target).
 */
public class Error {
    private int code;
    private String action;
    private String friendlyMessage;

    public int getCode() {
        return code;
    }

    public String getAction() {
        return action;
    }

    public String getFriendlyMessage() {
        return friendlyMessage;
    }
}
