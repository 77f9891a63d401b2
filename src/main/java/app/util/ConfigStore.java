/*
 * Declares typed reads of configuration values by string key; every getter except the one-argument
 * getJson takes a default value, and both getJson forms may throw JSONException.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConfigStore
{
    // Getters
    double getDouble(String key, double defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    JSONObject getJson(String key) throws JSONException;

    JSONObject getJson(String key,JSONObject defaultValue) throws JSONException;

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

}
