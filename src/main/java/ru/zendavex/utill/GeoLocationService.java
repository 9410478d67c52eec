/*
 * Tracks the device location through Google Play Services' fused location provider and passes it
 * to registered listeners and to the server. The constructor builds a balanced-power request and
 * starts connecting the client. onConnected then publishes the provider's last location.
 * startLocationUpdates subscribes this object, so onLocationChanged receives later fixes on a
 * dedicated looper thread. Each fix is saved through Settings and handed to every listener. When
 * the user allows sending location, updateLocationOnServer uploads it, skipping points equal to
 * the last upload stored for that login. The listener map is static, so all instances share it.
 */
package ru.zendavex.utill;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.AbstractMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.listener.OnLocationUpdateListener;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;

public class GeoLocationService implements
        GoogleApiClient.ConnectionCallbacks, LocationListener {

    private static final String TAG = "GeoLocationService";
    /**
     * In milliseconds, 1000 * 60 * 5 = 300 000, i.e. five minutes. The fastest interval set from
     * it is half of that, 150 000 ms.
     */
    private static final int UPDATE_MIN_TIME = 1000 * 60 * 5;
    /**
     * Metres the device must move before the provider reports a new fix.
     */
    private static final int UPDATE_MIN_DISTANCE = 50;
    /**
     * Request code passed to startResolutionForResult; the activity receives the settings dialog's
     * outcome under this code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 16999;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Latest fix from connect or from updates. It is cleared when the settings check reports
     * location unavailable, which makes hasLastLocation false.
     */
    private Location lastKnownLocation;

    private SharedPreferences preference;

    private boolean isLocationServicesEnabled = false;
    /**
     * Written only by the asynchronous settings check; stays false until that check reports
     * SUCCESS.
     */
    private boolean isGeoLocationServiceEnabled = false;

    /**
     * Non-null while an upload is in flight. updateLocationOnServer returns early during that
     * time, so at most one upload per instance runs at once.
     */
    private LPAsyncTask<Long, Void, LPResponse> updateTask;

    /**
     * Looper of the thread currently receiving updates. It is volatile because it is written on
     * that thread and read by stopLocationUpdates and by later start threads.
     */
    private volatile Looper updatesLooper;
    /**
     * Used as a concurrent set. Keys equal values, so adding a listener twice keeps one entry.
     * Iterating while listeners are added or removed does not throw.
     */
    private static ConcurrentHashMap<OnLocationUpdateListener, OnLocationUpdateListener> listeners = new ConcurrentHashMap<>();



    public GeoLocationService() {
        preference = LPApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_MIN_TIME);
        locationRequest.setFastestInterval(UPDATE_MIN_TIME / 2);
        locationRequest.setSmallestDisplacement(UPDATE_MIN_DISTANCE);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);


        googleApiClient = new GoogleApiClient.Builder(LPApplication.getInstance())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once and onConnected runs later. Until then, isConnected is false
        // and lastKnownLocation stays null.
        googleApiClient.connect();
    }



    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Requires both fine and coarse permission to be granted already. Without them, nothing is
        // published on connect and this method makes no further attempt.
        if (!checkPermission())
            return;

        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        Log.v("TEST", "connected! mLastLocation:" + mLastLocation + " hasLastLocation():" + hasLastLocation());
        if (mLastLocation != null) {
            lastKnownLocation = mLastLocation;
            Settings.setLastLocation(lastKnownLocation);
            Log.v("TEST", "has last location on connect lat:" + lastKnownLocation.getLatitude() +
                    " lng:" + lastKnownLocation.getLongitude());
            for (OnLocationUpdateListener listener : ((AbstractMap<OnLocationUpdateListener, OnLocationUpdateListener>) listeners).keySet()) {
                listener.onLocationUpdate(lastKnownLocation);
            }

            if (Settings.getSendUserLocationPermissionIsEnabled()) {
                updateLocationOnServer();
            }
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored and published without filtering; the interval and distance limits are left to the
        // request settings.
        Settings.setLastLocation(location);
        Log.v("TEST", "onLocationChanged " + location.toString() + " location getLatitude:" + location.getLatitude() + " location getLongitude:" + location.getLongitude());
        lastKnownLocation = location;
        if (Settings.getSendUserLocationPermissionIsEnabled()) {
            updateLocationOnServer();
        }
        for (OnLocationUpdateListener listener : ((AbstractMap<OnLocationUpdateListener, OnLocationUpdateListener>) listeners).keySet()) {
            listener.onLocationUpdate(location);
        }
    }


    /**
     * Reverse-geocodes to at most one address and returns {country, city} in that order. Both
     * slots stay null when no address is found or the lookup throws, including for a null
     * location. Geocoder.getFromLocation is synchronous, so the calling thread waits for the
     * answer.
     */
    public String[] getCeoCodingData(Location location) {
        String result[] = new String[2];
        Geocoder gcd = new Geocoder(LPApplication.getInstance(), LPApplication.currentLocale);
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                Log.v("TEST", "addresses.get(0):" + addresses.get(0).toString());
                String city = addresses.get(0).getLocality();
                String country = addresses.get(0).getCountryName();
                result[0] = country;
                result[1] = city;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    public void startLocationUpdates() {
        // The update request needs a thread with a Looper; callbacks are delivered on this
        // thread's looper, kept alive by Looper.loop() until that looper is quit.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Handler() and requestLocationUpdates without a looper argument both bind to this
                // thread's looper, so it has to be prepared first.
                Looper.prepare();
                if (googleApiClient.isConnected()) {
                    // The thread of an earlier start ends; this request replaces its updates.
                    Looper previousLooper = updatesLooper;
                    updatesLooper = Looper.myLooper();
                    if (previousLooper != null) {
                        previousLooper.quit();
                    }
                    // Posting defers the request until Looper.loop is running, on the thread whose
                    // looper will deliver onLocationChanged.
                    new Handler().post(new Runnable() {
                        public void run() {
                            if (!checkPermission()) {
                                return;
                            }
                            Log.v("TEST", "onLocationChanged START");
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, GeoLocationService.this);
                        }
                    });
                } else {
                    // Client not connected yet, retry in a second
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Each retry ends this thread and starts a new one through startLocationUpdates.
                            Looper.myLooper().quit();
                            startLocationUpdates();
                        }
                    }, 1000);
                }
                // Blocks until this looper is quit, either by a later start, by
                // stopLocationUpdates or by the retry above.
                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * While the client is not connected, retries on the main looper every 1000 ms. Once connected,
     * it removes this object's updates and quits the update thread. Clearing updatesLooper leaves
     * the next start no earlier looper to quit.
     */
    public void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            Log.v("TEST", "onLocationChanged STOP");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            if (updatesLooper != null) {
                updatesLooper.quit();
                updatesLooper = null;
            }
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopLocationUpdates();
                }
            }, 1000);
        }
    }

    /**
     * Uploads lastKnownLocation as the long x/y pair from LPGeoPoint only when no upload is
     * running, a user is logged in, the application status is at least 2 and the pair differs from
     * the one stored for that login. Example: stored (100, 200) and new (100, 200) returns without
     * a request, while new (101, 200) uploads. A login with nothing stored reads as (0, 0).
     */
    public void updateLocationOnServer() {
        if (updateTask != null)
            return;

        LPGeoPoint minimumLPGeoPoint = new LPGeoPoint();
        minimumLPGeoPoint.setNewLocation(lastKnownLocation);

        User user = LPApplication.getInstance().getAccountService().getUser();
        boolean locationChanged = false;
        if (user != null) {
            long oldLocationX = preference.getLong(user.login + "_location_x", 0);
            long oldLocationY = preference.getLong(user.login + "_location_y", 0);
            locationChanged = !(oldLocationX == minimumLPGeoPoint.getX() && oldLocationY == minimumLPGeoPoint.getY());
        }

        if (LPApplication.getInstance().getApplicationStatus() < 2 || !locationChanged)
            return;

        updateTask = new LPAsyncTask<Long, Void, LPResponse>(null) {
            private Long x;
            private Long y;

            @Override
            protected LPResponse doInBackground(Long... params) {
                // Keeping the sent values lets onPostExecute store exactly the pair the server
                // accepted, even if lastKnownLocation has changed meanwhile.
                x = params[0];
                y = params[1];
                return LPApplication.getInstance().getAccountService().updateLocation(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(LPResponse res) {
                super.onPostExecute(res);
                if (!res.ok && res.strErr != null && res.strErr.length() > 0) {
                }
                // Saved only on success, so after a failed upload the old pair remains and the
                // same point is sent again on the next fix.
                if (res.ok) {
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putLong(user.login + "_location_x", x);
                    editor.putLong(user.login + "_location_y", y);
                    editor.apply();
                }
                // Clearing the task here and in onCancelled reopens the early-return guard at the
                // top of updateLocationOnServer.
                updateTask = null;
            }

            @Override
            protected void onCancelled(LPResponse res) {
                super.onCancelled(res);
                updateTask = null;
            }
        };
        updateTask.executeInThreadPool(minimumLPGeoPoint.getX(), minimumLPGeoPoint.getY());

    }


    /**
     * Recomputed from lastKnownLocation on each call rather than cached; getLastY does the same
     * for the other coordinate.
     */
    public long getLastX() {
        LPGeoPoint geoPoint = new LPGeoPoint();
        geoPoint.setNewLocation(lastKnownLocation);
        return geoPoint.getX();
    }

    public long getLastY() {
        LPGeoPoint geoPoint = new LPGeoPoint();
        geoPoint.setNewLocation(lastKnownLocation);
        return geoPoint.getY();
    }


    /**
     * Returns false at once, because the settings check is asynchronous. Its outcome arrives later
     * through isGeoLocationServiceEnabled and each listener's onLocationStateChanged. SUCCESS
     * enables the flag. RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE disable it and drop
     * the last location. Any other code leaves the flag unchanged but still notifies listeners.
     */
    public boolean checkIsLocationServicesEnabled(final Activity activity, final boolean showSettings) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates locationSettingsStates =
                        result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        isGeoLocationServiceEnabled = true;
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        try {
                            // With showSettings, the system dialog is shown over the activity. If
                            // its intent cannot be sent, the error is ignored and the state stays
                            // disabled.
                            if (showSettings)
                                status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        isGeoLocationServiceEnabled = false;
                        lastKnownLocation = null;
                        break;

                }

                Log.v("TEST", "listener:" + listeners.size());
                for (OnLocationUpdateListener listener : ((AbstractMap<OnLocationUpdateListener, OnLocationUpdateListener>) listeners).keySet()) {
                    listener.onLocationStateChanged(isGeoLocationServiceEnabled);
                }

                if (locationSettingsStates == null) return;
                Log.v("TEST", "connected:LocationSettingsStates:isGpsPresent:" + locationSettingsStates.isGpsPresent() +
                        " isGpsUsable:" + locationSettingsStates.isGpsUsable() +
                        " isNetworkLocationPresent:" + locationSettingsStates.isNetworkLocationPresent() +
                        " isNetworkLocationUsable:" + locationSettingsStates.isNetworkLocationUsable() +
                        " isLocationPresent:" + locationSettingsStates.isLocationPresent() +
                        " isLocationUsable:" + locationSettingsStates.isLocationUsable());
                if (locationSettingsStates.isGpsPresent() && locationSettingsStates.isGpsUsable()) {
                } else {
                    if (locationSettingsStates.isNetworkLocationPresent()) {
                        if (locationSettingsStates.isNetworkLocationUsable()) {
                        }
                    }
                }
            }
        });
        return false;
    }

    public boolean hasLastLocation() {
        return lastKnownLocation != null;
    }

    /**
     * Runs the same check, always offering the system settings dialog when a resolution is
     * possible.
     */
    public void requestEnablingGeolocation(Activity activity) {
        checkIsLocationServicesEnabled(activity, true);
    }

    /**
     * Registration is static, so a listener receives callbacks from every instance until it is
     * removed.
     */
    public static void addLocationUpdateListener(OnLocationUpdateListener listener) {
        listeners.put(listener, listener);
    }

    public static void removeLocationUpdateListener(OnLocationUpdateListener listener) {
        listeners.remove(listener);
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean isGeoLocationServiceEnabled() {
        return isGeoLocationServiceEnabled;
    }


    /**
     * True only if both permissions are granted; this checks them and never requests them.
     */
    public boolean checkPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, 8001) &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 8002);
    }

    /**
     * Checks against the application context, so it needs no Activity.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        int permissionCheck = ContextCompat.checkSelfPermission(LPApplication.getInstance(), permission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

}
