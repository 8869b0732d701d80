/*
 * Latitude and longitude pair that converts itself between radians and degrees in place, with a
 * flag tracking which unit the values are in now.
 */
package com.elderex.indoorlocation;

/**
 * This class represents an object with latitude and longitude
 */
public class ElderexCoordinates2D {
  private double latitude;
  private double longitude;
  /**
   * The two-argument constructor leaves this true, so values passed to it are taken as radians.
   */
  private boolean radians = true;

  public ElderexCoordinates2D(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public ElderexCoordinates2D(double latitude, double longitude, boolean radians) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.radians = radians;
  }

  public double latitude() {
    return latitude;
  }

  public double longitude() {
    return longitude;
  }

  /**
   * Changes this object and returns it rather than a copy; for example, a latitude of 180 degrees
   * becomes π. A second call does nothing because the flag is already set, and toDeg mirrors this.
   */
  public ElderexCoordinates2D toRadians() {
    if (!radians) {
      radians = true;
      latitude = latitude * Math.PI / 180;
      longitude = longitude * Math.PI / 180;
      return this;
    } else {
      return this;
    }
  }

  public ElderexCoordinates2D toDeg() {
    if (radians) {
      radians = false;
      latitude = latitude * 180 / Math.PI;
      longitude = longitude * 180 / Math.PI;
      return this;
    } else {
      return this;
    }
  }
}
