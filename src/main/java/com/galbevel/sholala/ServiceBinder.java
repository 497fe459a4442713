/*
 * The service is held only weakly, so a bound screen's binder does not keep it alive;
 * serviceRef.get() returns null once the service has been collected.
 */
package com.galbevel.sholala;

import android.os.Binder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService hand to the screens that bind them: a reference to the
 * service itself, which lives in the same process.
 */
public class ServiceBinder<T> extends Binder {
    public final Reference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
