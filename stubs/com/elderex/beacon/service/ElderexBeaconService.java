/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.elderex.beacon.IBeaconManager;

import java.util.List;

/**
 * The scanning service that IBeaconManager binds. There is no radio: whoever plays it (the
 * README's example, a test) hands each scan's readings to {@link #scanned}.
 */
public class ElderexBeaconService extends Service {

    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The entry point for the radio: one scan's readings, passed to the application's manager.
     */
    public static void scanned(Context context, List<IBeaconData> readings) {
        IBeaconManager.getInstanceForApplication(context).onScan(readings);
    }
}
