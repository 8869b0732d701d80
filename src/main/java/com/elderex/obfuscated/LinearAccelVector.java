package com.elderex.obfuscated;

/**
 * Immutable Vector whichs is a sample from an accelerometer.
 * (Without gravity)
 */
public final class LinearAccelVector {
    /*
     * values taken from the linear accelerometer sensor event
     * x => linear acceleration param x; applied force on the device's local X axis
     * y => linear acceleration param y; applied force on the device's local Y axis
     * z => linear acceleration param z; applied force on the device's local Z axis
     */
    private float x;
    private float y;
    private float z;

    /**
     * Needs at least three values in x, y, z order, in m/s². A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("unused")
    public LinearAccelVector(float[] sensorData) {
        this.x =  sensorData[0];
        this.y =  sensorData[1];
        this.z = sensorData[2];
    }
}
