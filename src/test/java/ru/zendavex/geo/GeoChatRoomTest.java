/*
 * Drives the geo-chat room screen under Robolectric against a live server, with accounts made and
 * steered through ApiClient. Each test first builds accounts and a chat over the API, then opens
 * the chat from the Near tab of the home screen, acts on its views, and checks both the screen and
 * the server's answers. The helpers chain together: message waits for a row, menuOf taps that
 * row's menu button and returns the popup, and choose performs an item of it. Loading, sending and
 * live updates run in the background, so every check on the screen goes through waitFor.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentGeoChatFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GeoChatUserProfileFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;

/**
 * Inside a geo-chat: its messages, the actions on a message, its photos and the
 * author's card.
 */
public class GeoChatRoomTest extends GeoTest {

    /** Opens the chat from the Near tab, as a user would. */
    private static CurrentGeoChatFragment openChat(UserHomeActivity home, String title) {
        // Opening the geo-chat tab already waits for its first list to load, so the Near tab is
        // switched on a settled screen.
        GeoChatFragment geo = openGeoChats(home);
        selectTab(geo, GeoChatFragment.TAB_INDEX_NEAR_CHAT);
        // clickRow keeps waiting while the title's row is off screen; meanwhile row scrolls the
        // list to the chat once the adapter holds it.
        clickRow(geo.root.findViewById(R.id.nearGeoChatList), R.id.geo_chat_title, title);
        // Returns only once the chat screen is the added fragment on top of the home stack.
        return top(CurrentGeoChatFragment.class);
    }

    private static ListView messages(CurrentGeoChatFragment chat) {
        return chat.root.findViewById(R.id.current_geo_chat_list);
    }

    private static View message(CurrentGeoChatFragment chat, String text) {
        // row gives null while the message is out of view, scrolling toward it meanwhile, so this
        // loops until the row is laid out; the second lookup then returns that row.
        waitFor("the message " + text, () -> row(messages(chat), R.id.geoChatMessage, text) != null);
        return row(messages(chat), R.id.geoChatMessage, text);
    }

    /** Taps the ⋮ of the message and returns the menu it opens. */
    private static PopupMenu menuOf(CurrentGeoChatFragment chat, String text) {
        View menuButton = message(chat, text).findViewById(R.id.message_menu);
        // The button must be shown; a reported message hides it, as the complaint test checks at
        // its end.
        assertEquals(View.VISIBLE, menuButton.getVisibility());
        menuButton.performClick();
        // The shadow records the last popup shown, which is the one this click just opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int itemId) {
        // performIdentifierAction returns false when no item has the id, so the assertion also
        // proves the item is in the menu.
        assertTrue(popup.getMenu().performIdentifierAction(itemId, 0));
    }

    /** A chat made by the owner, around Moscow, with the given messages written by the author. */
    private static long chatWith(ApiClient owner, String title, ApiClient author, String... texts) throws Exception {
        // The owner and the author may be different accounts; the texts are sent in order, so the
        // last one is the newest message in the chat.
        long id = owner.call("gc_create", "name", title).getLong("chat_id");
        for (String text : texts) {
            author.call("gc_send", "chat_id", id, "msg", text);
        }
        return id;
    }

    @Test
    public void messagesLoadArriveLiveAndAreSent() throws Exception {
        // Both accounts stand on the same Moscow point, so the test can find the other's chat in
        // my Near tab.
        ApiClient me = userAt("g3m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g3o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Talk ");
        long id = chatWith(other, title, other, "Hello from Olga");

        CurrentGeoChatFragment chat = openChat(home(me), title);
        message(chat, "Hello from Olga");

        EditText input = chat.root.findViewById(R.id.current_geo_chat_input);
        input.setText("Hi Olga");
        chat.root.findViewById(R.id.current_geo_chat_send).performClick();
        View mine = message(chat, "Hi Olga");
        // My own message is labelled "Me" rather than with my login.
        assertEquals("Me", ((TextView) mine.findViewById(R.id.geoChatAuthor)).getText().toString());
        // Sending runs in the background, so the server's list is polled until the text appears;
        // only then is its sender's login compared with mine.
        waitFor("the message sent", () -> find(other.call("gc_messages", "chat_id", id).getJSONArray("messages"), "msg", "Hi Olga") != null);
        assertEquals(me.login, find(other.call("gc_messages", "chat_id", id).getJSONArray("messages"), "msg", "Hi Olga").getString("login"));

        // Having written, I take part in the chat, and the answer comes while it is open.
        other.call("gc_send", "chat_id", id, "msg", "Nice to meet you");
        // No refresh is triggered here; the message must come through the long-polling service
        // that home starts.
        message(chat, "Nice to meet you");
    }

    @Test
    public void olderMessagesComeOnPull() throws Exception {
        ApiClient me = userAt("g3p", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g3q", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Long talk ");
        // 55 messages, five more than the first page of 50 holds.
        String[] texts = new String[55];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "Line " + (i + 1);
        }
        chatWith(other, title, other, texts);

        CurrentGeoChatFragment chat = openChat(home(me), title);
        // The first page holds the 50 newest messages.
        waitFor("the first page", () -> messages(chat).getAdapter().getCount() == 50);
        message(chat, "Line 55");
        assertNull(row(messages(chat), R.id.geoChatMessage, "Line 5"));

        // pull calls the layout's refresh listener directly, as a swipe would.
        pull(chat.root.findViewById(R.id.current_geo_chat_refresh));
        // The pull adds the five older ones: 50 + 5 = 55.
        waitFor("the older messages", () -> messages(chat).getAdapter().getCount() == 55);
        message(chat, "Line 1");
    }

    @Test
    public void bannedMemberCannotWrite() throws Exception {
        ApiClient me = userAt("g3b", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient owner = userAt("g3c", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Strict ");
        long id = chatWith(owner, title, me, "Spam spam");
        // The user_id of this chat, as my own list of chats around me (type 2) returns it, is
        // taken as my id for the ban.
        int myId = chat(me, 2, title).getInt("user_id");
        owner.call("gc_block", "chat_id", id, "user_id", myId);

        CurrentGeoChatFragment chat = openChat(home(me), title);
        message(chat, "Spam spam");
        waitFor("the banned note", () -> chat.root.findViewById(R.id.current_geo_chat_banned).getVisibility() == View.VISIBLE);
        // A banned member sees the note instead of the input section.
        assertEquals(View.GONE, chat.root.findViewById(R.id.current_geo_chat_input_section).getVisibility());
    }

    @Test
    public void acquaintanceRequestIsSentOnce() throws Exception {
        ApiClient me = userAt("g6m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g6o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Meet ");
        long id = chatWith(other, title, other, "Who wants to talk?");
        me.call("gc_join", "chat_id", id);

        UserHomeActivity home = home(me);
        CurrentGeoChatFragment chat = openChat(home, title);
        choose(menuOf(chat, "Who wants to talk?"), R.id.request_user_person);
        // The success is shown as a toast with the app's own string.
        waitFor("the request sent", () -> home.getString(R.string.str_geo_chat_get_acquainted_request_ok).equals(toast()));
        // The other user gets the acquaintance request as a "hello" message from me.
        JSONArray got = other.call("messages", "login", me.login).optJSONArray("messages");
        assertNotNull(got);
        // The request arrives as the latest message of our conversation, whose first attachment
        // has type "hello".
        assertEquals("hello", got.getJSONObject(got.length() - 1).getJSONArray("attach").getJSONObject(0).getString("type"));
        // A new account starts with 100 karma, so the request cost 20: 100 - 20 = 80.
        assertEquals(80, me.call("myprofile").optInt("karma"));

        // A second request to the same member is refused by the server, and the reason is shown.
        choose(menuOf(chat, "Who wants to talk?"), R.id.request_user_person);
        // This toast text comes from the server, so it is compared as a literal string.
        waitFor("the refusal", () -> "You have already sent a request to this user".equals(toast()));
    }

    @Test
    public void acquaintanceWithoutKarmaAsksForKarma() throws Exception {
        ApiClient me = userAt("g6k", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g6l", 2, MOSCOW_X, MOSCOW_Y);
        // The chat creation and the two edits below spend karma before the request, leaving the
        // account with too little for it; the test checks only the outcome, the karma popup.
        long mine = me.call("gc_create", "name", unique("Mine ")).getLong("chat_id");
        me.call("gc_edit", "chat_id", mine, "name", unique("Mine "), "cover_photo", -1);
        me.call("gc_edit", "chat_id", mine, "name", unique("Mine "), "cover_photo", -1);
        String title = unique("Theirs ");
        me.call("gc_join", "chat_id", chatWith(other, title, other, "Say hi"));

        UserHomeActivity home = home(me);
        choose(menuOf(openChat(home, title), "Say hi"), R.id.request_user_person);
        // The refusal shows as an alert dialog rather than a toast.
        waitFor("the karma popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.str_neeed_more_karma_dating_request_title), shadowOf(popup).getTitle().toString());
        JSONArray got = other.call("messages", "login", me.login).optJSONArray("messages");
        // Nothing reaches the other user: either there is no conversation or it is empty.
        assertTrue(got == null || got.length() == 0);
    }

    @Test
    public void complaintDimsTheMessageAndViewingTheProfileNeedsPremium() throws Exception {
        ApiClient me = userAt("g6c", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g6d", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Rude ");
        ApiClient owner = userAt("g6e", 2, MOSCOW_X, MOSCOW_Y);
        long id = chatWith(owner, title, other, "Rude words");
        me.call("gc_join", "chat_id", id);

        UserHomeActivity home = home(me);
        CurrentGeoChatFragment chat = openChat(home, title);
        // Without premium, "view profile" leads to the purchase screen.
        choose(menuOf(chat, "Rude words"), R.id.view_user_profile);
        // Without premium the purchase screen opens; back returns to the chat.
        top(GooglePurchaseFragment.class);
        home.onBackPressed();
        top(CurrentGeoChatFragment.class);

        PopupMenu popup = menuOf(chat, "Rude words");
        // A member who is neither owner nor moderator reports, and can't appoint moderators.
        assertEquals(home.getString(R.string.str_geo_chat_message_menu_complain), popup.getMenu().findItem(R.id.block_user).getTitle().toString());
        // Members can neither appoint moderators nor hide photos, so both items are missing.
        assertNull(popup.getMenu().findItem(R.id.set_as_moderator));
        assertNull(popup.getMenu().findItem(R.id.hide_photo));
        choose(popup, R.id.block_user);
        // A reported message is drawn at less than half opacity.
        waitFor("the message dimmed", () -> message(chat, "Rude words").getAlpha() < 0.5f);
        waitFor("the toast", () -> home.getString(R.string.str_geo_chat_block_request_ok).equals(toast()));
        // The server marks the message with blamed = 1.
        assertEquals(1, find(me.call("gc_messages", "chat_id", id).getJSONArray("messages"), "msg", "Rude words").getInt("blamed"));
        // A reported message offers no more actions.
        assertEquals(View.GONE, message(chat, "Rude words").findViewById(R.id.message_menu).getVisibility());
    }

    @Test
    public void ownerAppointsAModeratorWhoCannotBeBlocked() throws Exception {
        ApiClient me = userAt("g6w", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient member = userAt("g6x", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Owned ");
        long id = chatWith(me, title, member, "Can I help?");

        UserHomeActivity home = home(me);
        CurrentGeoChatFragment chat = openChat(home, title);
        PopupMenu popup = menuOf(chat, "Can I help?");
        // The owner sees block_user titled as a block, next to the moderator item.
        assertEquals(home.getString(R.string.str_geo_chat_message_menu_block), popup.getMenu().findItem(R.id.block_user).getTitle().toString());
        assertEquals(home.getString(R.string.str_geo_chat_message_menu_set_moderator), popup.getMenu().findItem(R.id.set_as_moderator).getTitle().toString());
        choose(popup, R.id.set_as_moderator);
        // gc_messages tells the caller whether it is a moderator through is_moder.
        waitFor("the moderator on the server", () -> member.call("gc_messages", "chat_id", id).getInt("is_moder") == 1);
        waitFor("the toast", () -> home.getString(R.string.str_geo_chat_message_set_moderator).equals(toast()));

        popup = menuOf(chat, "Can I help?");
        // The same item now offers to take the role back, and block_user is gone because a
        // moderator cannot be blocked.
        assertEquals(home.getString(R.string.str_geo_chat_message_menu_unset_moderator), popup.getMenu().findItem(R.id.set_as_moderator).getTitle().toString());
        assertNull(popup.getMenu().findItem(R.id.block_user));
    }

    @Test
    public void photosOpenInTheViewerAndCanBeHidden() throws Exception {
        ApiClient me = userAt("g7m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g7o", 2, MOSCOW_X, MOSCOW_Y);
        // The photo goes into the other's main album; its id is put into the attachment below.
        int photo = uploadPhoto(other);
        String title = unique("Pictures ");
        long id = chatWith(other, title, other, "Look");
        me.call("gc_join", "chat_id", id);
        String base = ru.zendavex.testing.TestApp.api().getBaseUrl();
        for (String caption : new String[] {"First view", "Second view"}) {
            // Each message carries one image attachment whose url is built from the API base URL
            // and the photo id, along with that id as photoId.
            other.call("gc_send", "chat_id", id, "msg", caption, "attach", new JSONArray()
                    .put(new JSONObject().put("type", "image").put("url", base + "img/@" + photo + ".jpg").put("photoId", photo)).toString());
        }

        CurrentGeoChatFragment chat = openChat(home(me), title);
        View second = message(chat, "Second view");
        // The first ImageView in the bubble is the message's picture.
        ImageView picture = findImage(second);
        assertNotNull(picture);
        picture.performClick();
        ViewUserAlbumsPhotoFragment viewer = top(ViewUserAlbumsPhotoFragment.class);
        // Every picture of the chat is in the viewer, opened at the tapped one.
        TextView counter = viewer.root.findViewById(R.id.view_user_albums_photo_counter);
        // Both chat pictures are in the viewer and the tapped one is the second: "2 / 2".
        assertEquals("2 / 2", counter.getText().toString());

        UserHomeActivity.getInstance().onBackPressed();
        top(CurrentGeoChatFragment.class);
        choose(menuOf(chat, "Second view"), R.id.hide_photo);
        // Once the photo is hidden, the bubble no longer holds an ImageView.
        waitFor("the photo hidden", () -> findImage(message(chat, "Second view")) == null);
    }

    /**
     * Looks only at the bubble's direct children and returns the first ImageView, or null when
     * there is none.
     */
    private static ImageView findImage(View row) {
        android.view.ViewGroup bubble = row.findViewById(R.id.message_bubble_container);
        for (int i = 0; i < bubble.getChildCount(); i++) {
            if (bubble.getChildAt(i) instanceof ImageView) {
                return (ImageView) bubble.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void authorCardAsksForAcquaintanceAndShowsTheNameOnceMutual() throws Exception {
        ApiClient me = userAt("g8m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g8o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Cards ");
        long id = chatWith(other, title, other, "Tap my message");
        me.call("gc_join", "chat_id", id);
        // The user_id of my own entry for this chat is the id the author's acquaintance call below
        // names.
        int myId = chat(me, 2, title).getInt("user_id");

        UserHomeActivity home = home(me);
        CurrentGeoChatFragment chat = openChat(home, title);
        ListView list = messages(chat);
        View row = message(chat, "Tap my message");
        // The click goes through the list with the row's own position, as a tap on it would.
        list.performItemClick(row, list.getPositionForView(row), 0);
        GeoChatUserProfileFragment card = top(GeoChatUserProfileFragment.class);
        TextView name = card.root.findViewById(R.id.profile_header_name);
        waitFor("the card filled", () -> name.getText().length() > 0);
        // Before we are acquainted, the card shows the anonymous label instead of a name.
        assertTrue(name.getText().toString().startsWith(home.getString(R.string.str_other_anonymous_user)));
        View request = card.root.findViewById(R.id.request_person_button);
        assertEquals(View.VISIBLE, request.getVisibility());
        request.performClick();
        waitFor("the request sent", () -> home.getString(R.string.str_geo_chat_get_acquainted_request_ok).equals(toast()));

        // Once the author asks back, we are acquainted: the card shows the name, no request.
        other.call("gc_dating", "chat_id", id, "user_id", myId);
        // Leaving and tapping the message again opens a new card, which loads the now mutual
        // state.
        home.onBackPressed();
        top(CurrentGeoChatFragment.class);
        row = message(chat, "Tap my message");
        list.performItemClick(row, list.getPositionForView(row), 0);
        GeoChatUserProfileFragment known = top(GeoChatUserProfileFragment.class);
        TextView knownName = known.root.findViewById(R.id.profile_header_name);
        // "Name g8o" is the display name user gives the author: "Name " plus its prefix.
        waitFor("the name", () -> knownName.getText().toString().startsWith("Name g8o"));
        assertEquals(View.GONE, known.root.findViewById(R.id.request_person_button).getVisibility());

        // A complaint from the card closes it and marks the author's message.
        known.root.findViewById(R.id.complain_user_button).performClick();
        // The complaint closes the card and returns to the chat.
        top(CurrentGeoChatFragment.class);
        // The server marks the author's message with blamed = 1.
        waitFor("the complaint", () -> find(me.call("gc_messages", "chat_id", id).getJSONArray("messages"), "msg", "Tap my message").getInt("blamed") == 1);
    }
}
