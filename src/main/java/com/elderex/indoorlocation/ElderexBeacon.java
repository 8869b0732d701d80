/*
 * Read-only view of one detected beacon: its map and geographic positions, identifiers and signal
 * readings.
 */
package com.elderex.indoorlocation;

public interface ElderexBeacon {

  ElderexPoint position();

  ElderexCoordinates2D geographicalPosition();

  int major();

  int minor();

  double rssi();

  int crc16();

  String proximityUUID();

  String name();

  double accuracy();

  String mac();
}
