/*
 * Exercises the dating cards screen and its search settings against accounts built with account
 * and withPhoto. It checks both the cards held by the SwipeFlingAdapterView and the votes the
 * server records. logins flattens the card adapter into a space-separated string so a waitFor can
 * compare exact order, ownLike reads the stored vote from a profile, and swipe synthesizes a drag
 * gesture. Screens are located through the static UserHomeActivity.fragment, which changes as
 * navigation happens, so tests poll its type before using its view.
 */
package ru.zendavex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.chance.dating.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.MeetingListFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SearchSettingsFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The dating game (cards, like/dislike, refresh), opening the top card's profile and the
 * search settings with their premium gate.
 */
public class DatingTest extends PeopleTest {

    /**
     * The cards show the accounts the user seeks, a woman seeking men the men and not the
     * other women; a swipe right likes, the "no" button dislikes.
     */
    @Test
    public void likeAndDislikeTheCardsAreStoredOnTheServer() throws Exception {
        // The viewer is a woman. Of the three accounts with photos, only the two men may appear as
        // cards, in the order Anton then Bob.
        ApiClient me = account("pdg1_me", "Marina", WOMAN, 81);
        withPhoto("pdg1_anton", "Anton", MAN, 81);
        withPhoto("pdg1_vera", "Vera", WOMAN, 81);
        withPhoto("pdg1_bob", "Bob", MAN, 81);
        openHome("pdg1_me", PW);
        View root = UserHomeActivity.fragment.getView();
        SwipeFlingAdapterView cards = root.findViewById(R.id.dating_fling_view_container);

        waitFor("the cards", () -> "pdg1_anton pdg1_bob".equals(logins(cards)));
        waitFor("the top card drawn", () -> cards.getSelectedView() != null);
        String name = ((TextView) cards.getSelectedView().findViewById(R.id.search_grid_section_row_name)).getText().toString();
        // The name text must end with the name and the age that was passed to withPhoto.
        assertTrue(name, name.endsWith("Anton, 81"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getVisibility());

        // The drag covers the full card-stack width to the right, which throws the card off as a
        // like.
        swipe(cards.getSelectedView(), cards.getWidth());
        waitFor("Bob on top", () -> "pdg1_bob".equals(logins(cards)));
        // A short idle lets the thrown card finish leaving before the next card's "no" button is
        // tapped.
        idle(300);
        root.findViewById(R.id.dating_game_no).performClick();
        // own_like reads 1 for a like and 2 for a dislike.
        waitFor("the votes on the server", () -> ownLike(me, "pdg1_anton") == 1 && ownLike(me, "pdg1_bob") == 2);
        // Only the liked account comes back from sympathy with type 4.
        assertEquals("pdg1_anton", logins(me.call("sympathy", "type", 4)));
    }

    /** Cards ask for users with a photo; voted users do not come back; refresh finds new ones. */
    @Test
    public void refreshShowsNewUsersButNotTheVotedOnes() throws Exception {
        ApiClient me = account("pdg2_me", "Pavel", MAN, 82);
        withPhoto("pdg2_anna", "Anna", WOMAN, 82);
        // Nika has no photo, so she must never become a card; only Anna does.
        account("pdg2_nophoto", "Nika", WOMAN, 82);
        openHome("pdg2_me", PW);
        View root = UserHomeActivity.fragment.getView();
        SwipeFlingAdapterView cards = root.findViewById(R.id.dating_fling_view_container);
        waitFor("Anna's card", () -> "pdg2_anna".equals(logins(cards)) && cards.getSelectedView() != null);

        root.findViewById(R.id.dating_game_yes).performClick();
        // The stub and the hidden action buttons both follow from an empty adapter.
        waitFor("the no-cards stub", () -> cards.getAdapter().getCount() == 0
                && root.findViewById(R.id.no_cards_stub_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getVisibility());

        withPhoto("pdg2_clara", "Clara", WOMAN, 82);
        // Refresh is pressed only after the like is stored, so the new search excludes Anna and
        // returns Clara alone.
        waitFor("the like stored", () -> ownLike(me, "pdg2_anna") == 1);
        root.findViewById(R.id.dating_game_refresh).performClick();
        waitFor("Clara's card", () -> "pdg2_clara".equals(logins(cards)));
        assertEquals(View.GONE, root.findViewById(R.id.no_cards_stub_container).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getVisibility());
    }

    /** Recreated, the screen shows the cards it had (serialized in its state), without a search. */
    @Test
    public void cardsSurviveTheRecreatedScreen() throws Exception {
        ApiClient me = account("pdg6_me", "Pavel", MAN, 99);
        withPhoto("pdg6_anna", "Anna", WOMAN, 99);
        UserHomeActivity home = openHome("pdg6_me", PW);
        SwipeFlingAdapterView cards = UserHomeActivity.fragment.getView().findViewById(R.id.dating_fling_view_container);
        waitFor("Anna's card", () -> "pdg6_anna".equals(logins(cards)) && cards.getSelectedView() != null);

        Bundle state = new Bundle();
        // The state goes through a real Parcel round trip so that only what survives serialization
        // comes back. setDataPosition(0) rewinds the parcel before the bundle is read from it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        // A search now would find nobody.
        me.call("like", "login", "pdg6_anna", "vote", 2);

        // A fresh activity is built with the restored bundle, and UserHomeActivity.fragment then
        // points to its fragment.
        Robolectric.buildActivity(UserHomeActivity.class, home.getIntent()).setup(restored);
        View root = UserHomeActivity.fragment.getView();
        SwipeFlingAdapterView restoredCards = root.findViewById(R.id.dating_fling_view_container);
        // The idle gives any search that was started time to replace the cards before the
        // assertion.
        idle(1000);
        assertEquals("pdg6_anna", logins(restoredCards));
        assertEquals(View.VISIBLE, root.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.no_cards_stub_container).getVisibility());
    }

    /** The card opens the profile; a like there throws the card off and is stored. */
    @Test
    public void likeFromTheCardsProfileThrowsTheCardOff() throws Exception {
        ApiClient me = account("pdg3_me", "Pavel", MAN, 83);
        withPhoto("pdg3_anna", "Anna", WOMAN, 83);
        withPhoto("pdg3_bella", "Bella", WOMAN, 83);
        UserHomeActivity home = openHome("pdg3_me", PW);
        DatingsFragment dating = (DatingsFragment) UserHomeActivity.fragment;
        SwipeFlingAdapterView cards = dating.getView().findViewById(R.id.dating_fling_view_container);
        waitFor("the top card drawn", () -> "pdg3_anna pdg3_bella".equals(logins(cards)) && cards.getSelectedView() != null);

        // Tapping the card's info area opens that user's profile on top of the dating fragment.
        cards.getSelectedView().findViewById(R.id.user_info_container).performClick();
        waitFor("Anna's profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && ((TextView) UserHomeActivity.fragment.getView().findViewById(R.id.profile_header_name)).getText().toString().contains("Anna"));
        UserHomeActivity.fragment.getView().findViewById(R.id.button_like).performClick();
        waitFor("the like stored", () -> ownLike(me, "pdg3_anna") == 1);
        home.onBackPressed();
        waitFor("Anna's card thrown off", () -> "pdg3_bella".equals(logins(cards)));
        // Going back returns to the same fragment instance, whose adapter lost Anna.
        assertTrue(UserHomeActivity.fragment == dating);
    }

    /** The goal chosen in the settings filters the cards once applied. */
    @Test
    public void appliedGoalReloadsTheCards() throws Exception {
        account("pdg4_me", "Pavel", MAN, 84);
        // Anna's purpose value of 2 matches the romantic choice below, and the searchPurp
        // preference then reads 2. Bella's value of 4096 does not match.
        withPhoto("pdg4_anna", "Anna", WOMAN, 84).call("profile_edit", "meet.m_purp_new", 2);
        withPhoto("pdg4_bella", "Bella", WOMAN, 84).call("profile_edit", "meet.m_purp_new", 4096);
        UserHomeActivity home = openHome("pdg4_me", PW);
        SwipeFlingAdapterView cards = UserHomeActivity.fragment.getView().findViewById(R.id.dating_fling_view_container);
        waitFor("both cards", () -> "pdg4_anna pdg4_bella".equals(logins(cards)));

        shadowOf(home).clickMenuItem(DatingsFragment.MENU_ID_SEARCH);
        waitFor("the settings", () -> UserHomeActivity.fragment instanceof SearchSettingsFragment);
        View settings = UserHomeActivity.fragment.getView();
        // From the dating tab the meeting settings block is hidden. The meetings-tab path in
        // premiumSettingsOpenThePaywall shows it.
        assertEquals(View.GONE, settings.findViewById(R.id.meeting_settings_container).getVisibility());
        // Location services are off here (no Google Play services): "near me" turns back off.
        CompoundButton near = settings.findViewById(R.id.toggle_nearme);
        near.performClick();
        assertFalse(near.isChecked());
        waitFor("the location toast", () -> LPApplication.getInstance().getString(R.string.str_gps_location_disabled)
                .equals(ShadowToast.getTextOfLatestToast()));
        settings.findViewById(R.id.radio_romantic).performClick();
        settings.findViewById(R.id.btn_apply).performClick();
        waitFor("the romantic one only", () -> UserHomeActivity.fragment instanceof DatingsFragment && "pdg4_anna".equals(logins(cards)));
        // The search preferences live in searchData, under keys prefixed with the login.
        assertEquals(2, LPApplication.getInstance().getSharedPreferences("searchData", 0).getInt("pdg4_me_searchPurp", 0));
        assertFalse(LPApplication.getInstance().getSharedPreferences("searchData", 0).getBoolean("pdg4_me_searchNear", true));
    }

    /** The premium settings of a non-premium account open the paywall, nothing is paid. */
    @Test
    public void premiumSettingsOpenThePaywall() throws Exception {
        ApiClient me = account("pdg5_me", "Pavel", MAN, 85);
        UserHomeActivity home = openHome("pdg5_me", PW);
        shadowOf(home).clickMenuItem(DatingsFragment.MENU_ID_SEARCH);
        waitFor("the settings", () -> UserHomeActivity.fragment instanceof SearchSettingsFragment);

        // Each premium control tried here opens the purchase fragment instead of taking effect.
        UserHomeActivity.fragment.getView().findViewById(R.id.buy_premium_btn).performClick();
        waitFor("the paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        home.onBackPressed();
        // Focusing the location field alone, without typing, is enough to trigger the gate.
        UserHomeActivity.fragment.getView().findViewById(R.id.location).requestFocus();
        waitFor("the paywall from the location field", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        home.onBackPressed();
        // Two backs leave the paywall and then the settings. The idle lets navigation settle
        // before the tab is switched.
        home.onBackPressed();
        idle(500);

        // From the meetings tab the meeting settings are shown, and gated too.
        home.findViewById(R.id.action_meetings).performClick();
        // The view is null until the fragment is created, so it is checked before the menu click.
        waitFor("the meetings", () -> UserHomeActivity.fragment instanceof MeetingListFragment && UserHomeActivity.fragment.getView() != null);
        shadowOf(home).clickMenuItem(MeetingListFragment.MENU_ID_SEARCH);
        waitFor("the settings", () -> UserHomeActivity.fragment instanceof SearchSettingsFragment);
        View settings = UserHomeActivity.fragment.getView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.meeting_settings_container).getVisibility());
        settings.findViewById(R.id.ready_to_meet_toggle).performClick();
        // The toggle falls back to unchecked as the paywall opens.
        assertFalse(((CompoundButton) settings.findViewById(R.id.ready_to_meet_toggle)).isChecked());
        waitFor("the paywall from ready to meet", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        // Back returns to the same settings, so the settings view captured earlier is still the
        // one on screen.
        home.onBackPressed();
        RecyclerView types = settings.findViewById(R.id.meetings_list);
        waitFor("the meeting types", () -> types.getChildCount() > 0);
        types.getChildAt(0).findViewById(R.id.meeting_btn).performClick();
        waitFor("the paywall from a meeting type", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);

        // Neither the local user nor the server shows premium afterwards.
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        assertEquals(0, me.call("myprofile").optInt("elite"));
    }

    /** Drags the card sideways by dx (right is positive) and lets it go. */
    private static void swipe(View card, float dx) {
        // Five events are sent 40 ms apart: a down, three moves and an up. The x position starts
        // at 20 and advances by dx/4 each step; for dx = 400 the positions are 20, 120, 220, 320
        // and 420. y stays at a third of the card's height.
        long t = SystemClock.uptimeMillis();
        float y = card.getHeight() / 3f;
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 40, action, 20 + dx * i / 4, y, 0);
            card.dispatchTouchEvent(event);
            // Each obtained event is recycled after dispatch, returning it to MotionEvent's pool.
            event.recycle();
        }
    }

    private static int ownLike(ApiClient me, String login) throws Exception {
        // optInt gives 0 when own_like is absent, meaning no vote yet.
        return me.call("profile", "login", login).getJSONObject("profile").optInt("own_like");
    }

    private static String logins(SwipeFlingAdapterView cards) {
        StringBuilder out = new StringBuilder();
        Adapter adapter = cards.getAdapter();
        // A null adapter yields an empty string, and trim drops the trailing space after the last
        // login.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.append(((OtherUser) adapter.getItem(i)).login).append(' ');
        }
        return out.toString().trim();
    }
}
