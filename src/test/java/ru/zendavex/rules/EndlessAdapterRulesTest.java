package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.commonsware.cwac.endless.LPEndlessAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zendavex.testing.AppTest;

/**
 * LPEndlessAdapter, the base of the app's endless lists (views, sympathies, messages, chats): a
 * pending row that starts one load off the main thread, the loaded rows appended on the main
 * thread, and appending kept on, stopped, restarted or turned to the top.
 */
public class EndlessAdapterRulesTest extends AppTest {

    @Test
    public void pendingRowLoadsPagesUntilTheLoaderSaysStop() {
        Pages pages = newPages(3, 2);
        assertEquals(1, pages.getCount());
        assertNull(pages.getItem(0));
        assertFalse(pages.isEnabled(0));
        assertEquals(AdapterView.ITEM_VIEW_TYPE_IGNORE, pages.getItemViewType(0));

        // showing the pending row starts one load; showing it again while it runs does not
        View pending = pages.getView(0, null, pages.parent);
        assertSame(pending, pages.getView(0, null, pages.parent));
        waitFor("the first page", () -> pages.rows.getCount() == 3);
        assertEquals(1, pages.loads.get());
        assertFalse(pages.loadedOnMainThread);
        assertTrue(pages.appendedOnMainThread);
        assertFalse(pages.is1stCall.get());
        // more may follow: the pending row is back, after the rows
        assertEquals(4, pages.getCount());
        assertEquals("row 2", pages.getItem(2));
        assertTrue(pages.isEnabled(2));
        assertNotSame(pending, pages.getView(3, null, pages.parent));
        waitFor("the second page", () -> pages.rows.getCount() == 6);

        // the loader said it was the last page: no pending row, nothing more loads
        assertEquals(6, pages.getCount());
        assertEquals(2, pages.loads.get());

        // restarting shows the row again; a failed load stops appending and keeps the rows
        pages.fail = true;
        pages.restartAppending();
        assertEquals(7, pages.getCount());
        pages.getView(6, null, pages.parent);
        waitFor("the failed load", () -> pages.loads.get() == 3 && pages.getCount() == 6);
        assertEquals("row 5", pages.getItem(5));
    }

    @Test
    public void fromTopThePendingRowComesFirstAndOlderRowsGoAbove() {
        Pages pages = newPages(2, 5);
        pages.getView(0, null, pages.parent);
        waitFor("the newest page", () -> pages.rows.getCount() == 2);

        pages.setFromTop(true);
        pages.restartAppending();
        assertEquals(3, pages.getCount());
        assertNull(pages.getItem(0));
        assertEquals("row 0", pages.getItem(1));
        assertEquals(pages.rows.getItemId(0), pages.getItemId(1));
        // like the chat, the task turns fromTop off while it runs: its row stays on top
        pages.flipWhileLoading = true;
        pages.getView(0, null, pages.parent);
        assertFalse(pages.getFromTop());
        assertNull(pages.getItem(0));
        assertEquals("row 1", pages.getItem(2));
        waitFor("the older page", () -> pages.rows.getCount() == 4);
        assertTrue(pages.getFromTop());
        assertEquals(List.of("row 2", "row 3", "row 0", "row 1"), pages.shown());
        assertEquals(5, pages.getCount());
        assertEquals("row 2", pages.getItem(1));
    }

    private static Pages newPages(int pageSize, int lastPage) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new Pages(activity, pageSize, lastPage);
    }

    /** Loads pages of "row n" strings; the page numbered lastPage is the last one. */
    private static class Pages extends LPEndlessAdapter {
        final ArrayAdapter<String> rows;
        final FrameLayout parent;
        final AtomicInteger loads = new AtomicInteger();
        final int pageSize;
        final int lastPage;
        volatile boolean fail;
        boolean flipWhileLoading;
        boolean top;
        volatile boolean loadedOnMainThread = true;
        boolean appendedOnMainThread;
        private List<String> cached = new ArrayList<>();
        private int next;

        Pages(Activity activity, int pageSize, int lastPage) {
            this(activity, new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()),
                    pageSize, lastPage);
        }

        private Pages(Activity activity, ArrayAdapter<String> rows, int pageSize, int lastPage) {
            super(activity, rows, android.R.layout.simple_list_item_1);
            this.rows = rows;
            this.parent = new FrameLayout(activity);
            this.pageSize = pageSize;
            this.lastPage = lastPage;
        }

        @Override
        public boolean cacheInBackground() {
            int page = loads.incrementAndGet();
            loadedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            if (fail) {
                throw new IllegalStateException("no connection");
            }
            List<String> loaded = new ArrayList<>();
            for (int i = 0; i < pageSize; i++) {
                loaded.add("row " + next++);
            }
            cached = loaded;
            return page < lastPage;
        }

        @Override
        public void prepareAppendTask() {
            top = getFromTop();
            if (flipWhileLoading) {
                setFromTop(false);
            }
        }

        @Override
        protected void cleanUpAppendTask() {
            if (flipWhileLoading) {
                setFromTop(true);
            }
        }

        @Override
        public void appendCachedData() {
            appendedOnMainThread = Looper.myLooper() == Looper.getMainLooper();
            is1stCall.set(false);
            if (top) {
                for (int i = 0; i < cached.size(); i++) {
                    rows.insert(cached.get(i), i);
                }
            } else {
                rows.addAll(cached);
            }
            cached = new ArrayList<>();
        }

        List<String> shown() {
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                shown.add(rows.getItem(i));
            }
            return shown;
        }
    }
}
