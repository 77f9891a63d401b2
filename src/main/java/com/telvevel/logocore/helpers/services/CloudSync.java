/*
 * Syncs both game modes with the server one after the other. sync() waits for DeviceInfo, uploads
 * the keyboard data, and only when that answer arrives reads and uploads the multiple choice data;
 * finish() runs after both. Each upload carries the token, the device JSON and the local data, or
 * JSON null when there is no progress. applyResponse() stores a server copy that differs from the
 * local one in AppPreferences. When either mode stored data, finish() reloads GameData and posts
 * the update events before calling onFinished.
 */
package com.telvevel.logocore.helpers.services;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.telvevel.logocore.helpers.network.NetworkErrorHandler;
import com.telvevel.logocore.helpers.network.NetworkService;
import com.telvevel.logocore.helpers.network.NetworkServiceFactory;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.responses.GameDataResponse;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.sync.KBGameData;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the player's game data (keyboard mode in gameData/kb, multiple choice in gameData/mc) in
 * step with the server. Each mode uploads its local copy when there is one; the server keeps it
 * and answers with what it holds, so a device without local data downloads the account's data.
 */
public class CloudSync {

    public static final String TAG = "CloudSync";

    /**
     * Content type of every sync body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private CloudSync() {
    }

    /**
     * Syncs the current session's game data.
     */
    public static void sync(Activity host) {
        // Uses the stored token, sends no user and waits for no callback.
        sync(host, AppPreferences.getAuthToken(), false, null);
    }

    /**
     * Syncs the game data of the session with this token. With saveUser the local user is sent
     * too. onFinished (may be null) runs when both modes are done, whether or not they succeeded.
     * A server error on the session in use goes to the host (an expired one leads to a login).
     */
    public static void sync(Activity host, String authToken, boolean saveUser, Runnable onFinished) {
        // Without a token no request is sent and finish() is not called, so none of the sync
        // events are posted.
        if (TextUtils.isEmpty(authToken)) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }
        DeviceInfo.getInstance(deviceInfo -> {
            // A fresh KBGameData is the reference for "no progress".
            String kbData = progressOrNull(GameData.getInstance().getKBGameData(), new KBGameData());
            // saveUser applies only to this first request, so the user is sent at most once per
            // sync.
            syncMode(host, ApiUrls.kbGameDataUrl, kbData, authToken, deviceInfo, saveUser, kbChanged -> {
                String mcData = progressOrNull(GameData.getInstance().getMCGameData(), new MCGameData());
                // The mc data is read only after the kb answer; the sync counts as changed if
                // either mode stored data.
                syncMode(host, ApiUrls.mcGameDataUrl, mcData, authToken, deviceInfo, false, mcChanged -> finish(onFinished, kbChanged || mcChanged));
            });
        });
    }

    /**
     * The JSON of the local data, or null when it holds no progress (it equals a fresh instance),
     * so that the server's copy is downloaded instead of being overwritten.
     */
    private static String progressOrNull(Object local, Object fresh) {
        // Two values match when Gson writes them the same way; a new player's data equals a new
        // instance, gives null, and so downloads the account's copy.
        Gson gson = new Gson();
        String json = gson.toJson(local);
        return json.equals(gson.toJson(fresh)) ? null : json;
    }

    private static void finish(Runnable onFinished, boolean dataChanged) {
        if (dataChanged) {
            // The stored preferences were written in applyResponse(), so GameData is reloaded
            // before listeners hear of the change.
            GameData.getInstance().reload();
            EventBus.post(AppEvent.GAME_DATA_UPDATED);
        }
        // Posted after every sync that got this far, even when both requests failed.
        EventBus.post(AppEvent.USER_SYNC_COMPLETED);
        // The player's logo progress is now the account's; background pack downloads may start.
        EventBus.post(AppEvent.LOGOS_SYNC_COMPLETED);
        if (onFinished != null) {
            onFinished.run();
        }
    }

    /**
     * The link between the two steps: it reports whether a mode stored server data.
     */
    private interface ModeDone {
        void done(boolean dataChanged);
    }

    private static void syncMode(Activity host, String url, String localData, String authToken, DeviceInfo deviceInfo, boolean saveUser, ModeDone next) {
        Map<String, Object> request = new HashMap<>();
        request.put("authToken", authToken);
        // The device goes in as a JSON object here, while the GET calls send it as a string.
        request.put("device", deviceInfo.toJsonObject());
        try {
            // Local data that can't be parsed goes out as JSON null, as if there were no progress.
            request.put("data", localData != null ? new JSONObject(localData) : JSONObject.NULL);
        } catch (Exception e) {
            request.put("data", JSONObject.NULL);
        }
        if (saveUser) {
            request.put("user", User.getInstance().toJsonObject());
        }
        // The map is wrapped in a JSONObject to write the body.
        RequestBody body = RequestBody.create(JSON, new JSONObject(request).toString());
        NetworkService service = NetworkServiceFactory.getInstance().createService(NetworkService.class);
        service.syncGameData(url, body).enqueue(new Callback<GameDataResponse>() {
            @Override
            public void onResponse(Call<GameDataResponse> call, Response<GameDataResponse> response) {
                boolean changed = false;
                // A 2xx without a body takes the error branch too.
                if (response.isSuccessful() && response.body() != null) {
                    changed = applyResponse(url, localData, response.body());
                } else {
                    // Only a failure of the token in use gets the host activity; for any other
                    // token no activity is passed, and no callback either way.
                    NetworkErrorHandler.handleResponseError(authToken.equals(AppPreferences.getAuthToken()) ? host : null, response, null);
                }
                // next is called on every response so the chain always reaches finish().
                next.done(changed);
            }

            @Override
            public void onFailure(Call<GameDataResponse> call, Throwable t) {
                Logger.error(TAG, "Sync of " + url + " failed: " + t);
                // A network failure counts as no change and the chain goes on.
                next.done(false);
            }
        });
    }

    /**
     * Stores the server's copy when it differs from the local one. Returns true if it did.
     */
    private static boolean applyResponse(String url, String localData, GameDataResponse response) {
        // The user is updated and saved whether or not the game data changed.
        if (response.getUser() != null) {
            User.getInstance().updateFrom(response.getUser());
            AppPreferences.saveUser(User.getInstance());
            EventBus.post(AppEvent.USER_UPDATED);
        }
        JsonElement serverData = response.getData();
        if (serverData == null || serverData.isJsonNull()) {
            return false;
        }
        // Compared as parsed JSON trees, so a copy equal to what was sent is not saved again.
        if (localData != null && new JsonParser().parse(localData).equals(serverData)) {
            return false;
        }
        Logger.debug(TAG, "Downloaded game data from " + url);
        // The url decides where the data is saved; anything other than the kb URL is stored as mc
        // data.
        if (url.equals(ApiUrls.kbGameDataUrl)) {
            AppPreferences.saveKbGameData(serverData.toString());
        } else {
            AppPreferences.saveMcGameData(serverData.toString());
        }
        return true;
    }
}
