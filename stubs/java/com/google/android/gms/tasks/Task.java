// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API), which is not
// served here: the result of an asynchronous operation. Completion listeners run on the main
// thread, as with the real API.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();

    Task() {
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    /**
     * Knows no cancellation; the real Task is also unsuccessful when it was canceled.
     */
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** Throws IllegalStateException before completion and RuntimeExecutionException on failure. */
    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    void complete(TResult result, Exception exception) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (this) {
            // A second completion throws a plain IllegalStateException; the real
            // TaskCompletionSource throws its subclass DuplicateTaskCompletionException.
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) {
            mainHandler.post(() -> listener.onComplete(this));
        }
    }
}
