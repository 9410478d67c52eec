package ru.zendavex.start;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.chance.dating.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPCookieManager;

/**
 * What the start, sign-in, registration, push and dev-menu tests share: unique logins, following
 * the activities the app starts, and removing the accounts registered on this device (every test
 * runs on the same device id against the one server of the JVM).
 */
abstract class StartFlow extends AppTest {

    static final String PASSWORD = "secret1";
    private static int seq;

    /** A login of at most 17 characters, unique within the JVM. */
    static String login(String prefix) {
        return "st" + prefix + (System.nanoTime() / 1000 % 100000) + (seq++);
    }

    @Before
    public void startAsANewProcess() throws Exception {
        // The cookie manager is a static singleton: Robolectric keeps it from the previous test,
        // while a new process would start with only the (here empty) stored cookies.
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        removeDeviceAccounts();
    }

    @After
    public void clearDeviceAccountsAfter() throws Exception {
        removeDeviceAccounts();
    }

    /** The device id the app sends (md5 of ANDROID_ID and the link scheme), once computed. */
    static String deviceId() {
        waitFor("the device id", () -> LPApplication.android_id_md5 != null);
        return LPApplication.android_id_md5;
    }

    /** Deletes every account the server keeps for this device. */
    static void removeDeviceAccounts() throws Exception {
        String device = deviceId();
        for (int i = 0; i < 10; i++) {
            ApiClient client = new ApiClient();
            if (client.call("login", "iphonecrc", device).optInt("errno") != 0) {
                return;
            }
            client.call("delete_account");
        }
    }

    /** Registers an account of this device on the server (as another install would) and returns its login. */
    static String registerDeviceAccount(String name) throws Exception {
        ApiClient client = new ApiClient();
        client.call("api_token", "iphonecrc", deviceId());
        JSONObject answer = client.call("register", "name", name, "sex", 1, "birthday", "1/1/1995", "city", 4400,
                "time", System.currentTimeMillis() / 1000, "iphonecrc", deviceId());
        if (answer.optInt("errno") != 0) {
            fail("device account: " + answer);
        }
        return answer.getString("login");
    }

    /** Waits until the app starts an activity of this class and returns its intent; others started meanwhile are dropped. */
    static Intent started(Class<? extends Activity> cls) {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " to be started", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Drops the record of activities started so far. */
    static void forgetStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Creates, starts and resumes the activity the intent names. */
    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        leavePermissionRequestsUnanswered(controller.get());
        idle(300);
        return controller;
    }

    /** The app shows its toasts from a background task: waits for this one. */
    static void waitForToast(String text) {
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the profile screen of the user with this name on top of the home screen. */
    static void waitForProfileOf(String name) {
        waitFor("the profile of " + name, () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && UserHomeActivity.fragment.getView() != null
                && ((TextView) UserHomeActivity.fragment.getView().findViewById(R.id.profile_header_name)).getText().toString().contains(name));
    }

    /** Starts the app at its launcher screen. */
    static SplashActivity splash() {
        forgetStarted();
        return launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).get();
    }

    static void waitForButtons(SplashActivity splash) {
        waitFor("the login and registration buttons", () -> splash.findViewById(R.id.login_btn).getVisibility() == View.VISIBLE);
    }

    /** Signs in as LoginMainActivity does, runs the splash screen and returns the home screen's controller. */
    static ActivityController<UserHomeActivity> home(String login, String password) {
        if (!LPApplication.getInstance().getAccountService().authUser(login, password, false, false, false, null, null).ok) {
            fail("sign-in of " + login + " failed");
        }
        splash();
        ActivityController<UserHomeActivity> home = launch(UserHomeActivity.class, started(UserHomeActivity.class));
        idle(1000);
        return home;
    }
}
