package ru.zendavex.backend.listener;

import android.location.Location;

/**
 * Receives the fixes and the on/off state of GeoLocationService.
 */
public interface OnLocationUpdateListener {

    void onLocationUpdate(Location location);

    /**
     * @param enabled whether the device's location settings allow updates
     */
    void onLocationStateChanged(boolean enabled);
}
