package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.utill.EndlessScrollListener;
import ru.zendavex.utill.LPCookieManager;

/**
 * The utilities the jobs rest on: the session cookie kept across restarts and cleared on sign-out,
 * the paging of the meetings grid, and the size token of an avatar's address.
 */
public class UtilRulesTest extends AppTest {

    @Test
    public void sessionCookieSurvivesARestartUntilItIsCleared() throws Exception {
        // Robolectric keeps the static cookie store of earlier tests: start as a new process
        restartCookies();
        ApiClient.register("rul_cookie", "secret1", "Cookie", 1);
        AccountService service = LPApplication.getInstance().getAccountService();
        assertTrue(service.authUser("rul_cookie", "secret1", false, false, false, null, null).ok);
        String session = LPCookieManager.getInstance().getSession();
        assertNotNull(session);
        assertEquals(session, LPCookieManager.getInstance().currSession);

        // a new process starts with an empty cookie store and takes the session from the
        // preferences
        restartCookies();
        assertEquals(session, LPCookieManager.getInstance().getSession());
        LPResponse profile = service.initUser();
        assertTrue(profile.strServerResponse, profile.ok);
        assertEquals("rul_cookie", service.getUser().login);

        // cleared (sign-out): the next request gets a new session that is not signed in, before
        // and after a restart
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        assertNull(LPCookieManager.getInstance().getSession());
        assertEquals(session, LPCookieManager.getInstance().prevSession);
        restartCookies();
        assertNull(LPCookieManager.getInstance().getSession());
        assertEquals(LPResponse.AUTH_REQUIRED, service.initUser().errno);
        assertNotEquals(session, LPCookieManager.getInstance().getSession());
    }

    @Test
    public void endlessScrollAsksOncePerPageAndStartsOverWhenCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(manager);
        Items items = new Items(40);
        list.setAdapter(items);
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 1000));
        final List<int[]> loads = new ArrayList<>();
        EndlessScrollListener listener = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loads.add(new int[]{page, totalItemsCount});
            }
        };
        list.addOnScrollListener(listener);

        // the first page is on screen but far from its end: nothing more is asked
        scrollTo(list, 0);
        assertTrue(loads.isEmpty());
        // near the end the next page is asked once, until it arrives
        scrollTo(list, 39);
        scrollTo(list, 38);
        assertEquals(1, loads.size());
        assertEquals(1, loads.get(0)[0]);
        assertEquals(40, loads.get(0)[1]);
        items.setCount(60);
        scrollTo(list, 59);
        assertEquals(2, loads.size());
        assertEquals(2, loads.get(1)[0]);
        assertEquals(60, loads.get(1)[1]);

        // a pull to refresh clears the list: paging starts over when the new first page comes
        items.setCount(0);
        scrollTo(list, 0);
        items.setCount(20);
        scrollTo(list, 19);
        assertEquals(3, loads.size());
        assertEquals(1, loads.get(2)[0]);
        assertEquals(20, loads.get(2)[1]);
    }

    /** An avatar's address keeps its path: the size token put in it holds no slash, even a leading one. */
    @Test
    public void avatarSizeTokenHoldsNoSlash() {
        // for uid 3422552217 the size 200 x 200 gives the Base64 "/jAw/vww"
        String url = LPApplication.replaceFromEnd("http://p/@12.jpg", "@", ImageLoaderHelper.getUrl(3422552217L, "200200"));
        assertEquals("http://p/jAwvww_12.jpg", url);
    }

    /** A round avatar of an address with no user behind it (no uid for a size token) still loads. */
    @Test
    public void circleAvatarOfAnAddressWithoutAUserLoads() {
        ImageView view = new ImageView(Robolectric.buildActivity(Activity.class).setup().get());
        String url = ru.zendavex.testing.TestApp.api().getBaseUrl() + "img/@12.jpg";
        assertNotNull(ImageLoaderHelper.getInstance().setCircleAvatar(null, view, true, 100, 100, null, false, 0, url, null));
    }

    private static void scrollTo(RecyclerView list, int position) {
        layout(list);
        list.scrollToPosition(position);
        layout(list);
    }

    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the cookie store and the HTTP client, as a new process of the app would. */
    private static void restartCookies() throws Exception {
        setStatic(LPCookieManager.class, "instance", null);
        setStatic(LPApplication.class, "okHttpClient", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Rows 100 px high. */
    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int count;

        Items(int count) {
            this.count = count;
        }

        void setCount(int count) {
            this.count = count;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
