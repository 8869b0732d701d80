/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon.service;

import android.bluetooth.BluetoothDevice;

/**
 * One beacon reading of a scan.
 */
public class IBeaconData {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final double averagedRssi;
    private final int crc16;
    private final BluetoothDevice device;

    /**
     * @param measuredPower the beacon's RSSI at one metre, in dBm
     * @param averagedRssi  the RSSI of this reading, averaged over the scan, in dBm
     */
    public IBeaconData(String proximityUuid, int major, int minor, int measuredPower,
                       double averagedRssi, int crc16, BluetoothDevice device) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.averagedRssi = averagedRssi;
        this.crc16 = crc16;
        this.device = device;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getCrc16() {
        return crc16;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public double getAveragedRssi() {
        return averagedRssi;
    }

    /**
     * Distance in metres from free-space path loss: the signal falls by 20 dB for each tenfold
     * distance, so RSSI equal to the measured power gives 1 m and 20 dB less gives 10 m.
     */
    public double getAccuracy() {
        return Math.pow(10.0, (measuredPower - averagedRssi) / 20.0);
    }
}
