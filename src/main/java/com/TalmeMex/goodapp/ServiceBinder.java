/*
 * Wraps a service in a binder that refers to it only weakly, so serviceRef.get() returns null once
 * the service has been collected.
 */
package com.TalmeMex.goodapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by AudioService and AudioCacheService. Callers cast serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
