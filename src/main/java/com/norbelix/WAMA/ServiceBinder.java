/*
 * Carries a weak reference to a service for clients bound in the same process.
 */
package com.norbelix.WAMA;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands its service object to clients in the same process. The reference is
 * weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check before using
     * it.
     */
    public final WeakReference<? extends Service> serviceRef;

    ServiceBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
