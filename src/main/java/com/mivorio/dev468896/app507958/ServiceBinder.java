package com.mivorio.dev468896.app507958;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients; they reach the service through serviceReference. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
