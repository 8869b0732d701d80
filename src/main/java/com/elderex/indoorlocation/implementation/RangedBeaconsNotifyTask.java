/*
 * Hands one batch of ranged beacons to every notifier the manager holds; the manager posts it to
 * the main thread after matching beacons.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.ElderexRangedBeaconsNotifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class RangedBeaconsNotifyTask implements Runnable {
    private List beacons;
    private ElderexIndoorLocationManager manager;

    RangedBeaconsNotifyTask(ElderexIndoorLocationManager manager, List beacons) {
        this.manager = manager;
        this.beacons = beacons;
    }

    @Override
    public final void run() {
        // Every notifier gets this one fresh list of the same beacon objects, so a change to the
        // list by one notifier is seen by later ones.
        List beaconsCopy = new ArrayList();
        Iterator iterator = this.beacons.iterator();

        while(iterator.hasNext()) {
            ElderexBeacon beacon = (ElderexBeacon)iterator.next();
            beaconsCopy.add(beacon);
        }

        // The manager's notifier list is read now, not when the task was posted.
        iterator = this.manager.rangedNotifiers.iterator();

        while(iterator.hasNext()) {
            ElderexRangedBeaconsNotifier notifier = (ElderexRangedBeaconsNotifier)iterator.next();
            notifier.didRangeBeacons(beaconsCopy);
        }

    }
}
