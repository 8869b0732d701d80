/*
 * Holds one beacon's identity and readings. The five-argument constructor builds a beacon placed
 * on the map, with a position and a calibration power. The eight-argument constructor builds a
 * scanned beacon, with UUID, name, CRC, accuracy, RSSI and MAC. The copy constructor takes over
 * every field from either kind. equals matches on major, minor, position and MAC, while hashCode
 * uses only major and minor, so equal beacons always hash alike.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

import java.util.Date;

public class ElderexBeacon implements com.elderex.indoorlocation.ElderexBeacon {

    private int majorValue;
    private int minorValue;
    private ElderexPoint positionPoint;
    /**
     * No constructor except the copy one sets this, so it stays null until it is assigned
     * directly.
     */
    public ElderexCoordinates2D geoPosition;
    public double heading = 0;
    private double calibrationPower;
    public double rssiValue = 0;
    /**
     * Defaults to an empty string rather than null, so equals can call macAddress.equals for
     * beacons built by the positional constructor.
     */
    public String macAddress = "";
    public String proximityUuid = "";
    public String beaconName = "";
    /**
     * -1 here and in accuracyValue marks a beacon that has no scan reading.
     */
    public int crc16Value = -1;
    public double accuracyValue = -1;

    public Date lastSeen = null;

    /**
     * Leaves the scan fields at their defaults: RSSI 0, MAC and UUID empty, CRC and accuracy -1.
     */
    public ElderexBeacon(int major, int minor, double posX, double posY, double calibration) {
        this.majorValue = major;
        this.minorValue = minor;
        this.positionPoint = new ElderexPoint(posX, posY);

        this.calibrationPower = calibration;
    }

    /**
     * positionPoint stays null, and equals treats two position-less beacons as matching on
     * position.
     */
    public ElderexBeacon(int major, int minor, String proximityUUID, String name, int crc16, double accuracy, double rssi, String mac){
        this.majorValue = major;
        this.minorValue = minor;
        this.proximityUuid = proximityUUID;
        this.beaconName = name;
        this.crc16Value = crc16;
        this.accuracyValue = accuracy;
        this.rssiValue = rssi;
        this.macAddress = mac;
    }

    /**
     * Position and geographic objects are assigned by reference, so the copy and its source share
     * them.
     */
    public ElderexBeacon(ElderexBeacon clone){
        this.majorValue = clone.major();
        this.minorValue = clone.minor();
        this.proximityUuid = clone.proximityUUID();
        this.beaconName = clone.name();
        this.crc16Value = clone.crc16();
        this.accuracyValue = clone.accuracy();
        this.rssiValue = clone.rssi();
        this.macAddress = clone.mac();
        this.positionPoint = clone.position();
        this.geoPosition = clone.geographicalPosition();
        this.heading = clone.heading;
        this.calibrationPower = clone.calibrationPower;
    }

    @Override
    public int minor() {
        return this.minorValue;
    }

    @Override
    public int major() {
        return majorValue;
    }

    @Override
    public ElderexPoint position() {
        return this.positionPoint;
    }

    @Override
    public ElderexCoordinates2D geographicalPosition() {
        return geoPosition;
    }

    @Override
    public double rssi() {
        return this.rssiValue;
    }

    @Override
    public int crc16() {
        return crc16Value;
    }

    @Override
    public String proximityUUID() {
        return proximityUuid;
    }

    @Override
    public String name() {
        return beaconName;
    }

    @Override
    public double accuracy() {
        return accuracyValue;
    }

    @Override
    public String mac() {
        return macAddress;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // compares major, minor, position and MAC address
        ElderexBeacon other = (ElderexBeacon) obj;
        if (this.majorValue!= other.majorValue) {
            return false;
        }
        if (this.minorValue!= other.minorValue) {
            return false;
        }
        // Coordinates are compared exactly by value, so positions that differ only by rounding
        // count as different beacons. Scanned beacons have no position, and two of them match.
        if (this.positionPoint == null || other.positionPoint == null) {
            if (this.positionPoint != other.positionPoint) {
                return false;
            }
        } else if (!this.positionPoint.x().equals(other.positionPoint.x()) || !this.positionPoint.y().equals(other.positionPoint.y())) {
            return false;
        }
        // Checked last: two scanned beacons with major 1, minor 2 and no position are still
        // unequal if one MAC is "" and the other "AA".
        if(!this.macAddress.equals(other.macAddress)){
            return false;
        }
        return true;
    }

    /**
     * Made from major and minor, which equal beacons share.
     */
    @Override
    public int hashCode() {
        // Example: major 1, minor 2 gives 31 + 2 = 33, and major 0, minor 33 also gives 33; such
        // collisions are allowed because equals decides.
        return 31 * this.majorValue + this.minorValue;
    }
}
