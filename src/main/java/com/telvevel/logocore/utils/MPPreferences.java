/*
 * Keeps multiplayer values in the private "mp_preferences" store: the FCM push token, the server
 * time difference, and older serialized user data. Every method looks the store up again through
 * the context held by AppContextHolder.
 */
package com.telvevel.logocore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvevel.logocore.helpers.JsonHelper;
import com.telvevel.logocore.models.multiplayer.MPUser;

import app.core.resources.AppContextHolder;

public class MPPreferences {

    /**
     * Written with apply, so the token is readable at once and reaches disk in the background.
     */
    public static void setFcmToken(String token) {
        SharedPreferences.Editor editor = getMpPreferences().edit();
        editor.putString("fcm_token", token);
        editor.apply();
    }

    public static String getFcmToken() {
        return getMpPreferences().getString("fcm_token", "");
    }

    /**
     * Returns 0 when setServerTimeDifference has never stored a value.
     */
    public static long getServerTimeDifference() {
        return getMpPreferences().getLong("server_time_difference", 0L);
    }

    public static void setServerTimeDifference(long serverTimeDifference) {
        SharedPreferences.Editor editor = getMpPreferences().edit();
        editor.putLong("server_time_difference", serverTimeDifference);
        editor.apply();
    }

    @Deprecated
    public static MPUser getMpUser() {
        // Returns whatever JsonHelper.fromJson makes of the stored string; "" when no user data
        // was saved.
        String data = getMpPreferences().getString("user_data", "");
        return JsonHelper.fromJson(data, MPUser.class);
    }
    /**
     * Public, so other classes can read or edit this store directly without going through the
     * accessors here.
     */
    public static SharedPreferences getMpPreferences() {
        return AppContextHolder.getContext().getSharedPreferences("mp_preferences", Context.MODE_PRIVATE);
    }
}
