package ru.zendavex.testing;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import ru.zendavex.app.LPApplication;
import ru.zendavex.utill.Settings;
import standin.api.ApiServer;
import standin.signal.SignalServer;

/**
 * The app as the tests (and the start command) launch it: the stand-in API and signalling servers
 * run on loopback, and the app is pointed at the API server by its own saved base-URL setting
 * before LPApplication.onCreate reads it.
 */
public class TestApp extends LPApplication {

    private static ApiServer api;
    private static SignalServer signal;

    public static synchronized ApiServer api() {
        if (api == null) {
            try {
                signal = new SignalServer(0);
                signal.startAndWait();
                api = new ApiServer();
                api.start();
                api.setSignalUrl(signal.getUrl());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return api;
    }

    public static SignalServer signal() {
        api();
        return signal;
    }

    @Override
    public void onCreate() {
        // Robolectric keeps static fields from test to test, while each test starts a new
        // application: begin as a new process would.
        setStatic("instance", this);
        setStatic("isOnCreated", false);
        // On a device FirebaseInitProvider does this before Application.onCreate.
        FirebaseApp.initializeApp(this);
        Settings.setLastBaseUrl(api().getBaseUrl());
        super.onCreate();
    }

    private static void setStatic(String name, Object value) {
        try {
            Field field = LPApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
