/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics.Logger), written
 * from the app's caller (LPApplication): the log level of the analytics stand-in.
 */
package com.google.android.gms.analytics;

public class Logger {
    /** At VERBOSE the stand-in Tracker logs each dropped hit. */
    public static final int VERBOSE = 0;

    private int logLevel = 1;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
