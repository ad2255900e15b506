/*
 * Exposes a service to clients in the same process through a weak reference, so the binder does
 * not keep the service alive; get() may return null.
 */
package com.mivorio.dev674155.app695224;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its clients: {@code ((ServiceBinder) b).service.get()}.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
