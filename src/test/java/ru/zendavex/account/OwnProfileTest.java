/*
 * Tests exercise My profile: its overview counters, the editor and the photo grid, checking each
 * change both on screen and in the profile stored on the server. openEditor signs in and opens the
 * editor; edit then waits until the reload has filled the interest chips, so no field is touched
 * before the server data arrives. pick and shoot tap the grid's add cell, answer its popup and
 * hand back an activity result as the gallery or camera would. Since no frames run in the test
 * host, cell and layout measure and lay out the grid by hand before a cell is looked up.
 */
package ru.zendavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * My profile: its overview, editing it and managing its photos.
 */
public class OwnProfileTest extends AccountAppTest {

    @Test
    public void myProfileShowsTheAccountWithItsCountersAndWallet() throws Exception {
        ApiClient me = account("pa", "Marina", 2);
        ApiClient fan = account("pb", "Oleg", 1);
        // Viewing the profile and voting 1 give one view and one like.
        fan.call("profile", "login", me.login);
        fan.call("like", "login", me.login, "vote", 1);
        UserHomeActivity home = openHome(me.login, PASSWORD);

        View root = openMyProfile(home).root;
        // The likes counter is read through waitFor, and the view counter is then asserted
        // directly.
        waitFor("the likes counter", () -> "1".equals(shown(root, R.id.likes_count)));
        assertEquals("1", shown(root, R.id.view_count));
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
        assertTrue(shown(root, R.id.profile_header_name).endsWith("Marina, " + age));
        // A new account has no mutual sympathies and an empty wallet.
        assertEquals("0", shown(root, R.id.mutual_sympathy_count));
        assertEquals("0 " + string(R.string.str_wallet_units), shown(root, R.id.wallet_carrots));
        // not premium: the buy button is offered
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_buy_premium).getVisibility());

        // the likes counter leads to the list of who liked me
        root.findViewById(R.id.likes_count_container).performClick();
        // The tap on the likes counter is expected to open the sympathy list.
        screen(SympathyFragment.class);
    }

    @Test
    public void anEditedProfileIsSavedOnTheServerAndComesBackOnTheNextLoad() throws Exception {
        ApiClient me = account("pc", "Marina", 2);
        UserHomeActivity home = openEditor(me);
        View root = edit();

        ((EditText) root.findViewById(R.id.user_name)).setText("Marinka");
        EditText status = root.findViewById(R.id.status);
        // Focus is taken before and released after the text is set, as when a user types into the
        // field and leaves it.
        status.requestFocus();
        status.setText("Looking for a walk");
        status.clearFocus();
        // The third chip is an interest whose tag is its id, checked later against the stored
        // tags.
        Chip music = chip(root, 2);
        music.performClick();
        // the stored birthday, 1 January 1995, is shown and the picker opens on it; 5 March 1990
        // is picked
        TextView birthday = root.findViewById(R.id.userBirthday);
        assertEquals(longDate(1995, Calendar.JANUARY, 1), birthday.getText().toString());
        birthday.performClick();
        // The pause lets the date dialog open before it is read.
        idle(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        // Dates are compared as long-format strings, the form the birthday field shows.
        assertEquals(longDate(1995, Calendar.JANUARY, 1), longDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(1990, Calendar.MARCH, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(longDate(1990, Calendar.MARCH, 5), birthday.getText().toString());
        // the lower end of the partner age range is dragged to the middle of the bar
        ViewGroup ages = root.findViewById(R.id.age_pickers_layout);
        // The last child of the age pickers layout is the range bar; dragging from x=1 moves its
        // lower thumb halfway along.
        View bar = ages.getChildAt(ages.getChildCount() - 1);
        drag(bar, 1, bar.getWidth() / 2);
        String ageFrom = shown(root, R.id.txt_age_from_value);
        assertTrue(ageFrom, Integer.parseInt(ageFrom) > 30 && Integer.parseInt(ageFrom) < 70);
        root.findViewById(R.id.save_user_btn).performClick();

        View p1 = screen(MyProfileInfoFragment.class).root;
        // The save is finished once the application no longer marks the profile as changed.
        waitFor("the save", () -> !LPApplication.getInstance().isProfileChanged());
        assertTrue(shown(p1, R.id.look_for), shown(p1, R.id.look_for).contains(" aged " + ageFrom + " to 80"));
        JSONObject stored = stored(me.login);
        assertEquals("Marinka", stored.getString("name"));
        assertEquals("Looking for a walk", stored.getString("status"));
        // The server keeps the birthday as day.month.year without leading zeros: 5 March 1990
        // becomes "5.3.1990".
        assertEquals("5.3.1990", stored.getString("birth"));
        JSONArray tags = stored.getJSONObject("ext_interests").getJSONArray("tags");
        assertEquals(1, tags.length());
        assertEquals(music.getTag(), tags.getJSONObject(0).getInt("id"));
        // The lower partner age is stored as m_bage in the meet block.
        assertEquals(ageFrom, stored.getJSONObject("blocks").getJSONObject("meet").getString("m_bage"));

        // the next load of the edit screen shows what the server returns, including a status
        // changed meanwhile on another device
        session(me.login).call("profile_edit", "status", "Changed elsewhere");
        menu(home, MyProfileInfoFragment.MENU_ID_EDIT_MY_PROFILE);
        // Reopening the editor reloads it, and edit waits for that reload.
        View again = edit();
        assertEquals("Marinka", ((EditText) again.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Changed elsewhere", ((EditText) again.findViewById(R.id.status)).getText().toString());
        assertTrue(chip(again, 2).isChecked());
        assertTrue(!chip(again, 0).isChecked());
        assertEquals(ageFrom, shown(again, R.id.txt_age_from_value));
        assertEquals(longDate(1990, Calendar.MARCH, 5), shown(again, R.id.userBirthday));
    }

    private static String longDate(int year, int month, int day) {
        // clear() zeroes the time fields, so only year, month (0-based as in Calendar) and day go
        // into the format; the default locale's long form matches what the birthday field shows.
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date.getTime());
    }

    /** The first view of the type within the root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The search is depth first from the root itself; the loop condition skips views that are
        // not groups, and null means no view of the type was found.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aNameWithForbiddenCharactersOrTooShortCannotBeSaved() throws Exception {
        ApiClient me = account("pe", "Marina", 2);
        openEditor(me);
        View root = edit();
        EditText name = root.findViewById(R.id.user_name);
        TextInputLayout layout = root.findViewById(R.id.user_name_layout);
        View save = root.findViewById(R.id.save_user_btn);

        // shorter than the minimum of the profile structure: Save is off, no error text
        name.setText("M");
        assertFalse(save.isEnabled());
        assertNull(layout.getError());
        // Angle brackets are refused with the invalid-symbols error.
        name.setText("Mari<na>");
        assertFalse(save.isEnabled());
        assertEquals(string(R.string.str_invalid_symbols), String.valueOf(layout.getError()));
        // A hyphen is allowed, and the name reaches the in-memory user before any save.
        name.setText("Mari-Ann");
        assertTrue(save.isEnabled());
        assertNull(layout.getError());
        assertEquals("Mari-Ann", LPApplication.getInstance().getAccountService().getUser().getName());
    }

    @Test
    public void theOwnProfilePreviewStaysMineWhenTheHomeScreenIsRecreated() throws Exception {
        ApiClient me = account("pv", "Vera", 2);
        UserHomeActivity home = openEditor(me);
        // The preview shows my own profile in the other-user profile screen.
        edit().findViewById(R.id.preview_user_btn).performClick();
        screen(OtherUserProfileFragment.class);

        // A configuration change such as dark mode recreates the home screen from its saved state.
        home.recreate();
        // After the recreation the restored screen still shows this account's name.
        assertTrue(shown(screen(OtherUserProfileFragment.class).getView(), R.id.profile_header_name).contains("Vera"));
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedAndDeleted() throws Exception {
        ApiClient me = account("pd", "Marina", 2);
        // With storage permission granted, the gallery choice goes straight to the picker.
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        UserHomeActivity home = openEditor(me);
        RecyclerView grid = edit().findViewById(R.id.gridview);

        // a picked file that can no longer be read
        pick(home, grid, new File(LPApplication.getInstance().getCacheDir(), "gone.jpg"));
        waitFor("the refusal", () -> string(R.string.err_cant_add_photo).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, photos(me).length());

        pick(home, grid, picture());
        waitFor("the photo on the server", () -> photos(me).length() == 1);
        // The grid holds the add cell at position 0 plus one cell per photo, so one photo makes a
        // count of 2.
        waitFor("the photo in the grid", () -> grid.getAdapter().getItemCount() == 2);

        // Tapping a photo cell asks for confirmation; the positive button deletes the photo.
        cell(grid, 1).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the photo gone from the server", () -> photos(me).length() == 0);
        // Only the add cell is left.
        waitFor("the photo gone from the grid", () -> grid.getAdapter().getItemCount() == 1);
    }

    /** A shot taken with the camera is added to my photos, and cancelling an upload leaves Save working. */
    @Test
    public void aCameraShotIsUploadedAndACancelledUploadLeavesSaveWorking() throws Exception {
        ApiClient me = account("pf", "Marina", 2);
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        UserHomeActivity home = openEditor(me);
        View root = edit();
        RecyclerView grid = root.findViewById(R.id.gridview);

        shoot(home, grid);
        waitFor("the photo on the server", () -> photos(me).length() == 1);
        waitFor("the photo in the grid", () -> grid.getAdapter().getItemCount() == 2);

        // the next shot's upload is cancelled from the add cell while it runs: Save still saves
        shoot(home, grid);
        // The second shot's upload is running; the grid is laid out so the add cell's holder
        // exists to be tapped.
        layout(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        root.findViewById(R.id.save_user_btn).performClick();
        // Reaching My profile again shows the save went through.
        screen(MyProfileInfoFragment.class);
    }

    /**
     * Taps the add cell, chooses the camera and takes a shot: the camera writes a JPEG to the
     * file it was handed and returns no data.
     */
    private static void shoot(UserHomeActivity home, RecyclerView grid) throws Exception {
        cell(grid, 0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the camera item, as a tap on that entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.attach_take_camera_shot));
        Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the file behind the app's FileProvider URI: its camera_photos path is Pictures/ in the external cache
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider URI path names the camera_photos root; replacing it with Pictures/ gives
        // the real file under the external cache, so "/camera_photos/a.jpg" becomes Pictures/a.jpg
        // there.
        File shot = new File(LPApplication.getInstance().getExternalCacheDir(), output.getPath().replace("/camera_photos/", "Pictures/"));
        Files.copy(picture().toPath(), shot.toPath());
        // The camera's result carries no data; the app reads the file it handed out.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Taps the add cell, chooses the gallery and hands back the file the user picked there. */
    private static void pick(UserHomeActivity home, RecyclerView grid, File picked) {
        cell(grid, 0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.attach_select_from_gallery));
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery's answer is an intent whose data is a file URI of the picked file.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Signs in, opens my profile and its editor. */
    private static UserHomeActivity openEditor(ApiClient me) {
        UserHomeActivity home = openHome(me.login, PASSWORD);
        openMyProfile(home);
        menu(home, MyProfileInfoFragment.MENU_ID_EDIT_MY_PROFILE);
        return home;
    }

    /** The edit screen, once its reload has filled it. */
    private static View edit() {
        View root = screen(MyProfileFragment.class).root;
        // The interest chips are added by the reload, so a non-empty chip group marks the editor
        // as filled.
        waitFor("the profile reload", () -> ((ChipGroup) root.findViewById(R.id.preferences_items)).getChildCount() > 0);
        return root;
    }

    private static void drag(View view, float fromX, float toX) {
        // The touch runs along the vertical middle of the view: one down, two moves 50 ms apart,
        // then an up at the target.
        float y = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static Chip chip(View root, int index) {
        return (Chip) ((ChipGroup) root.findViewById(R.id.preferences_items)).getChildAt(index);
    }

    private static View cell(RecyclerView grid, int position) {
        // Each check lays the grid out again, since no frame pass would create the holder
        // otherwise.
        waitFor("grid cell " + position, () -> {
            layout(grid);
            return grid.findViewHolderForAdapterPosition(position) != null;
        });
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the grid out at once, as the next frame would. */
    private static void layout(RecyclerView grid) {
        // The grid gets an exact width of 1080 and a height of at most 2000, then is placed at the
        // origin with its measured height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
    }

    private static JSONArray photos(ApiClient me) throws Exception {
        // Lists the photos of the account's main album as the server returns them.
        return me.call("albums", "login", me.login, "main", 1).getJSONArray("photos");
    }

    /** A picture as the gallery hands it over: a JPEG file. */
    private static File picture() throws Exception {
        // A 1280x720 bitmap of one colour is compressed to JPEG at quality 90 and written to the
        // cache directory.
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return file("gallery.jpg", jpeg.toByteArray());
    }

    private static File file(String name, byte[] content) throws Exception {
        // The file sits in the app's cache directory; a file already there with the same name is
        // overwritten.
        File file = new File(LPApplication.getInstance().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
