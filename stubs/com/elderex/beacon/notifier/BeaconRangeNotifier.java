/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon.notifier;

import com.elderex.beacon.Region;
import com.elderex.beacon.service.IBeaconData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The one notifier for ranging and monitoring results; passes them on to its listeners.
 */
public class BeaconRangeNotifier {

    private static BeaconRangeNotifier instance;

    private final Set<ElderexNotifierListener> listeners = new LinkedHashSet<>();

    public static synchronized BeaconRangeNotifier getInstanceForApplication() {
        if (instance == null) {
            instance = new BeaconRangeNotifier();
        }
        return instance;
    }

    public synchronized void addListener(ElderexNotifierListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ElderexNotifierListener listener) {
        listeners.remove(listener);
    }

    public void didRangeBeaconsInRegion(List<IBeaconData> beacons, Region region) {
        for (ElderexNotifierListener listener : snapshot()) {
            listener.rangedBeacons(region.getUniqueId(), beacons);
        }
    }

    public void didEnterRegion(Region region) {
        for (ElderexNotifierListener listener : snapshot()) {
            listener.enteredRegionData(region.getUniqueId(), region);
        }
    }

    public void didExitRegion(Region region) {
        for (ElderexNotifierListener listener : snapshot()) {
            listener.exitedRegionData(region.getUniqueId(), region);
        }
    }

    private synchronized List<ElderexNotifierListener> snapshot() {
        return new ArrayList<>(listeners);
    }
}
