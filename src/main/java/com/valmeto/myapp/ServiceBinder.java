package com.valmeto.myapp;

import android.os.Binder;

// The Binder that a bound service returns: it hands the bound caller the service.
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
