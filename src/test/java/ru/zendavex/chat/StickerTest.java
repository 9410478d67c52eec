/*
 * Drives the sticker features end to end: each test registers users on the server through
 * ApiClient, logs in with home(), then waits for the catalogue sync to fill the LPApplication
 * sticker maps and the StickerSet table before touching the UI. The checks read the same shared
 * state the app writes: the static LPApplication maps, the StickerSet rows queried with
 * ActiveAndroid Select, the server's message history, and UserHomeActivity.fragment for the screen
 * on top. The helpers at the bottom open the store from the toolbar menu, find a store row by its
 * item id, reread a set's row, and feed synthetic touch events to the drag list.
 */
package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.zendavex.adapter.StickerSetHorizontalAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.StickerSetFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.Settings;

/**
 * Stickers: the catalogue from the server's dictionary, sending one from the chat's panel,
 * the sticker store with the user's own sets and buying a set.
 */
public class StickerTest extends ChatAppTest {

    /**
     * Password given to every account registered here; home() must be called with the same value
     * that register() received.
     */
    private static final String PW = "secret1";

    /**
     * Checks that the catalogue lands in all three places (memory maps, database, saved
     * dictionary) and that a second sync does not add rows.
     */
    @Test
    public void catalogueSyncStoresEverySetOnceAndMarksTheFreeSetsOwned() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        home(me, PW);
        // The condition needs the map, the table and the saved dictionary together, so the
        // assertions below cannot run while only part of the sync has been stored.
        waitFor("the sticker catalogue", () -> LPApplication.stickerSetMap.size() == 4
                && new Select().from(StickerSet.class).count() == 4 && Settings.getConstDictionary() != null);
        assertEquals(8, LPApplication.stickerSetMap.get(3).stickerSetMap.size());
        assertEquals(128, LPApplication.stickerMap.get(801).width);
        assertEquals(8, LPApplication.coverMap.size());
        assertTrue(new JSONObject(Settings.getConstDictionary()).has("sticks"));

        // sets 1 and 8 belong to every user, one after the other on the panel; 2 and 3 are for sale
        List<StickerSet> owned = new Select().from(StickerSet.class).where("isOwned = ?", true).orderBy("sortPosition ASC").execute();
        // Only sets 1 and 8 are owned, read in panel order, so index 0 must be set 1 and index 1
        // set 8.
        assertEquals(2, owned.size());
        assertEquals(1, owned.get(0).stickerSetId);
        assertEquals(8, owned.get(1).stickerSetId);
        assertTrue(owned.get(0).sortPosition < owned.get(1).sortPosition);
        StickerSet food = new Select().from(StickerSet.class).where("stickerSetId = ?", 3).executeSingle();
        assertFalse(food.isOwned);
        assertEquals(120, food.cost);
        assertEquals("Food", food.stickerSetName);

        // the next sync updates the rows in place
        LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        // The dictionary request runs in the background while initUser runs on this thread; idle
        // then gives the background sync time to write before the rows are counted.
        assertTrue(LPApplication.getInstance().getAccountService().initUser().ok);
        idle(2000);
        // Still four rows and still two owned after the second sync, which shows that existing
        // rows are updated rather than inserted again.
        assertEquals(4, new Select().from(StickerSet.class).count());
        assertEquals(2, new Select().from(StickerSet.class).where("isOwned = ?", true).count());
    }

    @Test
    public void stickerTappedOnThePanelIsSentAsAStickerMessage() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        // Anton's message creates the conversation, so it shows up in the chat list that
        // openChatFromList searches.
        anton.call("message_send", "login", me, "msg", "Send me a sticker");
        UserHomeActivity home = home(me, PW);
        waitFor("the sticker catalogue", () -> LPApplication.stickerSetMap.size() == 4);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        waitFor("Anton's message", () -> bubble(chat, "Send me a sticker") != null);

        // the keyboard has been open before, so the panel takes its place
        LPApplication.getInstance().setCurrentKeyboardHeight(300);
        chat.getView().findViewById(R.id.btn_show_attach_menu).performClick();
        // The panel becomes visible only after the click is handled, so the check waits rather
        // than asserting at once.
        waitFor("the sticker panel", () -> visible(chat.getView(), R.id.smiles_root));
        RecyclerView sets = chat.getView().findViewById(R.id.sticker_set_list);
        // The panel lists only owned sets: two items, in sortPosition order, so position 1 is set
        // 8.
        assertEquals(2, sets.getAdapter().getItemCount());
        assertEquals(8, ((StickerSetHorizontalAdapter) sets.getAdapter()).getItem(1).stickerSetId);

        // the second owned set, then its first sticker
        waitFor("the set icons", () -> sets.findViewHolderForAdapterPosition(1) != null);
        sets.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sticker_set_icon_root).performClick();
        // Each set's stickers live in a child fragment tagged with the set id as a string, here
        // "8"; the wait also needs the first grid cell bound, otherwise the lookup below would
        // return null.
        waitFor("the stickers of set 8", () -> {
            StickersFragment stickers = (StickersFragment) chat.getChildFragmentManager().findFragmentByTag("8");
            return stickers != null && stickers.getView() != null && stickers.getView().isShown()
                    && ((RecyclerView) stickers.getView().findViewById(R.id.stickers_list)).findViewHolderForAdapterPosition(0) != null;
        });
        // The fragment is looked up again here because the one inside the lambda is not visible
        // outside it.
        RecyclerView grid = chat.getChildFragmentManager().findFragmentByTag("8").getView().findViewById(R.id.stickers_list);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sticker_image).performClick();

        // The send is checked from Anton's side of the server, not in the local chat, so the
        // sticker must really have reached the server.
        waitFor("the sticker on Anton's side", () -> serverMessages(anton, me).getJSONObject(0).has("attach"));
        JSONObject stick = serverMessages(anton, me).getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("stick", stick.getString("type"));
        // The first sticker of set 8 goes out as attachment type "stick" with id 800, and the
        // panel closes after the send.
        assertEquals(800, stick.getInt("id"));
        assertFalse(visible(chat.getView(), R.id.smiles_root));
    }

    /**
     * The user's order and the on-panel flags live in the StickerSet rows; the test changes both
     * in the store, then checks that the chat panel and a later sync respect them.
     */
    @Test
    public void mySetsCanBeReorderedAndHiddenButOneStaysAndThePanelFollows() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Hi");
        UserHomeActivity home = home(me, PW);
        // Waits on the owned rows in the database rather than on the in-memory map, because the
        // store's own list reads them from the table.
        waitFor("the sticker catalogue", () -> new Select().from(StickerSet.class).where("isOwned = ?", true).count() == 2);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        StickerSetFragment store = openStickerStore(home);

        // outside Russian the store has nothing for sale; my tab holds sets 1 and 8
        TabHost tabs = store.getView().findViewById(android.R.id.tabhost);
        assertEquals(0, store.stickerSetAdapter.getItemCount());
        tabs.setCurrentTab(1);
        DragListView mine = store.getView().findViewById(R.id.my_sticker_set_list);
        RecyclerView rows = mine.getRecyclerView();
        waitFor("my two sets", () -> rows.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Hearts", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sticker_set_name)).getText().toString());
        // Owned sets get no buy button.
        assertFalse(visible(rows.findViewHolderForAdapterPosition(0).itemView, R.id.buy_sticker_set));

        // drag "Hearts" by its handle above "Smiles"
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        // A long click on the handle starts the drag; the MOVE and UP events below then carry the
        // row to its new place.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.drag_handle).performLongClick();
        // y is in DragListView coordinates: the RecyclerView's top plus the first row's top plus
        // half its height; with the list at 0 and a first row at 0 that is 100 high, y is 50, the
        // middle of "Smiles", so "Hearts" is dropped above it.
        float y = rows.getTop() + first.getTop() + first.getHeight() / 2f;
        drag(mine, MotionEvent.ACTION_MOVE, y);
        drag(mine, MotionEvent.ACTION_UP, y);
        // The drop rewrites sortPosition in the database to 0 for set 8 and 1 for set 1.
        assertEquals(0, set(8).sortPosition);
        assertEquals(1, set(1).sortPosition);

        // hide "Smiles" (now second); the last visible set can't be hidden
        idle(500);
        // After the reorder, position 1 holds "Smiles" (set 1) and position 0 holds "Hearts" (set
        // 8).
        CompoundButton smiles = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.include_this_sticker_set);
        CompoundButton hearts = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.include_this_sticker_set);
        smiles.performClick();
        assertFalse(set(1).isVisibleOnPanel);
        // Trying to hide "Hearts" as well must fail: it stays checked and visible, so at least one
        // set always remains on the panel.
        hearts.performClick();
        assertTrue(hearts.isChecked());
        assertTrue(set(8).isVisibleOnPanel);

        // back in the chat the panel shows just "Hearts"
        home.onBackPressed();
        // onBackPressed pops the store; the wait ensures the chat fragment is on top again before
        // its panel adapter is read.
        waitFor("the chat again", () -> UserHomeActivity.fragment == chat);
        StickerSetHorizontalAdapter panel = (StickerSetHorizontalAdapter)
                ((RecyclerView) chat.getView().findViewById(R.id.sticker_set_list)).getAdapter();
        assertEquals(1, panel.getItemCount());
        assertEquals(8, panel.getItem(0).stickerSetId);

        // the next catalogue sync keeps the user's order and choice
        LPApplication.getInstance().getAccountService().getConstantDictionaryAsync();
        // Same sync as in the first test; the hidden flag and the new order must come through it
        // unchanged.
        assertTrue(LPApplication.getInstance().getAccountService().initUser().ok);
        idle(2000);
        assertEquals(4, new Select().from(StickerSet.class).count());
        assertFalse(set(1).isVisibleOnPanel);
        assertEquals(0, set(8).sortPosition);
    }

    /**
     * The "ru" qualifier switches the app to Russian, where the store lists sets for sale.
     */
    @Test
    @Config(qualifiers = "ru")
    public void buyingASetOpensTheWalletPaywallAndLeavesTheSetUnowned() throws Exception {
        String me = login("me");
        ApiClient mine = ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        anton.call("message_send", "login", me, "msg", "Hi");
        UserHomeActivity home = home(me, PW);
        waitFor("the sticker catalogue", () -> new Select().from(StickerSet.class).count() == 4);
        openChatFromList(home, "Anton");
        StickerSetFragment store = openStickerStore(home);

        // in Russian the store lists the sets for sale: 2 (new) and 3
        RecyclerView forSale = ((DragListView) store.getView().findViewById(R.id.sticker_set_list)).getRecyclerView();
        waitFor("the sets for sale", () -> forSale.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, store.stickerSetAdapter.getItemCount());
        // Rows are found by stable item id, which is the set id, so the check does not depend on
        // the order of the sale list.
        View animals = rowOf(forSale, 2);
        View food = rowOf(forSale, 3);
        // Only set 2 carries the "new" badge.
        assertTrue(visible(animals, R.id.sticker_set_new));
        assertFalse(visible(food, R.id.sticker_set_new));
        // The button text is the formatted price string filled with the set's cost of 120.
        assertEquals(home.getString(R.string.str_sticker_set_list_price, 120),
                ((Button) food.findViewById(R.id.buy_sticker_set)).getText().toString());

        // The first buy click opens the set's own page as a StickersFragment; the second click, on
        // that page, starts the purchase.
        food.findViewById(R.id.buy_sticker_set).performClick();
        waitFor("the set to buy", () -> UserHomeActivity.fragment instanceof StickersFragment
                && UserHomeActivity.fragment.getView() != null);
        View buy = UserHomeActivity.fragment.getView();
        assertEquals("Food", ((TextView) buy.findViewById(R.id.sticker_set_name)).getText().toString());
        buy.findViewById(R.id.buy_sticker_set).performClick();

        // Without coins the purchase stops at the wallet, and purchaseStatParams records the cost
        // (120) and the set id (3).
        waitFor("the wallet paywall", () -> UserHomeActivity.fragment instanceof WalletFragment);
        assertEquals("120", LPApplication.getValueFromNVP(LPApplication.purchaseStatParams, "sticker_cost"));
        assertEquals("3", LPApplication.getValueFromNVP(LPApplication.purchaseStatParams, "id"));
        idle(1000);
        // After the paywall the set is still not owned and the balance is still 0, so nothing was
        // charged.
        assertFalse(set(3).isOwned);
        assertEquals(0, mine.call("myprofile").getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
    }

    /** The chat's overflow menu item that opens the sticker store. */
    private static StickerSetFragment openStickerStore(UserHomeActivity home) {
        // The item is found by its title, because the store's menu id is not known here; when no
        // title matches, id stays 0 and the assert below fails, and if several match, the last one
        // wins.
        Menu menu = ((Toolbar) home.findViewById(R.id.home_toolbar)).getMenu();
        int id = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (home.getString(R.string.str_sticker_set_list_title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                id = menu.getItem(i).getItemId();
            }
        }
        assertTrue(id != 0);
        // performIdentifierAction returns true only if some handler took the action.
        assertTrue(menu.performIdentifierAction(id, 0));
        waitFor("the sticker store", () -> UserHomeActivity.fragment instanceof StickerSetFragment
                && UserHomeActivity.fragment.getView() != null);
        return (StickerSetFragment) UserHomeActivity.fragment;
    }

    /**
     * Scans only the attached children, so the wanted row must be on screen; getChildItemId gives
     * the adapter's stable id, or NO_ID when the adapter has none.
     */
    private static View rowOf(RecyclerView rows, int stickerSetId) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (rows.getChildItemId(row) == stickerSetId) {
                return row;
            }
        }
        // An AssertionError fails the test with the missing set id in its message.
        throw new AssertionError("no row of set " + stickerSetId);
    }

    private static StickerSet set(int stickerSetId) {
        // Queries the table on every call, so it sees what the UI has just written rather than a
        // cached object.
        return new Select().from(StickerSet.class).where("stickerSetId = ?", stickerSetId).executeSingle();
    }

    private static void drag(DragListView list, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; x is the horizontal middle of the list and meta
        // state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, list.getWidth() / 2f, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // The event goes back to the pool once dispatched, and the short idle lets the list
        // process it before the next step.
        idle(100);
    }
}
