/*
 * Retrofit declarations of the game server calls. The POST calls return RxJava2 Observables,
 * served by the call adapter that NetworkServiceFactory installs. The GET and sync calls return
 * Retrofit Calls that the caller enqueues.
 */
package com.telvevel.logocore.helpers.network;

import com.telvevel.logocore.models.responses.AuthResponse;
import com.telvevel.logocore.models.responses.FriendsResponse;
import com.telvevel.logocore.models.responses.GameDataResponse;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.models.multiplayer.MPFriend;

import java.util.ArrayList;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The game server's REST calls. Every URL comes whole from ApiUrls. POST bodies are JSON objects;
 * GET calls send the device info JSON and the auth token as the query parameters "device" and
 * "authToken".
 */
public interface NetworkService {

    /**
     * An Observable sends its request only when subscribed, and again for each subscription.
     */
    @POST
    Observable<AuthResponse> authorizeUser(@Url String url, @Body RequestBody body);

    @POST
    Observable<AuthResponse> deauthorizeUser(@Url String url, @Body RequestBody body);

    /**
     * The response body is read as a plain Object because the callers take nothing typed from it.
     */
    @POST
    Observable<Object> updateFriendsData(@Url String url, @Body RequestBody body);

    @POST
    Observable<Object> resetUserAccountFromServer(@Url String url, @Body RequestBody body);

    /**
     * A Call does nothing until execute() or enqueue(); a Call can be run only once.
     */
    @GET
    Call<FriendsResponse> getFriendsSPStats(@Url String url, @Query("device") String deviceJson, @Query("authToken") String authToken);

    @GET
    Call<MatchesResponse> getMatches(@Url String url, @Query("device") String deviceJson, @Query("authToken") String authToken);

    /**
     * Gson reads the top-level JSON array straight into the list.
     */
    @GET
    Call<ArrayList<MPFriend>> getFriends(@Url String url, @Query("device") String deviceJson, @Query("authToken") String authToken);

    /**
     * Sends the local game data of one mode and receives the server's merged copy.
     */
    @POST
    Call<GameDataResponse> syncGameData(@Url String url, @Body RequestBody body);
}
