/*
 * Keeps the service passed at construction and returns that same object from getService, so a
 * client in the same process can call it directly once it has cast the binder.
 */
package com.renbebex.dev1;

import android.os.Binder;

/**
 * Binder handed to clients that bind to a local service; it hands the service itself back.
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
