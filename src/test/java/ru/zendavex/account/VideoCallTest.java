/*
 * Each test creates accounts through the API, opens one of them in the app and walks a call into
 * VideoCallFragment, starting from the chat menu, from a server call event or from the call
 * notification. The other party is played by API calls (videocall with act call or close) and,
 * where media is negotiated, by a SignalPeer on the signalling server. cameraAndMicrophone runs
 * before every test, so the call screen finds both permissions and a front camera. Server-side
 * results are read with callEvent and calls: kind 0 after a call is placed, kind 1 after it is
 * ended or declined.
 */
package ru.zendavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.view.View;

import com.chance.dating.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.CallNotificationService;
import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.PremiumFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.VideoCallFragment;

/**
 * Placing a video call, receiving one on screen or as a notification, the in-call
 * controls and hanging up. The API calls, the signalling exchange with standin.signal.SignalServer
 * and the screens run; the peer connection is the nhancv stand-in, so no picture or sound flows.
 * (Paying for the contact is in PaymentTest.)
 */
public class VideoCallTest extends AccountAppTest {

    /**
     * JUnit runs this before each test, so every call starts with the same device.
     */
    @Before
    public void cameraAndMicrophone() {
        // Both runtime permissions are granted up front, so the call screen's permission checks
        // pass without a prompt.
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the phone has a front camera (CameraX looks for one for the self preview)
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // The front-facing characteristics are registered under camera id "1", so a query for
        // cameras finds a front lens.
        shadowOf((CameraManager) LPApplication.getInstance().getSystemService(Context.CAMERA_SERVICE)).addCamera("1", front);
    }

    /**
     * A mutual like lets either account call the other without the paid-contact paywall.
     */
    private static void likeEachOther(ApiClient a, ApiClient b) throws Exception {
        a.call("like", "login", b.login, "vote", 1);
        b.call("like", "login", a.login, "vote", 1);
    }

    @Test
    public void aPlacedCallIsConnectedThroughTheSignallingServerAndHungUp() throws Exception {
        ApiClient me = account("va", "Marina", 2);
        ApiClient other = account("vb", "Oleg", 1);
        likeEachOther(me, other);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        chat(home, other.login);
        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        // The screen helper waits until the call fragment is shown and returns it.
        VideoCallFragment call = screen(VideoCallFragment.class);
        View root = call.root;
        assertEquals("Oleg", shown(root, R.id.call_user_name));

        // the callee's app gets the call and answers it on the signalling server
        JSONObject ring = callEvent(other, 0);
        // The ring's "attach" object carries the call data (signalUrl, key, output, input) the
        // callee needs to open its channel.
        SignalPeer callee = new SignalPeer(ring.getJSONObject("attach"));
        // call() retries until the app has registered its channel, so it does not fail while the
        // app is still connecting.
        JSONObject answer = callee.call();
        assertEquals("accepted", answer.getString("response"));
        assertTrue(answer.getString("sdpAnswer").contains("m=audio"));
        // Both the started flag and the visible call info are needed: the flag alone does not show
        // that the screen switched to the in-call layout.
        waitFor("the call", () -> call.isCallStarted && root.findViewById(R.id.call_info_layout).getVisibility() == View.VISIBLE);

        // in-call controls
        root.findViewById(R.id.audio_state).performClick();
        // Muting the microphone shows the mute notice.
        assertEquals(View.VISIBLE, root.findViewById(R.id.mute_info).getVisibility());
        root.findViewById(R.id.camera_state).performClick();
        // Turning the camera off shows the avatar and hides camera switching.
        assertEquals(View.VISIBLE, root.findViewById(R.id.user_avatar).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.switch_camera_btn).getVisibility());
        // the speaker button switches the speakerphone off and on again
        AudioManager audio = (AudioManager) LPApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        root.findViewById(R.id.speakerState).performClick();
        // The speaker is on during the call, so the first tap turns it off and the second turns it
        // back on.
        assertFalse(audio.isSpeakerphoneOn());
        root.findViewById(R.id.speakerState).performClick();
        assertTrue(audio.isSpeakerphoneOn());

        // hang up: the screen closes, the callee's channel stops and the server closes the call
        root.findViewById(R.id.cancel_call).performClick();
        screen(CurrentChatFragment.class);
        // Hanging up must reach the callee as stopCommunication on the signalling server.
        callee.await("stopCommunication");
        // The server also records the call as closed for the other side (kind 1).
        callEvent(other, 1);
        callee.close();
    }

    @Test
    public void callsRefusedByTheServerCloseTheScreen() throws Exception {
        ApiClient me = account("vc", "Marina", 2);
        ApiClient blocker = account("vd", "Oleg", 1);
        likeEachOther(me, blocker);
        // a dialogue without a mutual like: calling costs money, and the wallet is empty
        ApiClient pen = account("ve", "Ivan", 1);
        me.call("message_send", "login", pen.login, "msg", "Hi");
        pen.call("message_send", "login", me.login, "msg", "Hello");
        UserHomeActivity home = openHome(me.login, PASSWORD);

        chat(home, blocker.login);
        // The block is made after the chat opens, so the app only learns of it from the refused
        // call.
        blocker.call("move_dir", "login", me.login, "dir", "blk");
        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        screen(VideoCallFragment.class);
        // The refusal shows a toast and the call screen closes back to the chat.
        waitFor("errno 12", () -> string(R.string.str_videocall_not_allowed).equals(ShadowToast.getTextOfLatestToast()));
        screen(CurrentChatFragment.class);

        // Back returns to the dialog list before the next chat is opened.
        home.onBackPressed();
        chat(home, pen.login);
        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        screen(VideoCallFragment.class);
        // With no mutual like and an empty wallet, the call is refused for low balance.
        waitFor("errno 17", () -> string(R.string.str_videocall_not_low_balance).equals(ShadowToast.getTextOfLatestToast()));
        // the premium-or-refill paywall follows
        screen(PremiumFragment.class);
    }

    @Test
    public void anUnansweredCallStopsAfterThirtySecondsAndCanBeRedialled() throws Exception {
        ApiClient me = account("vj", "Marina", 2);
        ApiClient other = account("vk", "Oleg", 1);
        likeEachOther(me, other);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        chat(home, other.login);
        menu(home, CurrentChatFragment.MENU_ID_CHAT_VIDEOCALL);
        View root = screen(VideoCallFragment.class).root;
        callEvent(other, 0);

        // 31 seconds passes the 30-second ring limit.
        idle(31000);
        assertEquals(string(R.string.str_videocall_not_answer), shown(root, R.id.calling_info));
        assertEquals(View.VISIBLE, root.findViewById(R.id.recallButtonLayout).getVisibility());
        // The unanswered call is closed on the server too.
        callEvent(other, 1);

        root.findViewById(R.id.recall).performClick();
        assertEquals(string(R.string.str_videocall_calling), shown(root, R.id.calling_info));
        // The redial counts as a second placed call (kind 0) on the server.
        waitFor("the second call", () -> calls(other, 0) == 2);
        root.findViewById(R.id.cancel_call).performClick();
        screen(CurrentChatFragment.class);
    }

    @Test
    public void anIncomingCallClosesWhenTheCallerGivesUpAndCanBeDeclinedOrAnswered() throws Exception {
        ApiClient me = account("vf", "Marina", 2);
        ApiClient caller = account("vg", "Oleg", 1);
        likeEachOther(me, caller);
        openHome(me.login, PASSWORD);
        // Long polling delivers the server's call events to the open app.
        runLongPolling();

        // the caller gives up while it rings
        caller.call("videocall", "act", "call", "login", me.login);
        VideoCallFragment ringing = screen(VideoCallFragment.class);
        caller.call("videocall", "act", "close", "login", me.login);
        // When the caller closes the call, the ringing screen is removed without any tap.
        waitFor("the call screen closed", () -> !ringing.isAdded());

        // declined
        caller.call("videocall", "act", "call", "login", me.login);
        VideoCallFragment declined = screen(VideoCallFragment.class);
        // Each incoming call gets a new fragment instance.
        assertTrue(declined != ringing);
        declined.root.findViewById(R.id.end_call).performClick();
        waitFor("the call screen closed", () -> !declined.isAdded());
        // Declining sends the caller exactly one close event (kind 1).
        waitFor("the caller told", () -> calls(caller, 1) == 1);

        // answered
        SignalPeer peer = new SignalPeer(caller.call("videocall", "act", "call", "login", me.login));
        VideoCallFragment call = screen(VideoCallFragment.class);
        View root = call.root;
        assertEquals(View.VISIBLE, root.findViewById(R.id.incomingButtonLayout).getVisibility());
        assertEquals(string(R.string.str_videocall_incoming_call), shown(root, R.id.calling_info));
        assertEquals("Oleg", shown(root, R.id.user_name));

        // Answering makes the app call the peer, which accepts with its own offer.
        root.findViewById(R.id.start_call).performClick();
        JSONObject incoming = peer.await("incomingCall");
        peer.send(new JSONObject().put("id", "incomingCallResponse").put("from", incoming.getString("from"))
                .put("callResponse", "accept").put("sdpOffer", SignalPeer.OFFER));
        // The server's startCommunication carries the app's answer, with an audio line.
        assertTrue(peer.await("startCommunication").getString("sdpAnswer").contains("m=audio"));
        waitFor("the call", () -> call.isCallStarted && root.findViewById(R.id.call_info_layout).getVisibility() == View.VISIBLE);

        // the answering side hangs up
        root.findViewById(R.id.cancel_call).performClick();
        // The hang-up on the answering side reaches the caller as stopCommunication.
        peer.await("stopCommunication");
        waitFor("the call screen closed", () -> !call.isAdded());
        peer.close();
    }

    @Test
    public void aCallWhileTheAppIsInTheBackgroundIsNotifiedAndDeclinedOrAcceptedThere() throws Exception {
        ApiClient me = account("vh", "Marina", 2);
        ApiClient caller = account("vi", "Oleg", 1);
        likeEachOther(me, caller);
        // The controller is kept so the test can pause, resume and destroy the home screen.
        ActivityController<UserHomeActivity> home = startHome(me.login);
        runLongPolling();
        // Pausing the home screen puts the app in the background, so the call arrives as a
        // notification.
        home.pause();
        NotificationManager manager = (NotificationManager) LPApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        caller.call("videocall", "act", "call", "login", me.login);
        Notification notification = callNotification();
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Oleg"));
        // The notification is posted under id 378.
        assertNotNull(shadowOf(manager).getNotification(378));
        // on a locked screen the system launches the full-screen intent at once: it only opens the call
        assertSame(notification.contentIntent, notification.fullScreenIntent);
        // Accepting uses its own intent, so a full-screen launch alone never answers the call.
        assertNotSame(notification.actions[0].actionIntent, notification.fullScreenIntent);
        // Action 1 is decline.
        notification.actions[1].actionIntent.send();
        callEvent(caller, 1);
        waitFor("the notification gone", () -> shadowOf(manager).getNotification(378) == null);
        // Declining from the notification opens no call screen.
        assertFalse(UserHomeActivity.fragment instanceof VideoCallFragment);

        // the next call is accepted from the notification: the app opens and answers at once
        SignalPeer peer = new SignalPeer(caller.call("videocall", "act", "call", "login", me.login));
        // The accept action's saved intent must target AfterPushLauncher, which opens the app on
        // the call.
        Intent accept = shadowOf(callNotification().actions[0].actionIntent).getSavedIntent();
        assertEquals(AfterPushLauncher.class.getName(), accept.getComponent().getClassName());
        Robolectric.buildActivity(AfterPushLauncher.class, accept).create();
        // The home screen must be resumed for the call fragment to be shown.
        home.resume();
        VideoCallFragment call = screen(VideoCallFragment.class);
        JSONObject incoming = peer.await("incomingCall");
        peer.send(new JSONObject().put("id", "incomingCallResponse").put("from", incoming.getString("from"))
                .put("callResponse", "accept").put("sdpOffer", SignalPeer.OFFER));
        peer.await("startCommunication");
        waitFor("the call", () -> call.isCallStarted);
        call.root.findViewById(R.id.cancel_call).performClick();
        peer.await("stopCommunication");
        waitFor("the call screen closed", () -> !call.isAdded());
        peer.close();

        // a call declined from the notification once the home screen is gone stops ringing at once
        home.pause();
        caller.call("videocall", "act", "call", "login", me.login);
        PendingIntent decline = callNotification().actions[1].actionIntent;
        // The home activity is destroyed before decline is sent, so the decline must work without
        // it.
        home.stop().destroy();
        decline.send();
        idle(1000);
        // Within a second the notification is removed.
        assertNull(shadowOf(manager).getNotification(378));
    }

    /** Runs the call notification service the app started and returns its notification. */
    private static Notification callNotification() {
        // The service is built from the intent the app used to start it, so it gets the same
        // extras.
        Intent start = startedService(CallNotificationService.class);
        CallNotificationService service = Robolectric.buildService(CallNotificationService.class, start).create().get();
        // Robolectric's create() does not deliver the start command, so it is called here with
        // start id 1.
        service.onStartCommand(start, 0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service must have gone foreground with a notification.
        assertNotNull(notification);
        return notification;
    }
}
