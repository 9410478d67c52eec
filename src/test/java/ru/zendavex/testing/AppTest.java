package ru.zendavex.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Base of the tests that run the app: Robolectric with {@link TestApp}, and a wait that lets the
 * main looper, its delayed messages and the app's background threads move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public abstract class AppTest {

    private static ServiceController<LongPollingClientService> longPolling;

    /** Runs the main looper (100 ms of its clock at a time) until the condition holds, at most 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception ignored) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Signs the account in as LoginMainActivity does, starts the app at SplashActivity and returns
     * the home screen it opens.
     */
    public static UserHomeActivity openHome(String login, String password) {
        if (!LPApplication.getInstance().getAccountService().authUser(login, password, false, false, false, null, null).ok) {
            fail("sign-in of " + login + " failed");
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to open the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        UserHomeActivity activity = Robolectric.buildActivity(UserHomeActivity.class, home).setup().get();
        idle(1000);
        return activity;
    }

    /**
     * Robolectric records the services an app starts but doesn't run them: creates the
     * long-polling service the home screen started, as Android would. It stops after the test.
     */
    public static void startLongPolling() {
        Intent[] started = new Intent[1];
        waitFor("the start of the long-polling service", () -> {
            Intent next = shadowOf(LPApplication.getInstance()).getNextStartedService();
            if (next != null && LongPollingClientService.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        longPolling = Robolectric.buildService(LongPollingClientService.class, started[0]).create().startCommand(0, 1);
    }

    @After
    public void stopLongPolling() {
        if (longPolling != null) {
            longPolling.destroy();
            longPolling = null;
        }
    }

    /** Lets the app run for the given time of the main looper's clock. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
