/*
 * Retrofit declarations of the multiplayer GET calls: the user, the matches against one opponent
 * and the matches of a group.
 */
package com.telvevel.logocore.helpers.network;

import com.telvevel.logocore.models.multiplayer.responses.OpponentMatchesResponse;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.models.user.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Multiplayer REST calls. Every call carries the device info JSON and the user's auth token, as the
 * other services do; URLs come from ApiUrls (Config.api_base_url + api_version).
 */
public interface MPNetworkService {

    @GET
    Call<User> getUser(@Url String url, @Query("device") String deviceJson, @Query("authToken") String authToken);

    /**
     * url is ApiUrls.matchesWithOpponentUrl + "/" + opponentId.
     */
    @GET
    Call<OpponentMatchesResponse> getOpponentMatches(@Url String url, @Query("device") String deviceJson, @Query("authToken") String authToken);

    /**
     * All the user's matches of one group; url is ApiUrls.matchesFindByUrl.
     */
    @GET
    Call<MatchesResponse> findMatches(@Url String url, @Query("group") String group, @Query("device") String deviceJson, @Query("authToken") String authToken);
}
