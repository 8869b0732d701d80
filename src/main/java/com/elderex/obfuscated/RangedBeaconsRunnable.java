/*
 * Delivers one batch of scanned beacons to each listener in the manager's rangedBeaconNotifiers.
 * IndoorLocationManager.rangedBeacons posts it to the main looper, so the callbacks run on the
 * main thread.
 */
package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;
import com.elderex.indoorlocation.implementation.ElderexBeacon;

import java.util.ArrayList;
import java.util.List;

final class RangedBeaconsRunnable implements Runnable {

    private IndoorLocationManager manager;
    private List beacons;

    RangedBeaconsRunnable(IndoorLocationManager manager, List beacons) {

        this.manager = manager;
        this.beacons = beacons;

    }

    @Override
    public void run() {

        // A new list holding the same beacon objects; every notifier receives this one list, not a
        // copy of its own.
        List<com.elderex.indoorlocation.ElderexBeacon> copiedBeacons = new ArrayList<>();

        for (ElderexBeacon bcn : (List<ElderexBeacon>) beacons) {
            copiedBeacons.add(bcn);
        }

        // Every entry must be a ElderexRangedBeaconsNotifier or the cast throws ClassCastException.
        for (Object listenerProxy : manager.rangedBeaconNotifiers) {
            ((ElderexRangedBeaconsNotifier) listenerProxy).didRangeBeacons(copiedBeacons);
        }

    }

}
