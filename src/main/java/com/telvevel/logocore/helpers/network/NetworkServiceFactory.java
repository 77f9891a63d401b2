/*
 * Holds the one Retrofit client for the game server and makes service instances from it.
 * getInstance() compares the stored base URL with Config.api_base_url on every call and builds a
 * new factory when they differ, so a changed setting reaches the next service made. The client
 * uses Gson for bodies and accepts both Call and RxJava2 return types.
 */
package com.telvevel.logocore.helpers.network;

import com.telvevel.logocore.models.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the game server. The base URL is Config.api_base_url; the client
 * is rebuilt when that setting changes.
 */
public class NetworkServiceFactory {

    /**
     * Replaced, not updated, when the base URL changes; services made earlier keep the old client.
     */
    private static NetworkServiceFactory instance;

    private final Retrofit retrofit;
    /**
     * Kept as given, even null, so getInstance() can compare it with the setting.
     */
    private final String baseUrl;

    /**
     * Used while no server is configured: the reserved ".invalid" name never resolves, so requests
     * fail with an error instead of reaching some other host.
     */
    private static final String NO_SERVER = "http://api.invalid/";

    private NetworkServiceFactory(String baseUrl) {
        this.baseUrl = baseUrl;
        // Fifteen seconds to connect and thirty between reads before a request fails.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.parse(String.valueOf(baseUrl)) != null ? baseUrl : NO_SERVER)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized NetworkServiceFactory getInstance() {
        // Comparing with String.valueOf treats two nulls as equal, so an unset URL does not
        // rebuild the client on every call.
        if (instance == null || !String.valueOf(instance.baseUrl).equals(String.valueOf(Config.api_base_url))) {
            instance = new NetworkServiceFactory(Config.api_base_url);
        }
        return instance;
    }

    public static Retrofit getClient() {
        return getInstance().retrofit;
    }

    public <T> T createService(Class<T> serviceClass) {
        // Makes a new proxy on each call.
        return retrofit.create(serviceClass);
    }
}
