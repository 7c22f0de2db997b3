/*
 * Wraps a service object in a Binder, so a client in the same process that gets this binder can
 * reach the service directly.
 */
package com.vellalia.animalsounds;

import android.os.Binder;

/**
 * Hands a bound local service to its client.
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
