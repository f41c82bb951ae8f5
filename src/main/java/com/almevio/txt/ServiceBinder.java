package com.almevio.txt;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client reaches the service through a weak reference, so
 * a leaked connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
