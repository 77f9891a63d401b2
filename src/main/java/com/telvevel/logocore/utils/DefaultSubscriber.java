/*
 * Only onError does anything: it logs the error's string form under the DefaultSubscriber tag.
 * onNext and onComplete ignore their calls.
 */
package com.telvevel.logocore.utils;

import io.reactivex.observers.DisposableObserver;

/**
 * Observer with empty callbacks, to override only the ones needed. Errors are logged.
 */
public class DefaultSubscriber<T> extends DisposableObserver<T> {

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        Logger.error("DefaultSubscriber", String.valueOf(e));
    }

    @Override
    public void onComplete() {
    }
}
