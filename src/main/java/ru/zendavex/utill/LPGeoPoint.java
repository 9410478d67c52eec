package ru.zendavex.utill;

import android.location.Location;

/**
 * A location in the whole-number form the server takes: x is the longitude and y the latitude,
 * in millionths of a degree, shifted by 180 and 90 degrees so both are positive. (0, 0) means no
 * location.
 */
public class LPGeoPoint {
    private static final double MICRO = 1000000d;

    private long x;
    private long y;

    /**
     * Takes the point from the location; null resets it to (0, 0).
     */
    public void setNewLocation(Location location) {
        if (location == null) {
            x = 0;
            y = 0;
            return;
        }
        x = Math.round((location.getLongitude() + 180d) * MICRO);
        y = Math.round((location.getLatitude() + 90d) * MICRO);
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }
}
