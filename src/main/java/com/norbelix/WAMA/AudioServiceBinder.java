/*
 * Passes the service it wraps on to ServiceBinder; AudioService returns a new one from every
 * onBind.
 */
package com.norbelix.WAMA;

import android.app.Service;

public class AudioServiceBinder<T extends Service> extends ServiceBinder {
    public AudioServiceBinder(T service) {
        super(service);
    }
}
