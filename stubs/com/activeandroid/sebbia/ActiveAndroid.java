/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia;

import android.content.Context;

import com.activeandroid.sebbia.util.Log;

/**
 * Entry point: opens and closes the database kept by Cache.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
        Log.d("ActiveAndroid initialized");
    }

    public static void dispose() {
        Cache.dispose();
    }

    public static void setLoggingEnabled(boolean enabled) {
        Log.setEnabled(enabled);
    }
}
