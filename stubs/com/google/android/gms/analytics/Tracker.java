/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Tracker), written
 * from the app's caller (LPApplication). It keeps the parameters set on it and sends no hit.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4-standin";

    private final String trackingId;
    private final Logger logger;
    private final Map<String, String> params = new HashMap<String, String>();

    Tracker(String trackingId, Logger logger) {
        this.trackingId = trackingId;
        this.logger = logger;
    }

    /** Sets a parameter sent with every later hit, e.g. "&uid". */
    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Merges the hit with the tracker's parameters and drops it. */
    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<String, String>(params);
        merged.putAll(hit);
        merged.put("&tid", trackingId);
        if (logger.getLogLevel() == Logger.VERBOSE) {
            Log.v(TAG, "Hit not sent (no analytics service): " + merged);
        }
    }
}
