/*
 * Names the events posted across the app. Each constant can carry a payload set through
 * withPayload, which returns the constant itself for posting.
 */
package com.telvevel.logocore.utils;

public enum AppEvent {
    HINTS_EARNED,
    HINTS_DEDUCTED,

    EARN_HINTS_UPDATED,

    DAILY_UPDATED,
    LOGOS_UPDATED,
    LOGOS_SYNC_COMPLETED,

    USER_UPDATED,
    USER_AUTHENTICATED,
    USER_SYNC_COMPLETED,
    USER_CHANGED,

    ANSWERS_UPDATED,
    PACKS_UPDATED,
    PACK_TYPES_UPDATED,
    FACEBOOK_FRIENDS_DATA_UPDATED,
    MP_USER_STATE_CHANGED,
    NETWORK_CONNECTION_CHANGED,
    GAME_DATA_UPDATED
    ;

    /**
     * Stored on the single shared constant, so every reader sees a payload until the next
     * withPayload call replaces it.
     */
    private Object payload;

    public AppEvent withPayload(Object payload) {
        this.payload = payload;
        return this;
    }

    public Object getPayload() {
        return payload;
    }
}
