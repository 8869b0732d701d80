/*
 * Pairs one point's geographic coordinates with its planar position, so two such anchors let
 * GeoTransform relate the two spaces.
 */
package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

public final class GeoAnchor {
    public ElderexCoordinates2D geo;
    ElderexPoint planar;

    public GeoAnchor(ElderexCoordinates2D geo, ElderexPoint planar) {
        this.geo = geo;
        this.planar = planar;
    }
}
