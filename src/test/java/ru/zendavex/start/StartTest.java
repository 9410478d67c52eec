/*
 * Tests that drive the app's start in Robolectric against the API server from TestApp.api(). They
 * cover the process start, the splash screen's routes and the maintenance stub, the no-connection
 * screen with its retry, the install-referrer broadcast, and the refresh or save of the user on
 * resume. The tests share static state that outlives each test: LPApplication.BASE_SERVER_API_URL,
 * the server's maintenance flag and AccountService's referrer fields. Tests change these, and
 * restoreServer puts them back afterwards. retryButton and findButton find the stub screens'
 * button by walking the view tree.
 */
package ru.zendavex.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Locale;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.InstallReferrerReceiver;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.user.User;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.CreateUserMasterActivity1;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.NoConnectionActivity;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WorksOnServerStub;
import ru.zendavex.utill.Settings;

/**
 * The process start, the splash screen's routes (home, buttons, server works),
 * the no-connection screen, the install referrer and the refresh of the user on resume.
 */
public class StartTest extends StartFlow {

    @After
    public void restoreServer() {
        // The server object lives for the whole run, so leaving maintenance on would send every
        // later splash to the works stub.
        TestApp.api().setMaintenance(false);
        // Static fields outlive the test, and one test points this field at a dead port, so the
        // live address is put back.
        LPApplication.BASE_SERVER_API_URL = TestApp.api().getBaseUrl();
        // The referrer tests set these static fields, and referrerWithoutALinkOpensNothing asserts
        // AFFILIATE_TRACK is null, so clearing them keeps that result independent of test order.
        AccountService.REFERRER = null;
        AccountService.AFFILIATE_ID = null;
        AccountService.AFFILIATE_TRACK = null;
    }

    /** The only button of the stub screens (it has no id: the layout names its onClick handler). */
    private static View retryButton(android.app.Activity screen) {
        // Searching from the decor view covers the whole window, not just the content layout.
        return findButton(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order that returns the first Button met, or null if the subtree
     * holds none.
     */
    private static View findButton(View view) {
        if (view instanceof android.widget.Button) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the process start

    @Test
    public void processStartTakesTheSavedServerAndPreparesTheDevice() {
        assertEquals(TestApp.api().getBaseUrl(), LPApplication.BASE_SERVER_API_URL);
        // a language the app has no texts for falls back to British English
        assertEquals(new Locale("en", "GB"), LPApplication.currentLocale);
        String androidId = android.provider.Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // The expected id is recomputed from the same Android ID and suffix, so the test pins the
        // derivation rather than a fixed value.
        assertEquals(LPApplication.md5(androidId + "chance"), deviceId());
        // The zodiac names are filled in after the start rather than during it, so the test waits
        // instead of asserting at once.
        waitFor("the zodiac names", () -> !LPApplication.zodiacMap.isEmpty());
    }

    /** A process whose saved server is not one of the site's. */
    public static class ForeignServerApp extends LPApplication {
        @Override
        public void onCreate() {
            // These are the same statics TestApp.onCreate resets, since Robolectric keeps static
            // fields from test to test.
            try {
                for (String name : new String[]{"instance", "isOnCreated"}) {
                    Field field = LPApplication.class.getDeclaredField(name);
                    field.setAccessible(true);
                    // instance gets this application and isOnCreated gets false, both handled by
                    // one loop over the names.
                    field.set(null, name.equals("instance") ? this : Boolean.FALSE);
                }
            } catch (ReflectiveOperationException e) {
                // onCreate cannot throw checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            FirebaseApp.initializeApp(this);
            // The saved address is written before super.onCreate runs, so the start sees a saved
            // server outside the site.
            Settings.setLastBaseUrl("https://mirror.example.org/api/");
            super.onCreate();
        }
    }

    @Test
    @Config(application = ForeignServerApp.class)
    public void savedServerOutsideTheSiteIsIgnoredAtStart() {
        // The start drops the foreign saved address and uses the site's own address instead.
        assertEquals("https://datingsite.example/api/", LPApplication.BASE_SERVER_API_URL);
    }

    // the splash screen's routes: home or the buttons

    @Test
    public void splashAsksForTheLocationPermission() {
        forgetStarted();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The permission request is the first activity the splash starts, recorded by Robolectric
        // as an intent with this action.
        Intent request = shadowOf(splash).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void accountOfThisDeviceIsSignedInAutomatically() throws Exception {
        String login = registerDeviceAccount("Dina");
        SplashActivity splash = splash();
        // The home screen is built from the intent the splash started, as Android would do.
        UserHomeActivity home = launch(UserHomeActivity.class, started(UserHomeActivity.class)).get();
        assertFalse(home.isFinishing());
        assertTrue(splash.isFinishing());
        // The account is signed in with no password entered in this test.
        assertEquals(login, LPApplication.getInstance().getAccountService().getUser().login);
        assertEquals(LPApplication.APP_STATUS_USER_AUTH, LPApplication.getInstance().getApplicationStatus());
    }

    @Test
    public void sessionOfAnAccountDeletedElsewhereLeadsToLoginAndRegistration() throws Exception {
        String login = login("del");
        ApiClient.register(login, PASSWORD, "Dora", 2);
        // The app signs in itself here, which stores a User row locally.
        assertTrue(LPApplication.getInstance().getAccountService().authUser(login, PASSWORD, false, false, false, null, null).ok);
        assertNotNull(new Select().from(User.class).executeSingle());
        // A second session of the same account deletes it on the server, so the app's saved
        // session points at an account that no longer exists.
        ApiClient other = new ApiClient();
        other.call("login", "login", login, "password", PASSWORD);
        other.call("delete_account");

        SplashActivity splash = splash();
        waitForButtons(splash);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.registration_btn).getVisibility());
        // The splash removed the local user row and put the app back to its initial status.
        assertEquals(0, new Select().from(User.class).count());
        assertEquals(LPApplication.APP_STATUS_INIT, LPApplication.getInstance().getApplicationStatus());

        // Both buttons start their screens for a result, hence getNextStartedActivityForResult.
        splash.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginMainActivity.class.getName(), shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
        splash.findViewById(R.id.registration_btn).performClick();
        assertEquals(CreateUserMasterActivity1.class.getName(), shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // the splash screen during server maintenance

    @Test
    public void serverWorksShowTheStubUntilTheUserRetries() {
        TestApp.api().setMaintenance(true);
        SplashActivity splash = splash();
        Intent stubIntent = started(WorksOnServerStub.class);
        // With CLEAR_TASK the stub replaces the whole task instead of stacking on the splash.
        assertTrue((stubIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(splash.isFinishing());

        WorksOnServerStub stub = launch(WorksOnServerStub.class, stubIntent).get();
        // Maintenance is turned off before the retry, so the relaunched splash gets past the
        // server check and shows its buttons.
        TestApp.api().setMaintenance(false);
        retryButton(stub).performClick();
        assertTrue(stub.isFinishing());
        // The retry resets the app's status to unknown before the splash starts again.
        assertEquals(LPApplication.APP_STATUS_UNKNOWN, LPApplication.getInstance().getApplicationStatus());
        SplashActivity again = launch(SplashActivity.class, started(SplashActivity.class)).get();
        waitForButtons(again);
    }

    // the no-connection screen

    @Test
    public void lostConnectionOpensTheNoConnectionScreenAndRetryReturnsHome() throws Exception {
        String login = login("nc");
        ApiClient.register(login, PASSWORD, "Nina", 2);
        ActivityController<UserHomeActivity> home = home(login, PASSWORD);
        String live = LPApplication.BASE_SERVER_API_URL;
        int deadPort;
        // Port 0 binds any free port; the socket closes when the try ends, so that port then has
        // no listener and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        LPApplication.BASE_SERVER_API_URL = live.replace(":" + Uri.parse(live).getPort() + "/", ":" + deadPort + "/");

        // Resuming refreshes the user; that request fails against the dead port and opens the
        // no-connection screen.
        home.pause().resume();
        NoConnectionActivity noConnection = launch(NoConnectionActivity.class, started(NoConnectionActivity.class)).get();
        View retry = retryButton(noConnection);
        retry.performClick();
        // A retry while the server is still unreachable keeps the screen open.
        assertFalse(noConnection.isFinishing());

        LPApplication.BASE_SERVER_API_URL = live;
        retry.performClick();
        assertTrue(noConnection.isFinishing());
        Intent next = started(SplashActivity.class);
        // the signed-in user restarts through the app's splash intent, which clears the task
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Launching the splash from that intent routes the signed-in user home again.
        launch(SplashActivity.class, next);
        // the new home screen opens its own datings while the old one is still there
        UserHomeActivity again = launch(UserHomeActivity.class, started(UserHomeActivity.class)).get();
        waitFor("the datings of the new home screen", () -> UserHomeActivity.fragment instanceof DatingsFragment
                && UserHomeActivity.fragment.getActivity() == again);
    }

    // the install referrer

    @Test
    public void installReferrerKeepsTheAffiliateAndOpensItsLink() {
        String link = "chance://user/view?login=alice";
        // The whole value is URL-encoded once (%3D and %26 for the separators), and the link is
        // encoded twice, so after one layer of decoding af_sub5 still holds the link encoded once.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(RuntimeEnvironment.getApplication(), InstallReferrerReceiver.class)
                .putExtra("referrer", "af_sub2%3Dtrack7%26af_sub3%3Daff42%26af_sub5%3D" + Uri.encode(Uri.encode(link)));
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        // 200 ms of the looper's clock gives the receiver time to store the values and start the
        // link.
        idle(200);

        assertEquals("aff42", AccountService.AFFILIATE_ID);
        assertEquals("track7", AccountService.AFFILIATE_TRACK);
        // REFERRER is the current base URL followed by a query.
        assertTrue(AccountService.REFERRER.startsWith(LPApplication.BASE_SERVER_API_URL + "?"));
        assertEquals("aff42", Settings.getAffiliateId());
        Intent launcher = started(AfterPushLauncher.class);
        assertEquals(link, launcher.getStringExtra("deeplink"));
        // The link opens through AfterPushLauncher, flagged as if started from a notification.
        assertTrue(launcher.getBooleanExtra("isStartedFromNotification", false));
    }

    @Test
    public void referrerWithoutALinkOpensNothing() {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setClass(RuntimeEnvironment.getApplication(), InstallReferrerReceiver.class)
                .putExtra("referrer", "af_sub3%3Daff9");
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        idle(200);
        assertEquals("aff9", Settings.getAffiliateId());
        assertNull(AccountService.AFFILIATE_TRACK);
        // With no af_sub5 the receiver starts no activity, and with no af_sub2 the track stays
        // null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // the refresh of the user on resume

    @Test
    public void resumeReloadsTheUserAndItsNotificationSettings() throws Exception {
        String login = login("rs");
        ApiClient me = ApiClient.register(login, PASSWORD, "Rita", 2);
        ActivityController<UserHomeActivity> home = home(login, PASSWORD);
        // The app must first load a mask in which type 2 is on, or the later change could not be
        // seen.
        waitFor("the server's notification mask", () -> LPApplication.getInstance().isNotificationEnabled(2));

        // A separate session changes the settings on the server; the app learns of this only when
        // it refreshes on resume.
        me.call("profile_edit", "settings.pushnotify", 1, "status", "on the road");
        home.pause();
        assertEquals(LPApplication.APP_STATUS_PAUSED, LPApplication.getInstance().getApplicationStatus());
        home.resume();
        // After the refresh type 2 is off and type 1 is on, matching the pushnotify value 1 set
        // above.
        waitFor("the refreshed notification mask", () -> !LPApplication.getInstance().isNotificationEnabled(2));
        assertTrue(LPApplication.getInstance().isNotificationEnabled(1));
        assertEquals("on the road", LPApplication.getInstance().getAccountService().getUser().status);
        waitFor("the signed-in status", () -> LPApplication.getInstance().getApplicationStatus() == LPApplication.APP_STATUS_USER_AUTH);
    }

    @Test
    public void resumeSavesUnsavedProfileChangesInsteadOfReloading() throws Exception {
        String login = login("rv");
        ApiClient.register(login, PASSWORD, "Vera", 2);
        ActivityController<UserHomeActivity> home = home(login, PASSWORD);
        User user = LPApplication.getInstance().getAccountService().getUser();
        // Both flags are set, the user's block flag and the application's, which is how an edit
        // not yet sent appears to the resume logic.
        user.status = "edited here";
        user.mainBlockIsChanged = true;
        LPApplication.getInstance().setProfileIsChanged(true);

        home.pause().resume();
        // The save clears the application's changed flag, which marks its end.
        waitFor("the profile to be saved", () -> !LPApplication.getInstance().isProfileChanged());
        assertEquals("edited here", LPApplication.getInstance().getAccountService().getUser().status);
        // A separate fresh account reads the profile from the server, which shows the edit was
        // saved there rather than overwritten by the server's copy.
        JSONObject seen = ApiClient.register(login("rw"), PASSWORD, "Walt", 1).call("profile", "login", login);
        assertEquals("edited here", seen.getJSONObject("profile").getString("status"));
        // After the save the status has moved on from paused.
        assertNotEquals(LPApplication.APP_STATUS_PAUSED, LPApplication.getInstance().getApplicationStatus());
    }
}
