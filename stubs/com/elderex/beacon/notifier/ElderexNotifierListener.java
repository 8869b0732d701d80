/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon.notifier;

import com.elderex.beacon.Region;
import com.elderex.beacon.service.IBeaconData;

import java.util.List;

/**
 * Gets what BeaconRangeNotifier hears, with the region's unique id.
 */
public interface ElderexNotifierListener {

    void rangedBeacons(String region, List<IBeaconData> beacons);

    void enteredRegionData(String region, Region data);

    void exitedRegionData(String region, Region data);
}
