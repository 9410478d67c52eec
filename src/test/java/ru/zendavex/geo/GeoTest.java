package ru.zendavex.geo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chance.dating.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.testing.ApiClient;
import ru.zendavex.testing.AppTest;
import ru.zendavex.ui.GeoChatFragment;
import ru.zendavex.ui.UserHomeActivity;

/**
 * Small helpers shared by the geo-chat and meeting tests: accounts on the stand-in server, the
 * screen on top of the home screen's stack, list rows by text.
 */
abstract class GeoTest extends AppTest {

    static final String PASSWORD = "secret1";
    /** Moscow and Saint Petersburg as the server keeps places: longitude + 180, latitude + 90, in millionths. */
    static final long MOSCOW_X = 217620000L, MOSCOW_Y = 145750000L;
    static final long SPB_X = 210330000L, SPB_Y = 149930000L;

    private static int seq;

    /** The geo-chat lists are cached in static fields, which a new process starts without. */
    @Before
    public void startWithoutCachedChatLists() {
        LPApplication.geoChatListMap.clear();
    }

    static String unique(String prefix) {
        return prefix + (++seq) + (System.nanoTime() / 1000 % 100000);
    }

    /** A new account (sex 1 man, 2 woman) signed in through its own client. */
    static ApiClient user(String prefix, int sex) throws Exception {
        return ApiClient.register(unique(prefix), PASSWORD, "Name " + prefix, sex);
    }

    static ApiClient userAt(String prefix, int sex, long x, long y) throws Exception {
        ApiClient c = user(prefix, sex);
        c.call("location", "x", x, "y", y);
        return c;
    }

    /**
     * Signs the account in and opens the home screen. Robolectric only records the services the
     * app starts, so the long-polling service the home screen starts is created here.
     */
    static UserHomeActivity home(ApiClient me) {
        UserHomeActivity home = openHome(me.login, PASSWORD);
        startLongPolling();
        return home;
    }

    /** Waits until a screen of this class is on top of the stack and returns it. */
    @SuppressWarnings("unchecked")
    static <T> T top(Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(UserHomeActivity.fragment) && UserHomeActivity.fragment.isAdded());
        return (T) UserHomeActivity.fragment;
    }

    /**
     * Opens the geo-chat tab from the bottom menu and waits until its first tab has loaded, as a
     * user sees the list before going on.
     */
    static GeoChatFragment openGeoChats(UserHomeActivity home) {
        home.findViewById(R.id.action_geo_chat).performClick();
        GeoChatFragment geo = top(GeoChatFragment.class);
        ListView popular = geo.root.findViewById(R.id.popularGeoChatList);
        waitFor("the first list loaded", () -> popular.getAdapter().getCount()
                == ((GeoChatFragment.GeoChatAdapter) popular.getAdapter()).getWrappedAdapter().getCount());
        return geo;
    }

    static void selectTab(GeoChatFragment geo, int tab) {
        TabHost tabs = geo.root.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
    }

    /**
     * Waits until the app's background tasks (the AsyncTask pool) are done, as a user waits for a
     * screen to settle before typing into it.
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Pulls the list down, as a swipe does: the layout calls its refresh listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The shown row of the list whose TextView textId shows the text. When the adapter holds the
     * item but its row is out of view, the list is scrolled to it and null is returned this time.
     */
    static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null && text.equals(titleOf(item))) {
                list.setSelection(i);
            }
        }
        return null;
    }

    private static String titleOf(Object item) {
        if (item instanceof GeoChat) {
            return ((GeoChat) item).title;
        }
        if (item instanceof GeoChatMessage) {
            return ((GeoChatMessage) item).msg;
        }
        return null;
    }

    /** Waits for the row to be shown and clicks it. */
    static void clickRow(ListView list, int textId, String text) {
        waitFor("the row " + text, () -> row(list, textId, text) != null);
        row(list, textId, text).performClick();
    }

    static JSONObject find(JSONArray array, String key, Object value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    /** The chat with this title as the client sees it in its list of the type (1 mine, 2 around). */
    static JSONObject chat(ApiClient c, int type, String title) throws Exception {
        return find(c.call("gc_list", "type", type).optJSONArray("chats"), "title", title);
    }

    /**
     * Grants the gallery permission, which the app asks for before it opens the gallery. Call it
     * before the home screen opens.
     */
    static void allowGallery() {
        shadowOf(LPApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Answers the gallery the app just opened with a picture of the size. */
    static void pickFromGallery(UserHomeActivity home, int width, int height) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the gallery was not opened", pick);
        File file = File.createTempFile("gallery", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Uploads a picture into the client's main album, which makes it the avatar. */
    static int uploadPhoto(ApiClient c) throws Exception {
        return c.uploadPhoto(true).getInt("id");
    }
}
