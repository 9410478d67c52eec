/*
 * Tests the dialog list, opening a chat from it, and the server state these actions leave behind.
 * Each test registers accounts through ApiClient and uses them to send messages or change
 * relations on the test server. It then starts the home activity and inspects list rows found by
 * contactRow, or the open chat's adapter. Server effects are checked by calling the API as one of
 * the accounts and polling with waitFor until the state appears. The swipe test sends raw
 * MotionEvents to the window's root view at coordinates from screenPos, so the row's own touch
 * handling sees a finger drag.
 */
package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.TreeSet;

import ru.zendavex.adapter.ChatUsersListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The dialog list (MessagesFragment): its rows and tabs, opening a chat from it and the gate
 * before it, deleting a dialog and the chat with a random suggested user.
 */
public class ChatListTest extends ChatAppTest {

    @Test
    public void contactsListShowsDialogsWithLastMessageAndUnreadCountAndNewTabOnlyUnread() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, "secret1", "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), "secret1", "Anton", 1);
        ApiClient boris = ApiClient.register(login("b"), "secret1", "Boris", 1);
        // Two messages from Anton stay unread, so his row should count 2.
        anton.call("message_send", "login", me, "msg", "Hi there");
        anton.call("message_send", "login", me, "msg", "How are you?");
        boris.call("message_send", "login", me, "msg", "Seen already");
        // Boris's message is marked read from my account first, so his row should show no unread
        // indicator.
        mine.call("messages_read", "login", boris.login);

        UserHomeActivity home = home(me, "secret1");
        MessagesFragment messages = openMessages(home);
        ListView all = messages.getView().findViewById(R.id.all_messages);
        waitFor("both dialogs", () -> contactRow(all, "Anton") != null && contactRow(all, "Boris") != null);
        View anton1 = contactRow(all, "Anton");
        assertEquals("How are you?", ((TextView) anton1.findViewById(R.id.view_row_chat_users_list_tv_message)).getText().toString());
        assertTrue(visible(anton1, R.id.msg_indicator));
        // The indicator text is the number of unread messages in the dialog.
        assertEquals("2", ((TextView) anton1.findViewById(R.id.msg_indicator)).getText().toString());
        assertFalse(visible(contactRow(all, "Boris"), R.id.msg_indicator));

        // the "New" tab lists only the dialogs with unread messages
        TabHost tabs = messages.getView().findViewById(android.R.id.tabhost);
        // Tab index 1 is the "New" tab, whose list holds only unread dialogs.
        tabs.setCurrentTab(1);
        ListView fresh = messages.getView().findViewById(R.id.new_messages);
        waitFor("Anton on the New tab", () -> contactRow(fresh, "Anton") != null);
        // waitFor cannot prove something is absent, so a fixed wait gives Boris's row time to
        // appear before checking it does not.
        idle(500);
        assertNull(contactRow(fresh, "Boris"));
    }

    @Test
    public void scrollingToTheEndOfTheListLoadsTheNextPageOfDialogs() throws Exception {
        String me = login("me");
        ApiClient.register(me, "secret1", "Mira", 2);
        for (int i = 0; i < 10; i++) {
            ApiClient.register(login("p" + i), "secret1", "Pen" + i, 1).call("message_send", "login", me, "msg", "Hi " + i);
        }
        MessagesFragment messages = openMessages(home(me, "secret1"));
        ListView all = messages.getView().findViewById(R.id.all_messages);
        // The list's adapter wraps the row adapter; counts are taken from the wrapped one so only
        // dialog rows are counted.
        ChatUsersListAdapter rows = ((MessagesFragment.MessagesAdapter) all.getAdapter()).getWrappedAdapter();
        // The first load holds 8 of the 10 dialogs.
        waitFor("the first page", () -> rows.getCount() == 8);

        // Scrolling to the last row is what asks for the next page; the remaining 2 bring the
        // count to 10.
        all.smoothScrollToPosition(all.getCount() - 1);
        waitFor("the second page", () -> rows.getCount() == 10);
        idle(1000);
        // A sorted set keeps only distinct names, so 10 entries prove the second page repeated
        // none of the first.
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            names.add(rows.getItem(i).getName());
        }
        assertEquals(10, names.size());
    }

    @Test
    public void tapOnDialogOpensChatWithItsMessagesAndMarksThemRead() throws Exception {
        String me = login("me");
        ApiClient.register(me, "secret1", "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), "secret1", "Anton", 1);
        anton.call("message_send", "login", me, "msg", "First line");
        anton.call("message_send", "login", me, "msg", "Second line");

        UserHomeActivity home = home(me, "secret1");
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        // The chat opened from Anton's row must be with Anton's account.
        assertEquals(anton.login, chat.getOtherUser().login);
        waitFor("both messages in the chat", () -> bubble(chat, "First line") != null && bubble(chat, "Second line") != null);
        // The older message sits above the newer one, so the chat lists oldest first.
        assertTrue(bubble(chat, "First line").getTop() < bubble(chat, "Second line").getTop());

        // the server now has them read: Anton sees status 0 on his messages
        waitFor("the read mark on the server", () -> {
            JSONArray list = serverMessages(anton, me);
            return list.getJSONObject(0).getInt("status") == 0 && list.getJSONObject(1).getInt("status") == 0;
        });
        // The activity's unread counter drops to zero once the chat is read.
        assertEquals(0, UserHomeActivity.newmess);
    }

    @Test
    public void longConversationShowsTheNewestPageFirstAndLoadsOlderMessagesAtTheTop() throws Exception {
        String me = login("me");
        ApiClient.register(me, "secret1", "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), "secret1", "Anton", 1);
        // Fifty-five messages, five more than fit in one page.
        for (int i = 1; i <= 55; i++) {
            anton.call("message_send", "login", me, "msg", "m" + i);
        }

        CurrentChatFragment chat = openChatFromList(home(me, "secret1"), "Anton");
        waitFor("the newest message", () -> bubble(chat, "m55") != null);
        idle(1000);
        // One page is 50 messages, the newest ones: 55 − 50 + 1 = 6, so the first row is m6.
        assertEquals(50, chat.getCurrentChatAdapter().getCount());
        assertEquals("m6", chat.getCurrentChatAdapter().getItem(0).message);

        // scrolled up to the first one, the chat loads the 5 older messages above it
        chatList(chat).smoothScrollToPosition(0);
        waitFor("the older page", () -> chat.getCurrentChatAdapter().getCount() == 55);
        assertEquals("m1", chat.getCurrentChatAdapter().getItem(0).message);
        // After the merge the order still runs from m1 at index 0 to m55 at index 54.
        assertEquals("m55", chat.getCurrentChatAdapter().getItem(54).message);
    }

    @Test
    public void dialogWithUserWhoBlockedMeShowsBlockedPopupAndPaywallWithoutPaying() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, "secret1", "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), "secret1", "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Bye");
        // Anton moves me to his "blk" directory, which in this test is being blocked by him.
        anton.call("move_dir", "login", me, "dir", "blk");

        UserHomeActivity home = home(me, "secret1");
        MessagesFragment messages = openMessages(home);
        ListView all = messages.getView().findViewById(R.id.all_messages);
        waitFor("Anton's row", () -> contactRow(all, "Anton") != null);
        // The tap goes to the row's container view, the part of the row that opens a chat.
        contactRow(all, "Anton").findViewById(R.id.flinge_container).performClick();
        idle(500);

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup != null && popup.isShowing());
        // The popup text is the restriction string filled with the other user's name.
        assertEquals(home.getString(R.string.str_chat_write_restriction, "Anton"), shadowOf(popup).getMessage().toString());
        // The chat was not opened: the current fragment is still the dialog list.
        assertTrue(UserHomeActivity.fragment instanceof MessagesFragment);

        // The positive button leads to the premium paywall instead of the chat.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the premium paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        idle(1000);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        // Nothing is bought: the app's user is not a star and the server's profile reports elite
        // 0.
        assertEquals(0, mine.call("myprofile").getInt("elite"));
    }

    @Test
    public void swipeAndDeleteRemovesDialogHereAndOnServer() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, "secret1", "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), "secret1", "Anton", 1);
        ApiClient boris = ApiClient.register(login("b"), "secret1", "Boris", 1);
        anton.call("message_send", "login", me, "msg", "Delete me");
        boris.call("message_send", "login", me, "msg", "Keep me");

        UserHomeActivity home = home(me, "secret1");
        MessagesFragment messages = openMessages(home);
        ListView all = messages.getView().findViewById(R.id.all_messages);
        waitFor("both rows", () -> contactRow(all, "Anton") != null && contactRow(all, "Boris") != null);
        View window = home.getWindow().getDecorView();

        // swipe Anton's row to the left until its delete button shows, then press that button
        View row = contactRow(all, "Anton");
        // Coordinates are window-relative, since the events below go to the window's root view.
        int[] at = screenPos(row);
        int y = at[1] + row.getHeight() / 2;
        int right = at[0] + row.getWidth();
        // The swipe runs 20 px in from the right edge, then 110 and 160 px in, a 140 px drag to
        // the left.
        touch(window, MotionEvent.ACTION_DOWN, right - 20, y);
        touch(window, MotionEvent.ACTION_MOVE, right - 110, y);
        touch(window, MotionEvent.ACTION_MOVE, right - 160, y);
        touch(window, MotionEvent.ACTION_UP, right - 160, y);
        idle(600);
        // The row is looked up again after the swipe and idle, and its delete button is pressed at
        // its centre.
        View deleteButton = contactRow(all, "Anton").findViewById(R.id.delete_user_button);
        int[] button = screenPos(deleteButton);
        int bx = button[0] + deleteButton.getWidth() / 2;
        int by = button[1] + deleteButton.getHeight() / 2;
        touch(window, MotionEvent.ACTION_DOWN, bx, by);
        touch(window, MotionEvent.ACTION_UP, bx, by);

        // Polls my contact list on the server until Anton's login no longer appears in it.
        waitFor("the dialog to leave the server's list", () -> !mine.call("contacts", "type", 0, "offset", 0, "limit", 20)
                .getJSONArray("user").toString().contains(anton.login));
        // the tab reloads from the server, as when the user comes back to it
        messages.onBackEvent();
        waitFor("the reloaded tab with Boris and without Anton",
                () -> contactRow(all, "Anton") == null && contactRow(all, "Boris") != null);
    }

    @Test
    public void newChatButtonOpensChatWithRandomSuggestedUser() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, "secret1", "Mira", 2);
        String cyril = login("c");
        ApiClient.register(cyril, "secret1", "Cyril", 1);
        // Cyril is the only other account and has an uploaded photo.
        uploadPhoto(cyril, "secret1", true);

        UserHomeActivity home = home(me, "secret1");
        MessagesFragment messages = openMessages(home);
        // With no dialogs yet, the list shows its empty placeholder.
        waitFor("the empty-list plug", () -> visible(messages.getView(), R.id.message_plug));
        View button = messages.getView().findViewById(R.id.create_new_chat_button);
        waitFor("a chat with a suggested user", () -> {
            // The button is pressed again on every poll until a chat opens.
            button.performClick();
            return UserHomeActivity.fragment instanceof CurrentChatFragment;
        });
        String other = ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().login;
        assertNotEquals(me, other);
        // the suggestion is one of the men the dating search offers me
        JSONObject profile = mine.call("profile", "login", other).getJSONObject("profile");
        // 1 is the sex value the men in these tests are registered with, and the suggestion must
        // have at least one photo.
        assertEquals(1, profile.getInt("sex"));
        assertFalse(profile.getJSONArray("photos").length() == 0);
    }

    /** Window position as the swipeable rows compute it: the sum of the lefts and tops up to the window. */
    private static int[] screenPos(View view) {
        int x = 0;
        int y = 0;
        View v = view;
        // Sums each view's left and top up to, but not including, the root view; scroll offsets
        // are not subtracted.
        while (v.getParent() instanceof View && v.getParent() != v.getRootView()) {
            x += v.getLeft();
            y += v.getTop();
            v = (View) v.getParent();
        }
        // The topmost view's own offset is added last. Example: a row at top 300 in a list at top
        // 100 under the root gives y = 400.
        return new int[] {x + v.getLeft(), y + v.getTop()};
    }

    /** A touch at window coordinates, handed to the window's root view as the system does. */
    private static void touch(View target, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched.
        event.recycle();
        // A short idle lets the views handle the event before the next one arrives.
        idle(100);
    }
}
