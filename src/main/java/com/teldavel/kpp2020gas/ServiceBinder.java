package com.teldavel.kpp2020gas;

import android.os.Binder;

// Hands a local service to the component that binds to it.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the instance passed in, so every binder caller shares one service object.
     */
    public T getService() {
        return service;
    }
}
