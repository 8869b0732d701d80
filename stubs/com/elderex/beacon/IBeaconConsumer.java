/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * What binds to the scanning service through IBeaconManager.bind, with its own context.
 */
public interface IBeaconConsumer {

    void onIBeaconServiceConnect();

    Context getApplicationContext();

    void unbindService(ServiceConnection connection);

    boolean bindService(Intent intent, ServiceConnection connection, int flags);
}
