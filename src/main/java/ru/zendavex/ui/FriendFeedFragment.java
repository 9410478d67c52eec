/*
 * Builds a feed screen from two parts: a ViewPager of feature and mutual-sympathy pages with a row
 * of dot indicators, and an endless, pull-to-refresh list of friend feed entries. onCreateView
 * inflates the layout, and setData fills the pager: subscription-dependent pages are added at
 * once, and mutual users arrive later from a background task. addTabSpec then wires the list. A
 * list reload goes through resetData, which zeroes the manager's page counter and runs at most one
 * load task per adapter. In that task, FriendFeedAdapter.cacheInBackground fills a pending list on
 * a worker thread, and appendCachedData moves it into the wrapped adapter on the UI thread.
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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.FeedPagerAdapter;
import ru.zendavex.adapter.FriendFeedNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.FriendFeedManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class FriendFeedFragment extends BaseFragment {

    public static final String TAG = "FriendFeedFragment";
    private ViewPager viewPager;
    /**
     * One indicator view per pager page, built by setUiPageViewController and recoloured by
     * setActivPageViewButton; index i matches pager position i.
     */
    private LinearLayout[] mDots;
    private int mDotCount = 0;
    private PagerAdapter pagerAdapter;
    private FeedPagerAdapter feedPagerAdapter;
    public FriendFeedFragment.FriendFeedAdapter monthListAdapterEndless;
    private ru.zendavex.adapter.FriendFeedNewAdapter adapter;
    private User user;
    private LinearLayout indicator;

    /**
     * Holds the last reload task started for each endless adapter, so resetData can tell whether a
     * load for that adapter is still pending or running.
     */
    private HashMap<FriendFeedAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<>();



    public FriendFeedFragment() {
        super();
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout params of the XML root are not resolved against
        // container; root is the inherited field that addTabSpec and appendCachedData later
        // search.
        root = inflater.inflate(R.layout.fragment_friend_feed, null);
        user = LPApplication.getInstance().getAccountService().getUser();
        indicator = (LinearLayout) root.findViewById(R.id.indicators);
        viewPager = (ViewPager) root.findViewById(R.id.feed_view_pager);
        // Must come after viewPager is looked up, since setData sets the pager's adapter.
        setData();
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator in step with the page the user lands on.
                setActivPageViewButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Resets the shared counter on UserHomeActivity and publishes this fragment's root through
        // its static field.
        UserHomeActivity.newviews = 0;
        UserHomeActivity.currentInflatedRoot = root;
        // Runs after root is set, because addTabSpec finds the list, overlay and refresh views
        // inside it.
        monthListAdapterEndless = addTabSpec(R.id.action_event_list_month, R.id.action_event_list_container);
        return root;
    }

    private void setData(){
        // A new adapter is built on every call, so a rebuild through updateUI drops the earlier
        // pages, including mutual ones, which the new task adds again.
        feedPagerAdapter = new FeedPagerAdapter(getChildFragmentManager(), getContext(), this);
        int currentMeetingId = Settings.getCurrentMeetingId();

        // The two conditions exclude each other through isStar, so at most one of the type 1 and
        // type 4 pages is added before any mutual pages.
        if (!user.isStar && user.isTrialSubscribeEnabled)
            feedPagerAdapter.addItem(1, null);

        if (user.isStar && user.eliteExpireTime > 0)
            feedPagerAdapter.addItem(4, null);

        viewPager.setAdapter(feedPagerAdapter);
        viewPager.setCurrentItem(0);


        // Adds up to three mutual-sympathy pages to the pager once loaded
        LPAsyncTask<Void, Void, ArrayList<OtherUser>> mutualLoadTask = new LPAsyncTask<Void, Void, ArrayList<OtherUser>>(getContext()) {

            @Override
            protected void onPreExecute() {
                // Set before super.onPreExecute(), so that call already sees it as false.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected ArrayList<OtherUser> doInBackground(Void... params) {
                // Runs the blocking sympathy request off the UI thread.
                return loadMutual();
            }

            @Override
            protected void onPostExecute(ArrayList<OtherUser> result) {
                super.onPostExecute(result);

                if (null == result) {
                    return;
                }

                // With 5 results, i runs 0, 1, 2 and three type 3 pages are added; with 1 result
                // the check at i = 1 breaks after one page; with an empty list no page is added
                // but the pager is still notified.
                for (int i = 0; i <= 2; i++){
                    Log.d(TAG,"addItem LPAsyncTask = " + result.size());
                    if (result.size() <= i) break;
                    OtherUser otherUser = null;
                    otherUser = (OtherUser) result.get(i);
                    feedPagerAdapter.addItem(3, otherUser);
                    Log.d(TAG,"addItem LPAsyncTask = " + otherUser.getName());
                }
                feedPagerAdapter.notifyDataSetChanged();
            }
        };
        mutualLoadTask.executeInThreadPool();
    }

    /**
     * Creates the list part with its own FriendFeedManager and a new FriendFeed list. The list is
     * registered in LPApplication.chatFriendFeedMap under key 3 and given to the
     * FriendFeedNewAdapter that the endless adapter wraps.
     */
    private FriendFeedAdapter addTabSpec(int viewId, int swipeRefreshId){

        final FriendFeedManager manager = new FriendFeedManager();
        ArrayList<FriendFeed> chatFriendFeed = new ArrayList<>();
        LPApplication.chatFriendFeedMap.put(3, chatFriendFeed);
        adapter = new FriendFeedNewAdapter(getActivity(), chatFriendFeed, this);

        final ListView listView = (ListView) root.findViewById(viewId);
        final FriendFeedAdapter endlessAdapter = new FriendFeedAdapter(getActivity(), adapter, manager, listView);
        listView.setAdapter(endlessAdapter);

        Log.e(TAG, "endlessAdapter.getAdapter().getCount() = " + endlessAdapter.getAdapter().getCount());
        // If the wrapped adapter already has rows, a reload starts at once and the empty-state
        // overlay is hidden; otherwise the overlay stays visible with a button that opens the
        // dating screen.
        if (endlessAdapter.getAdapter().getCount() > 0) {
            resetData(endlessAdapter);
            View views_overlay = root.findViewById(R.id.views_overlay);
            views_overlay.setVisibility(View.GONE);
        } else {
            View views_overlay = root.findViewById(R.id.views_overlay);
            views_overlay.setVisibility(View.VISIBLE);
            View views_overlay_btn = root.findViewById(R.id.views_overlay_btn);
            views_overlay_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The guard, followed by setAllowItemClick(false), keeps a quick second tap
                    // from adding DatingsFragment twice.
                    if (isAllowItemClick()){
                        UserHomeActivity.addFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
                        setAllowItemClick(false);
                        // Clicks the dating item in the bottom menu so the menu selection matches
                        // the fragment just added.
                        if (UserHomeActivity.getInstance().bottomMenuView != null)
                            UserHomeActivity.getInstance().bottomMenuView.findViewById(R.id.action_dating_game).performClick();
                    }
                }
            });
        }
        final SwipeRefreshLayout pullToRefresh = (SwipeRefreshLayout) root.findViewById(swipeRefreshId);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                // Reads the adapter back from the ListView; here that is the same endlessAdapter
                // set above.
                FriendFeedAdapter friendFeedAdapterEnless = (FriendFeedAdapter)listView.getAdapter();
                resetData(friendFeedAdapterEnless);
            }
        });
        return endlessAdapter;
    }

    /**
     * curPage is zeroed even when a load is still running and no new task starts; the next
     * cacheInBackground then treats its load as page 0.
     */
    public void resetData(final FriendFeedAdapter friendFeedAdapterEnless) {
        Log.e("TEST", "about to update (reset) data " + friendFeedAdapterEnless);
        friendFeedAdapterEnless.getManager().curPage = 0;
        // A new task starts only when none is recorded for this adapter or the last one has
        // FINISHED; a PENDING or RUNNING task blocks it.
        if (reloadDataTaskList.get(friendFeedAdapterEnless) == null || reloadDataTaskList.get(friendFeedAdapterEnless).getStatus() == AsyncTask.Status.FINISHED) {
            LPAsyncTask<Object, Void, Boolean> loadDataTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
                @Override
                protected void onPreExecute() {
                    showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();

                    // The ListView's parent is cast to the SwipeRefreshLayout. The spinner is
                    // turned on for reloads started from code, and left alone when a user's pull
                    // already started it.
                    if (!((SwipeRefreshLayout) friendFeedAdapterEnless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) friendFeedAdapterEnless.getView().getParent()).setRefreshing(true);
                    }
                }
                @Override
                protected Boolean doInBackground(Object... objects) {
                    // Returns manager.isNext(), which then decides whether the endless adapter
                    // keeps appending pages.
                    return friendFeedAdapterEnless.cacheInBackground();
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The order matters: keep-appending is set from the result, then the pending
                    // rows are moved and the spinner stopped, then fromTop is cleared, and
                    // onDataReady comes last, once the wrapped adapter holds the new rows.
                    friendFeedAdapterEnless.setKeepOnAppending(result);
                    friendFeedAdapterEnless.appendCachedData();
                    friendFeedAdapterEnless.cleanUpAppendTask();
                    friendFeedAdapterEnless.onDataReady();
                }
            };
            loadDataTask.executeInThreadPool();
            // Recorded under the adapter so the check above sees it on the next refresh.
            reloadDataTaskList.put(friendFeedAdapterEnless, loadDataTask);
        }
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    @Override
    public void cleanUp() {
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

    /**
     * Endless adapter over the feed list, driven both by the library's scroll-triggered appends
     * and by resetData; fromPull, is1stCall and the fromTop flag are inherited from
     * LPEndlessAdapter.
     */
    public class FriendFeedAdapter extends LPEndlessAdapter {

        private FriendFeedManager manager;
        private ListView view;
        private List<FriendFeed> data = new ArrayList<>();
        /**
         * True when the last load was for page 0; it is written on the worker thread and read on
         * the UI thread, hence the atomic.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);

        public FriendFeedAdapter(Context context, ListAdapter wrapped, FriendFeedManager manager, ListView view) {
            super(context, wrapped, R.layout.list_loading);
            this.manager = manager;
            this.view = view;
        }

        public FriendFeedManager getManager() {
            return manager;
        }

        public ListView getView() {
            return view;
        }

        @Override
        public FriendFeedNewAdapter getWrappedAdapter() {
            // The cast holds for the adapter built in addTabSpec, which wraps a
            // FriendFeedNewAdapter.
            return (FriendFeedNewAdapter) super.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = super.getPendingView(parent);

            if (row != null) {
                View progress_row = row.findViewById(R.id.loading_round);
                // During a pull or a reload from the top, the whole loading row is hidden so only
                // the swipe spinner shows; otherwise the row stays but its round progress view is
                // hidden.
                if (fromPull.get() || getFromTop()) {
                    row.setVisibility(View.GONE);
                } else {
                    progress_row.setVisibility(View.GONE);
                }
            }
            return row;
        }

        @Override
        public void prepareAppendTask() {
            // While an append task runs, fromTop is true, so getPendingView hides the loading row;
            // cleanUpAppendTask clears it again.
            setFromTop(true);
        }

        @Override
        protected void cleanUpAppendTask() {
            setFromTop(false);
        }

        @Override
        public boolean cacheInBackground() {
            // Page 0 marks a fresh load, so appendCachedData replaces the rows instead of adding
            // to them.
            is1stPage.set(manager.curPage == 0);
            manager.loadFeed(new IManagerUsersCallback() {

                @Override
                public int onFinish(List result) {
                    if (result != null) {
                        // A null result leaves the previous pending list in place.
                        data = result;
                    }
                    Log.e(TAG, "load FriendFeedList: " + (result != null ? result.size() : 0) + " persons");
                    return data.size();
                }

                @Override
                public void onException(LPResponse lpResponse) {
                    Log.e(TAG, "load FriendFeedList error: " + lpResponse.strErr);
                    // Nothing was loaded, so the items already shown are kept.
                    is1stPage.set(false);
                }
            });
            return manager.isNext();
        }

        @Override
        public void appendCachedData() {
            // On the first call with nothing loaded, only the refresh state is ended and existing
            // rows are left untouched.
            if (is1stCall.get()) {
                is1stCall.set(false);
                if (data.size() == 0) {
                    if (fromPull.get()) fromPull.set(false);
                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    return;
                }
            }
            // For page 0 the rows are replaced: with 10 rows shown and 4 loaded, the list ends
            // with those 4. If page 0 comes back empty after the first call, the list is cleared
            // and stays empty.
            if (is1stPage.get()) getWrappedAdapter().getItems().clear();
            if (data.size() > 0) {
                // A non-empty result is appended below the pages already shown.
                getWrappedAdapter().addData(data);
                // adapter is the same wrapped adapter that addTabSpec built, so the overlay is
                // hidden once it holds rows.
                if (adapter.getCount() > 0){
                    View views_overlay = root.findViewById(R.id.views_overlay);
                    views_overlay.setVisibility(View.GONE);
                }
                // Clearing the pending list keeps a later call from adding the same entries twice.
                data.clear();
            }
            // The pull state and spinner are reset whether or not data arrived.
            if (fromPull.get()) fromPull.set(false);
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
        }
    }


    /**
     * Makes a blocking sympathy request with arguments 6 and 0 and keeps entries that parse ok and
     * are not deleted. optInt returns 0 when errno is absent, so that case counts as success; a
     * nonzero errno or a missing data array gives an empty list.
     */
    private ArrayList<OtherUser> loadMutual(){
        ArrayList<OtherUser> items = new ArrayList<>();
        AccountService accountService = LPApplication.getInstance().getAccountService();
        LPResponse lpResponse = accountService.loadSympathy(6, 0);
        if (lpResponse.jsResponse.optInt("errno") == 0) {
            JSONArray arr = lpResponse.jsResponse.optJSONArray("data");
            if (arr == null){
                return items;
            }
            for (int i = 0, len = arr.length(); i < len; i++) {
                OtherUser item = new OtherUser();
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    if (item.updateUserData(obj).ok && !item.isDeleted()) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    public void setActivPageViewButton(int position){
        // mDots must already hold at least mDotCount views, built by setUiPageViewController for
        // the current pager count.
        mDotCount = feedPagerAdapter.getCount();
        if (mDotCount > 0) {
            for (int i = 0; i < mDotCount; i++) {
                mDots[i].setBackgroundResource(R.drawable.feed_nonselected_item);
            }
            mDots[position].setBackgroundResource(R.drawable.feed_selected_item);
        }
    }

    @Override
    public void updateUI(){
        // Rebuilds the pager with a new adapter and starts a new mutual-sympathy task.
        setData();
    }

    /**
     * Removes the old dots and adds one per pager page with 4 px side margins, leaving the first
     * dot marked as selected; no dots are built for an empty pager.
     */
    public void setUiPageViewController() {
        indicator.removeAllViews();
        mDotCount = feedPagerAdapter.getCount();
        Log.d(TAG,"setUiPageViewController mDotCount = " + mDotCount);
        if (mDotCount > 0) {
            mDots = new LinearLayout[mDotCount];
        }

        if (mDotCount == 0) return;
        for (int i = 0; i < mDotCount; i++) {

            mDots[i] = new LinearLayout(LPApplication.getInstance());
            mDots[i].setBackgroundResource(R.drawable.feed_nonselected_item);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = 4;
            params.setMargins(margin, 0, margin, 0);
            indicator.addView(mDots[i], params);

            mDots[0].setBackgroundResource(R.drawable.feed_selected_item);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns early when no UserHomeActivity instance exists; otherwise shows the toolbar without
     * an up arrow and shows the bottom menu.
     */
    private void setupActionBar(){

        if (UserHomeActivity.getInstance() == null) return;
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.VISIBLE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().getSupportActionBar().show();
        // The top padding keeps content below the bar: for example, an action bar of 56 and a
        // status bar of 24 give 80 on KitKat and later, and 56 below it.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight()
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if (UserHomeActivity.getInstance().bottomMenuView != null)
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        // Rebuilds the options menu for the action bar set up above.
        getActivity().supportInvalidateOptionsMenu();
    }
}
