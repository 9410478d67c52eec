/*
 * Exercises the push and link paths of the app under Robolectric against the test server. Pushes
 * are fed straight into GCMIntentService.onMessageReceived, and the notifications they post are
 * read back from the shadow NotificationManager. A tapped notification or an incoming link goes
 * through AfterPushLauncher, which finishes at once and hands off to the splash or home screen.
 * The tests then check which screen UserHomeActivity holds in its static fragment field. Each test
 * registers fresh accounts with ApiClient and signs in and follows started activities through the
 * helpers of StartFlow.
 */
package ru.zendavex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.GCMIntentService;
import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;

/**
 * Receiving a push, the push token, and opening the app from a push, an app link or a site
 * link.
 */
public class PushTest extends StartFlow {

    /**
     * shadowOf on this manager lists every notification posted during the test, which is how the
     * tests tell a shown push from a dropped one.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Data comes as alternating key and value arguments: push("type", "1", "sender", "someone")
     * adds type=1 and sender=someone, so an odd count throws on the last key. The message id is
     * built from System.nanoTime, so successive pushes get distinct ids.
     */
    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("1234@fcm.googleapis.com").setMessageId("m" + System.nanoTime());
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    // receiving a push, then opening the app from it

    @Test
    public void rejectedPhotoPushIsShownAndItsTapOpensTheProfileEditor() throws Exception {
        String login = login("pn");
        ApiClient.register(login, PASSWORD, "Polina", 2);
        ActivityController<UserHomeActivity> home = home(login, PASSWORD);
        // The large-icon assertion below depends on the photo-in-push switch of the remote config,
        // so the test waits until that switch reads true before any push arrives.
        waitFor("the remote config defaults", FireBaseRemoteConfigHelper::isShowPhotoInPushEnabled);
        // setupService creates the service and runs its onCreate, so onMessageReceived can be
        // called directly without a real FCM delivery.
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);

        // the silent ping is not shown; a message push is, as no chat is open
        service.onMessageReceived(push("type", "30"));
        // The service gets 300 ms to post anything it would; an empty list after that counts as
        // the ping not being shown.
        idle(300);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        service.onMessageReceived(push("type", "1", "sender", "someone", "message", "Hi"));
        waitFor("the message notification", () -> shadowOf(notifications()).getAllNotifications().size() == 1);

        String text = "Your photo was rejected by the moderator: it does not show your face";
        service.onMessageReceived(push("type", "17", "title", "Photo rejected", "message", text, "sound", "1",
                "avatar", TestApp.api().getBaseUrl() + "static/avatar.png"));
        // The count is 2 because the earlier message notification stays posted beside the new one.
        waitFor("the notification", () -> shadowOf(notifications()).getAllNotifications().size() == 2);
        // The rejected-photo notification is picked out of the two by its "group_type_common"
        // group.
        Notification shown = shadowOf(notifications()).getAllNotifications().stream()
                .filter(n -> n.getGroup().equals("group_type_common")).findFirst().get();
        assertEquals("Photo rejected", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull("the avatar as the large icon", shown.getLargeIcon());

        // The content intent is a PendingIntent; its shadow returns the Intent it wraps, which
        // must name AfterPushLauncher.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AfterPushLauncher.class.getName(), tap.getComponent().getClassName());
        AfterPushLauncher launcher = launch(AfterPushLauncher.class, tap).get();
        assertTrue(launcher.isFinishing());
        // The home screen only switches to the profile editor after a pause and resume, so it is
        // cycled through both before the wait.
        home.pause().resume();
        waitFor("the profile editor", () -> UserHomeActivity.fragment instanceof MyProfileFragment);
        // The tap queues a statistic whose JSON, stored as one string under push_statistics_queue,
        // carries the push type as "value":"17".
        waitFor("the push statistic", () -> RuntimeEnvironment.getApplication().getSharedPreferences("push_statistics_queue", 0)
                .getString("push_statistics_queue", "").contains("\"value\":\"17\""));
    }

    // the push token

    @Test
    public void newPushTokenGoesToTheServerOnlyWhenSignedIn() throws Exception {
        String login = login("pt");
        ApiClient.register(login, PASSWORD, "Tanya", 2);
        // Signs in through the account service alone, so the app has a user but no home screen has
        // been started yet.
        assertTrue(LPApplication.getInstance().getAccountService().authUser(login, PASSWORD, false, false, false, null, null).ok);
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        service.onNewToken("token-before-start");
        idle(500);
        // A token that arrives before the app has started is not sent: 500 ms later the server
        // store still holds none for this login.
        assertNull(TestApp.api().getStore().pushToken(login));

        splash();
        // Only once splash has started the home screen does a new token reach both the server and
        // the home screen's pushRegistrationToken field.
        UserHomeActivity home = launch(UserHomeActivity.class, started(UserHomeActivity.class)).get();
        service.onNewToken("token-2");
        waitFor("the token on the server", () -> "token-2".equals(TestApp.api().getStore().pushToken(login)));
        waitFor("the token on the home screen", () -> "token-2".equals(home.pushRegistrationToken));
    }

    // opening the app from a push, an app link or a site link

    @Test
    public void appLinkToAProfileOpensItFromAColdStart() throws Exception {
        String login = login("pl");
        ApiClient.register(login, PASSWORD, "Lidia", 2);
        ApiClient other = ApiClient.register(login("pm"), PASSWORD, "Marat", 1);
        assertTrue(LPApplication.getInstance().getAccountService().authUser(login, PASSWORD, false, false, false, null, null).ok);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("chance://user/view?login=" + other.login))
                .setClass(RuntimeEnvironment.getApplication(), AfterPushLauncher.class);
        assertTrue(launch(AfterPushLauncher.class, link).get().isFinishing());
        Intent splash = started(SplashActivity.class);
        // The launcher passes the link on unchanged to SplashActivity in its "deeplink" extra, and
        // the home screen started after it opens the profile.
        assertEquals("chance://user/view?login=" + other.login, splash.getStringExtra("deeplink"));
        launch(SplashActivity.class, splash);
        launch(UserHomeActivity.class, started(UserHomeActivity.class));
        waitForProfileOf("Marat");
        // The default "[]" parses as an empty array; with no entry, the index -1 makes
        // getJSONObject throw and the test fails. Otherwise the last entry must carry the link.
        JSONArray stats = new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("push_statistics_queue", 0)
                .getString("push_statistics_queue", "[]"));
        assertEquals("chance://user/view?login=" + other.login, stats.getJSONObject(stats.length() - 1).getString("deeplink"));
    }

    @Test
    public void messagePushOpensTheChatWithItsSender() throws Exception {
        String login = login("pc");
        ApiClient me = ApiClient.register(login, PASSWORD, "Galina", 2);
        ApiClient sender = ApiClient.register(login("pd"), PASSWORD, "Denis", 1);
        // Both accounts vote 1 for each other and the sender then writes, so there is a
        // conversation on the server for the push to point to.
        me.call("like", "login", sender.login, "vote", 1);
        sender.call("like", "login", login, "vote", 1);
        sender.call("message_send", "login", login, "msg", "Are you there?");
        ActivityController<UserHomeActivity> home = home(login, PASSWORD);

        // Rather than posting a notification, the test builds the intent a message notification
        // carries: isStartedFromNotification, type PUSH_TYPE_MESSAGE and the sender's login.
        launch(AfterPushLauncher.class, new Intent(RuntimeEnvironment.getApplication(), AfterPushLauncher.class)
                .putExtra("isStartedFromNotification", true).putExtra("type", LPApplication.PUSH_TYPE_MESSAGE)
                .putExtra("sender", sender.login).putExtra("message", "Are you there?"));
        home.pause().resume();
        // The action bar title must hold the sender's name, so a chat with any other user would
        // not pass.
        waitFor("the chat with Denis", () -> UserHomeActivity.fragment instanceof CurrentChatFragment
                && String.valueOf(UserHomeActivity.fragment.getActionBarTitle()).contains("Denis"));
    }

    @Test
    public void siteLinkToAPageOpensThatProfile() throws Exception {
        String login = login("ps");
        ApiClient.register(login, PASSWORD, "Sveta", 2);
        ApiClient other = ApiClient.register(login("pq"), PASSWORD, "Kirill", 1);
        assertTrue(LPApplication.getInstance().getAccountService().authUser(login, PASSWORD, false, false, false, null, null).ok);

        // Drops the activities started by earlier steps, so started() below sees only what this
        // splash starts.
        forgetStarted();
        launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://datingsite.example/page/" + other.login + "/photos"))
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent home = started(UserHomeActivity.class);
        assertEquals("chance://user/view?login=" + other.login, home.getStringExtra("deeplink"));
        launch(UserHomeActivity.class, home);
        waitForProfileOf("Kirill");
    }
}
