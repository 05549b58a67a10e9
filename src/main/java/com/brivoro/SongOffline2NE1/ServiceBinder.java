/*
 * Lets onBind return the service object itself, so a client in the same process casts the binder
 * and calls getService.
 */
package com.brivoro.SongOffline2NE1;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound to.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
