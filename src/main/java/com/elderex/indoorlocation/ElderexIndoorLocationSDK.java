/*
 * Gives apps a single entry point to the SDK. The first call to getSharedInstance builds the
 * internal SDK object from the application context and binds ElderexIndoorLocationService, and
 * every later call returns the same facade. Manager lookup and release are forwarded to that
 * shared internal object.
 */
package com.elderex.indoorlocation;

import android.content.Context;
import android.content.Intent;

import com.elderex.indoorlocation.service.ElderexIndoorLocationService;

public class ElderexIndoorLocationSDK {
    /**
     * Static, so every facade shares it; getIndoorLocationManager and release fail if it was never
     * created.
     */
    private static com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK implementation;
    private static ElderexIndoorLocationSDK instance;


    public static synchronized ElderexIndoorLocationSDK getSharedInstance(Context context) {
        if(implementation == null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if( implementation == null ) {
                    // The application context is used to create and bind, so the binding is not
                    // tied to the caller's activity lifetime.
                    implementation = new com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK(
                            context.getApplicationContext());
                    Context applicationContext = context.getApplicationContext();
                    // BIND_AUTO_CREATE creates the service if it is not yet running.
                    if (!implementation.serviceBound) {
                        applicationContext.bindService(new Intent(applicationContext, ElderexIndoorLocationService.class),
                                implementation.serviceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }

        if (instance==null) {
            synchronized (ElderexIndoorLocationSDK.class) {
                if (instance==null) {
                    instance = new ElderexIndoorLocationSDK();
                }
            }
        }

        return instance;
    }

    public ElderexIndoorLocationManager getIndoorLocationManager() {
        return implementation.getIndoorLocationManager();
    }

    public void release(Context context) {
        implementation.release(context);
    }

    public static String getVersion() {
        return "1.0.2";
    }
}
