package com.elderex.indoorlocation;

import java.util.List;

/**
 * Callback target for location results. Closest beacon, zone and navigable point changes all
 * arrive as ElderexPositionUpdate.
 */
public interface ElderexIndoorLocationDelegate {

  void positionChanged(ElderexPositionUpdate estimatedPositionUpdate);

  void closestBeaconChanged(ElderexPositionUpdate closestBeaconUpdate);

  void closestZoneChanged(ElderexPositionUpdate closestZoneUpdate);

  void zonesChanged(List<ElderexZone> positionZones);

  void closestNavigablePointChanged(ElderexPositionUpdate closestNavigablePointUpdate);

  void beaconsUpdated(List<ElderexBeacon> beaconsList);

  void startSucceed();

  void startFailed();
}
