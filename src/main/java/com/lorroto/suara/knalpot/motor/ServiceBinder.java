package com.lorroto.suara.knalpot.motor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind them. It holds
 * the service weakly, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
