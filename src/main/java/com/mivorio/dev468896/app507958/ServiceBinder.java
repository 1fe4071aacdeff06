package com.mivorio.dev468896.app507958;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens in onBind: they reach the service through serviceReference.get().
 * The reference is weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
