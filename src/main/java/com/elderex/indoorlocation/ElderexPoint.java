/*
 * Holds an x and y pair of boxed Doubles set once in the constructor; neither is checked for null.
 */
package com.elderex.indoorlocation;

public class ElderexPoint {
    private Double x;
    private Double y;

    public ElderexPoint(Double x, Double y) {
        this.x = x;
        this.y = y;
    }

    public Double x() {
        return this.x;
    }

    public Double y() {
        return this.y;
    }

}
