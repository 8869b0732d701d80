/*
 * Holds a snapshot of one location result: the estimated and smoothed positions, the nearest
 * navigable point, the closest beacon and the closest zone. Every field is set once in the
 * constructor and only read through getters, so one object can be handed to several delegate
 * callbacks.
 */
package com.elderex.indoorlocation;

public class ElderexPositionUpdate {
    private ElderexPoint estimatedPosition;
    /**
     * Kept apart from the estimated position, so a caller can choose the raw or the smoothed
     * value.
     */
    private ElderexPoint smoothedPosition;
    private ElderexPoint closestNavigablePoint;
    private ElderexBeacon closestBeacon;
    private ElderexZone closestZone;

    public ElderexPositionUpdate(ElderexPoint estimatedPosition, ElderexPoint smoothedPosition, ElderexPoint closestNavigablePoint,
                               ElderexBeacon closestBeacon, ElderexZone closestZone) {
        this.estimatedPosition = estimatedPosition;
        this.smoothedPosition = smoothedPosition;
        this.closestNavigablePoint = closestNavigablePoint;
        this.closestBeacon = closestBeacon;
        this.closestZone = closestZone;
    }

    public ElderexPoint getEstimatedPosition() {
        return estimatedPosition;
    }

    public ElderexPoint getSmoothedPosition() {
        return smoothedPosition;
    }

    public ElderexPoint getClosestNavigablePoint() {
        return closestNavigablePoint;
    }

    public ElderexBeacon getClosestBeacon() {
        return closestBeacon;
    }

    public ElderexZone getClosestZone() {
        return closestZone;
    }

}
