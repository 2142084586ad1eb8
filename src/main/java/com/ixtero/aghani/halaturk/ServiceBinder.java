/*
 * Lets a client in the same process reach the service object directly and call its methods.
 */
package com.ixtero.aghani.halaturk;

import android.app.Service;
import android.os.Binder;

/**
 * Local binder that hands a bound client the service itself.
 */
public final class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
