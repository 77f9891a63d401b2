/*
 * Keeps one WebSocket for the multiplayer events. open builds the address from Config and starts
 * the connection. The listener turns each incoming JSON frame into an onEvent call, and send wraps
 * an event and payload into the same frame shape. The only per-instance state is the current
 * WebSocket: open sets it and close clears it, so send works only between the two. The
 * OkHttpClient is shared by every instance.
 */
package com.telvevel.logocore.helpers.socket;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvevel.logocore.models.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The multiplayer socket: one WebSocket to the game server's "socket" endpoint
 * (Config.api_base_url + Config.api_version + "socket", the user's auth token as the authToken
 * query parameter). Every frame both ways is a JSON text {"event": name, "data": payload}.
 */
class SocketClient {

    interface Callback {
        void onOpen();

        void onEvent(String event, JsonElement data);

        /**
         * OkHttp ends a socket with either onFailure or onClosed, so a caller should treat each as
         * the end of the connection.
         */
        void onFailure(Throwable t);

        void onClosed();
    }

    /**
     * A read timeout of 0 means none, so a quiet socket is not dropped between events. The
     * 25-second pings keep the link alive and let OkHttp fail it when no pong returns.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .build();

    private WebSocket webSocket;

    /**
     * The socket address, or null while no server is configured.
     */
    static HttpUrl socketUrl(String authToken) {
        // String.valueOf keeps a null base URL from throwing; "null" is not a URL, so that case
        // also returns null.
        HttpUrl base = HttpUrl.parse(String.valueOf(Config.api_base_url));
        if (base == null) {
            return null;
        }
        // addPathSegments splits on "/", so api_version must end with a slash for "socket" to be
        // its own segment; "v1/" gives the segments v1 and socket.
        HttpUrl.Builder builder = base.newBuilder().addPathSegments(Config.api_version + "socket");
        if (authToken != null) {
            builder.addQueryParameter("authToken", authToken);
        }
        return builder.build();
    }

    /**
     * Returns false when no server is configured; otherwise the outcome arrives at the callback, on
     * the socket's own thread.
     */
    boolean open(String authToken, final Callback callback) {
        HttpUrl url = socketUrl(authToken);
        if (url == null) {
            return false;
        }
        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                callback.onOpen();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                JsonElement element;
                // Text that is not JSON is dropped, as is a frame without an "event" key. A frame
                // without "data" reaches onEvent with null data.
                try {
                    element = new JsonParser().parse(text);
                } catch (RuntimeException e) {
                    return;
                }
                if (element.isJsonObject() && element.getAsJsonObject().has("event")) {
                    JsonObject frame = element.getAsJsonObject();
                    callback.onEvent(frame.get("event").getAsString(), frame.get("data"));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answering the peer's close with a normal close (1000) completes the closing
                // handshake, after which onClosed is called.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                callback.onClosed();
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                callback.onFailure(t);
            }
        });
        return true;
    }

    /**
     * Returns false before open, after close, or when OkHttp refuses to queue the frame because
     * the socket is closing or its buffer is full. A null payload leaves the "data" key out.
     */
    boolean send(String event, JsonElement data) {
        if (webSocket == null) {
            return false;
        }
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (data != null) {
            frame.add("data", data);
        }
        return webSocket.send(frame.toString());
    }

    void close() {
        // Clearing the field makes later send calls return false at once, while the listener's
        // onClosed still arrives when the close completes.
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }
}
