/*
 * Covers the geo-chat screens against the server: users are placed at coordinates with userAt, and
 * chats are created, joined, filled and edited directly through gc_* API calls. The app is then
 * opened with home() and driven through its views, and results are checked both on screen and
 * through chat(), which reads a user's chat list from the server. unique() gives every chat a
 * fresh title, so rows from other runs cannot match. Failures are produced by switching the server
 * into maintenance, always switched back in a finally block so that later steps get normal
 * answers.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.adapter.GeoChatListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.CurrentGeoChatFragment;
import ru.zendavex.ui.GeoChatCreateFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;

/**
 * Geo-chat lists, opening a chat, creating and editing one, and joining one
 * from an invitation in a private chat.
 */
public class GeoChatListTest extends GeoTest {

    /** What the stand-in server answers while it is under maintenance. */
    private static final String SERVER_WORKS = "Technical works are running on the server, please wait";

    /**
     * Null until the geo-chat screen has built its toolbar menu.
     */
    private static MenuItem createItem(UserHomeActivity home) {
        return home.toolbar.getMenu().findItem(GeoChatFragment.MENU_CREATE_GEO_CHAT);
    }

    private static GeoChatCreateFragment openCreate(UserHomeActivity home) {
        // The item exists before the server has answered whether creating is allowed, so the wait
        // needs it enabled as well.
        waitFor("creating allowed", () -> createItem(home) != null && createItem(home).isEnabled());
        home.toolbar.getMenu().performIdentifierAction(GeoChatFragment.MENU_CREATE_GEO_CHAT, 0);
        return top(GeoChatCreateFragment.class);
    }

    /** Opens My chats and returns the edit button of my chat with this title. */
    private static View editButton(UserHomeActivity home, String title) {
        GeoChatFragment geo = openGeoChats(home);
        selectTab(geo, GeoChatFragment.TAB_INDEX_MY_CHATS);
        ListView mine = geo.root.findViewById(R.id.my_geo_chat_list);
        waitFor("my chat", () -> row(mine, R.id.geo_chat_title, title) != null);
        return row(mine, R.id.geo_chat_title, title).findViewById(R.id.geo_chat_edit_button);
    }

    /** Types the name and taps the create (or save) button. */
    private static void submit(GeoChatCreateFragment form, String name) {
        // Writes the name straight into the field, as if typed.
        EditText input = form.root.findViewById(R.id.geo_chat_name);
        input.setText(name);
        View button = form.root.findViewById(R.id.create_chat_button);
        // performClick runs the listener even on a disabled view, so only this assert catches a
        // form that has locked its button.
        assertTrue(button.isEnabled());
        button.performClick();
    }

    @Test
    public void tabsSplitPopularNearAndMyChats() throws Exception {
        ApiClient me = userAt("g1m", 1, MOSCOW_X, MOSCOW_Y);
        // The second user sits 20000 coordinate units east of me, while the third is in the other
        // city.
        ApiClient near = userAt("g1n", 2, MOSCOW_X + 20000, MOSCOW_Y);
        ApiClient far = userAt("g1f", 2, SPB_X, SPB_Y);
        String nearTitle = unique("Near ");
        String farTitle = unique("Far ");
        near.call("gc_create", "name", nearTitle);
        far.call("gc_create", "name", farTitle);

        UserHomeActivity home = home(me);
        GeoChatFragment geo = openGeoChats(home);

        // The popular tab comes first and shows the far chat, not the one around me.
        ListView popular = geo.root.findViewById(R.id.popularGeoChatList);
        // The popular tab is the starting tab: the far chat shows there, and the chat right next
        // to me does not.
        waitFor("the far chat", () -> row(popular, R.id.geo_chat_title, farTitle) != null);
        assertNull(row(popular, R.id.geo_chat_title, nearTitle));

        selectTab(geo, GeoChatFragment.TAB_INDEX_NEAR_CHAT);
        ListView nearList = geo.root.findViewById(R.id.nearGeoChatList);
        waitFor("the near chat", () -> row(nearList, R.id.geo_chat_title, nearTitle) != null);
        assertNull(row(nearList, R.id.geo_chat_title, farTitle));
        View nearRow = row(nearList, R.id.geo_chat_title, nearTitle);
        // Another user's chat has no edit button.
        assertEquals(View.GONE, nearRow.findViewById(R.id.geo_chat_edit_button).getVisibility());
        TextView distance = nearRow.findViewById(R.id.geo_chat_distance);
        // The expected text comes from getDistanceText applied to the "dist" the server reports
        // for this chat, so the check follows the app's formatting rather than a fixed string.
        assertEquals(LPApplication.getInstance().getDistanceText(chat(me, 2, nearTitle).getLong("dist")),
                distance.getText().toString());

        // I take part in no chat yet: the My tab offers to create one, and the server allows it.
        selectTab(geo, GeoChatFragment.TAB_INDEX_MY_CHATS);
        // With no chat of my own, the My tab shows the create prompt instead of a list.
        waitFor("the create prompt", () -> geo.root.findViewById(R.id.new_chat_view).getVisibility() == View.VISIBLE);
        waitFor("creating allowed", () -> createItem(home) != null && createItem(home).isEnabled());
    }

    /** A reload that fails keeps the chats shown, stops the spinner and says why. */
    @Test
    public void failedReloadKeepsTheChatsAndSaysWhy() throws Exception {
        ApiClient me = userAt("g1r", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient near = userAt("g1s", 2, MOSCOW_X + 20000, MOSCOW_Y);
        String title = unique("Near ");
        near.call("gc_create", "name", title);

        GeoChatFragment geo = openGeoChats(home(me));
        selectTab(geo, GeoChatFragment.TAB_INDEX_NEAR_CHAT);
        ListView nearList = geo.root.findViewById(R.id.nearGeoChatList);
        waitFor("the near chat", () -> row(nearList, R.id.geo_chat_title, title) != null);
        // The list's adapter wraps the chat adapter; the inner one is unwrapped so that getCount
        // counts only chats.
        GeoChatListAdapter chats = ((GeoChatFragment.GeoChatAdapter) nearList.getAdapter()).getWrappedAdapter();
        int shown = chats.getCount();

        // The ListView sits directly inside the SwipeRefreshLayout, so its parent is the
        // pull-to-refresh control.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) nearList.getParent();
        TestApp.api().setMaintenance(true);
        try {
            // The finally block turns maintenance off even if this wait fails, so other tests do
            // not run against a server that refuses everything.
            pull(refresh);
            waitFor("the error", () -> SERVER_WORKS.equals(toast()));
        } finally {
            TestApp.api().setMaintenance(false);
        }
        // After the error the spinner must stop, and the adapter must keep the same number of
        // chats it had before.
        assertFalse(refresh.isRefreshing());
        assertEquals(shown, chats.getCount());
    }

    @Test
    public void openingAChatClearsItsUnreadCount() throws Exception {
        ApiClient me = userAt("g2m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g2o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Cafe ");
        long id = other.call("gc_create", "name", title).getLong("chat_id");
        me.call("gc_join", "chat_id", id);
        other.call("gc_send", "chat_id", id, "msg", "First");
        other.call("gc_send", "chat_id", id, "msg", "Second");

        UserHomeActivity home = home(me);
        GeoChatFragment geo = openGeoChats(home);
        selectTab(geo, GeoChatFragment.TAB_INDEX_MY_CHATS);
        ListView mine = geo.root.findViewById(R.id.my_geo_chat_list);
        waitFor("my chat", () -> row(mine, R.id.geo_chat_title, title) != null);
        TextView badge = row(mine, R.id.geo_chat_title, title).findViewById(R.id.geo_chat_new_messages_count);
        assertEquals("2", badge.getText().toString());

        // newgeochatmess is the app-wide unread geo-chat total; opening the chat must lower it by
        // exactly this chat's 2.
        int unreadBefore = UserHomeActivity.newgeochatmess;
        clickRow(mine, R.id.geo_chat_title, title);
        CurrentGeoChatFragment chat = top(CurrentGeoChatFragment.class);
        assertEquals(id, chat.getGeoChat().chat_id);
        assertEquals(title, home.getSupportActionBar().getTitle().toString());
        assertEquals(unreadBefore - 2, UserHomeActivity.newgeochatmess);

        // Loading the messages marks them read on the server.
        waitFor("read on the server", () -> chat(me, 1, title).getInt("unread") == 0);
    }

    @Test
    public void linkToTheNearestChatOpensTheClosestOneWithADistance() throws Exception {
        // All four users are shifted 3000000 units north of the Moscow point used by other tests;
        // offsets of 270000, 90000 and 0 then put "Ten km" nearest among chats with a distance,
        // because the chat at distance 0 does not count.
        ApiClient me = userAt("g2n", 1, MOSCOW_X, MOSCOW_Y + 3000000);
        ApiClient a = userAt("g2a", 2, MOSCOW_X, MOSCOW_Y + 3000000 + 270000);
        ApiClient b = userAt("g2b", 2, MOSCOW_X, MOSCOW_Y + 3000000 + 90000);
        ApiClient here = userAt("g2h", 2, MOSCOW_X, MOSCOW_Y + 3000000);
        a.call("gc_create", "name", unique("Thirty km "));
        String closest = unique("Ten km ");
        b.call("gc_create", "name", closest);
        // At a distance of 0 the server knows no distance: such a chat is not "nearest".
        here.call("gc_create", "name", unique("Right here "));

        home(me);
        // A launch intent as a notification would send, with the deep link asking for the nearest
        // chat.
        Intent link = new Intent(LPApplication.getInstance(), UserHomeActivity.class)
                .putExtra("isStartedFromNotification", true)
                .putExtra("deeplink", "chance://chat/view?cid=near");
        // setup() creates, starts and resumes a new home activity with this intent, which must
        // then open the chat.
        Robolectric.buildActivity(UserHomeActivity.class, link).setup();
        CurrentGeoChatFragment chat = top(CurrentGeoChatFragment.class);
        assertEquals(closest, chat.getGeoChat().title);
    }

    @Test
    public void createdChatOpensAndOthersSeeIt() throws Exception {
        ApiClient me = userAt("g4m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g4o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Dog park ");

        UserHomeActivity home = home(me);
        openGeoChats(home);
        GeoChatCreateFragment form = openCreate(home);
        // A cover from the strip of system covers.
        RecyclerView covers = form.root.findViewById(R.id.geo_chat_horizontal_recycler_view);
        // The covers load asynchronously, so the first cell is clicked only once the strip has
        // children.
        waitFor("the covers", () -> covers.getChildCount() > 0);
        covers.getChildAt(0).findViewById(R.id.geo_chat_cover_item).performClick();
        submit(form, title);

        CurrentGeoChatFragment chat = top(CurrentGeoChatFragment.class);
        JSONObject seen = chat(other, 2, title);
        assertNotNull(seen);
        // A background_id above 0 shows that the chosen cover reached the server.
        assertTrue(seen.getInt("background_id") > 0);
        assertEquals(seen.getLong("chat_id"), chat.getGeoChat().chat_id);
        // The owner reported to the other user must be my own user id.
        assertEquals(seen.getLong("owner_id"), chat(me, 1, title).getLong("user_id"));
    }

    @Test
    public void takenNameIsRefusedAndASecondChatWaitsForPayment() throws Exception {
        ApiClient me = userAt("g4p", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g4q", 2, MOSCOW_X, MOSCOW_Y);
        String taken = unique("Taken ");
        other.call("gc_create", "name", taken);
        me.call("gc_create", "name", unique("My first "));

        UserHomeActivity home = home(me);
        openGeoChats(home);

        // Longer than 128 characters: refused on the spot, the form stays.
        GeoChatCreateFragment form = openCreate(home);
        // A char array of 130 zero chars becomes 130 'a's after the replace: two over the
        // 128-character limit.
        submit(form, new String(new char[130]).replace('\0', 'a'));
        waitFor("the refusal", () -> home.getString(R.string.str_geo_chat_create_chat_name_too_long, 128).equals(toast()));
        // The refusal happens in the app without closing the form, and the button stays enabled
        // for another try.
        assertTrue(form.root.findViewById(R.id.create_chat_button).isEnabled());
        home.onBackPressed();
        top(GeoChatFragment.class);

        // A name in use: the server refuses (errno 4), the screen says so and closes.
        submit(openCreate(home), taken);
        // A taken name closes the form, back to the chat list, while the toast explains why.
        top(GeoChatFragment.class);
        waitFor("the toast", () -> home.getString(R.string.str_geo_chat_cant_create_chat).equals(toast()));

        // A second own chat needs the paid "crgchat" service: the wallet opens, the form stays
        // usable, and without a payment nobody sees the chat.
        String second = unique("Second ");
        form = openCreate(home);
        submit(form, second);
        // The wallet opens on top, but the form behind it keeps its button and field enabled, and
        // neither user can see the chat on the server.
        top(WalletFragment.class);
        assertTrue(form.root.findViewById(R.id.create_chat_button).isEnabled());
        assertTrue(form.root.findViewById(R.id.geo_chat_name).isEnabled());
        assertNull(chat(other, 2, second));
        assertNull(chat(me, 1, second));
    }

    @Test
    public void ownCoverPictureNeedsPremium() throws Exception {
        ApiClient me = userAt("g4c", 1, MOSCOW_X, MOSCOW_Y);
        allowGallery();
        UserHomeActivity home = home(me);
        openGeoChats(home);
        GeoChatCreateFragment form = openCreate(home);
        form.root.findViewById(R.id.btn_attach_from_album).performClick();
        // A 320 by 180 picture is returned from the gallery as the cover.
        pickFromGallery(home, 320, 180);
        // Focus moves to the name field once the cover upload has finished, which is what the wait
        // watches for.
        waitFor("the cover uploaded", () -> ((TextView) form.root.findViewById(R.id.geo_chat_name)).hasFocus());

        String title = unique("Own cover ");
        submit(form, title);
        // An own picture sends the user to the purchase screen instead of creating the chat.
        top(GooglePurchaseFragment.class);
        assertNull(chat(me, 1, title));
    }

    @Test
    public void ownChatIsRenamedForItsKarma() throws Exception {
        ApiClient me = userAt("g5m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g5o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Old name ");
        long id = me.call("gc_create", "name", title).getLong("chat_id");
        // optInt gives 0 when the profile has no karma field.
        int karma = me.call("myprofile").optInt("karma");

        UserHomeActivity home = home(me);
        View edit = editButton(home, title);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();

        GeoChatCreateFragment form = top(GeoChatCreateFragment.class);
        assertEquals(title, ((EditText) form.root.findViewById(R.id.geo_chat_name)).getText().toString());
        String renamed = unique("New name ");
        submit(form, renamed);
        top(GeoChatFragment.class);
        waitFor("the new name on the server", () -> chat(other, 2, renamed) != null);
        assertEquals(id, chat(other, 2, renamed).getLong("chat_id"));
        // Renaming costs 50 karma, and the chat keeps its id under the new name.
        assertEquals(karma - 50, me.call("myprofile").optInt("karma"));
    }

    @Test
    public void renamingWithoutEnoughKarmaAsksForKarma() throws Exception {
        ApiClient me = userAt("g5k", 1, MOSCOW_X, MOSCOW_Y);
        String title = unique("Poor chat ");
        long id = me.call("gc_create", "name", title).getLong("chat_id");
        // Two renames spend the starting karma.
        me.call("gc_edit", "chat_id", id, "name", title, "cover_photo", -1);
        me.call("gc_edit", "chat_id", id, "name", title, "cover_photo", -1);

        UserHomeActivity home = home(me);
        editButton(home, title).performClick();
        submit(top(GeoChatCreateFragment.class), unique("Rich chat "));

        // The refused rename shows a dialog asking for more karma.
        waitFor("the karma popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.str_neeed_more_karma_edit_chat_title),
                shadowOf(popup).getTitle().toString());
        // The form has closed back to the chat list, and the chat still has its old title on the
        // server.
        top(GeoChatFragment.class);
        assertNotNull(chat(me, 1, title));

        // Buying karma goes through the wallet; nothing is paid.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        top(WalletFragment.class);
        // Tapping the positive button opens the wallet, and karma stays at 0 because nothing was
        // bought.
        assertEquals(0, me.call("myprofile").optInt("karma"));
    }

    @Test
    public void aRecreatedEditScreenShowsTheChatItEdits() throws Exception {
        ApiClient me = userAt("g5r", 1, MOSCOW_X, MOSCOW_Y);
        String title = unique("Kept name ");
        me.call("gc_create", "name", title);

        UserHomeActivity home = home(me);
        editButton(home, title).performClick();
        top(GeoChatCreateFragment.class);

        // A configuration change such as dark mode recreates the home screen from its saved state.
        home.recreate();
        GeoChatCreateFragment form = top(GeoChatCreateFragment.class);
        assertEquals(title, ((EditText) form.root.findViewById(R.id.geo_chat_name)).getText().toString());
    }

    @Test
    public void invitationInAPrivateChatJoinsAndOpensTheChat() throws Exception {
        ApiClient me = userAt("g10m", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g10o", 2, MOSCOW_X, MOSCOW_Y);
        String title = unique("Invited ");
        long id = other.call("gc_create", "name", title).getLong("chat_id");
        CurrentChatFragment privateChat = invitation(other, me, id);
        TextView name = privateChat.root.findViewById(R.id.invited_chat_name);
        // The card shows the invited chat's title.
        assertEquals(title, name.getText().toString());
        privateChat.root.findViewById(R.id.btn_accept_invite_request).performClick();

        CurrentGeoChatFragment chat = top(CurrentGeoChatFragment.class);
        assertEquals(id, chat.getGeoChat().chat_id);
        assertEquals(2, chat(other, 2, title).getInt("participants"));
        assertNotNull(chat(me, 1, title));
    }

    /**
     * The inviter sends me an invitation to this geo-chat; I start the app and open our private
     * chat, which shows the invitation's card.
     */
    private static CurrentChatFragment invitation(ApiClient inviter, ApiClient me, long chatId) throws Exception {
        // The invitation is a message with empty text whose attachment is a one-element JSON array
        // holding a "gcinvite" object with the chat id, sent as a string.
        inviter.call("message_send", "login", me.login, "msg", "",
                "attach", new JSONArray().put(new JSONObject().put("type", "gcinvite").put("chat_id", chatId)).toString());
        home(me);
        OtherUser user = new OtherUser();
        // The inviter's profile has to be loaded into the OtherUser before the private chat can be
        // opened with them.
        assertTrue(LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(inviter.login, user).ok);
        CurrentChatFragment privateChat = new CurrentChatFragment();
        privateChat.setOtherUser(user);
        UserHomeActivity.addFragment(privateChat, "ru.zendavex.ui.CurrentChatFragment", false);
        top(CurrentChatFragment.class);
        // The card's accept button appears only once the chat's messages have loaded, hence the
        // wait.
        waitFor("the invitation card", () -> privateChat.root.findViewById(R.id.btn_accept_invite_request) != null);
        return privateChat;
    }

    /** An invitation the server refuses says why, and the user can accept it again. */
    @Test
    public void refusedInvitationCanBeAcceptedAgain() throws Exception {
        ApiClient me = userAt("g10r", 1, MOSCOW_X, MOSCOW_Y);
        ApiClient other = userAt("g10s", 2, MOSCOW_X, MOSCOW_Y);
        long id = other.call("gc_create", "name", unique("Invited ")).getLong("chat_id");
        CurrentChatFragment privateChat = invitation(other, me, id);

        TestApp.api().setMaintenance(true);
        try {
            privateChat.root.findViewById(R.id.btn_accept_invite_request).performClick();
            waitFor("the refusal", () -> SERVER_WORKS.equals(toast()));
        } finally {
            TestApp.api().setMaintenance(false);
        }
        // The button is looked up again after the refusal, and it must still be enabled so that
        // the second tap can succeed.
        View accept = privateChat.root.findViewById(R.id.btn_accept_invite_request);
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertEquals(id, top(CurrentGeoChatFragment.class).getGeoChat().chat_id);
    }
}
