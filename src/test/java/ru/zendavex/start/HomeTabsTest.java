package ru.zendavex.start;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chance.dating.R;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;

import java.util.Calendar;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.FriendFeedFragment;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.MeetingListFragment;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * The home screen's root tabs open with the server's data: Datings shows another account's card,
 * Messages the contact who wrote, and Feed, Geo chats and Meetings open from the bottom menu.
 */
public class HomeTabsTest extends StartFlow {

    /** An age no other test gives its accounts, so the dating search finds only this test's. */
    private static final int AGE = 76;

    private static void makeAged(ApiClient client) throws Exception {
        client.call("profile_edit", "birth", "1.1." + (Calendar.getInstance().get(Calendar.YEAR) - AGE),
                "meet.m_bage", AGE, "meet.m_tage", AGE);
    }

    /** Uploads a main photo for the account (the dating cards show only users with one). */
    private static void uploadPhoto(String login) throws Exception {
        assertEquals(0, ApiClient.signIn(login, PASSWORD).uploadPhoto(true).optInt("errno"));
    }

    /** Whether a text view under the view shows text containing the given text. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void openTab(UserHomeActivity home, int item, Class<? extends BaseFragment> screen) {
        home.findViewById(item).performClick();
        waitFor(screen.getSimpleName(), () -> screen.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.getView() != null);
        assertEquals(View.VISIBLE, home.bottomMenuView.getVisibility());
    }

    @Test
    public void rootTabsOpenWithTheServersData() throws Exception {
        String me = login("hm");
        makeAged(ApiClient.register(me, PASSWORD, "Hanna", 2));
        ApiClient boris = ApiClient.register(login("hb"), PASSWORD, "Boris", 1);
        makeAged(boris);
        uploadPhoto(boris.login);
        ApiClient.register(login("hc"), PASSWORD, "Carlo", 1).call("message_send", "login", me, "msg", "Hello Hanna");

        UserHomeActivity home = home(me, PASSWORD).get();
        waitFor("the datings", () -> UserHomeActivity.fragment instanceof DatingsFragment && UserHomeActivity.fragment.getView() != null);
        SwipeFlingAdapterView cards = UserHomeActivity.fragment.getView().findViewById(R.id.dating_fling_view_container);
        waitFor("Boris's card", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1
                && cards.getSelectedView() != null && shows(cards.getSelectedView(), "Boris"));
        assertEquals(boris.login, ((OtherUser) cards.getAdapter().getItem(0)).login);

        openTab(home, R.id.action_messages, MessagesFragment.class);
        ListView contacts = UserHomeActivity.fragment.getView().findViewById(R.id.all_messages);
        waitFor("Carlo in the messages", () -> shows(contacts, "Carlo") && shows(contacts, "Hello Hanna"));

        openTab(home, R.id.action_friend_feed, FriendFeedFragment.class);
        openTab(home, R.id.action_geo_chat, GeoChatFragment.class);
        openTab(home, R.id.action_meetings, MeetingListFragment.class);
        openTab(home, R.id.action_dating_game, DatingsFragment.class);
    }
}
