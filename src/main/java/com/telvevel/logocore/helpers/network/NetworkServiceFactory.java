package com.telvevel.logocore.helpers.network;

import com.telvevel.logocore.models.Config;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the game server. The base URL is Config.api_base_url; the client
 * is rebuilt when that setting changes.
 */
public class NetworkServiceFactory {

    private static NetworkServiceFactory instance;

    private final Retrofit retrofit;
    private final String baseUrl;

    /**
     * Used while no server is configured: the reserved ".invalid" name never resolves, so requests
     * fail with an error instead of reaching some other host.
     */
    private static final String NO_SERVER = "http://api.invalid/";

    private NetworkServiceFactory(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(HttpUrl.parse(String.valueOf(baseUrl)) != null ? baseUrl : NO_SERVER)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new ObservableCallAdapterFactory())
                .build();
    }

    public static synchronized NetworkServiceFactory getInstance() {
        if (instance == null || !String.valueOf(instance.baseUrl).equals(String.valueOf(Config.api_base_url))) {
            instance = new NetworkServiceFactory(Config.api_base_url);
        }
        return instance;
    }

    public static Retrofit getClient() {
        return getInstance().retrofit;
    }

    public <T> T createService(Class<T> serviceClass) {
        return retrofit.create(serviceClass);
    }

    /**
     * Lets service methods return an RxJava Observable of the response body: the call runs when
     * subscribed, and a non-2xx answer is an HttpException carrying the response.
     */
    private static class ObservableCallAdapterFactory extends CallAdapter.Factory {
        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != Observable.class || !(returnType instanceof ParameterizedType)) {
                return null;
            }
            final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
            return new CallAdapter<Object, Observable<Object>>() {
                @Override
                public Type responseType() {
                    return bodyType;
                }

                @Override
                public Observable<Object> adapt(Call<Object> call) {
                    return Observable.fromCallable(() -> {
                        Response<Object> response = call.clone().execute();
                        if (!response.isSuccessful()) {
                            throw new HttpException(response);
                        }
                        Object body = response.body();
                        return body != null ? body : new Object();
                    });
                }
            };
        }
    }
}
