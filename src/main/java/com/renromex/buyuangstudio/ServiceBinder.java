package com.renromex.buyuangstudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. Clients read the service through the weak
 * reference, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
