// Stand-in for the Parse Android SDK's ParseConfig (remote config), which is not served here.
// The config is read from a local JSON settings file whose path is the system property
// "logocore.settings" (no file: an empty config, so every getter answers its default).
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ParseConfig {

    public static final String SETTINGS_PROPERTY = "logocore.settings";

    private static ParseConfig current;

    private final JSONObject params;
    private final String source;

    ParseConfig(JSONObject params, String source) {
        this.params = params;
        this.source = source;
    }

    static ParseConfig read() throws ParseException {
        String path = System.getProperty(SETTINGS_PROPERTY);
        if (path == null || path.isEmpty()) return new ParseConfig(new JSONObject(), "");
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            return new ParseConfig(new JSONObject(text), path);
        } catch (Exception e) {
            // Any failure, a missing file or malformed JSON alike, is reported as
            // CONNECTION_FAILED, which the real SDK uses for network errors.
            throw new ParseException(ParseException.CONNECTION_FAILED, "Settings not read: " + e);
        }
    }

    /** The config last fetched from the settings file named now; before any fetch, that file's. */
    public static synchronized ParseConfig getCurrentConfig() {
        String path = System.getProperty(SETTINGS_PROPERTY, "");
        if (current == null || !current.source.equals(path)) {
            try {
                current = read();
            } catch (ParseException e) {
                // A failed read hands back a fresh empty config and leaves current untouched, so
                // the next call tries the file again.
                return new ParseConfig(new JSONObject(), "");
            }
        }
        return current;
    }

    /**
     * Fetches the config (re-reads the settings file) and answers later on the main thread. The file
     * is local, so it is read at the call: a fetch never lands in a later start of the app.
     */
    public static void getInBackground(ConfigCallback callback) {
        ParseConfig config = null;
        ParseException error = null;
        try {
            // The file is read on the calling thread, so it blocks for as long as the read takes;
            // the real SDK fetches from its server off the caller's thread.
            config = read();
            synchronized (ParseConfig.class) {
                current = config;
            }
        } catch (ParseException e) {
            error = e;
        }
        final ParseConfig result = config;
        final ParseException failure = error;
        new Handler(Looper.getMainLooper()).post(() -> callback.done(result, failure));
    }

    public int getInt(String key, int defaultValue) {
        return params.opt(key) instanceof Number ? ((Number) params.opt(key)).intValue() : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        return params.opt(key) instanceof Number ? ((Number) params.opt(key)).longValue() : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        return params.opt(key) instanceof Number ? ((Number) params.opt(key)).doubleValue() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return params.opt(key) instanceof Boolean ? (Boolean) params.opt(key) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return params.opt(key) instanceof String ? (String) params.opt(key) : defaultValue;
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        return params.getJSONObject(key);
    }

    public JSONObject getJSONObject(String key, JSONObject defaultValue) {
        JSONObject value = params.optJSONObject(key);
        return value == null ? defaultValue : value;
    }
}
