/*
 * Shows a paged list of users with pull-to-refresh, loading rows in the background and appending
 * them to a list view. addTabSpec wires a ChatUsersListManager that loads five users per page, a
 * BlockedUserAdapter for the rows and a ViewsAdapter that adds endless paging around them. Each
 * pull or reset calls resetData, which zeroes the manager offset and runs one background task per
 * adapter: cacheInBackground fetches a page into the adapter's data list, then appendCachedData on
 * the main thread moves it into the rows. The is1stPage flag and the data list are shared between
 * the background step and the main-thread step. The list view's parent must be a
 * SwipeRefreshLayout, because every refresh step casts to it.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.BlockedUserAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.utill.LPAsyncTask;

public class BlockedUserFragment extends BaseFragment {

    private static final String TAG = "BlockedUserFragment";
    /**
     * Adapter for the single list this fragment builds in onCreateView.
     */
    public ViewsAdapter monthListAdapterEndless;

    /**
     * Last reload task started for each adapter; resetData reads it so a second reload is not
     * started while one is still pending or running.
     */
    HashMap<ViewsAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<ViewsAdapter, LPAsyncTask>();

    @Override
    public void cleanUp() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reports a screen view named "block users" to analytics each time the view is created.
        LPApplication.sendGoogleAnalyticsScreenView("block users");

        root = inflater.inflate(R.layout.fragment_views, null);
        // Resets the activity's static newviews counter and registers this root as the activity's
        // currently inflated view.
        UserHomeActivity.newviews = 0;
        UserHomeActivity.currentInflatedRoot = root;

        // Builds the list on the views_month widgets with a page size of 5, so each load asks the
        // manager for five users.
        monthListAdapterEndless = addTabSpec(R.id.views_month, R.id.views_month_container, 5);

        return root;
    }

    private ViewsAdapter addTabSpec(final int listViewId, final int refreshLayoutId, int size) {
        ChatUsersListManager manager = new ChatUsersListManager(size);

        ArrayList<OtherUser> data = new ArrayList<OtherUser>();
        final BlockedUserAdapter blockedUserAdapter = new BlockedUserAdapter(getActivity(), data, this);
        final ListView listView = (ListView) root.findViewById(listViewId);
        final ViewsAdapter viewsAdapterEnless = new ViewsAdapter(getActivity(), blockedUserAdapter, manager, listView);
        listView.setAdapter(viewsAdapterEnless);
        // Reloads from offset 0 only when the adapter already reports rows at creation time.
        if (viewsAdapterEnless.getAdapter().getCount() > 0) {
            resetData(viewsAdapterEnless);
        }
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(refreshLayoutId);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // Reads the adapter currently set on the list, so the refresh reloads whichever
                // ViewsAdapter the list shows when the pull happens.
                ViewsAdapter currentAdapter = (ViewsAdapter) listView.getAdapter();
                resetData(currentAdapter);
            }
        });

        return viewsAdapterEnless;
    }

    public void resetData(final ViewsAdapter viewsAdapterEnless) {
        Log.e("TEST", "about to update (reset) data " + viewsAdapterEnless);
        // Zeroing the offset makes the next load fetch the first page, which cacheInBackground
        // detects to mark is1stPage and so clear the old rows.
        viewsAdapterEnless.getManager().offset = 0;
        // A reload starts only when none was recorded for this adapter or the last one has
        // FINISHED; repeated pulls during a pending or running reload do nothing.
        if (reloadDataTaskList.get(viewsAdapterEnless) == null || reloadDataTaskList
                .get(viewsAdapterEnless).getStatus() == AsyncTask.Status.FINISHED) {
            LPAsyncTask<Object, Void, Boolean> task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {

                @Override
                protected void onPreExecute() {
                    // Both settings are made before super.onPreExecute so the base task sees them
                    // when it prepares its own UI.
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();

                    // Shows the pull spinner for resets started from code; a user pull has already
                    // turned it on.
                    if (!((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... params) {
                    // Runs the page load off the main thread; the result is manager.isNext(),
                    // whether more pages remain.
                    return viewsAdapterEnless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    // Order matters: paging is enabled or stopped first, then the loaded page is
                    // moved into the rows, fromTop is cleared, and finally the endless adapter is
                    // told the data is ready.
                    viewsAdapterEnless.setKeepOnAppending(aBoolean);
                    viewsAdapterEnless.appendCachedData();
                    viewsAdapterEnless.cleanUpAppendTask();
                    viewsAdapterEnless.onDataReady();
                }
            };
            task.executeInThreadPool();
            // Recorded after starting so the guard above sees this task as running until it
            // finishes.
            reloadDataTaskList.put(viewsAdapterEnless, task);
        }
    }

    /**
     * Endless adapter that wraps a BlockedUserAdapter and fetches pages through its manager. data
     * holds the last loaded page between the background load and appendCachedData; is1stPage
     * records whether that load started at offset 0.
     */
    public class ViewsAdapter extends LPEndlessAdapter {
        private ChatUsersListManager manager;
        private ListView view;
        private List<OtherUser> data = new ArrayList<OtherUser>();
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public ViewsAdapter(Context context, ListAdapter adapter, ChatUsersListManager manager, ListView view) {
            super(context, adapter, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public ChatUsersListManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public BlockedUserAdapter getWrappedAdapter() {
            return (BlockedUserAdapter) super.getWrappedAdapter();
        }

        /**
         * The loading row hides only its spinner when the load comes from scrolling to the bottom,
         * and hides itself entirely when the load comes from a pull or a top reset.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {
            View view = super.getPendingView(parent);
            if (view != null) {
                View spinner = view.findViewById(R.id.loading_round);
                if (!fromPull.get() && !getFromTop()) {
                    spinner.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public void prepareAppendTask() {
            // fromTop stays true while an append task runs and cleanUpAppendTask clears it, which
            // decides how getPendingView draws the loading row.
            setFromTop(true);
        }


        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {
            // Set before loading so appendCachedData knows whether to replace the rows;
            // onException later turns it off when nothing arrived.
            is1stPage.set(manager.offset == 0);
            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(List list) {
                    if (list != null) {
                        // A null list leaves the previous data in place; the callback reports the
                        // size of whatever data now holds.
                        data = list;
                    }
                    Log.e(TAG, "loadViews: " + (list != null ? list.size() : 0) + " persons");
                    return data.size();
                }

                @Override
                public void onException(LPResponse result) {
                    Log.e(TAG, "loadViews error: " + result.strErr);
                    // Nothing was loaded, so the items already shown are kept.
                    is1stPage.set(false);
                }
            });
            return manager.isNext();
        }

        /**
         * Merges the fetched page into the wrapped adapter and stops the refresh spinner. On the
         * very first call with nothing loaded, it only clears the flags and leaves the adapter
         * untouched. Otherwise a first-page load clears the old rows before adding, so a pull that
         * brings back 5 users replaces the list with those 5, while a later page with offset above
         * 0 appends its 5 after the existing rows. data is emptied after adding so the same page
         * is not appended twice.
         */
        @Override
        public void appendCachedData() {
            if (is1stCall.get() && (data.size() == 0)) {
                is1stCall.set(false);
                if (fromPull.get()) {
                    fromPull.set(false);
                }
                ((SwipeRefreshLayout) (view.getParent())).setRefreshing(false);
                return;
            }
            is1stCall.set(false);

            if (is1stPage.get()) {
                getWrappedAdapter().getItems().clear();
            }

            if (data.size() > 0) {
                getWrappedAdapter().addData(data);
                data.clear();
            }
            if (fromPull.get()) {
                fromPull.set(false);
            }
            ((SwipeRefreshLayout) (view.getParent())).setRefreshing(false);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        // Returns null while detached, because getString needs an attached activity.
        if (getActivity() != null)
            return getString(R.string.str_reminder_blocked);
        else
            return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume because other screens change the same shared toolbar, frame
        // and bottom menu.
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        // Restores this screen's toolbar when the user comes back to it.
        setupActionBar();
    }

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Top padding is the action bar height plus, on KitKat and later, the status bar height;
        // with a 56 px bar and a 24 px status bar the frame is padded by 80 px.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance
                ().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication
                .getStatusBarHeight(UserHomeActivity
                        .getInstance()) : 0), 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        LPApplication.getInstance
                ().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();
        getActivity().supportInvalidateOptionsMenu();
    }

}
