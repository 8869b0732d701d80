/*
 * Holds the two geographic anchors that GeoTransform needs to fit planar coordinates to geography.
 */
package com.elderex.obfuscated;

public final class AnchorPair {
    public GeoAnchor first;
    public GeoAnchor second;

    public AnchorPair(GeoAnchor geoAnchor0, GeoAnchor geoAnchor1) {
        this.first = geoAnchor0;
        this.second = geoAnchor1;
    }
}
