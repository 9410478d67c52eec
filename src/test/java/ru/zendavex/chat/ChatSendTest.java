/*
 * Tests sending in the open chat and how the server's answers and changes show on screen. Each
 * test registers accounts through ApiClient, opens the chat, types and sends with the inherited
 * send helper, then checks the bubbles. Delivery is checked by reading the server's messages from
 * Anton's side, with the newest at index 0. Changes Anton makes while the chat is open are
 * expected to reach the screen with no user action: read marks, replies, block and unblock. The
 * tests poll for each with waitFor.
 */
package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chance.dating.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.LPPopupWindow;

/**
 * Private messages in the open chat (CurrentChatFragment): sending and the server's answers to it,
 * the live updates of long polling and the video-call hint.
 */
public class ChatSendTest extends ChatAppTest {

    /**
     * One password for every account these tests register and for the app login.
     */
    private static final String PW = "secret1";

    /** A message written in the app is read by the other account, and the other way round. */
    @Test
    public void messageSentHereReachesTheOtherAndHisReadMarkAndReplyArriveLive() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        // Anton writes first so that a dialog row exists for the app to open.
        anton.call("message_send", "login", me, "msg", "Hello Mira");

        CurrentChatFragment chat = openChatFromList(home(me, PW), "Anton");
        waitFor("Anton's message", () -> bubble(chat, "Hello Mira") != null);
        send(chat, "Hi Anton");
        // The input is cleared as soon as the message is sent.
        assertEquals("", ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).getText().toString());

        // Anton, on his own account, reads it as an incoming message
        waitFor("the message on Anton's side", () -> {
            JSONObject newest = serverMessages(anton, me).getJSONObject(0);
            // From Anton's side my message is type 0, an incoming one.
            return "Hi Anton".equals(newest.getString("msg")) && newest.getInt("type") == 0;
        });
        waitFor("my bubble", () -> bubble(chat, "Hi Anton") != null);
        // Until Anton reads it the bubble shows the unread mark and hides the read mark.
        assertTrue(visible(bubble(chat, "Hi Anton"), R.id.is_not_readed_status));
        assertFalse(visible(bubble(chat, "Hi Anton"), R.id.is_readed_status));

        // he reads it: the mark comes to the open chat
        anton.call("messages_read", "login", me);
        waitFor("the read mark", () -> visible(bubble(chat, "Hi Anton"), R.id.is_readed_status));

        // he answers: the answer shows in the open chat and counts as read at once
        anton.call("message_send", "login", me, "msg", "Fine, thanks");
        waitFor("Anton's answer", () -> bubble(chat, "Fine, thanks") != null);
        // Anton's reply arriving in the open chat is marked read on the server, status 0, with
        // nothing else done in the app.
        waitFor("the answer read on the server", () -> serverMessages(anton, me).getJSONObject(0).getInt("status") == 0);
    }

    @Test
    public void blockAndUnblockByTheOtherCloseAndReopenTheInputOfTheOpenChat() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Hi");
        CurrentChatFragment chat = openChatFromList(home(me, PW), "Anton");
        waitFor("Anton's message", () -> bubble(chat, "Hi") != null);
        assertTrue(visible(chat.getView(), R.id.input_section));

        // Anton blocks me; the open chat must swap its input for the premium section.
        anton.call("move_dir", "login", me, "dir", "blk");
        waitFor("the input to close", () -> !visible(chat.getView(), R.id.input_section)
                && visible(chat.getView(), R.id.buy_premium_section));
        // The chat's view of the other user records block code 1.
        assertEquals(1, chat.getOtherUser().blockCode);

        // Anton moves me to "res", and the input comes back.
        anton.call("move_dir", "login", me, "dir", "res");
        waitFor("the input to open again", () -> visible(chat.getView(), R.id.input_section)
                && !visible(chat.getView(), R.id.buy_premium_section));
    }

    @Test
    public void messagesToAClosedChatUpdateTheDialogListAndTheBadge() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "First");
        UserHomeActivity home = home(me, PW);
        MessagesFragment messages = openMessages(home);
        ListView all = messages.getView().findViewById(R.id.all_messages);
        waitFor("Anton's row", () -> contactRow(all, "Anton") != null);
        // The badge count before the second message; the check below expects exactly one more.
        int before = UserHomeActivity.newmess;

        anton.call("message_send", "login", me, "msg", "Second");
        waitFor("the new message in the row", () -> "Second".equals(((TextView) contactRow(all, "Anton")
                .findViewById(R.id.view_row_chat_users_list_tv_message)).getText().toString()));
        // The row counts both unread messages.
        assertEquals("2", ((TextView) contactRow(all, "Anton").findViewById(R.id.msg_indicator)).getText().toString());
        assertEquals(before + 1, UserHomeActivity.newmess);
        TextView badge = home.findViewById(R.id.action_messages_badge);
        // The badge shows the same number as the activity's counter.
        assertEquals(String.valueOf(before + 1), badge.getText().toString());
    }

    @Test
    public void afterTheFreeMessagesTheNextOneIsRestrictedAndOpensThePaywallUnpaid() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Write me");

        UserHomeActivity home = home(me, PW);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        for (String text : new String[] {"one", "two", "three"}) {
            send(chat, text);
            // Each message must reach the server before the next is sent, so the order of the free
            // sends is fixed.
            waitFor(text + " delivered", () -> text.equals(serverMessages(anton, me).getJSONObject(0).getString("msg")));
        }
        // The fourth message exceeds the free ones the server allows here.
        send(chat, "four");
        waitFor("the restricted message", () -> bubble(chat, "four") != null
                && visible(bubble(chat, "four"), R.id.str_chat_need_premium_get_btn));
        assertEquals("Get Premium to continue this conversation",
                ((TextView) bubble(chat, "four").findViewById(R.id.restriction_text)).getText().toString());
        // The server's newest message is still "three", so "four" never reached Anton.
        assertEquals("three", serverMessages(anton, me).getJSONObject(0).getString("msg"));

        bubble(chat, "four").findViewById(R.id.str_chat_need_premium_get_btn).performClick();
        waitFor("the premium paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        idle(1000);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        assertEquals(0, mine.call("myprofile").getInt("elite"));

        // opened again, the chat offers premium instead of the input
        home.onBackPressed();
        // Two back presses, from the paywall and then from the chat, return to the dialog list.
        home.onBackPressed();
        CurrentChatFragment again = openChatFromList(home, "Anton");
        // Reopened, the chat shows the premium offer in place of the input.
        waitFor("the premium offer", () -> visible(again.getView(), R.id.buy_premium_section));
        assertFalse(visible(again.getView(), R.id.input_section));
        again.getView().findViewById(R.id.buy_premium_button).performClick();
        waitFor("the premium paywall again", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        // The second visit to the paywall also leaves the user without premium.
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    @Test
    public void messageToADeletedAccountShowsTheServerErrorAndLeavesTheChat() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Bye forever");

        CurrentChatFragment chat = openChatFromList(home(me, PW), "Anton");
        waitFor("Anton's message", () -> bubble(chat, "Bye forever") != null);
        // Anton's account is deleted after his message already shows in my chat.
        anton.call("delete_account");
        send(chat, "Are you there?");
        waitFor("the error toast", () -> "The user was not found or has been deleted".equals(ShadowToast.getTextOfLatestToast()));
        // The bubble of the refused message is removed; earlier messages stay.
        waitFor("the message to leave", () -> bubble(chat, "Are you there?") == null);
        assertTrue(bubble(chat, "Bye forever") != null);
    }

    @Test
    public void tooManyNewDialogsAskForTheCaptchaAndItsCodeSendsTheMessage() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, PW, "Mira", 2);
        for (int i = 0; i < 5; i++) {
            ApiClient other = ApiClient.register(login("n" + i), PW, "New" + i, 1);
            // Five new dialogs started through the API, each answered with errno 0, before a sixth
            // is started in the app.
            assertEquals(0, mine.call("message_send", "login", other.login, "msg", "Hi").getInt("errno"));
        }
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);

        home(me, PW);
        // The chat with Anton is opened directly, as there is no dialog row for him yet.
        CurrentChatFragment chat = openChatDirect(anton.login);
        send(chat, "Hello, new friend");
        waitFor("the captcha popup", () -> LPApplication.currentPopupWindow != null && LPApplication.currentPopupWindow.isShowing());
        LPPopupWindow popup = LPApplication.currentPopupWindow;
        assertTrue(UserHomeActivity.getInstance().isCaptchaIsShowingNow());
        // Nothing reaches Anton while the captcha waits.
        assertEquals(0, serverMessages(anton, me).length());

        // sending is held while the captcha shows
        send(chat, "held back");
        // After the wait no bubble appeared, so the held message was not sent.
        idle(1000);
        assertNull(bubble(chat, "held back"));

        ((EditText) popup.getContentView().findViewById(R.id.activity_captcha_code))
                .setText(TestApp.api().getStore().captchaCode(TestApp.api().getStore().lastCaptchaToken()));
        // The code typed above is the test server's answer for the last captcha token it issued;
        // OK submits it.
        popup.getContentView().findViewById(R.id.activity_captcha_btn_ok).performClick();
        // Exactly one message arrives, the one that triggered the captcha, not the held one.
        waitFor("the message on Anton's side", () -> serverMessages(anton, me).length() == 1);
        assertEquals("Hello, new friend", serverMessages(anton, me).getJSONObject(0).getString("msg"));
        assertFalse(popup.isShowing());
        waitFor("one bubble of it", () -> bubble(chat, "Hello, new friend") != null);
    }

    @Test
    public void videoCallHintShowsOnTheFirstChatOnly() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Hi");
        UserHomeActivity home = home(me, PW);
        // The hint dialog is looked up by its fragment tag, the class name written as a string.
        String hint = "ru.zendavex.ui.dialog.ChatHintFragment";

        openChatFromList(home, "Anton");
        waitFor("the hint", () -> home.getSupportFragmentManager().findFragmentByTag(hint) != null);
        // Showing the hint once stores false under "show_hint_videocall" in the "data"
        // preferences.
        assertFalse(LPApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE)
                .getBoolean("show_hint_videocall", true));
        ((androidx.fragment.app.DialogFragment) home.getSupportFragmentManager().findFragmentByTag(hint)).dismiss();
        idle(500);
        // Back returns to the dialog list so the chat can be opened a second time.
        home.onBackPressed();

        openChatFromList(home, "Anton");
        idle(1000);
        // On the second opening the stored flag keeps the hint from showing.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(hint));
    }
}
