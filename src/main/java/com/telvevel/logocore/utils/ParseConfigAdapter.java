/*
 * Exposes a Parse ParseConfig through the ConfigStore interface. Each typed lookup forwards its
 * key and default unchanged to the matching ParseConfig getter, so values and missing-key handling
 * are those of the wrapped config.
 */
package com.telvevel.logocore.utils;

import com.parse.ParseConfig;

import app.util.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseConfigAdapter implements ConfigStore {

    private ParseConfig config;

    public ParseConfigAdapter(ParseConfig config) {
        this.config = config;
    }

    @Override
    public int getInt(String key, int defaultValue){
        return config.getInt(key,defaultValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue){
        return config.getBoolean(key,defaultValue);
    }
    @Override
    public String getString(String key, String defaultValue){
        return config.getString(key,defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue){
        return config.getLong(key,defaultValue);
    }

    @Override
    public double getDouble(String key, double defaultValue){
        return config.getDouble(key,defaultValue);
    }

    @Override
    public JSONObject getJson(String key) throws JSONException {
        // This overload passes no default, so the result for a missing key is whatever
        // ParseConfig.getJSONObject returns.
        return config.getJSONObject(key);
    }

    @Override
    public JSONObject getJson(String key, JSONObject defaultValue) throws JSONException {
        return config.getJSONObject(key,defaultValue);
    }
}
