/*
 * Drives the hidden developer menu through the app's real screens against the test API server.
 * Each test either opens the splash screen or signs in, then reaches the menu, works one control
 * and checks the saved Settings, the started activities or the dialogs. openDevMenu reaches the
 * menu from a home screen made by signedInHome, which registers a fresh account and signs it in.
 * App state is read through static fields such as UserHomeActivity.fragment and through Settings.
 */
package ru.zendavex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.chance.dating.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.TestApp;
import ru.zendavex.ui.DevMenuFragment;
import ru.zendavex.ui.DevSettingsActivity;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.Settings;

/**
 * The hidden dev menu: opening it, switching the API server, opening a profile by its crc
 * and the rate-the-app prompt.
 */
public class DevMenuTest extends StartFlow {

    /** Messages tab, then the invisible menu item tapped six times in a row. */
    private static DevMenuFragment openDevMenu(UserHomeActivity home) {
        // The hidden item belongs to the Messages screen's menu, so that fragment and its view
        // must exist before it is clicked; the wait and the idle give the menu time to be built.
        home.findViewById(R.id.action_messages).performClick();
        waitFor("the messages", () -> UserHomeActivity.fragment instanceof MessagesFragment && UserHomeActivity.fragment.getView() != null);
        idle(300);
        for (int i = 0; i < 6; i++) {
            shadowOf(home).clickMenuItem(MessagesFragment.MENU_DV);
        }
        // The clicks do not switch screens at once, so the dev menu is awaited here rather than
        // asserted right after the loop.
        waitFor("the dev menu", () -> UserHomeActivity.fragment instanceof DevMenuFragment && UserHomeActivity.fragment.getView() != null);
        idle(300);
        return (DevMenuFragment) UserHomeActivity.fragment;
    }

    /**
     * Each call registers a new account under a login built from the prefix, so tests never share
     * an account. It then signs that account in and returns its home activity.
     */
    private static UserHomeActivity signedInHome(String prefix) throws Exception {
        String login = login(prefix);
        ApiClient.register(login, PASSWORD, "Dev", 1);
        return home(login, PASSWORD).get();
    }

    // opening the menu

    @Test
    public void elevenQuickTapsOnTheSplashOpenTheDevMenu() {
        SplashActivity splash = splash();
        waitForButtons(splash);
        View root = splash.findViewById(R.id.root_layout);
        // taps further apart than half a second never add up
        for (int i = 0; i < 11; i++) {
            root.performClick();
            idle(600);
        }
        // Eleven taps spread out with 600 ms between them never reach the count, so the splash has
        // started nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The same eleven taps with no idle between them fall inside the window and start the dev
        // settings screen. That screen is then launched from the recorded intent.
        for (int i = 0; i < 11; i++) {
            root.performClick();
        }
        DevSettingsActivity dev = launch(DevSettingsActivity.class, started(DevSettingsActivity.class)).get();
        EditText url = dev.findViewById(R.id.complain_text);
        // The address field opens holding the current base URL, which here is the test server's.
        assertEquals(TestApp.api().getBaseUrl(), url.getText().toString());
    }

    // switching the API server

    @Test
    public void choosingAnotherServerSavesItAndSignsOut() throws Exception {
        UserHomeActivity home = signedInHome("dx");
        View menu = openDevMenu(home).getRoot();
        EditText url = menu.findViewById(R.id.complain_text);
        assertEquals(TestApp.api().getBaseUrl(), url.getText().toString());

        // A blank address is refused with a toast, and the saved base URL stays unchanged.
        url.setText("  ");
        menu.findViewById(R.id.complain_btn_ok).performClick();
        waitForToast("Неверный формат URL");
        assertEquals(TestApp.api().getBaseUrl(), Settings.getLastBaseUrl());

        ListView servers = menu.findViewById(R.id.complain_lv);
        // Clicking the second row fills the field with that server's address and moves the check
        // mark there from the first row. Nothing is saved until OK is pressed.
        servers.performItemClick(servers.getAdapter().getView(1, null, servers), 1, 1);
        assertEquals("https://dev.datingsite.example/api/", url.getText().toString());
        assertEquals(View.VISIBLE, servers.getAdapter().getView(1, null, servers).findViewById(R.id.complain_checkbox).getVisibility());
        assertEquals(View.INVISIBLE, servers.getAdapter().getView(0, null, servers).findViewById(R.id.complain_checkbox).getVisibility());
        menu.findViewById(R.id.complain_btn_ok).performClick();

        // Saving another server signs out. The splash is started, the home screen finishes and the
        // account service holds no user.
        assertEquals("https://dev.datingsite.example/api/", Settings.getLastBaseUrl());
        started(SplashActivity.class);
        assertTrue(home.isFinishing());
        assertNull(LPApplication.getInstance().getAccountService().getUser());
    }

    // opening a profile by its crc

    @Test
    public void crcSearchOpensThatUsersProfile() throws Exception {
        ApiClient other = ApiClient.register(login("dy"), PASSWORD, "Yana", 2);
        // The other account's uid is read from its own profile call and typed into the crc field
        // to open that profile.
        long uid = other.call("myprofile").getLong("uid");
        View menu = openDevMenu(signedInHome("dz")).getRoot();

        ((EditText) menu.findViewById(R.id.dev_settings_crc_value)).setText(String.valueOf(uid));
        menu.findViewById(R.id.search).performClick();
        waitForProfileOf("Yana");
    }

    // the rate-the-app prompt

    @Test
    public void rateTheAppPromptRemembersTheRefusal() throws Exception {
        View menu = openDevMenu(signedInHome("dv")).getRoot();
        // This button records a first-login time above zero and shows the rate prompt. Its
        // negative button stores VOTE_STATUS_USER_DENIED and closes the dialog.
        menu.findViewById(R.id.popup_btn_9).performClick();
        assertTrue(Settings.getVoteFirstLoginTime() > 0);
        AlertDialog vote = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(vote.isShowing());
        vote.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(Settings.VOTE_STATUS_USER_DENIED, Settings.getVoteStatus());
        assertFalse(vote.isShowing());
    }
}
