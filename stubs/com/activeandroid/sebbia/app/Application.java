/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.app;

import com.activeandroid.sebbia.ActiveAndroid;

/**
 * Application base that opens the database in onCreate and closes it in onTerminate. Tables are
 * created when their model class is first used (see Cache), so they exist before any query.
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        ActiveAndroid.dispose();
        super.onTerminate();
    }
}
