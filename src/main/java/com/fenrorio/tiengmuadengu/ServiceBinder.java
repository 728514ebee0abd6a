/*
 * Generic, so each bound client gets its service back from getService already typed, without a
 * cast.
 */
package com.fenrorio.tiengmuadengu;

import android.os.Binder;

/**
 * The binder that a local service hands to its clients: it hands back the service itself.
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
