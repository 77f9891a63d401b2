/*
 * A single no-argument callback, with no result or error channel.
 */
package com.telvevel.logocore.utils;

/**
 * Told when a piece of work is done.
 */
public interface CompletionCallback {
    void onComplete();
}
