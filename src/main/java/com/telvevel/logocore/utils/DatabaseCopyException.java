/*
 * A checked exception that only wraps the given cause, kept for getCause.
 */
package com.telvevel.logocore.utils;

/**
 * A bundled database could not be copied for lack of storage.
 */
public class DatabaseCopyException extends Exception {

    public DatabaseCopyException(Throwable cause) {
        super(cause);
    }
}
