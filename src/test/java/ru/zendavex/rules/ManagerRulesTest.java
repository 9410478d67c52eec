/*
 * Runs the contact, dialog and geo-chat list managers against server accounts made through
 * ApiClient, while the app is signed in through its own AccountService. Each test fills the server
 * first, then drives the manager through the Page callback one page at a time, reading the list or
 * error it was handed and the manager's offset and isNext. The managers report only through
 * onFinish and onException, so Page keeps just the last result and a call count.
 */
package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.query.Select;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zendavex.adapter.CurrentGeoChatMessageAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.manager.chat.MessagesManager;
import ru.zendavex.manager.geochat.GeoChatMessagesManager;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;

/**
 * The list managers against the stand-in server: what each parses from its page, how it pages and
 * when it stops, and its error path.
 */
public class ManagerRulesTest extends AppTest {
    private static final String PASSWORD = "secret1";

    @Test
    public void contactsComeEightAtATime() throws Exception {
        signIn("rmg_ct");
        // Nine peers each send one message, one more than a page holds, so paging needs a second,
        // short page.
        for (int i = 0; i < 9; i++) {
            ApiClient.register("rmg_ct_p" + i, PASSWORD, "Peer " + i, 2).call("message_send", "login", "rmg_ct", "msg", "hi " + i);
        }

        ChatUsersListManager all = new ChatUsersListManager(ChatUsersListManager.TYPE_ALL);
        Page page = new Page();
        all.nextPage(page);
        assertEquals(ChatUsersListManager.LIMIT_CONTACTS, page.users().size());
        OtherUser first = page.users().get(0);
        // Each contact's last message ends in the sender's own login suffix, which ties the
        // message to its sender whatever order the contacts come in.
        assertEquals("hi " + first.login.substring("rmg_ct_p".length()), first.lastMessage);
        assertEquals(1, first.newmessage);
        Set<String> logins = new HashSet<>(page.logins());
        // The offset grows by the rows received: 8 after the full page, then 9 after the page of
        // one.
        assertEquals(8, all.offset);
        assertTrue(all.isNext());
        all.nextPage(page);
        assertEquals(1, page.users().size());
        logins.addAll(page.logins());
        assertEquals(9, logins.size());
        assertEquals(9, all.offset);
        // A page shorter than the limit turns paging off.
        assertFalse(all.isNext());
        all.nextPage(page);
        // Page.list is set only in onFinish, so the manager called onFinish with null once no page
        // was left.
        assertNull(page.list);

        // an empty folder ends the paging at once
        ChatUsersListManager favourites = new ChatUsersListManager(ChatUsersListManager.TYPE_FAVORITES);
        assertTrue(load(favourites).list.isEmpty());
        assertFalse(favourites.isNext());

        service().logout();
        ChatUsersListManager online = new ChatUsersListManager(ChatUsersListManager.TYPE_ONLINE);
        // After logout the failure reaches onException as AUTH_REQUIRED, and the manager stops
        // paging instead of retrying.
        assertEquals(LPResponse.AUTH_REQUIRED, load(online).error.errno);
        assertFalse(online.isNext());
    }

    @Test
    public void messagesAreStoredOnceOldestFirstAndMarkedRead() throws Exception {
        signIn("rmg_msg");
        ApiClient peer = ApiClient.register("rmg_msg_p", PASSWORD, "Peer", 2);
        peer.call("message_send", "login", "rmg_msg", "msg", "one");
        peer.call("message_send", "login", "rmg_msg", "msg", "two & more");
        // A message with empty text and one sticker attachment shows that attachments are parsed
        // into attachList even when the text is empty.
        peer.call("message_send", "login", "rmg_msg", "msg", "",
                "attach", new JSONArray().put(new JSONObject().put("type", "stick").put("id", 104)));
        OtherUser user = new OtherUser();
        assertTrue(service().loadOtherUserProfileByLogin("rmg_msg_p", user).ok);
        // Saved first so that user.getId() holds the local id that stored messages point to
        // through the otherUser column.
        user.saveUser();

        Page scroll = new Page();
        Page page = new Page();
        MessagesManager manager = new MessagesManager(user, scroll);
        manager.loadMessages(page);
        // The second callback is called exactly once for the first page.
        assertEquals(1, scroll.calls);
        List<ChatMessage> messages = page.list;
        assertEquals(3, messages.size());
        assertEquals("one", messages.get(0).message);
        assertEquals("two & more", messages.get(1).message);
        assertEquals(104, ((StickerAttach) messages.get(2).attachList.get(0)).getStickerID());
        assertTrue(messages.get(0).sent);
        // All three messages are stored locally against this user as well as handed over.
        assertEquals(3, new Select().from(ChatMessage.class).where("otherUser = ?", user.getId()).count());
        assertFalse(manager.isNext());
        manager.nextPage(page);
        assertNull(page.list);

        // loading again updates the stored rows instead of adding
        new MessagesManager(user, null).loadMessages(page);
        assertEquals(3, page.list.size());
        assertEquals(3, new Select().from(ChatMessage.class).count());

        // the first page marks the dialog read on the server
        waitFor("the messages to be read", () -> peer.call("messages", "login", "rmg_msg")
                .getJSONArray("messages").getJSONObject(0).getInt("status") == ChatMessage.MESSAGE_READ_STATUS_READED);
    }

    @Test
    public void olderGeoChatMessagesComeWithTheNextPage() throws Exception {
        ApiClient me = signIn("rmg_gc");
        GeoChat chat = new GeoChat();
        chat.chat_id = me.call("gc_create", "name", "Older pages").getLong("chat_id");
        chat.save();
        // With N messages per page, this sends m0 to m(N+2): a full first page and three older
        // ones.
        for (int i = 0; i < GeoChatMessagesManager.LOAD_MESSAGES_PER_PAGE + 3; i++) {
            me.call("gc_send", "chat_id", chat.chat_id, "msg", "m" + i);
        }
        GeoChatMessagesManager manager = new GeoChatMessagesManager(chat, null);
        // The adapter comes from an activity that is built but never set up.
        CurrentGeoChatMessageAdapter adapter = new CurrentGeoChatMessageAdapter(Robolectric.buildActivity(Activity.class).get(),
                new HashMap<Long, GeoChatMessage>(), manager, null, false, false);
        Page page = new Page();
        manager.loadMessages(page, adapter);
        assertEquals(GeoChatMessagesManager.LOAD_MESSAGES_PER_PAGE, page.list.size());
        assertTrue(manager.isNext());

        manager.nextPage(page);
        assertNull(page.error);
        assertEquals(3, page.list.size());
        // The first page held the newest N messages, so the next page holds the three oldest,
        // starting with m0.
        assertEquals("m0", ((GeoChatMessage) page.list.get(0)).msg);
    }

    private static AccountService service() {
        return LPApplication.getInstance().getAccountService();
    }

    private static ApiClient signIn(String login) throws Exception {
        ApiClient client = ApiClient.register(login, PASSWORD, "Me", 1);
        assertTrue(service().authUser(login, PASSWORD, false, false, false, null, null).ok);
        return client;
    }

    /**
     * Runs one nextPage call on a fresh Page so that a test can read the first result or error
     * alone.
     */
    private static Page load(ILoadingManager manager) {
        Page page = new Page();
        manager.nextPage(page);
        return page;
    }

    /** The last page a manager handed over, or its error. */
    private static class Page implements IManagerUsersCallback {
        List list;
        LPResponse error;
        /**
         * Counts onFinish and onException calls together.
         */
        int calls;

        @Override
        public int onFinish(List list) {
            this.list = list;
            calls++;
            return list == null ? 0 : list.size();
        }

        @Override
        public void onException(LPResponse response) {
            error = response;
            calls++;
        }

        @SuppressWarnings("unchecked")
        List<OtherUser> users() {
            return (List<OtherUser>) list;
        }

        List<String> logins() {
            List<String> logins = new ArrayList<>();
            for (OtherUser user : users()) {
                logins.add(user.login);
            }
            return logins;
        }
    }
}
