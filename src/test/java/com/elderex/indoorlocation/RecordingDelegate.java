/*
 * Records every SDK callback in arrival order, one list per callback kind, and counts start
 * results, so tests can poll fields such as succeeded == 1 or inspect the updates afterwards.
 */
package com.elderex.indoorlocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the SDK tells the app, by callback.
 */
final class RecordingDelegate implements ElderexIndoorLocationDelegate {
    final List<ElderexPositionUpdate> positions = new ArrayList<>();
    final List<ElderexPositionUpdate> closestBeacons = new ArrayList<>();
    final List<ElderexPositionUpdate> closestZones = new ArrayList<>();
    final List<List<ElderexZone>> zones = new ArrayList<>();
    final List<ElderexPositionUpdate> navigablePoints = new ArrayList<>();
    final List<List<ElderexBeacon>> beacons = new ArrayList<>();
    /**
     * Counts rather than flags, so a test can tell one start from several; ServiceTest expects 2
     * after two starts.
     */
    int succeeded;
    int failed;

    @Override
    public void positionChanged(ElderexPositionUpdate update) {
        positions.add(update);
    }

    @Override
    public void closestBeaconChanged(ElderexPositionUpdate update) {
        closestBeacons.add(update);
    }

    @Override
    public void closestZoneChanged(ElderexPositionUpdate update) {
        closestZones.add(update);
    }

    @Override
    public void zonesChanged(List<ElderexZone> positionZones) {
        zones.add(positionZones);
    }

    @Override
    public void closestNavigablePointChanged(ElderexPositionUpdate update) {
        navigablePoints.add(update);
    }

    @Override
    public void beaconsUpdated(List<ElderexBeacon> beaconsList) {
        beacons.add(beaconsList);
    }

    @Override
    public void startSucceed() {
        succeeded++;
    }

    @Override
    public void startFailed() {
        failed++;
    }
}
