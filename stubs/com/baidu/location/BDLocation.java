package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: a longitude and latitude,
 * Double.MIN_VALUE for both when no location is known.
 */
public class BDLocation {
    private final double longitude;
    private final double latitude;

    public BDLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
