package com.elderex.obfuscated;

/**
 * Immutable vector which is a sample from the gravity sensor.
 */
public final class GravityVector {
    final float x;
    final float y;
    final float z;

    /**
     * Needs at least three values in x, y, z order. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("unused")
    public GravityVector(float[] sensorData) {
        this.x =  sensorData[0];
        this.y =  sensorData[1];
        this.z = sensorData[2];
    }
}
