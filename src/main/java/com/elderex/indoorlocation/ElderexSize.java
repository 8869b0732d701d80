/*
 * Holds width and height as boxed Doubles that are set once and only read; ElderexMap reports its
 * size in this type.
 */
package com.elderex.indoorlocation;

public class ElderexSize {
    private Double width;
    private Double height;

    public ElderexSize(Double width, Double height) {
        this.width = width;
        this.height = height;
    }

    public Double width() {
        return this.width;
    }

    public Double height() {
        return this.height;
    }
}
