/*
 * Robolectric tests of the friend feed screen. Each test first creates server accounts with the
 * shared account helper and has them act on my account (likes, profile visits), and only then
 * opens the feed with openFeed, so the first load already holds those events. The tests then click
 * rows or cards and wait until the static UserHomeActivity.fragment becomes the expected screen.
 * The row, card and text helpers find views by their shown text or by card kind. The gate checks
 * read the fragment back stack and the isStar flag of the account service's user.
 */
package ru.zendavex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chance.dating.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.FeedPageFragment;
import ru.zendavex.ui.FriendFeedFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The friend feed list, its cards pager, and profiles opened from feed rows with the mode-7
 * premium gate. A tall screen shows every row of the list below the cards.
 */
@Config(qualifiers = "h1500dp")
public class FriendFeedTest extends PeopleTest {

    /** What others did shows in the feed; a row opens the profile unless it is gated. */
    @Test
    public void feedRowsOpenProfilesOrThePaywall() throws Exception {
        // Pavel and Carl like each other, which produces the "You and Carl like each other" row.
        ApiClient me = account("pff1_me", "Pavel", MAN, 95);
        ApiClient carl = account("pff1_carl", "Carl", MAN, 95);
        me.call("like", "login", "pff1_carl", "vote", 1);
        carl.call("like", "login", "pff1_me", "vote", 1);
        // Anna's profile call records a visit to my profile, which produces the "viewed your
        // profile" row.
        account("pff1_anna", "Anna", WOMAN, 95).call("profile", "login", "pff1_me");
        // Bob's like is one-sided, which produces the "Bob likes you" row, the one the premium
        // gate applies to.
        account("pff1_bob", "Bob", MAN, 95).call("like", "login", "pff1_me", "vote", 1);
        UserHomeActivity home = openFeed("pff1_me");
        // openFeed has already waited for a resumed FriendFeedFragment, so getView is not null
        // here.
        ListView feed = UserHomeActivity.fragment.getView().findViewById(R.id.action_event_list_month);
        // All three rows are awaited because the feed loads asynchronously. row only sees attached
        // child views, which is why the class asks for a tall screen.
        waitFor("the feed rows", () -> row(feed, "Bob likes you") != null
                && row(feed, "Anna viewed your profile") != null && row(feed, "You and Carl like each other") != null);
        // The empty-feed overlay must stay hidden once the feed has rows.
        assertEquals(View.GONE, UserHomeActivity.fragment.getView().findViewById(R.id.views_overlay).getVisibility());

        // A profile visit opens the profile without a gate. assertProfileStays also catches a
        // paywall that replaces the profile later.
        row(feed, "Anna viewed").performClick();
        assertProfileStays("Anna");
        // Going back returns to the feed, so the next row lookup searches the same list again.
        home.onBackPressed();
        row(feed, "You and Carl").performClick();
        assertProfileStays("Carl");
        home.onBackPressed();

        // A one-sided like is gated for a non-premium user: the click leads to the purchase screen
        // instead of the profile.
        row(feed, "Bob likes you").performClick();
        waitFor("the paywall instead of Bob's profile", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        // No profile fragment is stacked behind the paywall, and the user is still not premium, so
        // the row could not have opened the profile another way.
        assertFalse(UserHomeActivity.isFragmentStackContainsTag("ru.zendavex.ui.ViewUserFragment"));
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    /** Scrolling to the end of the feed adds its next page of 20 below the first one. */
    @Test
    public void secondPageAddsBelowTheFirst() throws Exception {
        account("pff4_me", "Pavel", MAN, 80);
        // Each of the 11 fans first visits and then likes, which gives 22 events: more than one
        // page of 20.
        for (int i = 0; i < 11; i++) {
            ApiClient fan = account("pff4_fan" + i, "Fan", WOMAN, 80);
            fan.call("profile", "login", "pff4_me");
            fan.call("like", "login", "pff4_me", "vote", 1);
        }
        openFeed("pff4_me");
        // The endless adapter wraps the adapter that holds the loaded items. Its own count
        // includes rows beyond the wrapped ones while more pages may follow.
        FriendFeedFragment.FriendFeedAdapter feed = ((FriendFeedFragment) UserHomeActivity.fragment).monthListAdapterEndless;
        // The first answer holds exactly one page of 20.
        waitFor("the first page", () -> feed.getWrappedAdapter().getCount() == 20);
        // Selecting the last loaded row reaches the end of the list, which makes the adapter
        // request the next page.
        feed.getView().setSelection(feed.getWrappedAdapter().getCount() - 1);
        // The wait ends when the wrapper reports no rows beyond the wrapped ones, that is, when
        // nothing more is pending.
        waitFor("the last page", () -> feed.getCount() == feed.getWrappedAdapter().getCount());

        List<FriendFeed> items = feed.getWrappedAdapter().getItems();
        // 20 items from the first page plus 2 from the second give 22. The newest comes first: fan
        // 10's like, the last action, at index 0, and fan 0's visit, the first action, at index
        // 21.
        assertEquals(22, items.size());
        assertEquals("pff4_fan10", items.get(0).getOtherUser().login);
        assertEquals(FriendFeed.LIKE, items.get(0).getType());
        assertEquals("pff4_fan0", items.get(21).getOtherUser().login);
        assertEquals(FriendFeed.LOOK, items.get(21).getType());
    }

    /** An empty feed offers the dating game. */
    @Test
    public void emptyFeedLeadsToTheDatingGame() throws Exception {
        account("pff3_me", "Pavel", MAN, 98);
        openFeed("pff3_me");
        View overlay = UserHomeActivity.fragment.getView().findViewById(R.id.views_overlay);
        // A fixed pause, not a condition wait, gives the empty answer time to arrive before the
        // overlay is checked.
        idle(1500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay button switches to the dating game. The assertion message states that the
        // feed leaves the back stack.
        overlay.findViewById(R.id.views_overlay_btn).performClick();
        waitFor("the dating game", () -> UserHomeActivity.fragment instanceof DatingsFragment);
        assertFalse("the root screen replaces the feed", UserHomeActivity.isFragmentStackContainsTag("ru.zendavex.ui.FriendFeedFragment"));
    }

    /** The trial card opens the trial paywall; a mutual card opens the chat. */
    @Test
    public void feedCards() throws Exception {
        ApiClient me = account("pff2_me", "Pavel", MAN, 96);
        account("pff2_carl", "Carl", MAN, 96).call("like", "login", "pff2_me", "vote", 1);
        me.call("like", "login", "pff2_carl", "vote", 1);
        UserHomeActivity home = openFeed("pff2_me");
        FriendFeedFragment feed = (FriendFeedFragment) UserHomeActivity.fragment;
        // Card kind 1 is the trial card and kind 3 is the mutual card, as the wait message names
        // them. Both are awaited because the pager pages are child fragments created
        // asynchronously.
        waitFor("the trial and mutual cards", () -> card(feed, 1) != null && card(feed, 3) != null);
        // Two cards give two indicator dots.
        assertEquals(2, ((android.view.ViewGroup) feed.getView().findViewById(R.id.indicators)).getChildCount());
        assertEquals("Don't miss your chance with Carl", text(card(feed, 3), R.id.feed_text_container));

        card(feed, 1).findViewById(R.id.btn_feed_agree).performClick();
        waitFor("the trial paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
        // After going back, the short pause lets the feed come back before card 3 is looked up
        // again. card queries the child fragments anew, so views recreated on return are found.
        home.onBackPressed();
        idle(300);

        card(feed, 3).findViewById(R.id.btn_feed_agree).performClick();
        waitFor("the chat with Carl", () -> UserHomeActivity.fragment instanceof CurrentChatFragment);
        // The chat opened from the mutual card must be with Carl.
        assertEquals("pff2_carl", ((CurrentChatFragment) UserHomeActivity.fragment).getOtherUser().login);
    }

    /**
     * Logs in, taps the friend feed action, and returns only once the feed fragment is resumed, so
     * callers can read its view at once.
     */
    private static UserHomeActivity openFeed(String login) {
        UserHomeActivity home = openHome(login, PW);
        home.findViewById(R.id.action_friend_feed).performClick();
        waitFor("the feed", () -> UserHomeActivity.fragment instanceof FriendFeedFragment && UserHomeActivity.fragment.isResumed());
        return home;
    }

    /**
     * Waits for the profile of that name, then idles for a second and checks again. A gate that
     * replaces the profile after it first shows would fail the second check.
     */
    private static void assertProfileStays(String name) {
        waitFor(name + "'s profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && text(UserHomeActivity.fragment.getView(), R.id.profile_header_name).contains(name));
        idle(1000);
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
    }

    /** The view of the shown feed card of that kind, or null. */
    private static View card(FriendFeedFragment feed, int detail) {
        // Scans the feed's child fragments. Integer.valueOf(...).equals tolerates a null detail,
        // and pages without a created view are skipped, so a null result means that no such card
        // is shown yet.
        for (Fragment page : feed.getChildFragmentManager().getFragments()) {
            if (page instanceof FeedPageFragment && Integer.valueOf(detail).equals(((FeedPageFragment) page).getDetail())
                    && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    /**
     * Throws if the id is missing from root or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
