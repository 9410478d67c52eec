package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Base of the chat tests, with the steps they share: unique logins, the home screen with its
 * long-polling service, the dialog list and the open chat as the user sees them, and what the
 * server keeps for the other side.
 */
public abstract class ChatAppTest extends AppTest {

    private static int seq;

    /** The long-polling service of the running test. */
    private static ServiceController<LongPollingClientService> polling;

    /**
     * Signs in and opens the home screen as the login screen does: LoginMainActivity clears the
     * stored data and the cached lists of the last account before it signs in.
     */
    static UserHomeActivity home(String login, String password) {
        // a phone used with the fingers is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LPApplication.clearDBandMaps();
        UserHomeActivity home = openHome(login, password);
        // Robolectric only records the services an app starts: the long-polling service the home
        // screen starts is created here as Android would.
        Intent started = shadowOf(LPApplication.getInstance()).getNextStartedService();
        assertEquals(LongPollingClientService.class.getName(), started.getComponent().getClassName());
        polling = Robolectric.buildService(LongPollingClientService.class, started).create().startCommand(0, 1);
        return home;
    }

    @After
    public void stopPolling() {
        if (polling != null) {
            polling.destroy();
            polling = null;
        }
    }

    static String login(String prefix) {
        return "ch" + prefix + (System.nanoTime() % 1000000) + (seq++);
    }

    /** The row of the dialog list whose name shows name, or null. */
    static View contactRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.view_row_chat_users_list_tv_name);
            if (tv != null && tv.getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the bottom menu's messages item and returns the dialog list screen. */
    static MessagesFragment openMessages(UserHomeActivity home) {
        home.findViewById(R.id.action_messages).performClick();
        waitFor("the dialog list", () -> UserHomeActivity.fragment instanceof MessagesFragment
                && UserHomeActivity.fragment.getView() != null);
        return (MessagesFragment) UserHomeActivity.fragment;
    }

    /** Opens the dialog with name from the "All" tab, as a tap on its row does. */
    static CurrentChatFragment openChatFromList(UserHomeActivity home, String name) {
        MessagesFragment messages = openMessages(home);
        ListView list = messages.getView().findViewById(R.id.all_messages);
        waitFor(name + "'s row", () -> contactRow(list, name) != null);
        contactRow(list, name).findViewById(R.id.flinge_container).performClick();
        return openedChat();
    }

    /** Opens the chat as the ways into it outside the dialog list do (profile, popups). */
    static CurrentChatFragment openChatDirect(String login) {
        OtherUser user = new OtherUser();
        if (!LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(login, user).ok) {
            throw new IllegalStateException("no profile of " + login);
        }
        CurrentChatFragment chat = new CurrentChatFragment();
        chat.setOtherUser(user);
        UserHomeActivity.addFragment(chat, "ru.zendavex.ui.CurrentChatFragment", false);
        return openedChat();
    }

    private static CurrentChatFragment openedChat() {
        waitFor("the chat screen", () -> UserHomeActivity.fragment instanceof CurrentChatFragment
                && UserHomeActivity.fragment.getView() != null);
        return (CurrentChatFragment) UserHomeActivity.fragment;
    }

    static ListView chatList(CurrentChatFragment chat) {
        return chat.getView().findViewById(R.id.current_chat_list);
    }

    /** The row of the open chat whose bubble shows text, or null. */
    static View bubble(CurrentChatFragment chat, String text) {
        ListView list = chatList(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = list.getChildAt(i).findViewById(R.id.view_row_chat_me_tv_message);
            if (tv != null && tv.getVisibility() == View.VISIBLE && text.equals(tv.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Types the text into the chat's input and presses send. */
    static void send(CurrentChatFragment chat, String text) {
        EditText input = chat.getView().findViewById(R.id.chat_send_te_message_send);
        input.setText(text);
        chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
    }

    static boolean visible(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE && v.isShown();
    }

    /** The dialog with login as the client's user sees it on the server, newest first. */
    static JSONArray serverMessages(ApiClient client, String login) throws Exception {
        JSONObject answer = client.call("messages", "login", login, "offset", 0, "limit", 50);
        return answer.getJSONArray("messages");
    }

    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Uploads a picture for the account, as its own app would (a multipart photo_upload): into its
     * main album when main, else into a private album. Returns the answer {id, url}.
     */
    static JSONObject uploadPhoto(String login, String password, boolean main) throws Exception {
        String base = TestApp.api().getBaseUrl();
        HttpURLConnection c = (HttpURLConnection) new URL(base + "a-login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("login=" + login + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c.getInputStream().close();
        String boundary = "chatb0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"main\"\r\n\r\n" + (main ? 1 : 0)
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"album_type\"\r\n\r\n4"
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(PNG);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        c = (HttpURLConnection) new URL(base + "a-photo_upload").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(answer);
        }
        return new JSONObject(answer.toString("UTF-8"));
    }
}
