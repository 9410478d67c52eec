package ru.zendavex.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Base of the tests that run the app: Robolectric with {@link TestApp}, and a wait that lets the
 * main looper, its delayed messages and the app's background threads move on. The main looper's
 * clock moves only once the app's background work in flight has ended, so that the app sees the
 * stand-in servers answer within the same time of its clock however busy the machine is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class,
        shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, AppTest.CountedAsyncTask.class})
public abstract class AppTest {

    private static ServiceController<LongPollingClientService> longPolling;
    private static ThreadPoolExecutor[] pools;

    /**
     * Counts the AsyncTasks from their hand-over to an executor to their end. The pools alone
     * can't tell: a task handed to one of their waiting threads counts as active only once that
     * thread has woken.
     */
    @Implements(AsyncTask.class)
    public static class CountedAsyncTask<Params, Progress, Result> extends ShadowPausedAsyncTask<Params, Progress, Result> {
        static final AtomicInteger running = new AtomicInteger();

        @Implementation
        @Override
        @SafeVarargs
        protected final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
            return super.executeOnExecutor(task -> {
                running.incrementAndGet();
                executor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        running.decrementAndGet();
                    }
                });
            }, params);
        }
    }

    /**
     * Whether the app's background work is idle: no AsyncTask handed over and not yet ended, and
     * its pools (LPAsyncTask's, the app's own and AccountService's) neither busy nor queued.
     */
    private static boolean backgroundIdle() throws Exception {
        if (CountedAsyncTask.running.get() > 0) {
            return false;
        }
        if (pools == null) {
            Field accountService = AccountService.class.getDeclaredField("BACKGROUND");
            accountService.setAccessible(true);
            pools = new ThreadPoolExecutor[] {(ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR,
                    LPApplication.executorService, (ThreadPoolExecutor) accountService.get(null)};
        }
        for (ThreadPoolExecutor pool : pools) {
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs 100 ms of the main looper's clock one message at a time. Before each message, and
     * before the clock moves on to the next one, it waits for the background work started so far
     * to end (10 s at most in all), so that its results take their place in the queue at the same
     * point however busy the machine is.
     */
    private static void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + 100;
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                while (!backgroundIdle() && System.currentTimeMillis() < deadline) {
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            long now = SystemClock.uptimeMillis();
            if (now >= end) {
                return;
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            ShadowSystemClock.advanceBy(Duration.ofMillis((next > now && next < end ? next : end) - now));
        }
    }

    /** Runs the main looper (100 ms of its clock at a time) until the condition holds, at most 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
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
        leavePermissionRequestsUnanswered(splash);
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

    /**
     * Stops long polling and ends the test only once the app's background work has ended and its
     * results have run on the main looper. Robolectric tears the application down after the test
     * (ActiveAndroid closes its database), so a result that arrived later would run in the next
     * test, before that test's application exists. Glide's loads are part of that work: tearing
     * Glide down ends them, and what they posted runs before the test ends.
     */
    @After
    public void endBackgroundWork() throws Exception {
        if (longPolling != null) {
            // the worker may be storing the events of its last answer: it ends with them
            Field worker = LongPollingClientService.class.getDeclaredField("worker");
            worker.setAccessible(true);
            Thread polling = (Thread) worker.get(longPolling.get());
            longPolling.destroy();
            longPolling = null;
            if (polling != null) {
                polling.join();
            }
        }
        do {
            waitFor("the end of the app's background work", () -> backgroundIdle() && shadowOf(Looper.getMainLooper()).isIdle());
            Glide.tearDown();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * The splash screen asks for the location permission as it opens. The user here leaves the
     * request unanswered: it leaves the record of started activities, so that the next one there
     * is the screen that the app opens.
     */
    public static void leavePermissionRequestsUnanswered(Activity screen) {
        Intent next;
        while ((next = shadowOf(screen).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            shadowOf(screen).getNextStartedActivity();
            shadowOf(screen).getNextStartedActivityForResult();
        }
    }

    /** Lets the app run for the given time of the main looper's clock. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
