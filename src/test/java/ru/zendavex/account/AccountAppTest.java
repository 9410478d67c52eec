package ru.zendavex.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/**
 * What the tests of the own-account jobs (profile, settings, payments, video call, location)
 * share: fresh accounts, the action bar menu, the screen on top, the long polling and the
 * server's view of an account.
 */
abstract class AccountAppTest extends AppTest {

    static final String PASSWORD = "secret1";

    private static int seq;

    /** A login no other test uses (at most 17 characters). */
    static String login(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis() % 1000000000L, 36) + (seq++);
    }

    /** Registers an account on the server (sex 1 man, 2 woman) and returns its own session. */
    static ApiClient account(String prefix, String name, int sex) throws Exception {
        return ApiClient.register(login(prefix), PASSWORD, name, sex);
    }

    /**
     * Signs in and starts the app as AppTest.openHome does, but hands back the home screen's
     * controller, for the tests that send the app to the background.
     */
    static ActivityController<UserHomeActivity> startHome(String login) {
        assertTrue(LPApplication.getInstance().getAccountService().authUser(login, PASSWORD, false, false, false, null, null).ok);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        leavePermissionRequestsUnanswered(splash);
        waitFor("the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<UserHomeActivity> home = Robolectric.buildActivity(UserHomeActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        idle(1000);
        return home;
    }

    /** Runs the long-polling service the home screen started and lets it take the server's current event number. */
    static void runLongPolling() {
        startLongPolling();
        idle(1500);
    }

    /** The intent with which the app started a service of this class. */
    static Intent startedService(Class<?> service) {
        Intent[] found = new Intent[1];
        waitFor("the start of " + service.getSimpleName(), () -> {
            Intent next = shadowOf(LPApplication.getInstance()).getNextStartedService();
            if (next != null && service.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Chooses the action bar item as a tap on it does. */
    static void menu(UserHomeActivity home, int itemId) {
        home.toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Waits until a screen of this type is on top of the home screen's stack and returns it. */
    static <T> T screen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.isResumed());
        return type.cast(UserHomeActivity.fragment);
    }

    /** Opens My profile from the avatar in the action bar of the dating screen. */
    static MyProfileInfoFragment openMyProfile(UserHomeActivity home) {
        screen(DatingsFragment.class);
        home.toolbar.getMenu().findItem(DatingsFragment.MENU_ID_MY_PROFILE).getActionView().performClick();
        return screen(MyProfileInfoFragment.class);
    }

    /** Opens the conversation with this user, loaded through the app. */
    static CurrentChatFragment chat(UserHomeActivity home, String login) {
        OtherUser user = new OtherUser();
        assertTrue(LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(login, user).ok);
        CurrentChatFragment chat = new CurrentChatFragment();
        chat.setOtherUser(user);
        UserHomeActivity.addFragment(chat, "ru.zendavex.ui.CurrentChatFragment", false);
        return screen(CurrentChatFragment.class);
    }

    static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String string(int id, Object... args) {
        return LPApplication.getInstance().getString(id, args);
    }

    /** A session of its own for the account, as from another device. */
    static ApiClient session(String login) throws Exception {
        ApiClient client = new ApiClient();
        client.call("api_token");
        client.call("login", "login", login, "password", PASSWORD);
        client.login = login;
        return client;
    }

    /** The account as the server keeps it ("myprofile"). */
    static JSONObject stored(String login) throws Exception {
        return session(login).call("myprofile");
    }

    /** The video-call events with this act (0 a call offered, 1 a call ended) the account got. */
    static int calls(ApiClient client, int act) throws Exception {
        JSONArray events = client.call("lp", "ts", 0, "wait", 0).getJSONArray("events");
        int n = 0;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            n += "videocall".equals(e.optString("type")) && e.optInt("act") == act ? 1 : 0;
        }
        return n;
    }

    /** The first video-call event with this act the account got. */
    static JSONObject callEvent(ApiClient client, int act) {
        JSONObject[] found = new JSONObject[1];
        waitFor("a video-call event for " + client.login, () -> {
            JSONArray events = client.call("lp", "ts", 0, "wait", 0).getJSONArray("events");
            for (int i = 0; i < events.length() && found[0] == null; i++) {
                JSONObject e = events.getJSONObject(i);
                if ("videocall".equals(e.optString("type")) && e.optInt("act") == act) {
                    found[0] = e;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
