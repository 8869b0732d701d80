package com.elderex.obfuscated;

public final class GyroVector {
    /*
     * values taken from the rotation vector sensor event (x, y and z components)
     */
    private float x;
    private float y;
    private float z;

    /**
     * Copies only the first three values. Extra elements, such as a rotation vector's optional
     * scalar part, are dropped.
     */
    @SuppressWarnings("unused")
    public GyroVector(float[] sensorData) {
        this.x =  sensorData[0];
        this.y =  sensorData[1];
        this.z = sensorData[2];
    }
}
