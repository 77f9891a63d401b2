/*
 * Owns one socket connection to the multiplayer server and everything that waits on it. connect
 * opens a SocketClient whose callbacks are posted to the main looper and dropped unless their
 * generation is still current. onSocketOpen then runs the start callbacks and flushes the queued
 * actions, while onSocketLost drops the queue. runWhenConnected and emit either act at once or
 * queue and connect. Incoming events are parsed with Gson and handed, by event name, to the
 * matching listener map. While the app is in the background, match events become notifications
 * instead.
 */
package com.telvevel.logocore.helpers.socket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telvevel.logocore.helpers.NotificationsHelper;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.share.LifecycleHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.EventCache;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
import com.telvevel.logocore.models.socket.LoadingObject;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.socket.MatchJoinedObject;
import com.telvevel.logocore.models.socket.MatchNotJoinedObject;
import com.telvevel.logocore.models.socket.MatchUpdatedObject;
import com.telvevel.logocore.models.socket.OpponentBusyObject;
import com.telvevel.logocore.models.socket.RoundObject;
import com.telvevel.logocore.models.socket.StatusObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.core.resources.AppContextHolder;
import app.resources.ResourceIds;

/**
 * The multiplayer socket hub. It keeps the connection to the game server, holds actions that need
 * the connection until it is up, sends the client's requests (see InviteLinkAction) and hands the
 * server's events to the listeners registered under a tag. Every listener is called on the main
 * thread.
 */
public class ActionQueue {
    private static final String TAG = ActionQueue.class.getSimpleName();

    public interface MatchUpdateListener {
        void onMatchUpdated(MatchUpdatedObject matchUpdated);

        void onMatchIdUpdated(String matchId);
    }

    public interface StatusListener {
        void onStatusUpdated(StatusObject status);
    }

    /**
     * Called with the socket's arguments (an error, or nothing).
     */
    public interface ConnectionListener {
        void onConnected(Object... args);

        void onConnectionError(Object... args);

        void onDisconnected(Object... args);
    }

    public interface ActionListener {
        void onChallengeRequest(ChallengeRequestObject challengeRequest);
    }

    /**
     * The events of the match being set up or played.
     */
    public interface MatchListener {
        void onMatchJoined(MatchJoinedObject matchJoined);

        void onMatchNotJoined(MatchNotJoinedObject matchNotJoined);

        void onLoading(LoadingObject loading);

        void onRound(RoundObject round);

        void onOpponentBusy(OpponentBusyObject opponentBusy);
    }

    /**
     * The events the multiplayer home screen shows: invites, finished and cancelled matches and
     * server messages.
     */
    public interface MatchEventListener {
        void onMatchInvite(MatchInviteObject matchInvite);

        void onMatchFinished(MatchFinishedObject matchFinished);

        void onMatchCancelled(MatchCancelObject matchCancel);

        void onServerMessage(ServerMessage serverMessage);
    }

    /**
     * Created lazily by getInstance and never replaced, so all screens share one connection and
     * one set of listeners.
     */
    private static ActionQueue instance;

    /**
     * Every socket callback reaches the queue's state through this handler, so the changes it
     * causes happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Listeners are keyed by tag and called in registration order. Registering again under the
     * same tag replaces the listener but keeps its place, and removing an unknown tag does
     * nothing.
     */
    private final LinkedHashMap<String, MatchUpdateListener> matchUpdateListeners = new LinkedHashMap<>();
    private final LinkedHashMap<String, StatusListener> statusListeners = new LinkedHashMap<>();
    private final LinkedHashMap<String, ConnectionListener> connectionListeners = new LinkedHashMap<>();
    private final LinkedHashMap<String, ActionListener> actionListeners = new LinkedHashMap<>();
    private final LinkedHashMap<String, MatchListener> matchListeners = new LinkedHashMap<>();
    private final LinkedHashMap<String, MatchEventListener> eventListeners = new LinkedHashMap<>();

    /** Actions waiting for the connection (and for the queue to be enabled), in order. */
    private final ArrayList<Runnable> pending = new ArrayList<>();
    /** Callbacks of start(), run once the new connection is up. */
    private final ArrayList<Runnable> startCallbacks = new ArrayList<>();

    /**
     * Non-null from connect until disconnect or a lost connection, both while opening and while
     * open. connect uses it to avoid opening a second socket.
     */
    private SocketClient socket;
    /** Bumped for every new socket, so events of a closed one are dropped. */
    private int generation;
    /**
     * True only between onSocketOpen and the next disconnect or lost connection.
     */
    private boolean connected;
    /**
     * Gates both flushing and direct sends. It is set back to true whenever a connection opens or
     * is lost.
     */
    private boolean enabled = true;
    /**
     * The spinner of runWhenConnected; there is at most one at a time, shared by all callers.
     */
    private ProgressDialog progressDialog;

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized ActionQueue getInstance() {
        if (instance == null) {
            instance = new ActionQueue();
        }
        return instance;
    }

    // ------------------------------ listeners ------------------------------ //

    public void registerMatchUpdateListener(String tag, MatchUpdateListener listener) {
        matchUpdateListeners.put(tag, listener);
    }

    public void unregisterMatchUpdateListener(String tag) {
        matchUpdateListeners.remove(tag);
    }

    public void addStatusListener(String tag, StatusListener listener) {
        statusListeners.put(tag, listener);
    }

    public void removeStatusListener(String tag) {
        statusListeners.remove(tag);
    }

    public void addConnectionListener(String tag, ConnectionListener listener) {
        connectionListeners.put(tag, listener);
    }

    public void removeConnectionListener(String tag) {
        connectionListeners.remove(tag);
    }

    public void addActionListener(String tag, ActionListener listener) {
        actionListeners.put(tag, listener);
    }

    public void removeActionListener(String tag) {
        actionListeners.remove(tag);
    }

    public void addMatchListener(String tag, MatchListener listener) {
        matchListeners.put(tag, listener);
    }

    public void removeMatchListener(String tag) {
        matchListeners.remove(tag);
    }

    public void addEventListener(String tag, MatchEventListener listener) {
        eventListeners.put(tag, listener);
    }

    public void removeEventListener(String tag) {
        eventListeners.remove(tag);
    }

    // ------------------------------ connection ------------------------------ //

    public boolean isConnected() {
        return connected;
    }

    /**
     * While disabled, actions wait even when connected; start() enables the queue again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling sends the waiting actions at once if connected. Disabling cancels nothing; it
        // only holds new and waiting actions.
        if (enabled) {
            flush();
        }
    }

    /**
     * Connects anew with the current auth token (after a login). When the attempt ends the queue
     * is enabled and the callback runs; once connected the waiting actions follow.
     */
    public void start(Activity activity, Runnable onStarted) {
        // Callbacks pile up until the attempt ends, so two starts before the socket opens each get
        // their callback run, once.
        if (onStarted != null) {
            startCallbacks.add(onStarted);
        }
        // disconnect discards the old socket and its late events, so the new socket opens with the
        // token stored now, for example after a login.
        disconnect();
        connect();
    }

    /**
     * Opens the connection unless it is open or opening.
     */
    public void connect() {
        // Many runWhenConnected calls made while a socket is opening share this one attempt.
        if (socket != null) {
            return;
        }
        // Captured per socket. Example: a socket opened as generation 3, disconnect makes it 4,
        // and connect opens generation 5. An event that socket 3 still posts compares 3 with 5 and
        // is dropped.
        final int current = ++generation;
        socket = new SocketClient();
        boolean opening = socket.open(AppPreferences.getAuthToken(), new SocketClient.Callback() {
            @Override
            public void onOpen() {
                // Posted so the handling runs on the main thread, whatever thread SocketClient
                // calls from.
                mainHandler.post(() -> {
                    if (current == generation) {
                        onSocketOpen();
                    }
                });
            }

            @Override
            public void onEvent(String event, JsonElement data) {
                mainHandler.post(() -> {
                    if (current == generation) {
                        dispatch(event, data);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                mainHandler.post(() -> {
                    if (current == generation) {
                        onSocketLost(true, t);
                    }
                });
            }

            @Override
            public void onClosed() {
                mainHandler.post(() -> {
                    if (current == generation) {
                        onSocketLost(false, null);
                    }
                });
            }
        });
        // A refused open goes through the same posted path as a socket failure. It therefore runs
        // after the caller has finished queuing, drops the queue and ends any start.
        if (!opening) {
            Logger.error(TAG, "No multiplayer server configured");
            mainHandler.post(() -> {
                if (current == generation) {
                    onSocketLost(true, new IllegalStateException("no server configured"));
                }
            });
        }
    }

    public void disconnect() {
        // Bumped before closing so callbacks the old socket already posted are ignored too.
        // Waiting actions and start callbacks stay for the next connection.
        generation++;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        // Listeners hear onDisconnected only if the connection was up; closing a socket that was
        // still opening tells no one.
        if (connected) {
            connected = false;
            // Iterates a copy so a listener may add or remove listeners while being called.
            for (ConnectionListener listener : new ArrayList<>(connectionListeners.values())) {
                listener.onDisconnected();
            }
        }
    }

    private void onSocketOpen() {
        connected = true;
        // An open connection ends any earlier setEnabled(false).
        enabled = true;
        hideProgress();
        Logger.debug(TAG, "Connected");
        for (ConnectionListener listener : new ArrayList<>(connectionListeners.values())) {
            listener.onConnected();
        }
        // Copied and cleared before running. A callback that calls start again then lands in the
        // emptied list for the next connection instead of running now.
        ArrayList<Runnable> callbacks = new ArrayList<>(startCallbacks);
        startCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
        // Flushed last, so start callbacks run before the queued actions.
        flush();
    }

    private void onSocketLost(boolean error, Throwable t) {
        // Kept to tell a clean close of a live connection, which gives onDisconnected, from a
        // close before it opened, which gives nothing. An error always gives onConnectionError.
        boolean wasConnected = connected;
        connected = false;
        // Cleared so the next connect opens a fresh socket.
        socket = null;
        // The waiting actions needed this connection: they are dropped, and a user who waited
        // behind the spinner is told.
        pending.clear();
        // Only an error with a spinner showing gets the toast, which uses the dialog's context
        // before hideProgress drops it.
        if (error && progressDialog != null) {
            ToastHelper.show(progressDialog.getContext(), ResourceUtils.getString(ResourceIds.connection_error));
        }
        hideProgress();
        Logger.debug(TAG, "Connection lost: " + t);
        for (ConnectionListener listener : new ArrayList<>(connectionListeners.values())) {
            if (error) {
                listener.onConnectionError(t);
            } else if (wasConnected) {
                listener.onDisconnected();
            }
        }
        // A start ends here too: the session is set up, the socket connects again on the next
        // action.
        enabled = true;
        ArrayList<Runnable> callbacks = new ArrayList<>(startCallbacks);
        startCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    // ------------------------------ actions ------------------------------ //

    /**
     * Runs the action on the main thread once the socket is connected, connecting if needed.
     */
    public void runWhenConnected(Activity activity, Runnable action) {
        runWhenConnected(activity, false, action);
    }

    /**
     * Same, and with showProgress a spinner is shown while the connection is being made.
     */
    public void runWhenConnected(Activity activity, boolean showProgress, Runnable action) {
        // Even when ready, the action is posted rather than run inside the caller, so it always
        // runs later on the main thread.
        if (connected && enabled) {
            mainHandler.post(action);
            return;
        }
        pending.add(action);
        // No spinner is shown while connected but disabled; the action just waits for
        // setEnabled(true) or the next open.
        if (showProgress && !connected) {
            showProgress(activity);
        }
        // Does nothing if a socket is already opening or open.
        connect();
    }

    /**
     * Sends one event to the server, at once when connected, otherwise once the connection is up.
     */
    void emit(final String event, final Object data) {
        // Converted to a JSON tree now, so the payload reflects data at the time of the call; null
        // data is sent as null.
        final JsonElement json = data == null ? null : gson.toJsonTree(data);
        // Requires a live socket besides the two flags; otherwise the send is queued.
        if (connected && enabled && socket != null) {
            socket.send(event, json);
            return;
        }
        // The queued send reads the socket field when it runs, so it goes out on whichever
        // connection is current then.
        pending.add(() -> {
            if (socket != null) {
                socket.send(event, json);
            }
        });
        connect();
    }

    private void flush() {
        if (!connected || !enabled) {
            return;
        }
        // The flags are rechecked after every action, since one may disconnect or disable the
        // queue; the rest then stay queued in order. Example: with a, b and c queued, if a calls
        // setEnabled(false), b and c wait.
        while (!pending.isEmpty() && connected && enabled) {
            pending.remove(0).run();
        }
    }

    private void showProgress(Activity activity) {
        // Skipped for a missing or finishing activity, and when a spinner is already up.
        if (activity == null || activity.isFinishing() || progressDialog != null) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        // Back closes the dialog but not the connection attempt, and the field stays set until
        // hideProgress.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                // The activity that showed it is gone.
            }
            // Cleared even if dismiss threw, so a later showProgress can create a new dialog.
            progressDialog = null;
        }
    }

    // ------------------------------ events ------------------------------ //

    private <T> T parse(JsonElement data, Class<T> type) {
        // A missing payload becomes an empty object, so listeners get an instance with default
        // fields rather than null.
        return gson.fromJson(data == null ? new JsonObject() : data, type);
    }

    /**
     * While the app is in the background a match event posts its match notification (if the user
     * allows notifications), whose tap opens the app on it. Only a match being played still gets
     * the event: the other screens would open dialogs, which a stopped screen cannot.
     *
     * @return true when the event is not handed on to the listeners.
     */
    private boolean notifiedInBackground(Object event) {
        // In the foreground every event goes to the listeners.
        if (!LifecycleHelper.isInBackground()) {
            return false;
        }
        // Whether a notification is posted depends on this setting, but whether the event is
        // withheld does not.
        if (Config.hasNotifications()) {
            android.content.Context context = AppContextHolder.getContext();
            // An OPPONENT_JOINED invite goes to scheduleMatchInvite; any other invite is shown at
            // once through showMatchInvite.
            if (event instanceof MatchInviteObject && ((MatchInviteObject) event).getInvitationType() == MatchInviteObject.InvitationType.OPPONENT_JOINED) {
                NotificationsHelper.scheduleMatchInvite(context, (MatchInviteObject) event);
            } else if (event instanceof MatchInviteObject) {
                NotificationsHelper.showMatchInvite(context, (MatchInviteObject) event);
            } else if (event instanceof MatchFinishedObject) {
                NotificationsHelper.showMatchFinished(context, (MatchFinishedObject) event);
            } else if (event instanceof MatchCancelObject) {
                NotificationsHelper.showMatchCancel(context, (MatchCancelObject) event);
            }
        }
        // Example: in the background while the user is IN_MATCH, the event is notified and still
        // dispatched. In any other state, or with no user, it is withheld.
        User user = User.getInstance();
        return user == null || user.getMpUserState() != User.MPUserState.IN_MATCH;
    }

    private void dispatch(String event, JsonElement data) {
        Logger.debug(TAG, "Event " + event);
        try {
            // Each case parses its own model type and calls one method on a copy of one listener
            // map. An unknown event name is only logged.
            switch (event) {
                case "challengeRequest": {
                    ChallengeRequestObject request = parse(data, ChallengeRequestObject.class);
                    for (ActionListener listener : new ArrayList<>(actionListeners.values())) {
                        listener.onChallengeRequest(request);
                    }
                    break;
                }
                case "matchJoined": {
                    MatchJoinedObject joined = parse(data, MatchJoinedObject.class);
                    for (MatchListener listener : new ArrayList<>(matchListeners.values())) {
                        listener.onMatchJoined(joined);
                    }
                    break;
                }
                case "matchNotJoined": {
                    MatchNotJoinedObject notJoined = parse(data, MatchNotJoinedObject.class);
                    for (MatchListener listener : new ArrayList<>(matchListeners.values())) {
                        listener.onMatchNotJoined(notJoined);
                    }
                    break;
                }
                case "loading": {
                    LoadingObject loading = parse(data, LoadingObject.class);
                    for (MatchListener listener : new ArrayList<>(matchListeners.values())) {
                        listener.onLoading(loading);
                    }
                    break;
                }
                case "round": {
                    RoundObject round = parse(data, RoundObject.class);
                    for (MatchListener listener : new ArrayList<>(matchListeners.values())) {
                        listener.onRound(round);
                    }
                    break;
                }
                case "opponentBusy": {
                    OpponentBusyObject busy = parse(data, OpponentBusyObject.class);
                    for (MatchListener listener : new ArrayList<>(matchListeners.values())) {
                        listener.onOpponentBusy(busy);
                    }
                    break;
                }
                case "status": {
                    StatusObject status = parse(data, StatusObject.class);
                    for (StatusListener listener : new ArrayList<>(statusListeners.values())) {
                        listener.onStatusUpdated(status);
                    }
                    break;
                }
                case "matchUpdated": {
                    MatchUpdatedObject updated = parse(data, MatchUpdatedObject.class);
                    for (MatchUpdateListener listener : new ArrayList<>(matchUpdateListeners.values())) {
                        listener.onMatchUpdated(updated);
                    }
                    break;
                }
                case "matchIdUpdated": {
                    // Accepts either an object with a matchId member or a bare JSON value;
                    // anything else, including no payload, yields null. Example: an object whose
                    // matchId is m1 and the bare string m1 both give m1.
                    String matchId = data != null && data.isJsonObject() && data.getAsJsonObject().has("matchId")
                            ? data.getAsJsonObject().get("matchId").getAsString()
                            : (data != null && data.isJsonPrimitive() ? data.getAsString() : null);
                    for (MatchUpdateListener listener : new ArrayList<>(matchUpdateListeners.values())) {
                        listener.onMatchIdUpdated(matchId);
                    }
                    break;
                }
                case "matchInvite": {
                    MatchInviteObject invite = parse(data, MatchInviteObject.class);
                    // Kept until a screen has shown it.
                    EventCache.getInstance().addMatchInvite(invite);
                    // Cached before the background check, so a withheld invite is still kept.
                    if (notifiedInBackground(invite)) {
                        break;
                    }
                    for (MatchEventListener listener : new ArrayList<>(eventListeners.values())) {
                        listener.onMatchInvite(invite);
                    }
                    break;
                }
                case "matchFinished": {
                    // Unlike invites and cancellations, a finished match is not put into
                    // EventCache.
                    MatchFinishedObject finished = parse(data, MatchFinishedObject.class);
                    if (notifiedInBackground(finished)) {
                        break;
                    }
                    for (MatchEventListener listener : new ArrayList<>(eventListeners.values())) {
                        listener.onMatchFinished(finished);
                    }
                    break;
                }
                case "matchCancelled": {
                    MatchCancelObject cancel = parse(data, MatchCancelObject.class);
                    // Cached before the background check, like invites.
                    EventCache.getInstance().addCancelledMatch(cancel);
                    if (notifiedInBackground(cancel)) {
                        break;
                    }
                    for (MatchEventListener listener : new ArrayList<>(eventListeners.values())) {
                        listener.onMatchCancelled(cancel);
                    }
                    break;
                }
                case "serverMessage": {
                    // Server messages skip the background check and always go to the listeners.
                    ServerMessage message = parse(data, ServerMessage.class);
                    for (MatchEventListener listener : new ArrayList<>(eventListeners.values())) {
                        listener.onServerMessage(message);
                    }
                    break;
                }
                default:
                    Logger.debug(TAG, "Unhandled event " + event);
                    break;
            }
        } catch (JsonParseException | IllegalStateException e) {
            // A JsonParseException or IllegalStateException anywhere in the case, from parsing or
            // from a listener, ends this event. Listeners not yet called get nothing, and the
            // error is only logged.
            Logger.error(TAG, "Bad " + event + " event: " + e);
        }
    }
}
