/*
 * Callback handed a list of beacons; the manager can hold several of these.
 */
package com.elderex.indoorlocation;

import java.util.List;

public interface ElderexRangedBeaconsNotifier {
    void didRangeBeacons(List<ElderexBeacon> beaconsList);
}
