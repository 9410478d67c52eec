package ru.zendavex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.chance.dating.R;

import org.junit.Test;

import ru.zendavex.app.LPApplication;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.OtherUserProfileFragment;
import ru.zendavex.ui.SympathyFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.ViewsFragment;

/**
 * Who viewed me, whom I like / who likes me (gated) and the mutual sympathies: the lists opened
 * from the counters of my profile page.
 */
public class SympathyListsTest extends PeopleTest {

    /** Anna opened my profile; I see her, and her row leads non-premium me to the paywall. */
    @Test
    public void whoViewedMe() throws Exception {
        account("psy1_me", "Pavel", MAN, 92);
        // Anna's profile call records her visit on my account.
        account("psy1_anna", "Anna", WOMAN, 92).call("profile", "login", "psy1_me");
        UserHomeActivity home = openHome("psy1_me", PW);
        openMyProfile(home);

        UserHomeActivity.fragment.getView().findViewById(R.id.view_count_container).performClick();
        waitFor("the views list", () -> UserHomeActivity.fragment instanceof ViewsFragment);
        ListView list = UserHomeActivity.fragment.getView().findViewById(R.id.views_month);
        // Rows show "name, age", so the text holds the age 92 that the account was given.
        waitFor("Anna's row", () -> row(list, "Anna, 92") != null);
        // The wrapped adapter holds exactly one item: only Anna viewed me.
        assertEquals(1, ((ViewsFragment.ViewsAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(View.GONE, UserHomeActivity.fragment.getView().findViewById(R.id.views_overlay).getVisibility());
        // Opening the views list resets the new-views counter to 0.
        assertEquals(0, UserHomeActivity.newviews);

        // A row in the views list is gated like a one-sided like: the paywall opens, no profile
        // fragment is stacked, and the user stays non-premium.
        row(list, "Anna").performClick();
        waitFor("the paywall instead of the profile", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        assertFalse(UserHomeActivity.isFragmentStackContainsTag("ru.zendavex.ui.ViewUserFragment"));
        assertFalse(LPApplication.getInstance().getAccountService().getUser().isStar);
    }

    /** Whom I like is listed; the "likes me" tab is premium: back to the first tab, paywall. */
    @Test
    public void whomILikeAndTheGatedLikesMeTab() throws Exception {
        ApiClient me = account("psy2_me", "Pavel", MAN, 93);
        account("psy2_anna", "Anna", WOMAN, 93);
        account("psy2_bob", "Bob", MAN, 93).call("like", "login", "psy2_me", "vote", 1);
        me.call("like", "login", "psy2_anna", "vote", 1);
        UserHomeActivity home = openHome("psy2_me", PW);
        openMyProfile(home);

        UserHomeActivity.fragment.getView().findViewById(R.id.likes_count_container).performClick();
        waitFor("the sympathy lists", () -> UserHomeActivity.fragment instanceof SympathyFragment);
        View screen = UserHomeActivity.fragment.getView();
        ListView iLike = screen.findViewById(R.id.i_like);
        waitFor("Anna in 'I like'", () -> row(iLike, "Anna, 93") != null);
        assertNull(row(iLike, "Bob"));

        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        // Clicking the second tab leaves the current tab at 0: the gated tab switches back and
        // opens the paywall.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(0, tabs.getCurrentTab());
        waitFor("the paywall", () -> UserHomeActivity.fragment instanceof GooglePurchaseFragment);
        // The pause gives a load of the gated list time to happen, so the empty count shows that
        // none was made.
        idle(500);
        ListView likesMe = screen.findViewById(R.id.i_liked);
        assertEquals("nothing of the gated list loaded", 0,
                ((SympathyFragment.SympathyAdapter) likesMe.getAdapter()).getWrappedAdapter().getCount());
    }

    /** The mutual list shows Anna; her row opens her profile (no gate for a mutual like). */
    @Test
    public void mutualSympathies() throws Exception {
        ApiClient me = account("psy3_me", "Pavel", MAN, 94);
        account("psy3_anna", "Anna", WOMAN, 94).call("like", "login", "psy3_me", "vote", 1);
        account("psy3_bob", "Bob", MAN, 94).call("like", "login", "psy3_me", "vote", 1);
        me.call("like", "login", "psy3_anna", "vote", 1);
        UserHomeActivity home = openHome("psy3_me", PW);
        openMyProfile(home);

        UserHomeActivity.fragment.getView().findViewById(R.id.mutual_sympathy_count_container).performClick();
        waitFor("the mutual list", () -> UserHomeActivity.fragment instanceof SympathyFragment);
        ListView mutual = UserHomeActivity.fragment.getView().findViewById(R.id.both_like);
        waitFor("Anna in the mutual list", () -> row(mutual, "Anna, 94") != null);
        assertNull(row(mutual, "Bob"));

        // A mutual like is not gated. The idle and the second check make sure that no paywall
        // replaces the profile afterwards.
        row(mutual, "Anna").performClick();
        waitFor("Anna's profile", () -> UserHomeActivity.fragment instanceof OtherUserProfileFragment
                && ((TextView) UserHomeActivity.fragment.getView().findViewById(R.id.profile_header_name)).getText().toString().contains("Anna"));
        idle(1000);
        assertTrue(UserHomeActivity.fragment instanceof OtherUserProfileFragment);
    }
}
