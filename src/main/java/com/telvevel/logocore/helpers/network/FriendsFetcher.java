/*
 * Fetches the multiplayer friends and matches lists. Each call first waits for DeviceInfo, then
 * sends an asynchronous GET with the device JSON and the stored auth token. ResultForwarder turns
 * the Retrofit outcome into the AuthManager.ResultCallback: a successful body goes to onSuccess,
 * and HTTP errors and failures go to NetworkErrorHandler with the same callback.
 */
package com.telvevel.logocore.helpers.network;

import android.content.Context;

import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.multiplayer.MPFriend;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppPreferences;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads the multiplayer lists of the session: the player's friends (GET friends) and matches
 * (GET matches). Results and error messages go to the callback.
 */
public class FriendsFetcher {

    private FriendsFetcher() {
    }

    public static void fetchFriends(Context context, AuthManager.ResultCallback<ArrayList<MPFriend>> callback) {
        // The request is only built inside the DeviceInfo callback, and the auth token is read at
        // that moment.
        DeviceInfo.getInstance(deviceInfo -> service().getFriends(ApiUrls.friendsUrl, deviceInfo.toJsonString(), AppPreferences.getAuthToken())
                .enqueue(new ResultForwarder<>(context, callback)));
    }

    public static void fetchMatches(Context context, AuthManager.ResultCallback<MatchesResponse> callback) {
        DeviceInfo.getInstance(deviceInfo -> service().getMatches(ApiUrls.matchesUrl, deviceInfo.toJsonString(), AppPreferences.getAuthToken())
                .enqueue(new ResultForwarder<>(context, callback)));
    }

    private static NetworkService service() {
        // Asked for on each request, so a changed Config.api_base_url is used by the next call.
        return NetworkServiceFactory.getInstance().createService(NetworkService.class);
    }

    /**
     * Shared by both fetches; T is the body type of the call.
     */
    private static class ResultForwarder<T> implements Callback<T> {
        private final Context context;
        private final AuthManager.ResultCallback<T> callback;

        ResultForwarder(Context context, AuthManager.ResultCallback<T> callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // isSuccessful() means a 2xx status; Retrofit can still give a null body, which is
            // passed on as is.
            if (response.isSuccessful()) {
                callback.onSuccess(response.body());
            } else {
                // A non-2xx response goes to NetworkErrorHandler with the context and callback, so
                // error handling stays in one place.
                NetworkErrorHandler.handleResponseError(context, response, callback);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Connection failures, timeouts and body parsing errors land here.
            NetworkErrorHandler.handleError(context, t, callback);
        }
    }
}
