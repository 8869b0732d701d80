/*
 * Stand-in for the beacon-scanning library and the Bluetooth radio: that library is not in this
 * repository and no registry serves it. Only the members the SDK calls are here.
 */
package com.elderex.beacon;

/**
 * Thrown when the device has no Bluetooth LE.
 */
public class BleNotAvailableException extends RuntimeException {

    public BleNotAvailableException(String message) {
        super(message);
    }
}
