/*
 * Keeps subscriptions in a static map from owner to list, guarded by the class lock, and delivers
 * each posted object on the main thread. Delivery copies all subscriptions under the lock and
 * calls them outside it, so a consumer may subscribe or unsubscribe during delivery without
 * changing who gets the current event. Every subscription sees every event and filters by its
 * class. An owner's entries stay until unsubscribe or unsubscribeAll removes them.
 */
package com.telvevel.logocore.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;

/**
 * App-wide event bus for {@link AppEvent}s. Subscribers are keyed by their owner; each event is
 * delivered on the main thread to every subscriber registered for its class.
 */
public class EventBus {

    public static final String TAG = "EventBus";

    /**
     * A linked map, so owners are called in the order they first subscribed, each owner's
     * subscriptions in the order added.
     */
    private static final Map<Object, List<Subscription<?>>> subscribers = new LinkedHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class Subscription<T> {
        final Class<T> type;
        final Consumer<T> consumer;

        Subscription(Class<T> type, Consumer<T> consumer) {
            this.type = type;
            this.consumer = consumer;
        }

        void deliver(Object event) {
            // Subclass events match too, since isInstance accepts subtypes.
            if (!type.isInstance(event)) return;
            try {
                consumer.accept(type.cast(event));
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged and checked ones from accept are
                // wrapped; either throw stops delivery to the remaining subscribers.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Subscriber failed on " + event, e);
            }
        }
    }

    public static synchronized <T> void subscribe(Object owner, Class<T> type, Consumer<T> consumer) {
        List<Subscription<?>> list = subscribers.get(owner);
        if (list == null) {
            list = new ArrayList<>();
            // An owner subscribing twice to one type gets two entries and receives each event
            // twice.
            subscribers.put(owner, list);
        }
        list.add(new Subscription<>(type, consumer));
    }

    public static synchronized void unsubscribe(Object owner) {
        subscribers.remove(owner);
    }

    /** Drops every subscriber (a new application start). */
    public static synchronized void unsubscribeAll() {
        subscribers.clear();
    }

    /** Delivers at once when called on the main thread, otherwise posts to it. */
    public static void post(Object event) {
        // On the main thread delivery ends before post returns; from another thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) deliver(event);
        else mainHandler.post(() -> deliver(event));
    }

    private static void deliver(Object event) {
        List<Subscription<?>> all = new ArrayList<>();
        synchronized (EventBus.class) {
            for (List<Subscription<?>> list : subscribers.values()) all.addAll(list);
        }
        for (Subscription<?> s : all) s.deliver(event);
    }
}
