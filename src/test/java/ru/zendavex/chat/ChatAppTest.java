package ru.zendavex.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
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

    /**
     * Signs in and opens the home screen as the login screen does: LoginMainActivity clears the
     * stored data and the cached lists of the last account before it signs in.
     */
    static UserHomeActivity home(String login, String password) {
        // a phone used with the fingers is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        LPApplication.clearDBandMaps();
        UserHomeActivity home = openHome(login, password);
        startLongPolling();
        return home;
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

    /**
     * Uploads a picture for the account, as its own app would: into its main album when main, else
     * into a private album. Returns the answer {id, url}.
     */
    static JSONObject uploadPhoto(String login, String password, boolean main) throws Exception {
        return ApiClient.signIn(login, password).uploadPhoto(main);
    }
}
