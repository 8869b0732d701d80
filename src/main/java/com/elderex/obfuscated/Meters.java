package com.elderex.obfuscated;

/**
 * Wrapper for a distance value in meters.
 */
public final class Meters {
    /**
     * Public and mutable. Nothing checks that it is finite or non-negative.
     */
    public double value;

    public Meters(double value) {
        this.value = value;
    }
}
