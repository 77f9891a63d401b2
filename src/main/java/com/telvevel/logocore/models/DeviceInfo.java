/*
 * Keeps one process-wide DeviceInfo whose fields describe this install, and Gson writes every
 * instance field to JSON under its Java name, deviceId included. getInstance builds the object on
 * first use, reads the install id from preferences or makes and stores a new one, refreshes the
 * language on every call and hands the object to the callback before returning. toJsonObject turns
 * the Gson string into an org.json object.
 */
package com.telvevel.logocore.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.core.resources.AppContextHolder;

/**
 * What the server is told about this install: a stable install id, the platform, OS, model, app
 * version, language and time zone. Sent with every account request.
 */
public class DeviceInfo {

    /** Receives the device info once it is ready. */
    public interface Callback {
        void onReady(DeviceInfo deviceInfo);
    }

    /**
     * Shared by all callers once made; after creation only the language field is changed again.
     */
    private static DeviceInfo instance;

    private String deviceId;
    private String platform = "android";
    private String osVersion = Build.VERSION.RELEASE;
    private String model = Build.MANUFACTURER + " " + Build.MODEL;
    private String appVersion = Config.versionName;
    private int appBuild = Config.version;
    private String packageName = Config.package_name;
    private String language;
    /**
     * Country, time zone, OS and model are read once, when the instance is built, so a later
     * change of default locale country or time zone is not reflected, unlike language.
     */
    private String country = Locale.getDefault().getCountry();
    private String timeZone = TimeZone.getDefault().getID();

    /** The install id is made once and kept in the "device" preferences. */
    public static synchronized void getInstance(Callback callback) {
        if (instance == null) {
            instance = new DeviceInfo();
            SharedPreferences prefs = AppContextHolder.getContext().getSharedPreferences("device", Context.MODE_PRIVATE);
            // A missing key yields the default, so the isEmpty check below covers both a first run
            // and a stored blank id.
            instance.deviceId = prefs.getString("device_id", "");
            if (instance.deviceId.isEmpty()) {
                instance.deviceId = UUID.randomUUID().toString();
                // apply() writes in the background; the instance already holds the new id, so
                // nothing here waits for the disk.
                prefs.edit().putString("device_id", instance.deviceId).apply();
            }
        }
        // Read on every call rather than once, so a language switch in the app shows up in the
        // next request.
        instance.language = LanguageHelper.getLanguage();
        // Runs on the caller's thread while the class lock is still held; the callback finishes
        // before getInstance returns.
        callback.onReady(instance);
    }

    public String toJsonString() {
        // Serialises the instance fields by reflection; the static instance field is skipped by
        // Gson.
        return new Gson().toJson(this);
    }

    public JSONObject toJsonObject() {
        try {
            return new JSONObject(toJsonString());
        } catch (JSONException e) {
            Logger.error("DeviceInfo", e.toString());
            return new JSONObject();
        }
    }
}
