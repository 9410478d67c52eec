/*
 * Drives the meetings tab of the home activity against accounts made through ApiClient, and checks
 * both what the screen shows and what the server then reports. Each test creates its users with
 * user or author, opens the tab with openMeetings and polls with waitFor until the grid, the
 * buttons or the server state catch up, because loading and withdrawal happen asynchronously. The
 * helpers cell, shown and visible all read the fragment's root view and the grid's adapter. The id
 * returned by Settings.getCurrentMeetingId is compared against ids the server returns.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zendavex.adapter.MeetingListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CreateMeetingFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.MeetingListFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.Settings;

/**
 * Meetings: the list, my meeting, contacting and answering an author, the
 * meet button of a profile, boosting and the hint.
 */
public class MeetingTest extends GeoTest {

    /**
     * The tab is switched through its bottom-navigation view, and the fragment that top yields for
     * MeetingListFragment is returned to the test.
     */
    private static MeetingListFragment openMeetings(UserHomeActivity home) {
        home.findViewById(R.id.action_meetings).performClick();
        return top(MeetingListFragment.class);
    }

    /**
     * A woman with a photo who has published a meeting of the type and form (1 live, 2 video); the
     * men of these tests, Hetero as registered, find her meetings.
     */
    private static ApiClient author(String prefix, int type, int form) throws Exception {
        // The photo is uploaded before meeting_create because
        // meetingOfAUserWithoutAPhotoIsWithdrawn shows that a meeting without a photo is taken
        // down.
        ApiClient a = user(prefix, 2);
        uploadPhoto(a);
        // errno 0 is treated as success, so a refused create fails the calling test during setup
        // instead of later inside a waitFor.
        assertEquals(0, a.call("meeting_create", "type", type, "form", form).getInt("errno"));
        return a;
    }

    /**
     * This is the RecyclerView with id search_list inside the fragment's root view.
     */
    private static RecyclerView grid(MeetingListFragment meetings) {
        return meetings.root.findViewById(R.id.search_list);
    }

    /** The grid cell of the user, once shown. */
    private static View cell(MeetingListFragment meetings, String login) {
        // The first pass looks only at children that are attached and drawn, and maps each child
        // to its adapter position.
        RecyclerView grid = grid(meetings);
        MeetingListAdapter adapter = (MeetingListAdapter) grid.getAdapter();
        for (int i = 0; i < grid.getChildCount(); i++) {
            int pos = grid.getChildAdapterPosition(grid.getChildAt(i));
            // A position below 0 means the child is not bound to an item at this moment, so it is
            // skipped rather than passed to getItem.
            if (pos >= 0 && login.equals(adapter.getItem(pos).login)) {
                return grid.getChildAt(i);
            }
        }
        // When the login is in the data but not drawn, the grid is scrolled to it and null is
        // returned, so the next waitFor poll finds the row once layout has run. With duplicate
        // logins the last match wins.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (login.equals(adapter.getItem(i).login)) {
                grid.scrollToPosition(i);
            }
        }
        return null;
    }

    /**
     * Unlike cell, this searches the adapter's data, so it finds a user who has not been drawn
     * yet. It returns null when the login is absent.
     */
    private static OtherUser shown(MeetingListFragment meetings, String login) {
        MeetingListAdapter adapter = (MeetingListAdapter) grid(meetings).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (login.equals(adapter.getItem(i).login)) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    /**
     * findViewById returns null for an id missing from the root, which makes this throw a
     * NullPointerException instead of returning false.
     */
    private static boolean visible(MeetingListFragment meetings, int id) {
        return meetings.root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void publishedMeetingsShowInTheGridAndNewOnesOnPull() throws Exception {
        ApiClient me = user("m1m", 1);
        ApiClient video = author("m1v", 2, 2);
        MeetingListFragment meetings = openMeetings(home(me));

        // Waiting for cell rather than shown also ensures the row's views exist for the badge
        // check below.
        waitFor("the published meeting", () -> cell(meetings, video.login) != null);
        OtherUser shown = shown(meetings, video.login);
        // Both values echo author("m1v", 2, 2): the second argument is the meeting type and the
        // third is the form.
        assertEquals(2, shown.meetingType);
        assertEquals(2, shown.form);
        View photo = cell(meetings, video.login).findViewById(R.id.search_grid_section_row_photo);
        // The video form, form 2, gives the photo a foreground drawable, which the live meeting
        // below lacks.
        assertNotNull(photo.getForeground());

        // The live author publishes after the list has already loaded. The assertion on the next
        // line proves the list does not pick up the meeting until the pull refreshes it.
        ApiClient live = author("m1l", 1, 1);
        assertNull(shown(meetings, live.login));
        pull(meetings.root.findViewById(R.id.search_list_container));
        waitFor("the new meeting", () -> cell(meetings, live.login) != null);
        // A live meeting has no video badge.
        assertNull(cell(meetings, live.login).findViewById(R.id.search_grid_section_row_photo).getForeground());
    }

    @Test
    public void myMeetingShowsTheCancelButton() throws Exception {
        ApiClient me = user("m2m", 1);
        uploadPhoto(me);
        // The id_meet from the create response is later matched against the meeting id the app
        // stores in Settings.
        int id = me.call("meeting_create", "type", 3, "form", 1).getInt("id_meet");
        MeetingListFragment meetings = openMeetings(home(me));

        waitFor("the cancel button", () -> visible(meetings, R.id.delete_meeting));
        // The cancel and create buttons are exclusive: an own meeting shows cancel and hides
        // create.
        assertFalse(visible(meetings, R.id.create_meeting));
        assertEquals(id, Settings.getCurrentMeetingId());
    }

    @Test
    public void meetingOfAUserWithoutAPhotoIsWithdrawn() throws Exception {
        ApiClient me = user("m2n", 1);
        // No photo is uploaded, so opening the list should make the server drop the meeting. errno
        // 2 is the same value cancelledMeetingIsWithdrawn reads after a cancel.
        me.call("meeting_create", "type", 3, "form", 1);
        openMeetings(home(me));

        waitFor("the meeting withdrawn", () -> me.call("meeting_my").getInt("errno") == 2);
    }

    @Test
    public void createdMeetingIsPublished() throws Exception {
        ApiClient me = user("m3m", 1);
        uploadPhoto(me);
        // A second account reads the published meeting through meeting_user, as another user would
        // see it.
        ApiClient other = user("m3o", 2);
        UserHomeActivity home = home(me);
        MeetingListFragment meetings = openMeetings(home);
        waitFor("the create button", () -> visible(meetings, R.id.create_meeting));
        meetings.root.findViewById(R.id.create_meeting).performClick();
        CreateMeetingFragment form = top(CreateMeetingFragment.class);

        Button create = form.root.findViewById(R.id.btn_create);
        RecyclerView types = form.root.findViewById(R.id.meetings_list);
        // Exactly five type cells are expected; the checks below click index 4.
        waitFor("the types", () -> types.getChildCount() == 5);
        // The fifth cell is the private meeting, type 5.
        types.getChildAt(4).findViewById(R.id.contact_container).performClick();
        // A type alone leaves create disabled, and picking the video form enables it, so both
        // choices are required.
        assertFalse(create.isEnabled());
        form.root.findViewById(R.id.radio_video).performClick();
        assertTrue(create.isEnabled());
        // Tapping the chosen type again clears it.
        types.getChildAt(4).findViewById(R.id.contact_container).performClick();
        assertFalse(create.isEnabled());
        // The type is selected again so that type 5 is the one actually created.
        types.getChildAt(4).findViewById(R.id.contact_container).performClick();
        create.performClick();

        // Calling top again checks that creating returns to the meetings list.
        top(MeetingListFragment.class);
        waitFor("the cancel button", () -> visible(meetings, R.id.delete_meeting));
        JSONObject published = other.call("meeting_user", "login", me.login).getJSONArray("meetings").getJSONObject(0);
        assertEquals(5, published.getInt("type"));
        // Form 2 comes from the radio_video choice above.
        assertEquals(2, published.getInt("form"));
        assertEquals(published.getInt("id"), Settings.getCurrentMeetingId());
    }

    @Test
    public void creatingWithoutAPhotoLeadsToTheProfile() throws Exception {
        ApiClient me = user("m3n", 1);
        UserHomeActivity home = home(me);
        MeetingListFragment meetings = openMeetings(home);
        // Without a photo the create button still shows; the redirect happens only on click.
        waitFor("the create button", () -> visible(meetings, R.id.create_meeting));
        meetings.root.findViewById(R.id.create_meeting).performClick();
        top(MyProfileFragment.class);
        waitFor("the toast", () -> home.getString(R.string.str_meeting_need_photo).equals(toast()));
        // The server holds no meeting afterwards, the same errno 2 seen after a cancel.
        assertEquals(2, me.call("meeting_my").getInt("errno"));
    }

    @Test
    public void cancelledMeetingIsWithdrawn() throws Exception {
        ApiClient me = user("m4m", 1);
        uploadPhoto(me);
        me.call("meeting_create", "type", 1, "form", 1);
        MeetingListFragment meetings = openMeetings(home(me));
        waitFor("the cancel button", () -> visible(meetings, R.id.delete_meeting));
        meetings.root.findViewById(R.id.delete_meeting).performClick();
        // The confirmation is an AlertDialog read through Robolectric's shadow, and the cancel
        // goes ahead only through its positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the create button", () -> visible(meetings, R.id.create_meeting));
        assertEquals(2, me.call("meeting_my").getInt("errno"));
        // After the cancel the stored meeting id is reset to -1.
        assertEquals(-1, Settings.getCurrentMeetingId());
    }

    @Test
    public void answeringAVideoMeetingFromItsCellJoinsIt() throws Exception {
        ApiClient me = user("m6m", 1);
        // The meeting uses type 4 and form 2, which is video, so agreeing needs no place. The live
        // test below shows the contrast.
        ApiClient video = author("m6v", 4, 2);
        MeetingListFragment meetings = openMeetings(home(me));
        waitFor("the published meeting", () -> cell(meetings, video.login) != null);
        ((View) cell(meetings, video.login).findViewById(R.id.search_grid_section_row_photo).getParent()).performClick();

        // The cell opens a chat with the author, which offers the meeting.
        CurrentChatFragment chat = top(CurrentChatFragment.class);
        assertEquals(video.login, chat.getOtherUser().login);
        // The null check comes first because the card is added to the chat only after it loads,
        // and before that findViewById gives null.
        waitFor("the meeting card", () -> chat.root.findViewById(R.id.meet_ok) != null
                && chat.root.findViewById(R.id.meet_ok).getVisibility() == View.VISIBLE);
        chat.root.findViewById(R.id.meet_ok).performClick();

        // The author gets my agreement in the chat, and I am on the meeting's list.
        waitFor("the agreement", () -> {
            // optJSONArray yields null when the response has no messages array. Searching the text
            // for the quoted key "meeting" detects a meeting message without parsing each entry.
            JSONArray got = video.call("messages", "login", me.login).optJSONArray("messages");
            return got != null && got.toString().contains("\"meeting\"");
        });
        // The meeting id is read from the author's own meetings because this side never received
        // it.
        int meetingId = video.call("meeting_my").getJSONArray("meetings").getJSONObject(0).getInt("id");
        assertEquals(1, me.call("meeting_status", "id", meetingId).getInt("status"));
    }

    @Test
    public void answeringALiveMeetingAsksForAPlaceFirst() throws Exception {
        ApiClient me = user("m6l", 1);
        ApiClient live = author("m6k", 2, 1);
        MeetingListFragment meetings = openMeetings(home(me));
        waitFor("the published meeting", () -> cell(meetings, live.login) != null);
        ((View) cell(meetings, live.login).findViewById(R.id.search_grid_section_row_photo).getParent()).performClick();

        CurrentChatFragment chat = top(CurrentChatFragment.class);
        waitFor("the meeting card", () -> chat.root.findViewById(R.id.meet_ok) != null
                && chat.root.findViewById(R.id.meet_ok).getVisibility() == View.VISIBLE);
        chat.root.findViewById(R.id.meet_ok).performClick();

        // A live meeting needs a place: the map opens, and nothing is sent before one is chosen.
        waitFor("the map", () -> chat.root.findViewById(R.id.geo_container).getVisibility() == View.VISIBLE);
        int meetingId = live.call("meeting_my").getJSONArray("meetings").getJSONObject(0).getInt("id");
        // Status stays 0 and the author has no messages, which proves opening the map sends
        // nothing yet.
        assertEquals(0, me.call("meeting_status", "id", meetingId).getInt("status"));
        JSONArray got = live.call("messages", "login", me.login).optJSONArray("messages");
        assertTrue(got == null || got.length() == 0);
    }

    @Test
    public void meetButtonOfAProfileJoinsTheMeeting() throws Exception {
        ApiClient me = user("m7m", 1);
        // Type 0 with the live form 1.
        ApiClient author = author("m7a", 0, 1);
        UserHomeActivity home = home(me);
        OtherUser user = new OtherUser();
        // The profile is loaded through the account service itself, and the test proceeds only if
        // the result's ok flag is set.
        assertTrue(LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(author.login, user).ok);
        OtherUserProfileFragment profile = new OtherUserProfileFragment();
        profile.setUser(user);
        profile.setMode(1);
        // The profile is pushed directly with the tag string shown, instead of being navigated to
        // from a list.
        UserHomeActivity.addFragment(profile, "ru.zendavex.ui.ViewUserFragment", false);
        top(OtherUserProfileFragment.class);

        waitFor("the meeting block", () -> profile.root.findViewById(R.id.meet_container).getVisibility() == View.VISIBLE);
        Button meet = profile.root.findViewById(R.id.meet_user_btn);
        assertEquals(View.VISIBLE, meet.getVisibility());
        meet.performClick();
        // The button turns disabled once the request to join has been made, and the server check
        // follows.
        waitFor("asked to join", () -> !meet.isEnabled());
        int meetingId = author.call("meeting_my").getJSONArray("meetings").getJSONObject(0).getInt("id");
        assertEquals(1, me.call("meeting_status", "id", meetingId).getInt("status"));
    }

    @Test
    public void boostingMyMeetingOpensTheWalletAndPaysNothing() throws Exception {
        ApiClient me = user("m9m", 1);
        uploadPhoto(me);
        me.call("meeting_create", "type", 2, "form", 1);
        UserHomeActivity home = home(me);
        MeetingListFragment meetings = openMeetings(home);
        waitFor("the cancel button", () -> visible(meetings, R.id.delete_meeting));
        // The toolbar item appears only once the fragment has built its menu, so its presence is
        // polled before the click.
        waitFor("the profile item", () -> home.toolbar.getMenu().findItem(MeetingListFragment.MENU_ID_MY_PROFILE) != null);
        home.toolbar.getMenu().findItem(MeetingListFragment.MENU_ID_MY_PROFILE).getActionView().performClick();
        MyProfileInfoFragment info = top(MyProfileInfoFragment.class);

        View boost = info.root.findViewById(R.id.btn_boost_profile);
        assertEquals(View.VISIBLE, boost.getVisibility());
        boost.performClick();
        top(WalletFragment.class);
        // Balance and elite both stay 0, so opening the wallet charged nothing and granted no
        // status.
        assertEquals(0, me.call("myprofile").getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
        assertEquals(0, me.call("myprofile").optInt("elite"));
    }

    @Test
    public void hintShowsOnceUntilContinued() throws Exception {
        UserHomeActivity home = home(user("m10", 1));
        openMeetings(home);
        String tag = "ru.zendavex.ui.dialog.MeetingHintFragment";
        waitFor("the hint", () -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment hint = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
        hint.getDialog().findViewById(R.id.btn_continue).performClick();
        waitFor("the hint closed", () -> home.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // getBoolean defaults to true, so the assertion passes only if the flag was actually
        // written as false.
        assertFalse(home.getSharedPreferences("data", 0).getBoolean("show_hint_meeting", true));

        // Back on the meetings after another tab: no hint this time.
        home.findViewById(R.id.action_geo_chat).performClick();
        // The one-second idle gives the hint time to appear if it were going to. An absent tag
        // afterwards shows the flag kept it away.
        openMeetings(home);
        idle(1000);
        assertNull(home.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
