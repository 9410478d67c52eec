/*
 * Robolectric tests of another user's profile. Most tests open it from the top dating card with
 * openProfileFromCard, which needs the other account to have a photo, hence withPhoto. One test
 * opens it from a feed row. Actions go through the profile buttons and through the popup menu
 * reached by userMenu and choose. The tests check the results on screen through Robolectric
 * shadows (drawable resource, dialogs, toasts) and on the server through ApiClient calls such as
 * profile, sympathy and contacts.
 */
package ru.zendavex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.chance.dating.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.ComplainsFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.FriendFeedFragment;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.MyProfileInfoFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Another user's profile (opened from the top dating card or a feed row), like, unlike and
 * mutual like, writing, blocking, reporting, and the preview of the own profile.
 */
public class UserProfileTest extends PeopleTest {

    /** The profile shows the user, and the server counts my visit. */
    @Test
    public void profileShowsTheUserAndRecordsTheView() throws Exception {
        account("ppr1_me", "Pavel", MAN, 86);
        // Anna needs a photo to appear on a dating card. Her status and her meeting give the
        // profile something to show.
        ApiClient anna = withPhoto("ppr1_anna", "Anna", WOMAN, 86);
        anna.call("profile_edit", "status", "Out for coffee");
        anna.call("meeting_create", "type", 3, "form", 1);
        View profile = openProfileFromCard("ppr1_me", "Anna");

        // endsWith allows text before "Anna, 86" in the header.
        assertTrue(text(profile, R.id.profile_header_name).endsWith("Anna, 86"));
        assertEquals("Out for coffee", text(profile, R.id.profile_header_status_text));
        assertEquals("Moscow", text(profile, R.id.location_tv));
        // One dot per photo: Anna has the one uploaded photo.
        assertEquals(1, ((android.view.ViewGroup) profile.findViewById(R.id.layoutDots)).getChildCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.button_chat).getVisibility());
        // Anna's sympathy list of type 3 names only me, which is how the test checks that opening
        // the profile counted as a visit.
        assertEquals("ppr1_me", logins(anna.call("sympathy", "type", 3)));
        // The meeting check offers to join Anna's meeting.
        waitFor("the meeting offer", () -> profile.findViewById(R.id.meet_container).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.meet_user_btn).getVisibility());
        assertEquals(LPApplication.getInstance().getString(R.string.str_profile_meet_user), text(profile, R.id.meet_user_btn));
    }

    /**
     * A like, taking it back, then writing to the user. The profile is opened from the
     * feed: opened from a card, a like also throws the card off, and the card's own vote request
     * could land after the taking back.
     */
    @Test
    public void likeUnlikeAndWrite() throws Exception {
        ApiClient me = account("ppr2_me", "Pavel", MAN, 87);
        // Anna's visit puts her into my feed, and that row is the way this test reaches her
        // profile.
        account("ppr2_anna", "Anna", WOMAN, 87).call("profile", "login", "ppr2_me");
        openHome("ppr2_me", PW);
        UserHomeActivity.getInstance().findViewById(R.id.action_friend_feed).performClick();
        waitFor("the feed", () -> UserHomeActivity.fragment instanceof FriendFeedFragment);
        ListView feed = UserHomeActivity.fragment.getView().findViewById(R.id.action_event_list_month);
        waitFor("Anna's visit in the feed", () -> row(feed, "Anna viewed your profile") != null);
        row(feed, "Anna viewed your profile").performClick();
        waitFor("Anna's profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && text(UserHomeActivity.fragment.getView(), R.id.profile_header_name).contains("Anna"));
        View profile = UserHomeActivity.fragment.getView();

        // The like state is read from the background drawable resource: a red circle when liked, a
        // white circle with a stroke when not.
        View like = profile.findViewById(R.id.button_like);
        like.performClick();
        waitFor("the like shown", () -> shadowOf(like.getBackground()).getCreatedFromResId() == R.drawable.circle_red_button);
        // The server's own_like is 1 after the like and 2 after taking it back, as read by
        // ownLike.
        assertEquals(1, ownLike(me, "ppr2_anna"));
        // No alert dialog exists, because Anna has not liked me.
        assertNull("no mutual popup for a one-sided like", ShadowAlertDialog.getLatestAlertDialog());
        like.performClick();
        waitFor("the like taken back", () -> shadowOf(like.getBackground()).getCreatedFromResId() == R.drawable.button_circle_white_with_stroke);
        assertEquals(2, ownLike(me, "ppr2_anna"));

        // The chat button still works after the like and the unlike.
        profile.findViewById(R.id.button_chat).performClick();
        waitFor("the chat with Anna", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
        assertEquals("ppr2_anna", ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().login);
    }

    /** A like the server refuses (the user left) leaves the button and the screen usable. */
    @Test
    public void refusedLikeKeepsTheProfileUsable() throws Exception {
        ApiClient me = account("ppr7_me", "Pavel", MAN, 97);
        ApiClient anna = withPhoto("ppr7_anna", "Anna", WOMAN, 97);
        // The profile is loaded first and Anna's account is deleted afterwards, so the like
        // request reaches the server for a user who is gone.
        View profile = openProfileFromCard("ppr7_me", "Anna");
        anna.call("delete_account");

        View like = profile.findViewById(R.id.button_like);
        like.performClick();
        // A fixed pause stands in for an answer that changes nothing on screen. The button stays
        // white and my sympathy list of type 4 stays empty.
        idle(1500);
        assertEquals(R.drawable.button_circle_white_with_stroke, shadowOf(like.getBackground()).getCreatedFromResId());
        assertEquals(0, me.call("sympathy", "type", 4).getJSONArray("data").length());
        // The refused like must leave the chat button working.
        profile.findViewById(R.id.button_chat).performClick();
        waitFor("the chat still opens", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
    }

    /** Anna liked me first; my like makes it mutual, the popup offers to write. */
    @Test
    public void likeBackShowsTheMutualPopup() throws Exception {
        ApiClient me = account("ppr3_me", "Pavel", MAN, 88);
        ApiClient anna = withPhoto("ppr3_anna", "Anna", WOMAN, 88);
        // Anna's like comes before the profile opens, so my like is the second half of a mutual
        // pair.
        anna.call("like", "login", "ppr3_me", "vote", 1);
        View profile = openProfileFromCard("ppr3_me", "Anna");

        profile.findViewById(R.id.button_like).performClick();
        waitFor("the mutual popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup title is the mutual-sympathy string and its message names Anna. Both sides'
        // type-6 lists then hold each other.
        assertEquals(LPApplication.getInstance().getString(R.string.home_mutual_sympathy_title), shadowOf(popup).getTitle().toString());
        assertTrue(shadowOf(popup).getMessage().toString().contains("Anna"));
        assertEquals("ppr3_anna", logins(me.call("sympathy", "type", 6)));
        assertEquals("ppr3_me", logins(anna.call("sympathy", "type", 6)));

        // The positive button of the popup opens the chat with Anna.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chat with Anna", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
        assertEquals("ppr3_anna", ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().login);
    }

    /** Block and unblock from the profile menu; the menu offers the opposite item. */
    @Test
    public void blockAndUnblockFromTheMenu() throws Exception {
        ApiClient me = account("ppr4_me", "Pavel", MAN, 89);
        withPhoto("ppr4_anna", "Anna", WOMAN, 89);
        openProfileFromCard("ppr4_me", "Anna");
        UserHomeActivity home = UserHomeActivity.getInstance();

        PopupMenu menu = userMenu(home);
        // Before blocking, the menu offers no unblock item and no favorites item.
        assertNull(menu.getMenu().findItem(R.id.user_unblock));
        assertNull(menu.getMenu().findItem(R.id.user_to_favorite));
        choose(menu, R.id.user_block);
        // My contacts of type 5 hold one user after blocking and none after unblocking, polled
        // because the request is asynchronous.
        waitFor("Anna blocked", () -> me.call("contacts", "type", 5).getJSONArray("user").length() == 1);

        // The menu is reopened so that its items reflect the new block state.
        menu = userMenu(home);
        assertNull(menu.getMenu().findItem(R.id.user_block));
        choose(menu, R.id.user_unblock);
        waitFor("Anna unblocked", () -> me.call("contacts", "type", 5).getJSONArray("user").length() == 0);
    }

    /** A report needs a text for "other"; a sent report closes the screen; a repeat is refused. */
    @Test
    public void reportTheUser() throws Exception {
        account("ppr5_me", "Pavel", MAN, 90);
        withPhoto("ppr5_anna", "Anna", WOMAN, 90);
        openProfileFromCard("ppr5_me", "Anna");
        UserHomeActivity home = UserHomeActivity.getInstance();

        choose(userMenu(home), R.id.user_show_complain);
        waitFor("the report screen", () -> UserHomeActivity.fragment instanceof ComplainsFragment);
        View report = UserHomeActivity.fragment.getView();
        // Sending with a blank text is refused while "other" is the reason. The screen is checked
        // after a fixed pause, since nothing else changes.
        report.findViewById(R.id.complain_btn_ok).performClick();
        idle(1000);
        assertTrue("blank 'other' is not sent", UserHomeActivity.fragment instanceof ComplainsFragment);
        ((EditText) report.findViewById(R.id.complain_text)).setText("Fake photos");
        // A report with a text is sent and closes the report screen, back to the profile.
        report.findViewById(R.id.complain_btn_ok).performClick();
        waitFor("back on the profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment);

        // A second report of the same user is refused with a toast, and the report screen stays
        // open.
        choose(userMenu(home), R.id.user_show_complain);
        waitFor("the report screen", () -> UserHomeActivity.fragment instanceof ComplainsFragment);
        report = UserHomeActivity.fragment.getView();
        ((EditText) report.findViewById(R.id.complain_text)).setText("Fake photos");
        report.findViewById(R.id.complain_btn_ok).performClick();
        waitFor("the refusal", () -> "You have already sent this complaint".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(UserHomeActivity.fragment instanceof ComplainsFragment);
    }

    /** The preview of my own profile, without like, chat or menu. */
    @Test
    public void previewOwnProfile() throws Exception {
        account("ppr6_me", "Pavel", MAN, 91);
        UserHomeActivity home = openHome("ppr6_me", PW);
        openMyProfile(home);
        // The edit item of my profile's menu opens the editor, which holds the preview button.
        shadowOf(home).clickMenuItem(MyProfileInfoFragment.MENU_ID_EDIT_MY_PROFILE);
        waitFor("the profile editor", () -> UserHomeActivity.fragment instanceof MyProfileFragment && UserHomeActivity.fragment.getView() != null);
        UserHomeActivity.fragment.getView().findViewById(R.id.preview_user_btn).performClick();
        waitFor("the preview", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment);

        View preview = UserHomeActivity.fragment.getView();
        assertTrue(text(preview, R.id.profile_header_name).contains("Pavel"));
        // In the preview the like and chat buttons are INVISIBLE and the toolbar menu is empty.
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.button_like).getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.button_chat).getVisibility());
        assertEquals(0, home.toolbar.getMenu().size());
    }

    /**
     * Logs in, waits for the top card of the dating stack, and taps its info area. It returns the
     * profile view only once the header shows the given name, so that card's user must have that
     * name.
     */
    private static View openProfileFromCard(String login, String name) {
        openHome(login, PW);
        SwipeFlingAdapterView cards = UserHomeActivity.fragment.getView().findViewById(R.id.dating_fling_view_container);
        waitFor("the top card", () -> cards.getSelectedView() != null);
        cards.getSelectedView().findViewById(R.id.user_info_container).performClick();
        waitFor(name + "'s profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && text(UserHomeActivity.fragment.getView(), R.id.profile_header_name).contains(name));
        return UserHomeActivity.fragment.getView();
    }

    /**
     * The short pause lets the profile's options menu get built before the popup item is clicked.
     * The popup then comes from the shadow's latest-popup record.
     */
    private static PopupMenu userMenu(UserHomeActivity home) {
        idle(300);
        shadowOf(home).clickMenuItem(OtherUserProfileFragment.MENU_ID_POPUP_MENU);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the menu's click listener directly with the item. An id missing from the menu passes
     * null to the listener.
     */
    private static void choose(PopupMenu menu, int id) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * optInt yields 0 when the profile answer has no own_like key.
     */
    private static int ownLike(ApiClient me, String login) throws Exception {
        return me.call("profile", "login", login).getJSONObject("profile").optInt("own_like");
    }
}
