/*
 * Tests drive the settings screen of a signed-in account and check what each control does, both
 * inside the app and on the server. Each test makes fresh accounts through account(...), opens the
 * home screen, and reaches settings through openSettings by way of My profile and its menu.
 * App-side effects are read from the intents the home activity started, from switch states and
 * from the "data" shared preferences. Server-side effects are read through ApiClient calls, often
 * made as a second account viewing the first, so that a change must have reached the server to be
 * seen.
 */
package ru.zendavex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.chance.dating.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.adapter.BlockedUserAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.BlockedUserFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.NotificationSettingsFragment;
import ru.zendavex.ui.ProfileSettingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The settings screen and what it opens.
 */
public class AccountSettingsTest extends AccountAppTest {

    /**
     * Settings are only reachable from the My profile menu, so My profile is opened first; the
     * returned root is the settings fragment's view, from which the tests find their controls.
     */
    private static View openSettings(UserHomeActivity home) {
        openMyProfile(home);
        menu(home, MyProfileInfoFragment.MENU_ID_PROFILE_SETTINGS);
        return screen(ProfileSettingsFragment.class).root;
    }

    @Test
    public void settingsShowTheVersionAndOpenSupportMailAndLegalPages() throws Exception {
        ApiClient me = account("sa", "Marina", 2);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        View root = openSettings(home);
        // The version line is the versionString resource formatted with LPApplication.APP_VERSION.
        assertEquals(string(R.string.versionString, LPApplication.APP_VERSION), shown(root, R.id.version_string));
        // Activities started while the home screen opened are dropped, so the next
        // getNextStartedActivity returns what the support button starts.
        shadowOf(home).clearNextStartedActivities();

        root.findViewById(R.id.write_to_support).performClick();
        // The support button starts a chooser; the mail intent itself travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + string(R.string.str_write_to_support_email)), mail.getData());
        // The subject is formatted from the account's login and the app name.
        assertEquals(string(R.string.str_write_to_support_subject, me.login, string(R.string.app_name)),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The newlines on both sides make the login stand on a line of its own; the body is the
        // failure message so a mismatch shows the whole text.
        assertTrue(body, body.contains("\nLogin:" + me.login + "\n"));
        assertTrue(body, body.contains("\nApp version:" + LPApplication.APP_VERSION + "\n"));

        // Started activities are taken in order, so each click is followed by its own
        // getNextStartedActivity.
        root.findViewById(R.id.show_user_agreement).performClick();
        Intent agreement = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agreement.getAction());
        assertEquals(Uri.parse(string(R.string.str_user_agreement_link)), agreement.getData());
        root.findViewById(R.id.show_user_confidential_agreement).performClick();
        assertEquals(Uri.parse(string(R.string.str_user_confidential_agreement_link)), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void turningVideoCallsOffAsksFirstThenTheServerTurnsCallersAway() throws Exception {
        ApiClient me = account("sb", "Marina", 2);
        ApiClient caller = account("sc", "Oleg", 1);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        SwitchCompat calls = openSettings(home).findViewById(R.id.toggle_videocall);
        // A new account starts with video calls allowed.
        assertTrue(calls.isChecked());

        // cancelled: the switch goes back on and calls stay allowed
        calls.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The pause gives any background request time to run, so the zero below shows nothing was
        // sent after Cancel.
        idle(500);
        assertTrue(calls.isChecked());
        assertEquals(0, callsRefused(caller, me));

        calls.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server flag is read through waitFor because the change reaches the server after the
        // click, and the switch is then checked as staying off.
        waitFor("calls refused", () -> callsRefused(caller, me) == 1);
        assertFalse(calls.isChecked());
        // The default of true means this passes only if false was written.
        assertFalse(LPApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("videocall_allowed", true));

        // Turning calls back on is clicked with no dialog answered: only turning them off asks
        // first.
        calls.performClick();
        waitFor("calls allowed again", () -> callsRefused(caller, me) == 0);
        // The default here is false, so true must have been written.
        assertTrue(LPApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("videocall_allowed", false));
    }

    /**
     * Reads the target's flag as another account sees it in its profile; the tests expect 1 while
     * calls are refused and 0 while allowed.
     */
    private static int callsRefused(ApiClient viewer, ApiClient user) throws Exception {
        return viewer.call("profile", "login", user.login).getJSONObject("profile").getInt("is_disable_income_call");
    }

    @Test
    public void notificationChoicesAreSavedWithTheProfile() throws Exception {
        ApiClient me = account("sd", "Marina", 2);
        UserHomeActivity home = openHome(me.login, PASSWORD);
        openSettings(home).findViewById(R.id.btn_show_notification_settings).performClick();
        View root = screen(NotificationSettingsFragment.class).root;
        SwitchCompat messages = root.findViewById(R.id.toggle_messages_notification);
        SwitchCompat views = root.findViewById(R.id.toggle_views_notification);
        SwitchCompat meetings = root.findViewById(R.id.toggle_meets_notification);
        // All three notification kinds start switched on.
        assertTrue(messages.isChecked() && views.isChecked() && meetings.isChecked());
        messages.performClick();
        views.performClick();

        // back to My profile and out; its next opening saves the changed profile
        home.onBackPressed();
        home.onBackPressed();
        screen(MyProfileInfoFragment.class);
        home.onBackPressed();
        openMyProfile(home);
        // 127 has the low seven bits set; the messages and looks masks are cleared from it, so
        // meetings and any other bits stay set in the expected value.
        int expected = 127 & ~NotificationSettingsFragment.NOTICE_MESSAGES_MASK & ~NotificationSettingsFragment.NOTICE_LOOKS_MASK;
        waitFor("the saved choices", () -> stored(me.login).getJSONObject("settings").getInt("pushnotify") == expected);
        // After the save the application no longer marks the profile as changed.
        assertFalse(LPApplication.getInstance().isProfileChanged());
    }

    @Test
    public void blockedUsersAreListedAndCanBeUnblocked() throws Exception {
        ApiClient me = account("se", "Marina", 2);
        ApiClient pest = account("sf", "Oleg", 1);
        // Moving the other account into the "blk" folder blocks it; it then sees block_code 1 on
        // this profile.
        me.call("move_dir", "login", pest.login, "dir", "blk");
        assertEquals(1, pest.call("profile", "login", me.login).getJSONObject("profile").getInt("block_code"));
        UserHomeActivity home = openHome(me.login, PASSWORD);
        openSettings(home).findViewById(R.id.blocked_user).performClick();

        ListView list = screen(BlockedUserFragment.class).root.findViewById(R.id.views_month);
        // The list's adapter is a BlockedUserFragment.ViewsAdapter wrapping the BlockedUserAdapter
        // that holds the rows.
        BlockedUserAdapter rows = (BlockedUserAdapter) ((BlockedUserFragment.ViewsAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor("the blocked user", () -> rows.getCount() == 1);
        // A null convertView makes the adapter build a fresh row for position 0.
        View row = rows.getView(0, null, list);
        // The expected age is the current year minus 1995, the birth year the tests expect
        // account(...) to give.
        int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1995;
        assertTrue(shown(row, R.id.view_row_chat_users_list_tv_name).endsWith("Oleg, " + age));

        // Tapping the row's blocked image unblocks the user, which removes the row and clears the
        // block on the server.
        row.findViewById(R.id.blocked_img_container).performClick();
        waitFor("the row gone", () -> rows.getCount() == 0);
        // The contacts of type 5 returned for this account are expected empty once the user is
        // unblocked.
        assertEquals(0, me.call("contacts", "type", 5).getJSONArray("user").length());
        assertEquals(0, pest.call("profile", "login", me.login).getJSONObject("profile").getInt("block_code"));
    }
}
