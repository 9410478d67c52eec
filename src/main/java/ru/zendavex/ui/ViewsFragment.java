/*
 * Shows the users who viewed this profile as a paged, pull-to-refresh list, with an overlay that
 * sends the user to DatingsFragment when the list is empty. onCreateView builds one list through
 * addTabSpec, which wraps a ViewsNewAdapter in the endless ViewsAdapter and keeps the item list
 * and page number in static LPApplication maps keyed by type, so both outlive this fragment.
 * resetData rewinds the SeeManager to page 0 and runs a background task that calls
 * cacheInBackground and then, on the UI thread, appendCachedData. Only one reset task per adapter
 * runs at a time.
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

import ru.zendavex.adapter.ViewsNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

/*
 * The fragment for the profile views screen
 */
public class ViewsFragment extends BaseFragment {

    private static final String TAG = "ViewsFragment";
    /**
     * Endless adapter of the only list this screen builds; it is assigned once in onCreateView.
     */
    public ViewsAdapter monthListAdapterEndless;
    /**
     * Latest reset task for each adapter, so resetData can tell whether a reload is still running
     * before it starts another.
     */
    HashMap<ViewsAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<ViewsAdapter, LPAsyncTask>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        LPApplication.sendGoogleAnalyticsScreenView("Looks");

        root = inflater.inflate(R.layout.fragment_views, null);

        // Zeroes the activity's shared new-views counter and publishes this root to the activity
        // whenever the screen is created.
        UserHomeActivity.newviews = 0;
        UserHomeActivity.currentInflatedRoot = root;

        // Type 3 goes to the SeeManager and is the key into LPApplication.chatViewsMap and
        // chatViewsMap1.
        monthListAdapterEndless = addTabSpec(R.id.views_month, R.id.views_month_container, 3);

        return root;
    }

    /**
     * Wires the ListView with the given id to a ViewsAdapter of the given type and hooks
     * pull-to-refresh on the SwipeRefreshLayout with refreshLayoutId; returns the adapter.
     */
    private ViewsAdapter addTabSpec(final int id, final int refreshLayoutId, int type) {
        final SeeManager manager = new SeeManager(type);

        // The list stored in the static map is handed to ViewsNewAdapter as is, so rows loaded
        // earlier reappear when the fragment is created again.
        ArrayList<OtherUser> personsData = LPApplication.chatViewsMap.get(type);
        if (null == personsData) {
            personsData = new ArrayList<OtherUser>();
            LPApplication.chatViewsMap.put(type, personsData);
            LPApplication.chatViewsMap1.put(type, 0); //curent page
        } else {
            // Restores the saved page so paging goes on where it stopped; with no saved page the
            // manager keeps its own starting page.
            Integer page = LPApplication.chatViewsMap1.get(type);
            if (null != page) {
                manager.curPage = page;
            } else {
                Log.e(TAG, "Views fragment: no saved page number for type " + type);
            }
        }

        final ViewsNewAdapter personsAdapter = new ViewsNewAdapter(getActivity(), personsData, this);
        final ListView listView = ((ListView) root.findViewById(id));
        final ViewsAdapter endless = new ViewsAdapter(getActivity(), personsAdapter, manager, listView);

        listView.setAdapter(endless);

        // With cached rows a reload from page 0 starts at once; with none, no reload starts here
        // and the overlay button is shown instead.
        if (endless.getAdapter().getCount() > 0) {
            resetData(endless);
            root.findViewById(R.id.views_overlay).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.views_overlay).setVisibility(View.VISIBLE);
            root.findViewById(R.id.views_overlay_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click flag stops repeated taps from adding DatingsFragment more than
                    // once.
                    if(isAllowItemClick()) {
                        UserHomeActivity.addFragment(new DatingsFragment(), DatingsFragment.class.getName(), false);
                        setAllowItemClick(false);
                    }
                }
            });
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) root.findViewById(refreshLayoutId);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // The list's adapter is the ViewsAdapter set in addTabSpec, so the cast holds.
                ViewsAdapter tempAdapter = (ViewsAdapter) listView.getAdapter();
                resetData(tempAdapter);
            }
        });

        return endless;
    }

    /**
     * Reloads the first page for the given adapter; the merge into the list happens in
     * onPostExecute on the UI thread.
     */
    public void resetData(final ViewsAdapter viewsAdapterEnless) {
        Log.e("TEST", "about to update (reset) data " + viewsAdapterEnless);
        // The page is rewound before the busy check, so even a skipped call makes the next load
        // begin at page 0.
        viewsAdapterEnless.getManager().curPage = 0;
        // A previous task that is not FINISHED means a reload is in flight, so this call starts
        // nothing new.
        if (reloadDataTaskList.get(viewsAdapterEnless) != null && reloadDataTaskList.get(viewsAdapterEnless).getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        final LPAsyncTask<Object, Void, Boolean> resetDataTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
            @Override
            protected void onPreExecute() {
                // No progress dialog is shown; the swipe spinner on the ListView's parent, which
                // must be a SwipeRefreshLayout, shows progress instead.
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
                if (!((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).isRefreshing())
                    ((SwipeRefreshLayout) viewsAdapterEnless.getView().getParent()).setRefreshing(true);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Runs off the UI thread; the result tells whether the manager reports another
                // page.
                return viewsAdapterEnless.cacheInBackground();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Order matters: the append flag is set from the result, cached rows are merged,
                // the from-top flag is cleared, then onDataReady runs.
                viewsAdapterEnless.setKeepOnAppending(result);
                viewsAdapterEnless.appendCachedData();
                viewsAdapterEnless.cleanUpAppendTask();
                viewsAdapterEnless.onDataReady();
            }
        };
        resetDataTask.executeInThreadPool();
        // Recorded after start, so the next resetData sees this task as running.
        reloadDataTaskList.put(viewsAdapterEnless, resetDataTask);
    }

    /**
     * Saves nothing extra; rows and page are kept in the LPApplication maps.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        // Returns null once the fragment is detached, since getString needs an activity.
        if (this.getActivity() != null) {
            return getString(R.string.str_views);
        } else {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Pushes content below the action bar, adding the status bar height only on API 19 and
        // above.
        UserHomeActivity.getInstance().frame.setPadding(0,
                LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);


        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void cleanUp() {

    }

    /**
     * Endless adapter that loads a page through SeeManager into the data buffer and merges it into
     * the wrapped ViewsNewAdapter.
     */
    public class ViewsAdapter extends LPEndlessAdapter {
        private SeeManager manager;
        private ListView view;
        /**
         * Buffer for the latest page; filled by the loadUsers callback and emptied by
         * appendCachedData.
         */
        private List<OtherUser> data = new ArrayList<>();
        /**
         * True when the load began at page 0; appendCachedData then replaces the shown rows
         * instead of adding to them.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public ViewsAdapter(Context context, ListAdapter wrapped, SeeManager manager, ListView view) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public SeeManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public ViewsNewAdapter getWrappedAdapter() {
            return (ViewsNewAdapter) super.getWrappedAdapter();
        }

        /**
         * When the load came neither from a pull nor from the top, only the spinner inside the
         * pending row is hidden; otherwise the whole row is hidden and the swipe spinner shows
         * progress.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {
            View pendingView = super.getPendingView(parent);
            if (pendingView != null) {
                View progress = pendingView.findViewById(R.id.loading_round);
                if (!fromPull.get() && !getFromTop()) {
                    progress.setVisibility(View.GONE);
                } else {
                    pendingView.setVisibility(View.GONE);
                }
            }
            return pendingView;
        }

        /**
         * The from-top flag is set here and cleared in cleanUpAppendTask, marking the span in
         * which getPendingView hides the whole row.
         */
        @Override
        public void prepareAppendTask() {
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {
            // The count is only used in the log line below.
            final int count = getWrappedAdapter().getCount();
            // Must be read before loadUsers, since a later page number would make the merge add to
            // the list instead of replacing it.
            is1stPage.set(manager.curPage == 0);
            manager.loadUsers(new IManagerUsersCallback() {
                @Override
                public int onFinish(final List dataList) {
                    // A null list keeps the previous buffer.
                    if (dataList != null) {
                        ViewsAdapter.this.data = dataList;
                    }
                    if (UserHomeActivity.getInstance() != null) {
                        // The overlay is updated through runOnUiThread, since views may only
                        // change on the UI thread.
                        UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ViewsAdapter.this.data.size() == 0) {
                                    root.findViewById(R.id.views_overlay).setVisibility(View.VISIBLE);
                                } else {
                                    root.findViewById(R.id.views_overlay).setVisibility(View.GONE);
                                }
                                Log.d("TEST", "getWrappedAdapter count - " + count);
                            }
                        });
                    }
                    Log.e(TAG, "loadViews: " + (dataList != null ? dataList.size() : 0) + " persons");
                    return ViewsAdapter.this.data.size();
                }

                @Override
                public void onException(LPResponse response) {
                    Log.e(TAG, "loadViews error: " + response.strErr);
                    // Nothing was loaded, so the items already shown are kept.
                    is1stPage.set(false);
                }
            });

            // remember the current page so it can be restored later
            LPApplication.chatViewsMap1.put(manager.type, manager.curPage);
            // Result becomes the keep-on-appending flag, so the endless list stops asking for
            // pages once the manager reports none.
            return (manager.isNext());
        }

        @Override
        public void appendCachedData() {
            // On the first call only, an empty page just stops the spinner and returns, leaving
            // shown rows untouched; on later calls an empty first page still clears the list, e.g.
            // a pull that brings 0 users empties it.
            if (is1stCall.get()) {
                is1stCall.set(false);
                if (data.size() == 0) {
                    if (fromPull.get()) fromPull.set(false);
                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    return;
                }
            }
            // Example: a pull-to-refresh with 10 cached rows and 5 new ones leaves 5 rows, not 15.
            if (is1stPage.get()) {
                getWrappedAdapter().getItems().clear();
            }

            // Clearing the buffer after adding keeps a later call from adding the same users
            // twice; the cleared list is the one object handed over by the manager.
            if (data.size() > 0) {
                getWrappedAdapter().addData(data);
                root.findViewById(R.id.views_overlay).setVisibility(View.GONE);
                data.clear();
            }
            // The pull flag is dropped and the spinner stopped after each merge, so the next
            // pending view goes back to its normal look.
            if (fromPull.get()) fromPull.set(false);
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
        }
    }
}
