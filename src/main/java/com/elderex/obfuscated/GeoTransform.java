/*
 * Maps planar points onto spherical Mercator using two anchors, whose geographic coordinates are
 * read as radians. The constructor stretches planar y by scale, derives two perpendicular axes
 * whose length is planar units per meter, and keeps the planar and geographic midpoints.
 * toLocalPlane projects a point onto those axes to get meter offsets, then turns them into
 * Mercator units around the geographic midpoint. A null pair leaves the axes and midpoints null.
 */
package com.elderex.obfuscated;

import com.elderex.indoorlocation.ElderexCoordinates2D;
import com.elderex.indoorlocation.ElderexPoint;

public final class GeoTransform {

    /**
     * Each transform keeps the scale of its own anchors.
     */
    private double scale = 1.0;


    /**
     * Holds two axis offsets wrapped in Meters; toLocalPlane fills it with projections onto axisX
     * and axisY.
     */
    final class DistanceOffset {
        Meters xDistance;
        
        Meters yDistance;

        public DistanceOffset(double xDistance, double yDistance) {
            this.xDistance = new Meters(xDistance);
            this.yDistance = new Meters(yDistance);
        }
    }
    
    public final class Vec2 {
        public double x;
        
        public double y;

        public Vec2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }



    /**
     * Rotates counterclockwise by d radians with the standard 2×2 rotation, so (1, 0) turned by
     * π/2 gives about (0, 1).
     */
    private Vec2 rotate(Vec2 vec2, double d) {
        double cos = Math.cos(d);
        double sin = Math.sin(d);

        return new Vec2(cos * vec2.x - sin * vec2.y,
                        sin * vec2.x + cos * vec2.y);
    }

    /**
     * A geographic point whose Mercator projection is the midpoint of the two anchors'
     * projections.
     */
    private ElderexCoordinates2D origin;
    /**
     * The midpoint of the anchors' planar positions, with y already multiplied by scale.
     */
    private ElderexPoint center;
    /**
     * axisX turned a quarter turn counterclockwise, so it has the same length and is
     * perpendicular.
     */
    private Vec2 axisY;

    /**
     * Planar units per meter along the plane's image of the Mercator x direction.
     */
    public Vec2 axisX;

    public GeoTransform(AnchorPair anchorPair) {
        if(anchorPair != null){
            ElderexPoint coordsM0 = toMercator(anchorPair.first.geo);
            ElderexPoint coordsM1 = toMercator(anchorPair.second.geo);

            double pixelDistanceX = anchorPair.second.planar.x() - anchorPair.first.planar.x();
            double pixelDistanceY = anchorPair.second.planar.y() - anchorPair.first.planar.y();

            // The Mercator spans are absolute while the planar ones keep their sign, so scale
            // takes the sign of the planar differences.
            double mercatorDistanceX = Math.abs(coordsM1.x() - coordsM0.x());
            double mercatorDistanceY = Math.abs(coordsM1.y() - coordsM0.y());


            // Stretches planar y so the scaled anchor vector has the Mercator aspect ratio: planar
            // (100, 50) with Mercator spans (200, 200) gives 100·200 / (50·200) = 2, making the
            // vector (100, 100). Anchors with equal planar y or equal Mercator x make the divisor
            // zero.
            scale = (pixelDistanceX * mercatorDistanceY) / (pixelDistanceY * mercatorDistanceX);



            Vec2 vectorToScale = new Vec2(
                    anchorPair.second.planar.x() - anchorPair.first.planar.x(),
                    (anchorPair.second.planar.y()*scale) - (anchorPair.first.planar.y()*scale));
            // Rotates by minus the Mercator direction angle, taken with Mercator y negated; if the
            // plane is not rotated against that frame, the result lies on +x.
            Vec2 rotatedVector = rotate(vectorToScale, -Math.atan2(
                    -(coordsM1.y() - coordsM0.y()),
                    (coordsM1.x() - coordsM0.x())));

            // Dividing by the anchors' distance in meters gives a length in planar units per
            // meter; anchors at the same place make this infinite.
            double scaleToMeters =  1.0 / haversineDistance(anchorPair.first.geo,anchorPair.second.geo).value;

            this.axisX = new Vec2(
                    rotatedVector.x * scaleToMeters,
                    rotatedVector.y * scaleToMeters);

            this.axisY = rotate(this.axisX, 0.5 * Math.PI);
            // The midpoint is taken in Mercator and converted back, not averaged in latitude and
            // longitude.
            this.origin = toGeo(new ElderexPoint(
                    0.5 * (coordsM0.x() + coordsM1.x()),
                    0.5 * (coordsM0.y() + coordsM1.y())));


            // The anchor y values get the same scale that toLocalPlane applies to its input, so
            // center lies in the scaled plane.
            ElderexPoint transformedAnchorPoint0 = new ElderexPoint(anchorPair.first.planar.x(),anchorPair.first.planar.y() * scale);
            ElderexPoint transformedAnchorPoint1 = new ElderexPoint(anchorPair.second.planar.x(),anchorPair.second.planar.y() * scale);

            this.center = new ElderexPoint(0.5 * (transformedAnchorPoint0.x() + transformedAnchorPoint1.x()),
                    0.5 * (transformedAnchorPoint0.y() + transformedAnchorPoint1.y()));

        }
    }

    /**
     * Spherical Mercator with radius 6378137 m; inputs are radians, and a latitude of ±π/2 gives
     * an infinite y.
     */
    private static ElderexPoint toMercator(ElderexCoordinates2D coordinate){
        return new ElderexPoint(
                6378137.0 * coordinate.longitude(),
                6378137.0 * Math.log(Math.tan(0.25 * Math.PI + 0.5 * coordinate.latitude())));
    }

    /**
     * Inverts toMercator: the latitude comes from y and is passed first, the longitude from x,
     * both in radians.
     */
    public static ElderexCoordinates2D toGeo(ElderexPoint mercator){
        return new ElderexCoordinates2D(
                2.0 * Math.atan(Math.exp(mercator.y() / 6378137.0)) - 0.5 * Math.PI,
                mercator.x() / 6378137.0);
    }

    /**
     * Dividing each dot product by the axis's squared length turns planar units into meters. The
     * result is a Mercator point, not latitude and longitude. It needs a transform built from a
     * non-null pair.
     */
    public final ElderexPoint toLocalPlane(ElderexPoint elderexPoint) {

        // Input y is multiplied by the same scale used to build center and axisX.
        Vec2 vector = new Vec2(elderexPoint.x()-center.x(),
                               elderexPoint.y()*scale-center.y());
        DistanceOffset offset = new DistanceOffset(
                (vector.x * this.axisX.x + vector.y * this.axisX.y) / (this.axisX.x * this.axisX.x + this.axisX.y * this.axisX.y),
                (vector.x * this.axisY.x + vector.y * this.axisY.y) / (this.axisY.x * this.axisY.x + this.axisY.y * this.axisY.y));

        // 1/cosh(y/R) is cos(latitude) on the Mercator sphere of toMercator. At 60° it is 0.5, so
        // one offset unit becomes 2 Mercator units.
        double geoScale = 1.0 / Math.cosh(toMercator(this.origin).y() / 6378137.0);

        ElderexPoint coordM0 = toMercator(this.origin);

        // The second offset is subtracted to match the negated Mercator y used when axisX was
        // aligned.
        return new ElderexPoint(coordM0.x() + offset.xDistance.value / geoScale,
                              coordM0.y() - offset.yDistance.value / geoScale);
    }

    /**
     * Great-circle distance on a sphere of radius 6378137 m with inputs in radians; two equator
     * points 0.001 rad apart in longitude come out about 6378 m apart.
     */
    public static Meters haversineDistance(ElderexCoordinates2D coordinates, ElderexCoordinates2D coordinates2) {
        double dLat = coordinates2.latitude() - coordinates.latitude();
        double dLng = coordinates2.longitude() - coordinates.longitude();
        double sindLat = Math.sin(dLat / 2.0);
        double sindLng = Math.sin(dLng / 2.0);
        double a = sindLat * sindLat + Math.cos(coordinates.latitude()) * Math.cos(coordinates2.latitude()) * sindLng * sindLng;

        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return new Meters(6378137.0 * 2.0 * c);
    }
}
