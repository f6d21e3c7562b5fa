/*
 * Wraps a service in a Binder for bound clients. Only a weak reference is held, so getService can
 * return null once the service is collected, and callers must check for that.
 */
package com.brirenex.lgunedannauralkp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, since a binder can outlive its
 * service.
 */
public class ServiceBinder<T> extends Binder {

    private final WeakReference<T> service;

    public ServiceBinder(final T service) {
        this.service = new WeakReference<>(service);
    }

    /** The service, or null once it is gone. */
    public T getService() {
        return service.get();
    }
}
