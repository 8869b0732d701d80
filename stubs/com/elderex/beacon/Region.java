/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon;

import com.elderex.beacon.service.IBeaconData;

/**
 * Beacons with one proximity UUID and, where given, one major and minor.
 */
public class Region {

    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The UUID is compared ignoring case; a null major or minor matches any value.
     */
    boolean matches(IBeaconData reading) {
        return proximityUuid != null && proximityUuid.equalsIgnoreCase(reading.getProximityUuid())
                && (major == null || major == reading.getMajor())
                && (minor == null || minor == reading.getMinor());
    }
}
