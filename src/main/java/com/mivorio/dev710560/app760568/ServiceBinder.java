/*
 * Wraps a service in a binder so that a client bound in the same process can reach the service
 * object directly.
 */
package com.mivorio.dev710560.app760568;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to a client in the same process. The reference is
 * weak, so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must call get() and handle null, which it returns once the service has been
     * collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
