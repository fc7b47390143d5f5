package com.brarevio.mcniack;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind: bound clients in this process get the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        // The same instance for every client; it is usable only within this process.
        return service;
    }
}
