/*
 * Tests the user's geo-chat profile screen: the karma shown, setting and removing the avatar
 * through the gallery, the chapter of the karma rules that names costs, and saving the nickname
 * and birthday. openProfile reaches the screen through the toolbar item of the geo-chat tab.
 * pickAvatar taps the avatar, picks the gallery and answers the recorded gallery request with a
 * 300 by 200 JPEG, so allowGallery must come before home. Each result is checked on screen and
 * through the server's myprofile.
 */
package ru.zendavex.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.KarmaRulezFragment;
import ru.zendavex.ui.MyKarmaProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The geo-chat profile: karma, the karma rules and the chat avatar.
 */
public class KarmaProfileTest extends GeoTest {

    private static MyKarmaProfileFragment openProfile(UserHomeActivity home) {
        openGeoChats(home);
        // The geo-chat screen adds this toolbar item only after it opens, so it is waited for.
        waitFor("the menu", () -> home.toolbar.getMenu().findItem(GeoChatFragment.MENU_OPEN_GEO_CHAT_PROFILE) != null);
        home.toolbar.getMenu().performIdentifierAction(GeoChatFragment.MENU_OPEN_GEO_CHAT_PROFILE, 0);
        return top(MyKarmaProfileFragment.class);
    }

    /** Taps the avatar, picks "from the gallery" and hands back a picture. */
    private static void pickAvatar(UserHomeActivity home, MyKarmaProfileFragment profile) throws Exception {
        profile.root.findViewById(R.id.profile_header_photo).performClick();
        // The shadow returns the popup just opened by the tap on the avatar.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().performIdentifierAction(R.id.select_from_gallery, 0));
        pickFromGallery(home, 300, 200);
    }

    @Test
    public void avatarCostsKarmaAChangeTheSameDayNeedsPremiumAndRemovingIsFree() throws Exception {
        ApiClient me = user("g9a", 1);
        allowGallery();
        UserHomeActivity home = home(me);
        MyKarmaProfileFragment profile = openProfile(home);
        TextView karma = profile.root.findViewById(R.id.carma_value);
        // A new account starts with 100 karma.
        waitFor("the karma", () -> "100".equals(karma.getText().toString()));
        assertEquals(View.VISIBLE, profile.root.findViewById(R.id.upload_button).getVisibility());

        pickAvatar(home, profile);
        waitFor("the avatar set", () -> !me.call("myprofile").optString("avaurl").isEmpty());
        // The avatar costs 20, the cost the rules show: 100 - 20 = 80.
        waitFor("the karma spent", () -> "80".equals(karma.getText().toString()));
        // The new avatar is shown together with its pending-moderation note.
        assertEquals(View.VISIBLE, profile.root.findViewById(R.id.avatar_on_moderation).getVisibility());
        assertEquals(View.VISIBLE, profile.root.findViewById(R.id.user_avatar).getVisibility());
        String first = me.call("myprofile").optString("avaurl");

        // A second change on the same day is a premium feature: the purchase screen opens.
        pickAvatar(home, profile);
        top(GooglePurchaseFragment.class);
        // The purchase screen opened instead of the upload, so the server keeps the first avatar.
        assertEquals(first, me.call("myprofile").optString("avaurl"));
        home.onBackPressed();
        top(MyKarmaProfileFragment.class);

        // Taking the avatar off is free.
        profile.root.findViewById(R.id.profile_header_photo).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.geo_chat_remove_avatar, 0));
        waitFor("the avatar removed", () -> me.call("myprofile").optString("avaurl").isEmpty());
        waitFor("the upload button", () -> profile.root.findViewById(R.id.upload_button).getVisibility() == View.VISIBLE);
        // Removing did not change karma: still 80.
        assertEquals(80, me.call("myprofile").optInt("karma"));
    }

    @Test
    public void avatarWithoutKarmaAsksForKarma() throws Exception {
        ApiClient me = user("g9k", 1);
        // Spends karma the same way as the acquaintance test without karma, so the avatar cannot
        // be paid for.
        long mine = me.call("gc_create", "name", unique("Spent ")).getLong("chat_id");
        me.call("gc_edit", "chat_id", mine, "name", unique("Spent "), "cover_photo", -1);
        me.call("gc_edit", "chat_id", mine, "name", unique("Spent "), "cover_photo", -1);
        allowGallery();
        UserHomeActivity home = home(me);
        MyKarmaProfileFragment profile = openProfile(home);

        pickAvatar(home, profile);
        waitFor("the karma popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.str_neeed_more_karma_set_avatar_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No avatar was set.
        assertEquals("", me.call("myprofile").optString("avaurl"));
    }

    @Test
    public void karmaRulesShowTheServerCosts() throws Exception {
        UserHomeActivity home = home(user("g9r", 1));
        MyKarmaProfileFragment profile = openProfile(home);
        String costs = costsShown(profile);
        // The cost comes from the server's rules, and the shown text must hold no section sign.
        assertTrue(costs, costs.contains("(20 karma)"));
        assertFalse(costs.contains("\u00a7"));
    }

    /** A rule cost given in dollars shows as it is in the rules. */
    @Test
    public void karmaRulesShowACostInDollars() throws Exception {
        UserHomeActivity home = home(user("g9d", 1));
        MyKarmaProfileFragment profile = openProfile(home);
        // Changed in the shared dictionary after the profile opens but before the rules do, so the
        // rules screen reads the new value.
        LPApplication.constantDictionary.getJSONObject("rulezconst").put("pen_ava_set", "$5");
        String costs = costsShown(profile);
        assertTrue(costs, costs.contains("($5 karma)"));
    }

    /** Opens the karma rules and returns the chapter that names the costs. */
    private static String costsShown(MyKarmaProfileFragment profile) {
        profile.root.findViewById(R.id.btn_show_karma_laws).performClick();
        KarmaRulezFragment rules = top(KarmaRulezFragment.class);
        RecyclerView chapters = rules.root.findViewById(R.id.karma_view);
        // The rules have four chapters; the costs are in the fourth, index 3.
        waitFor("the chapters", () -> chapters.getChildCount() == 4);
        return ((TextView) chapters.getChildAt(3).findViewById(R.id.karma_rulez_chapter)).getText().toString();
    }

    @Test
    public void nicknameAndAnAdultBirthdayAreSaved() throws Exception {
        ApiClient me = user("g9n", 1);
        UserHomeActivity home = home(me);
        MyKarmaProfileFragment profile = openProfile(home);
        EditText nick = profile.root.findViewById(R.id.profile_header_name);
        waitFor("the nickname", () -> nick.getText().length() > 0);
        // Waits for the profile's background work to finish before the nickname is typed.
        settle();
        nick.setText("Shadow");
        DatePicker birthday = profile.root.findViewById(R.id.date_picker);
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        // Under 18 is not taken; an adult date is.
        birthday.updateDate(year - 10, 4, 20);
        birthday.updateDate(1990, 4, 20);

        // Leaving for the karma rules and coming back saves the changes.
        profile.root.findViewById(R.id.btn_show_karma_laws).performClick();
        top(KarmaRulezFragment.class);
        home.onBackPressed();
        top(MyKarmaProfileFragment.class);
        waitFor("the nickname saved", () -> "Shadow".equals(me.call("myprofile").optString("nick")));
        // The server keeps the birthday as day.month.year without leading zeros: 20 May 1990 is
        // "20.5.1990".
        assertEquals("20.5.1990", me.call("myprofile").optString("birth"));
    }
}
