/*
 * Drives the chat screen with Robolectric against a test server, checking what messages carry
 * besides text. In each test a second account sends attachments as a JSON "attach" array with an
 * empty "msg", then sends a plain text message whose bubble the test waits for before it acts.
 * Accounts are made through ApiClient, and the chat is opened from the dialog list with inherited
 * helpers. Checks read view state or the server's message list as seen from the sender. The
 * private helpers locate rows in the chat ListView, drive a row's popup menu through Robolectric
 * shadows, and tell clickable pictures from stickers by the bubble container's children.
 */
package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewUserAlbumsPhotoFragment;

/**
 * What a chat message carries besides text: photos sent from the gallery and opened in the viewer,
 * places, gifts, and copying or quoting a bubble.
 */
public class ChatAttachTest extends ChatAppTest {

    /**
     * One password for every account these tests register and for the app login through home().
     */
    private static final String PW = "secret1";

    @Test
    public void galleryPhotoIsUploadedSentAndOpensInTheViewerWithTheOtherChatPhotos() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        String antonLogin = login("a");
        ApiClient anton = ApiClient.register(antonLogin, PW, "Anton", 1);
        // Anton's uploaded photo supplies the url and id of an image attachment, so the chat
        // already holds one picture before mine is added; that is why the viewer later counts two.
        JSONObject his = uploadPhoto(antonLogin, PW, false);
        anton.call("message_send", "login", me, "msg", "", "attach",
                new JSONArray().put(new JSONObject().put("type", "image").put("url", his.getString("url"))
                        .put("photoId", his.getInt("id"))).toString());
        // A text message after the attachment; the test waits for its bubble before acting on the
        // chat.
        anton.call("message_send", "login", me, "msg", "Your turn");
        // Granted before the activity starts, so the permission is already held when the attach
        // button is pressed.
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        UserHomeActivity home = home(me, PW);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        waitFor("Anton's messages", () -> bubble(chat, "Your turn") != null);
        chat.getView().findViewById(R.id.btn_attach_from_album).performClick();
        // The button's intent is caught as an activity started for a result; its action must be
        // the chooser, the wrapper around the picker.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Answers the picker with RESULT_OK and a file Uri of a freshly written JPEG, as a gallery
        // app would.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(home))));

        // the photo goes to the chat album on the server and Anton gets it as an image message
        waitFor("the photo on Anton's side", () -> serverMessages(anton, me).getJSONObject(0).has("attach"));
        // Index 0 of the server's list is the newest message, which here must be my photo.
        JSONObject image = serverMessages(anton, me).getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("image", image.getString("type"));
        assertTrue(image.getInt("photoId") > 0);
        // The image's url must point at the app's configured server, so the photo was stored there
        // and not only kept on the device.
        assertTrue(image.getString("url").startsWith(LPApplication.BASE_SERVER_API_URL));

        // a tap on it opens the viewer over every picture of the chat, at this one
        waitFor("my photo bubble", () -> imageViews(chat).size() == 2);
        // In list order Anton's picture comes first and mine second, so index 1 is the photo just
        // sent.
        imageViews(chat).get(1).performClick();
        waitFor("the photo viewer", () -> UserHomeActivity.fragment instanceof ViewUserAlbumsPhotoFragment
                && UserHomeActivity.fragment.getView() != null);
        // "2 / 2" means the viewer holds both chat pictures and opened at the second one, the
        // tapped one.
        assertEquals("2 / 2", ((TextView) UserHomeActivity.fragment.getView()
                .findViewById(R.id.view_user_albums_photo_counter)).getText().toString());
    }

    @Test
    public void viewerOfAMissingPhotoStopsItsSpinnerOnceTheRetriesFail() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        // An image url on the test server with a photo id that no upload created, so every load of
        // it fails.
        String missing = ru.zendavex.testing.TestApp.api().getBaseUrl() + "img/@99999999.jpg";
        anton.call("message_send", "login", me, "msg", "", "attach", new JSONArray()
                .put(new JSONObject().put("type", "image").put("url", missing).put("photoId", 99999999)).toString());
        anton.call("message_send", "login", me, "msg", "Gone already");

        UserHomeActivity home = home(me, PW);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        // Both conditions are needed: the text bubble shows the messages loaded, and exactly one
        // clickable picture must be present.
        waitFor("the photo bubble", () -> bubble(chat, "Gone already") != null && imageViews(chat).size() == 1);
        imageViews(chat).get(0).performClick();
        waitFor("the photo viewer", () -> UserHomeActivity.fragment instanceof ViewUserAlbumsPhotoFragment
                && UserHomeActivity.fragment.getView() != null);
        View viewer = UserHomeActivity.fragment.getView();
        // Right after the viewer opens, before any load has failed, the spinner is expected to
        // show.
        assertTrue(visible(viewer, R.id.image_loader_progress));

        // the server has no such photo: once every try has failed the spinner goes, the stub stays
        waitFor("the spinner gone", () -> viewer.findViewById(R.id.image_loader_progress).getVisibility() == View.GONE);
        // After the failures the placeholder stays visible in the spinner's place.
        assertTrue(visible(viewer, R.id.loading_stub));
    }

    @Test
    public void placeButtonOpensTheMapPickerAndAReceivedPlaceOpensOnTheMap() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        // A place is sent as a "geocoord" attachment with latitude and longitude and no text.
        anton.call("message_send", "login", me, "msg", "", "attach", new JSONArray().put(new JSONObject()
                .put("type", "geocoord").put("latitude", 55.75).put("longitude", 37.61)).toString());
        anton.call("message_send", "login", me, "msg", "Meet me here");

        UserHomeActivity home = home(me, PW);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        waitFor("Anton's messages", () -> bubble(chat, "Meet me here") != null);

        // the place picker: the map and its address list open over the chat, after asking for
        // the location permission
        chat.getView().findViewById(R.id.btn_attach_geo).performClick();
        // The picker container shows inside the chat view rather than in a new screen.
        assertTrue(visible(chat.getView(), R.id.geo_container));
        // At least one permission was requested by the button press.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions.length > 0);
        // Cancel must hide the picker container again, checked by GONE below.
        chat.getView().findViewById(R.id.cancel).performClick();
        assertTrue(chat.getView().findViewById(R.id.geo_container).getVisibility() == View.GONE);

        // the received place shows as a map picture; a tap opens it on the map
        waitFor("the place bubble", () -> imageViews(chat).size() == 1);
        // The place bubble's picture is the only clickable picture in this chat.
        imageViews(chat).get(0).performClick();
        // The map is found by the fragment tag, which is the class name written as a string.
        waitFor("the map", () -> home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.dialog.MapFragment") != null);
    }

    @Test
    public void longPressCopiesOrQuotesTextAndGiftCommentsButNotStickers() throws Exception {
        String me = login("me");
        ApiClient.register(me, PW, "Mira", 2);
        ApiClient anton = ApiClient.register(login("a"), PW, "Anton", 1);
        // Four messages in order: plain text, a gift with a comment, a sticker with no text, and a
        // closing text.
        anton.call("message_send", "login", me, "msg", "Quote me");
        anton.call("message_send", "login", me, "msg", "", "attach",
                new JSONArray().put(new JSONObject().put("type", "gift").put("id_gift", 12).put("text", "For you")).toString());
        anton.call("message_send", "login", me, "msg", "", "attach",
                new JSONArray().put(new JSONObject().put("type", "stick").put("id", 101)).toString());
        anton.call("message_send", "login", me, "msg", "Last one");

        UserHomeActivity home = home(me, PW);
        CurrentChatFragment chat = openChatFromList(home, "Anton");
        waitFor("the last message", () -> bubble(chat, "Last one") != null);
        // Extra settle time after the last bubble appears, so rows further up have laid out before
        // scrolling.
        idle(1000);
        // The input field is where a quote is inserted; its text is checked after each quote.
        EditText input = chat.getView().findViewById(R.id.chat_send_te_message_send);

        // Copy puts the bubble's text on the system clipboard as the first clip item.
        pick(longPress(chat, scrollTo(chat, "Quote me")), R.id.copy_message);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Quote me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The row is fetched again because after scrolling a ListView may have reused the old row
        // view for another position.
        View quoted = scrollTo(chat, "Quote me");
        // The time label of the row is read so the expected quote can be built from it.
        String time = ((TextView) quoted.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
        pick(longPress(chat, quoted), R.id.cite_message);
        // A quote is a header line "> name (time)" followed by the quoted text on a "> " line,
        // each ending in a newline.
        assertEquals("> Mira (" + time + ")\n> Quote me\n", input.getText().toString());

        View gift = scrollTo(chat, "For you");
        String giftTime = ((TextView) gift.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
        pick(longPress(chat, gift), R.id.cite_message);
        // A second quote is appended after a blank line instead of replacing the first; for a gift
        // the quoted text is its comment.
        assertEquals("> Mira (" + time + ")\n> Quote me\n\n> Mira (" + giftTime + ")\n> For you\n", input.getText().toString());

        // a sticker has no text to quote: no menu
        View sticker = null;
        // Walks the selection from the last position upward, idling for layout, until a sticker
        // row is attached to the list.
        for (int position = chatList(chat).getCount() - 1; sticker == null && position >= 0; position--) {
            chatList(chat).setSelection(position);
            idle(200);
            sticker = stickerRow(chat);
        }
        assertTrue(sticker != null);
        // A long press that opens no new popup menu makes longPress return null.
        assertNull(longPress(chat, sticker));
    }

    /** Scrolls the chat until the bubble with text shows and returns its row. */
    private static View scrollTo(CurrentChatFragment chat, String text) {
        ListView list = chatList(chat);
        // Starts at the last position and moves toward 0, stopping once the bubble is found; it
        // fails below if no position shows it.
        for (int position = list.getCount() - 1; bubble(chat, text) == null && position >= 0; position--) {
            list.setSelection(position);
            idle(200);
        }
        // The text is the assertion message, so a failure names the bubble that never appeared.
        assertTrue(text, bubble(chat, text) != null);
        return bubble(chat, text);
    }

    /** Long-presses the row as the list does and returns the menu it opened, or null. */
    private static PopupMenu longPress(CurrentChatFragment chat, View row) {
        ListView list = chatList(chat);
        // Remembers the latest menu from before the press, so a menu from an earlier press is not
        // taken for a new one.
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        int position = list.getPositionForView(row);
        // Calls the list's long-click listener directly, with the row's position and id as
        // ListView would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle(300);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The same instance as before means the press opened no menu.
        return menu == before ? null : menu;
    }

    private static void pick(PopupMenu menu, int itemId) {
        // A null menu fails here rather than in the lookup below.
        assertTrue(menu != null);
        MenuItem item = menu.getMenu().findItem(itemId);
        // Invokes the menu's click listener through the shadow, which is what a tap on the item
        // triggers.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        // Closes the menu before the next step, then idles so the action's effects settle.
        menu.dismiss();
        idle(300);
    }

    /** The picture views added to the bubbles of the open chat, in list order. */
    private static List<ImageView> imageViews(CurrentChatFragment chat) {
        List<ImageView> out = new ArrayList<>();
        ListView list = chatList(chat);
        // Only rows currently attached as children are searched, so pictures scrolled out of view
        // are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup bubble = list.getChildAt(i).findViewById(R.id.message_bubble_container);
            // Pictures are looked for from the third child of the bubble container on; rows
            // without a container are skipped.
            for (int c = 2; bubble != null && c < bubble.getChildCount(); c++) {
                // Only pictures with a click listener count, which leaves stickers out; stickerRow
                // looks for the opposite case.
                if (bubble.getChildAt(c) instanceof ImageView && bubble.getChildAt(c).hasOnClickListeners()) {
                    out.add((ImageView) bubble.getChildAt(c));
                }
            }
        }
        return out;
    }

    /** A row whose bubble holds a picture without a tap action and no text (a sticker). */
    private static View stickerRow(CurrentChatFragment chat) {
        ListView list = chatList(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup bubble = list.getChildAt(i).findViewById(R.id.message_bubble_container);
            TextView text = list.getChildAt(i).findViewById(R.id.view_row_chat_me_tv_message);
            // A sticker row has a third bubble child with no click listener and an empty message
            // text.
            if (bubble != null && bubble.getChildCount() > 2 && !bubble.getChildAt(2).hasOnClickListeners()
                    && text.getText().length() == 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A picture as a gallery app hands it over: a JPEG file. */
    private static File jpeg(Context context) throws Exception {
        // A 320×240 bitmap filled with one colour is enough for the app to read and upload it as a
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(200, 120, 40));
        File file = new File(context.getCacheDir(), "picked.jpg");
        // The stream is closed before the file is returned, so the JPEG is complete when the app
        // reads it; each call overwrites the same cache file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
