/*
 * Represents a named zone with an id, tags and a PointSeries outline, and measures points against
 * that outline. distanceToPoint takes the shortest distance from a point to any side, then asks
 * containsPoint whether the point lies inside and negates the result if so. containsPoint counts
 * how many sides a horizontal ray from the point crosses, using the series' x and y lists. equals
 * and hashCode look only at id and name, so the outline and tags do not affect identity.
 */
package com.elderex.indoorlocation.implementation;

import com.elderex.indoorlocation.ElderexPoint;
import com.elderex.obfuscated.MapJsonParser;
import com.elderex.obfuscated.PointSeries;

import java.util.ArrayList;
import java.util.List;

public class ElderexZone implements com.elderex.indoorlocation.ElderexZone {

    private int zoneId;
    private String zoneName;
    private List<String> zoneTags;
    /**
     * Supplies the vertex list, its x and y value lists, and a label; a "polygon" label makes
     * containsPoint count the closing side.
     */
    private PointSeries shape;

    public ElderexZone(int id, String name, ArrayList tags, PointSeries shape){
        this.zoneId = id;
        this.zoneName = name;
        // The tag list is stored as passed in, not copied.
        this.zoneTags = tags;
        this.shape = shape;
    }

    public ElderexZone(ElderexZone clone){
        this.zoneId = clone.id();
        this.zoneName = clone.name();
        this.zoneTags = clone.tags();
        // The copy shares the tag list and the outline with its source.
        this.shape = clone.shape;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        // compares name and id only
        ElderexZone other = (ElderexZone) obj;
        // Zones with the same name and id are equal even when their outlines differ.
        if (!this.zoneName.equals(other.zoneName)) {
            return false;
        }
        if (this.zoneId != other.zoneId) {
            return false;
        }
        return true;
    }

    /**
     * Made from name and id, which equal zones share.
     */
    @Override
    public int hashCode() {
        // Example: id 3, name "A" gives 31 * 3 + 65 = 158.
        return 31 * this.zoneId + this.zoneName.hashCode();
    }

    @Override
    public List<ElderexPoint> coordinates() {
        // Returns the outline's own list, so changes to it change this zone.
        return shape.points;
    }

    @Override
    public int id() {
        return zoneId;
    }

    @Override
    public String name() {
        return zoneName;
    }

    @Override
    public List<String> tags() {
        return zoneTags;
    }

    /**
     * Function calculates shortest distance from the point position to the polygon.
     * Method returns negative value in case the zone contains the point.
     */
    @Override
    public Double distanceToPoint(ElderexPoint point) {
        // Stays null when the list is empty or every side is skipped, and then the method returns
        // null.
        Double minDistance = null;
        List<ElderexPoint> points = shape.points;

        // Every side is measured, from each vertex to the next, the closing side included.
        for (int i = 0; i < points.size(); i++) {
            ElderexPoint vertex = points.get(i);
            // The modulo wraps the last vertex back to the first, so this method always measures
            // the closing side, unlike containsPoint for non-polygon labels.
            ElderexPoint nextVertex = points.get((i + 1) % points.size());

            if(!vertex.equals(nextVertex)) {
                Double distance;
                Double disX, disY, t;

                disX = nextVertex.x() - vertex.x();
                disY = nextVertex.y() - vertex.y();
                // Guards the division below against a zero-length side.
                if ((disX == 0) && (disY == 0)) {
                    distance = MapJsonParser.distance(point, vertex);
                }
                else {
                    // t places the point's projection along the side: below 0 it falls before the
                    // start, above 1 past the end. Example: side (0,0) to (4,0) and point (2,3)
                    // give t = (2*4 + 3*0) / 16 = 0.5, so the distance is measured to (2,0).
                    t = ((point.x() - vertex.x()) * disX + (point.y() - vertex.y()) * disY) / (disX * disX + disY * disY);
                    if (t < 0){
                        distance = MapJsonParser.distance(point, vertex);
                    }
                    else if (t > 1){
                        distance = MapJsonParser.distance(point, nextVertex);
                    }
                    else{
                        distance = MapJsonParser.distance(point, new ElderexPoint(vertex.x() + t * disX, vertex.y() + t * disY));
                    }
                }

                if (minDistance == null) { // first distance to compare
                    minDistance = distance;
                }
                else { // find minimum distance
                    if (minDistance > distance) {
                        minDistance = distance;
                    }
                }
            }
        }

        if (minDistance != null) {
            if (containsPoint(point)) { // point is inside the polygon - returned value will be negative
                // A point inside the zone gets the negative of its distance to the nearest side.
                return 0 - minDistance;
            }
            else { // distance from the point to the polygon - positive value
                return minDistance;
            }
        }

        return null;
    }

    /**
     * Function checks if zone contains a point (ray casting over the zone's sides).
     */
    public final boolean containsPoint(ElderexPoint point){
        Boolean odd = false;
        List<Double> x = shape.xValues();
        List<Double> y = shape.yValues();

        Double xTemp = point.x();
        Double yTemp = point.y();

        // Labels other than "polygon" count one side fewer, so the last-to-first side is left out.
        int sides = (shape.label.equals("polygon")) ? shape.points.size() : shape.points.size() - 1;

        // j trails i, so the first side checked joins the last counted vertex to vertex 0.
        int j = sides - 1;
        for (int i = 0; i < sides; i++) {
            // Half-open test on y: a vertex lying exactly on the ray's line is counted for only
            // one of its two sides.
            if ((y.get(i) < yTemp && y.get(j) >= yTemp ) || (y.get(j) < yTemp && y.get(i) >= yTemp)) {
                // Sides entirely to the right of the point cannot be crossed by a ray running
                // left, so they are skipped.
                if (x.get(i) <= xTemp || x.get(j) <= xTemp) {
                    // Computes where the side meets the point's horizontal line and flips parity
                    // if that is left of the point. Example: square (0,0),(4,0),(4,4),(0,4)
                    // labelled "polygon" with point (2,2): only the side from (0,4) to (0,0)
                    // flips, crossing at x = 0, so the point is inside.
                    odd ^= (x.get(i) + (yTemp - y.get(i)) / (y.get(j) - y.get(i)) * (x.get(j) - x.get(i)) < xTemp);
                }
            }
            j = i;
        }

        return odd;
    }

}
