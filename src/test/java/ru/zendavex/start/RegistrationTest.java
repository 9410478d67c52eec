/*
 * Drives the registration wizard screen by screen under Robolectric: each step is clicked, and the
 * activity it starts for a result is read from its shadow and launched by hand. walkToOrientation
 * and walkFrom fill the goal and name-and-age screens and stop on the orientation screen with an
 * orientation picked, keeping those activities and the orientation request in fields. A test then
 * continues with or without a location. Outcomes are checked on the server through ApiClient, by a
 * second account that views the new profile. StartFlow clears this device's accounts around each
 * test, and the @After here resets LPApplication.justRegistered.
 */
package ru.zendavex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.chance.dating.R;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CreateUserLocationActivity;
import ru.zendavex.ui.CreateUserMasterActivity1;
import ru.zendavex.ui.CreateUserMasterActivity2;
import ru.zendavex.ui.CreateUserMasterActivity3;
import ru.zendavex.ui.CreateUserMasterActivity4;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The registration wizard of a device account (goal, name and age, orientation), choosing
 * a city when the server can't place the user, and the first profile photo.
 */
public class RegistrationTest extends StartFlow {

    /** The wizard screens as the user went through them, with the requests that started each. */
    private CreateUserMasterActivity1 goal;
    private CreateUserMasterActivity3 nameAndAge;
    private CreateUserMasterActivity2 orientation;
    /**
     * Saved by walkFrom, so a test can later hand the orientation screen's result code back to
     * nameAndAge through this request, as the city test does. All four fields are set only by
     * walkFrom.
     */
    private ShadowActivity.IntentForResult orientationRequest;

    @After
    public void forgetTheRegistration() {
        // a static flag of the app: the next test is a new process
        LPApplication.justRegistered = false;
    }

    /**
     * Takes the next activity that from started for a result, asserts it is of class cls and
     * launches it with that same intent, so extras set by the previous screen reach the next one.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        return launch(cls, request.intent).get();
    }

    /** Splash → Registration → romantic goal → name and age → the orientation screen. */
    private void walkToOrientation(String name, int age) {
        SplashActivity splash = splash();
        // The splash buttons become visible only after a wait, and clicking before then would miss
        // them.
        waitForButtons(splash);
        splash.findViewById(R.id.registration_btn).performClick();
        walkFrom(next(splash, CreateUserMasterActivity1.class), name, age);
    }

    private void walkFrom(CreateUserMasterActivity1 first, String name, int age) {
        goal = first;
        // Next stays disabled until a goal is chosen.
        assertFalse(goal.findViewById(R.id.go_step2_btn).isEnabled());
        goal.findViewById(R.id.radio_hunter_type).performClick();
        // Clicking hunter and then romantic leaves romantic chosen, so both radio handlers run
        // before the romantic path is taken.
        goal.findViewById(R.id.radio_romantic_type).performClick();
        goal.findViewById(R.id.go_step2_btn).performClick();

        nameAndAge = next(goal, CreateUserMasterActivity3.class);
        ((EditText) nameAndAge.findViewById(R.id.user_name_romantic)).setText(name);
        ((SeekBar) nameAndAge.findViewById(R.id.view_user_profile_seek_bar)).setProgress(age - 18);
        nameAndAge.findViewById(R.id.go_step4_btn).performClick();

        // Read by hand rather than through next(), so the request can be kept in
        // orientationRequest.
        orientationRequest = shadowOf(nameAndAge).getNextStartedActivityForResult();
        orientation = launch(CreateUserMasterActivity2.class, orientationRequest.intent).get();
        assertFalse(orientation.findViewById(R.id.go_step3_btn).isEnabled());
        // The server later reports this choice as orient 2, which the first test asserts.
        orientation.findViewById(R.id.radio_sex_type_3).performClick();
    }

    /**
     * Feeds a fix straight into the app's geo location listener as a provider would. The fix the
     * tests use comes back from the server as city 4400.
     */
    private static void giveLocation(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LPApplication.getInstance().getGeoLocation().onLocationChanged(location);
    }

    /**
     * Registers a throwaway viewer and fetches the target's profile as another user sees it, so
     * the values checked are the server's and not the app's cache.
     */
    private static JSONObject profileSeenByOthers(String login) throws Exception {
        return ApiClient.register(login("ob"), PASSWORD, "Oleg", 1).call("profile", "login", login).getJSONObject("profile");
    }

    // the registration wizard

    @Test
    public void wizardRegistersTheDeviceAccountAndOpensHome() throws Exception {
        walkToOrientation("Kira", 25);
        giveLocation(55.75, 37.62);
        orientation.findViewById(R.id.go_step3_btn).performClick();

        Intent photoStep = started(CreateUserMasterActivity4.class);
        // With a location known, the orientation screen goes straight to the photo step and
        // finishes itself.
        assertTrue(orientation.isFinishing());
        CreateUserMasterActivity4 photo = launch(CreateUserMasterActivity4.class, photoStep).get();
        photo.findViewById(R.id.skip_upload_and_go_app_btn).performClick();
        // Skipping the photo ends that screen with result code 1, the code that unwinds the
        // wizard.
        assertEquals(1, shadowOf(photo).getResultCode());
        UserHomeActivity home = launch(UserHomeActivity.class, started(UserHomeActivity.class)).get();
        assertFalse(home.isFinishing());

        User user = LPApplication.getInstance().getAccountService().getUser();
        assertEquals("Kira", user.getName());
        JSONObject seen = profileSeenByOthers(user.login);
        assertEquals(25, seen.getInt("age"));
        assertEquals(2, seen.getInt("orient"));
        assertEquals(4400, seen.getInt("city"));
        // the new device account signs in again on the next start
        assertEquals(0, new ApiClient().call("login", "iphonecrc", deviceId()).optInt("errno"));
    }

    @Test
    public void wizardRefusesBadNamesAndNeedsAGoalAndOrientation() {
        SplashActivity splash = splash();
        waitForButtons(splash);
        splash.findViewById(R.id.registration_btn).performClick();
        CreateUserMasterActivity1 goal = next(splash, CreateUserMasterActivity1.class);
        goal.findViewById(R.id.radio_hunter_type).performClick();
        // Clicking the same goal twice clears it and disables Next again; a third click picks it
        // once more.
        assertTrue(goal.findViewById(R.id.go_step2_btn).isEnabled());
        goal.findViewById(R.id.radio_hunter_type).performClick();
        assertFalse(goal.findViewById(R.id.go_step2_btn).isEnabled());
        goal.findViewById(R.id.radio_hunter_type).performClick();
        goal.findViewById(R.id.go_step2_btn).performClick();

        CreateUserMasterActivity3 nameAndAge = next(goal, CreateUserMasterActivity3.class);
        EditText name = nameAndAge.findViewById(R.id.user_name_hunter);
        TextInputLayout nameLayout = nameAndAge.findViewById(R.id.user_name_hunter_layout);
        // Angle brackets keep Next disabled and set the invalid-symbols error on the layout.
        name.setText("Ki<ra>");
        assertFalse(nameAndAge.findViewById(R.id.go_step4_btn).isEnabled());
        assertEquals(nameAndAge.getString(R.string.str_invalid_symbols), String.valueOf(nameLayout.getError()));
        // A single letter clears that error but Next stays disabled.
        name.setText("K");
        assertFalse(nameAndAge.findViewById(R.id.go_step4_btn).isEnabled());
        assertNull(nameLayout.getError());
        // A name of only spaces is refused on click with the not-specified toast, and no next
        // screen is started.
        name.setText("   ");
        nameAndAge.findViewById(R.id.go_step4_btn).performClick();
        waitForToast(nameAndAge.getString(R.string.err_registration_name_not_specified));
        assertNull(shadowOf(nameAndAge).getNextStartedActivityForResult());
    }

    @Test
    public void registeringOnADeviceThatHasAnAccountSignsIntoIt() throws Exception {
        // The server already holds an account for this device id before the wizard runs.
        String existing = registerDeviceAccount("Olga");
        walkFrom(launch(CreateUserMasterActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateUserMasterActivity1.class)).get(), "Kate", 30);
        giveLocation(55.75, 37.62);
        orientation.findViewById(R.id.go_step3_btn).performClick();
        started(CreateUserMasterActivity4.class);
        // The wizard typed "Kate", yet the app ends up signed in to the existing account with its
        // old login and name.
        assertEquals(existing, LPApplication.getInstance().getAccountService().getUser().login);
        assertEquals("Olga", LPApplication.getInstance().getAccountService().getUser().getName());
    }

    // choosing a city

    @Test
    public void withoutALocationTheUserChoosesTheCity() throws Exception {
        walkToOrientation("Lena", 28);
        // No location was given, so the orientation screen opens the city screen for a result; the
        // wait covers the time the app needs to decide this.
        orientation.findViewById(R.id.go_step3_btn).performClick();

        waitFor("the city screen", () -> shadowOf(orientation).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult cityRequest = shadowOf(orientation).getNextStartedActivityForResult();
        assertEquals(CreateUserLocationActivity.class.getName(), cityRequest.intent.getComponent().getClassName());
        CreateUserLocationActivity city = launch(CreateUserLocationActivity.class, cityRequest.intent).get();

        // OK with an empty field shows the not-specified toast and does not leave the screen.
        city.findViewById(R.id.login_enter_location_btn_ok).performClick();
        waitForToast(city.getString(R.string.err_registration_location_not_specified));

        AutoCompleteTextView field = city.findViewById(R.id.location);
        // Typing a prefix fills the field's adapter with suggestions; the wait lasts until the
        // first one contains Istanbul.
        field.setText("Ista");
        waitFor("the city suggestions", () -> field.getAdapter() != null && field.getAdapter().getCount() > 0
                && field.getAdapter().getItem(0).toString().contains("Istanbul"));
        ListView dropDown = new ListView(city);
        dropDown.setAdapter(field.getAdapter());
        // The item-click listener is called directly, with a ListView over the same adapter as its
        // parent, selecting position 0, the first suggestion.
        field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        city.findViewById(R.id.login_enter_location_btn_ok).performClick();

        // The city screen itself starts the home screen, finishes, and sets the justRegistered
        // flag.
        started(UserHomeActivity.class);
        assertTrue(city.isFinishing());
        assertTrue(LPApplication.justRegistered);
        User user = LPApplication.getInstance().getAccountService().getUser();
        assertEquals("Lena", user.getName());
        // Choosing the first suggestion is stored on the server as city 9889.
        assertEquals(9889, profileSeenByOthers(user.login).getInt("city"));

        // result 1 unwinds the wizard
        shadowOf(orientation).receiveResult(cityRequest.intent, 1, null);
        assertTrue(orientation.isFinishing());
        // The orientation screen's own result code is passed on to nameAndAge, which then also
        // finishes with 1.
        shadowOf(nameAndAge).receiveResult(orientationRequest.intent, shadowOf(orientation).getResultCode(), null);
        assertTrue(nameAndAge.isFinishing());
        assertEquals(1, shadowOf(nameAndAge).getResultCode());
    }

    // the first profile photo

    @Test
    public void firstPhotoIsUploadedToTheMainAlbumBeforeHomeOpens() throws Exception {
        walkToOrientation("Mila", 22);
        giveLocation(55.75, 37.62);
        orientation.findViewById(R.id.go_step3_btn).performClick();
        CreateUserMasterActivity4 photo = launch(CreateUserMasterActivity4.class, started(CreateUserMasterActivity4.class)).get();

        photo.findViewById(R.id.upload_and_go_app_btn).performClick();
        // The upload button shows a popup menu; its gallery item is chosen through the listener
        // kept by the shadow.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem gallery = menu.getMenu().findItem(R.id.select_from_gallery);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(gallery);
        // the storage permission is asked first; the picker opens once it is granted
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(photo).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is recorded on the application and then reported through
        // onRequestPermissionsResult with the request code the activity used, so both its
        // permission check and its callback see the permission granted.
        photo.onRequestPermissionsResult(shadowOf(photo).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(photo).getNextStartedActivityForResult();
        // The gallery picker is wrapped in a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 640×480 JPEG is registered with the shadow content resolver under the picked Uri, so
        // the photo screen reads real image bytes when it opens that Uri.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // RESULT_OK with the Uri as data triggers the upload; the home screen is expected only
        // after it.
        shadowOf(photo).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));

        started(UserHomeActivity.class);
        assertTrue(photo.isFinishing());
        String login = LPApplication.getInstance().getAccountService().getUser().login;
        // The main album is fetched as another user, and exactly one photo must be there.
        JSONObject photos = ApiClient.register(login("pv"), PASSWORD, "Petr", 1).call("albums", "login", login, "main", 1);
        assertEquals(1, photos.getJSONArray("photos").length());
    }
}
