package ru.zendavex.testing;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPCookieManager;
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
        setStatic(LPApplication.class, "instance", this);
        setStatic(LPApplication.class, "isOnCreated", false);
        setStatic(LPApplication.class, "okHttpClient", null);
        setStatic(LPCookieManager.class, "instance", null);
        setStatic(UserHomeActivity.class, "instance", null);
        UserHomeActivity.fragment = null;
        UserHomeActivity.currentInflatedRoot = null;
        UserHomeActivity.newmess = UserHomeActivity.newviews = UserHomeActivity.newsymp = UserHomeActivity.newgeochatmess = 0;
        // On a device FirebaseInitProvider does this before Application.onCreate.
        FirebaseApp.initializeApp(this);
        Settings.setLastBaseUrl(api().getBaseUrl());
        super.onCreate();
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
