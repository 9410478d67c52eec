/*
 * Shows a three-column staggered grid of people fetched page by page through a MeetingManager,
 * together with the controls for the user's own single meeting. onCreateView wires the views,
 * starts an asynchronous check of the server's current meeting and calls updateUI, which attaches
 * an endless-scroll listener and requests the first page. Pull-to-refresh, resetData and a return
 * from the search settings screen all restart from page 0. Page requests run on a plain thread and
 * their results are applied on the UI thread, where a page-0 result replaces the rows and later
 * pages append. The current meeting id and type are mirrored into Settings, and checkMeetingState
 * reads that stored id to choose between the create and cancel buttons, while the Paginate
 * callbacks report the shared isLoading flag and whether searchManager has a next page.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chance.dating.R;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.GridItemDecoration;
import ru.zendavex.adapter.MeetingListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.search.MeetingManager;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.utill.EndlessScrollListener;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;

public class MeetingListFragment extends BaseFragment implements Paginate.Callbacks {

    private static final String TAG = MeetingListFragment.class.getSimpleName();
    /**
     * Menu items identifier.
     */
    public static final int MENU_ID_SEARCH = 1;
    /**
     * Both ids are passed to Menu.add in onCreateOptionsMenu; the search id opens the search
     * settings screen and the profile id carries the avatar action view.
     */
    public static final int MENU_ID_MY_PROFILE = 2;
    /**
     * Read in onCreateView; its avatarURL decides whether a meeting may be created, and in
     * checkCurrentMeeting whether an existing meeting must be deleted.
     */
    protected User mUser;
    /**
     * Created in onCreateView with the account user; it holds the current page and whether more
     * pages exist, and the same instance is handed to SearchSettingsFragment so changes made there
     * apply to this list.
     */
    protected MeetingManager searchManager;
    private Activity mContext;
    private SwipeRefreshLayout pullToRefreshView;
    private RecyclerView searchListView;
    private MeetingListAdapter searchAdapter;
    private StaggeredGridLayoutManager stagManager;
    /**
     * Read only in onCreateView, for the grid decoration, the layout manager span count and the
     * cell width, so setColumnNumber has an effect only when called before the view is created.
     */
    private int columnNumber = 3;
    /**
     * Set true when a page request starts and false in either search callback before any UI work
     * is posted; Paginate reads it through isLoading().
     */
    private boolean isLoading = false;
    private EndlessScrollListener scrollListener;
    /**
     * Width of one grid column in pixels, computed in onCreateView and passed to both the grid
     * adapter and searchManager.
     */
    public int cellWidth;

    private View createMeeting, cancelMeeting, noMeetingsPublished, createMeetingContainer, meetingListContainer, animatedContainer;
    private SwitchCompat readyToMeetToggle;
    /**
     * currentMeetingId is 0 before any check, the server id once a meeting is found, and whatever
     * Settings holds after checkMeetingState reloads it, which can be -1 after a deletion or an
     * error number of 2; only values above 0 count as an active meeting. currentMeetingType picks
     * the meeting_icon_ drawable.
     */
    private int currentMeetingId = 0, currentMeetingType = 0;
    private ImageView animatedView;
    private Animation animation;

    /**
     * Default ctor.
     */
    public MeetingListFragment() {
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        long start = System.currentTimeMillis();

        root = inflater.inflate(R.layout.fragment_search_page, null);
        setAllowItemClick(true);

        mUser = LPApplication.getInstance().getAccountService().getUser();

        mContext = getActivity();

        LPApplication.sendFireBaseEvent("scr_dates", null);

        UserHomeActivity.currentInflatedRoot = root;

        /* List of search results */

        searchListView = (RecyclerView) root.findViewById(R.id.search_list);
        pullToRefreshView = (SwipeRefreshLayout) root.findViewById(R.id.search_list_container);
        noMeetingsPublished = root.findViewById(R.id.no_meetings_published_view);
        readyToMeetToggle = (SwitchCompat) root.findViewById(R.id.ready_to_meet_toggle);
        animatedContainer = root.findViewById(R.id.animated_container);
        animatedView = (ImageView) root.findViewById(R.id.animated_bg);
        // The pulsing empty-state overlay starts hidden; loadNextPage shows it and runs the scale
        // animation only when the grid is left empty after a page arrives.
        animatedContainer.setVisibility(View.GONE);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.myscale);

        // The grid adapter starts empty; rows reach it only through addData in loadNextPage.
        searchAdapter = new MeetingListAdapter(new ArrayList(), this, searchListView);
        searchListView.setHasFixedSize(false);
        GridItemDecoration itemDecoration = new GridItemDecoration(100, columnNumber);

        searchListView.addItemDecoration(itemDecoration);
        // Item animations are off, and up to 50 recycled holders of view type 0 plus 21 off-screen
        // views are kept, so scrolling back through a long grid binds fewer new views.
        searchListView.setItemAnimator(null);
        searchListView.getRecycledViewPool().setMaxRecycledViews(0, 50);
        searchListView.setItemViewCacheSize(21);
        stagManager = new StaggeredGridLayoutManager(columnNumber, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE stops the staggered layout from moving items between spans by itself;
        // loadNextPage instead calls invalidateSpanAssignments after each load.
        stagManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        searchListView.setLayoutManager(stagManager);
        searchListView.setAdapter(searchAdapter);


        // Calculate margin for list view items
        int margin = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.search_grid_small_padding);
        // The refresh layout's own margin params get a left margin and are then set on the list
        // view, so both views share the same params object.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pullToRefreshView.getLayoutParams();
        lp.setMargins(margin, 0, 0, 0);
        searchListView.setLayoutParams(lp);

        int width = LPApplication.getInstance().displayMetrics.widthPixels;
        // Each column gets an equal share of the screen width minus a margin on each side, using
        // integer division: a 1080-pixel screen and a 12-pixel margin give (1080 - 24) / 3 = 352.
        cellWidth = ((width - margin * 2) / columnNumber);
        searchAdapter.setCellWidth(cellWidth);
        searchAdapter.setColumnNumber(columnNumber);

        searchManager = new MeetingManager(LPApplication.getInstance().getAccountService().getUser());
        searchManager.setCellWidth(cellWidth);

        // Pull-to-refresh resets the scroll listener's state, rewinds the manager to page 0 and
        // loads, so the result replaces the current rows. scrollListener is set by updateUI later
        // in onCreateView, before the user can pull.
        pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e(TAG, "about to pull to refresh");
                scrollListener.resetState();
                searchManager.setPage(0);
                loadNextPage();
            }
        });

        createMeetingContainer = root.findViewById(R.id.create_meeting_container);
        meetingListContainer = root.findViewById(R.id.meetings_list_container);
        createMeeting = root.findViewById(R.id.create_meeting);
        cancelMeeting = root.findViewById(R.id.delete_meeting);

        createMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A meeting needs a profile photo: with no avatar URL the user gets a toast, is
                // sent to the profile screen and the ready-to-meet switch is turned back off;
                // otherwise the create-meeting screen opens.
                String mediaURL = mUser.avatarURL;
                if (mediaURL == null || mediaURL.length() == 0) {
                    LPApplication.getInstance().showToast(R.string.str_meeting_need_photo, Toast.LENGTH_LONG);

                    MyProfileFragment frag = new MyProfileFragment();
                    UserHomeActivity.addFragment(frag, "ru.zendavex.ui.EditMyProfileFragment", false);

                    readyToMeetToggle.setChecked(false);
                } else {
                    showCreateMeeting();
                }
            }
        });

        cancelMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show Dialog
                showCancelMeeting();
            }
        });

        // The button colour follows isUserRomanticType, blue for that type and red otherwise; the
        // animated backgrounds and switch tint further down follow the same test.
        if (LPApplication.getInstance().isUserRomanticType())
        {
            createMeeting.setBackgroundResource(R.drawable.rounded_blue_button);
        } else {
            createMeeting.setBackgroundResource(R.drawable.rounded_red_button);
        }

        // Starts the asynchronous fetch of the user's own meeting; its result arrives after
        // onCreateView has returned and then updates the meeting card and the create and cancel
        // buttons.
        checkCurrentMeeting();

        root.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel control in the creation area returns the card to the create prompt,
                // turns the switch off and hides the meeting-type list without contacting the
                // server.
                setCreateMeetingState(false);
                readyToMeetToggle.setChecked(false);
                meetingListContainer.setVisibility(View.INVISIBLE);

            }
        });

        // Horizontal list with one item per entry of the meeting_data string array; tapping an
        // icon stores its index in currentMeetingType.
        RecyclerView meetingView = (RecyclerView) root.findViewById(R.id.meetings_list);
        MeetingsListAdapter adapter = new MeetingsListAdapter();
        meetingView.setAdapter(adapter);
        meetingView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        meetingView.setLayoutManager(layoutManager);

        if (LPApplication.getInstance().isUserRomanticType())
        {
            root.findViewById(R.id.animated_bg).setBackground(ContextCompat.getDrawable(LPApplication.getInstance(), R.drawable.circle_romantic_btn));
            root.findViewById(R.id.animated_bg_2).setBackgroundResource(R.drawable.toggle_blue);
        } else {
            root.findViewById(R.id.animated_bg).setBackground(ContextCompat.getDrawable(LPApplication.getInstance(), R.drawable.circle_hunter_btn));
            root.findViewById(R.id.animated_bg_2).setBackgroundResource(R.drawable.toggle);
        }

        LPApplication.getInstance().setUserTypeTintForSwitch_2(readyToMeetToggle, LPApplication.getInstance().isUserRomanticType() ? 2 : 4096);

        LPApplication.sendFireBaseEvent("search_show", null);

        // Called after searchManager and the refresh listener exist, because it registers the
        // scroll listener the refresh handler resets and requests the first page.
        updateUI();

        // Tapping the empty-state overlay hides it, stops its animation and brings the switch back
        // in the checked state.
        animatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animatedContainer.setVisibility(View.GONE);
                animatedView.clearAnimation();
                readyToMeetToggle.setVisibility(View.VISIBLE);
                readyToMeetToggle.setChecked(true);
            }
        });

        // The hint opens while show_hint_meeting in the data preferences is true, which is also
        // the result when the key has never been written.
        if (LPApplication.getInstance().getSharedPreferences("data", 0).getBoolean("show_hint_meeting", true))
            UserHomeActivity.showFragment(new ru.zendavex.ui.dialog.MeetingHintFragment(), "ru.zendavex.ui.dialog.MeetingHintFragment");

        return root;
    }

    /**
     * Opens the create-meeting screen only while attached to an activity; the new fragment
     * receives this one as its parent.
     */
    private void showCreateMeeting() {

        if (getActivity() != null) {
            CreateMeetingFragment fragment = new CreateMeetingFragment();
            fragment.setParentFragment(this);
            UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.CreateMeetingFragment", false);

        }
    }

    /**
     * Asks for confirmation first: only the positive button calls deleteMeeting, while the
     * negative button or a back press just closes the dialog.
     */
    private void showCancelMeeting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                UserHomeActivity.getInstance(), R.style.CustomDialogStyle);
        builder.setTitle(R.string.str_meeting_delete_title)
                .setMessage(R.string.str_meeting_delete_message)
                .setCancelable(true)

                .setPositiveButton(R.string.str_manage_photo_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteMeeting();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the meeting with id currentMeetingId on a pool thread. On success the card returns
     * to the create prompt, Settings stores -1, the overlay is hidden and the grid reloads from
     * page 0 through resetData. checkMeetingState runs in both outcomes, so the buttons follow
     * whatever id Settings now holds.
     */
    private void deleteMeeting() {

        LPAsyncTask<Void, Void, LPResponse> mSearchTask = new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().deleteMeeting(currentMeetingId);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);

                if (response.ok) {
                    setCreateMeetingState(false);

                    resetData();
                    Settings.setCurrentMeetingId(-1);

                    // hide existing state
                    readyToMeetToggle.setVisibility(View.VISIBLE);
                    animatedContainer.setVisibility(View.GONE);
                    animatedView.clearAnimation();
                }

                checkMeetingState();
            }
        };
        mSearchTask.executeInThreadPool();
    }

    /**
     * Each call creates a new EndlessScrollListener bound to stagManager, adds it to the grid and,
     * once the refresh layout exists, requests the page searchManager currently points at; before
     * onCreateView it does nothing.
     */
    @Override
    public void updateUI() {
        // Display the data
        if (searchListView != null) {
            isLoading = false;
            scrollListener = new EndlessScrollListener(stagManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    loadNextPage();
                }
            };
            searchListView.addOnScrollListener(scrollListener);
            if (pullToRefreshView != null) {
                loadNextPage();
            }
        }
    }

    /**
     * Asks the server for the user's meeting on a pool thread. Only the first entry of the
     * meetings array is used: its id and type go to the fields and to Settings, the card shows the
     * meeting and the switch is checked. If the avatar has since been removed, the meeting is
     * deleted at once. An empty array shows the create prompt.
     */
    private void checkCurrentMeeting()
    {
        LPAsyncTask<Void, Void, LPResponse> mSearchTask = new LPAsyncTask<Void, Void, LPResponse>(UserHomeActivity.getInstance()) {

            @Override
            protected void onPreExecute() {
                this.showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().getMyMeeting();
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);

                if (response.ok)
                {
                    JSONArray meetings = response.jsResponse.optJSONArray("meetings");

                    if (meetings != null && meetings.length() > 0) {

                        // For a response such as {"meetings":[{"id":57,"type":3}]} the stored id
                        // is 57 and the card icon becomes meeting_icon_3.
                        JSONObject meeting = meetings.optJSONObject(0);
                        if (meeting != null) {
                            // optInt yields 0 for a missing or non-numeric value, and
                            // checkMeetingState treats an id of 0 as no meeting.
                            currentMeetingId = meeting.optInt("id");
                            currentMeetingType = meeting.optInt("type");
                            Settings.setCurrentMeetingId(currentMeetingId);
                            Settings.setCurrentMeetingType(currentMeetingType);
                        }

                        // Check if we have photo;
                        // if removed - stop meeting

                        setCreateMeetingState(true);
                        readyToMeetToggle.setChecked(true);

                        String mediaURL = mUser.avatarURL;
                        if (mediaURL == null || mediaURL.length() == 0) {
                            deleteMeeting();
                        }
                    } else {
                        setCreateMeetingState(false);
                    }

                    animatedContainer.setVisibility(View.GONE);
                    animatedView.clearAnimation();
                } else {
                    // An error number of 2 clears the stored meeting to id -1 and type 0 without
                    // touching the card; any other failure resets the card to the create prompt.
                    if (response.errno == 2) {
                        currentMeetingId = -1;
                        currentMeetingType = 0;
                        Settings.setCurrentMeetingId(currentMeetingId);
                        Settings.setCurrentMeetingType(currentMeetingType);
                    } else {
                        setCreateMeetingState(false);
                    }
                }

                // Runs after every outcome, so the create and cancel buttons match the id now in
                // Settings.
                checkMeetingState();
            }
        };
        mSearchTask.executeInThreadPool();

    }

    // Shows either the current meeting or the prompt to create one
    private void setCreateMeetingState(boolean specState) {
        // true shows the stored meeting: the icon is the drawable named meeting_icon_ plus
        // currentMeetingType (type 2 gives meeting_icon_2) looked up in the package named by
        // package_name_for_resources, and the overlay is hidden. false hides the type list and
        // shows icon_ghost. Title and description switch between the _2 strings and the plain
        // ones.
        ImageView meetIcon = (ImageView) root.findViewById(R.id.create_meet_icon);
        TextView meetTitle = (TextView) root.findViewById(R.id.create_meet_title);
        TextView meetDescr = (TextView) root.findViewById(R.id.create_meet_descr);

        if (specState) {
            if (getActivity() != null) {
                meetIcon.setImageResource((getActivity().getResources().getIdentifier("meeting_icon_" + currentMeetingType, "drawable", getActivity().getResources().getString(R.string.package_name_for_resources))));
            }

            // hide existing state
            animatedContainer.setVisibility(View.GONE);
            animatedView.clearAnimation();

        } else {
            meetingListContainer.setVisibility(View.INVISIBLE);
            meetIcon.setImageResource(R.drawable.icon_ghost);
        }

        meetTitle.setText(specState? R.string.str_meetings_create_meeting_title_2 : R.string.str_meetings_create_meeting_title);
        meetDescr.setText(specState? R.string.str_meetings_create_meeting_desc_2 : R.string.str_meetings_create_meeting_desc);
    }

    /**
     * Fetches searchManager's current page on a new thread. The result is applied on the UI thread
     * only while attached. Page 0 replaces the list and any other page appends. On error the
     * flag is reset and a refresh spinner is stopped while attached.
     */
    private void loadNextPage() {
        isLoading = true;
        // The page is captured before the thread starts, so a later setPage call does not change
        // whether this result replaces or appends rows.
        int currentPage = searchManager.page;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                searchManager.searchUsers(new IManagerUsersCallback() {

                    @Override
                    public int onFinish(List objects) {
                        isLoading = false;

                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Row count before this page is merged; it decides both
                                    // whether to clear and where the inserted range starts.
                                    int currentListSize = searchAdapter.getItemCount();

                                    // A page-0 result on a non-empty grid clears the rows, reports
                                    // the removal and scrolls to the top before the new rows are
                                    // added.
                                    if (currentPage == 0 && currentListSize > 0) {
                                        searchAdapter.clearData();
                                        searchAdapter.notifyItemRangeRemoved(0, currentListSize);
                                        searchAdapter.notifyDataSetChanged();
                                        searchListView.scrollToPosition(0);
                                    }

                                    searchAdapter.addData(objects);

                                    // The empty state is chosen from the total row count after
                                    // merging, not from this page alone, so an empty later page
                                    // leaves the grid showing.
                                    if (searchAdapter.getItemCount() != 0) {
                                        animatedContainer.setVisibility(View.GONE);
                                        animatedView.clearAnimation();
                                        noMeetingsPublished.setVisibility(View.GONE);
                                        readyToMeetToggle.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        animatedContainer.setVisibility(View.VISIBLE);
                                        animatedView.startAnimation(animation);

                                        noMeetingsPublished.setVisibility(View.VISIBLE);
                                        readyToMeetToggle.setVisibility(View.GONE);

                                    }
                                    // Insertions are reported from the old size only when a later
                                    // page is appended to existing rows, and from 0 otherwise.
                                    // With 20 rows and 20 new ones on page 1, rows 20 to 39 are
                                    // reported; a page-0 refresh reports 0 to 19 after the clear.
                                    if (currentListSize != 0 && currentPage != 0) {
                                        searchAdapter.notifyItemRangeInserted(currentListSize,
                                                objects.size());
                                    } else {
                                        searchAdapter.notifyItemRangeInserted(0,
                                                objects.size());
                                    }

                                    // After 200 ms the staggered layout recomputes spans and
                                    // decorations, as GAP_HANDLING_NONE leaves that to the code;
                                    // the Handler is created inside runOnUiThread, so the task
                                    // also runs on the UI thread.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            stagManager.invalidateSpanAssignments();
                                            searchListView.invalidateItemDecorations();
                                        }
                                    }, 200);

                                    // Stops the spinner started by pull-to-refresh or resetData.
                                    if (pullToRefreshView.isRefreshing())
                                        pullToRefreshView.setRefreshing(false);
                                }
                            });
                        }

                        Log.e(TAG, "loadPeopleOther: " + objects.size() + " persons");
                        // The number of rows received is returned to the manager.
                        return objects.size();
                    }

                    // isLoading is cleared even when the fragment is detached, so isLoading()
                    // reports false once this request has failed.
                    @Override
                    public void onException(LPResponse response) {
                        isLoading = false;

                        // The spinner is stopped here, and the list is left as it was.
                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView.isRefreshing())
                                        pullToRefreshView.setRefreshing(false);
                                }
                            });
                        }
                        Log.e(TAG, "loadPeopleOther error: " + response.strErr);
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Paginate's load request takes the same path as the scroll listener, fetching whatever page
     * searchManager holds.
     */
    @Override
    public void onLoadMore() {
        loadNextPage();
    }

    @Override
    public boolean isLoading() {
        return isLoading;
    }

    /**
     * All items count as loaded once searchManager reports no next page.
     */
    @Override
    public boolean hasLoadedAllItems() {
        return !searchManager.isNext();
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Activity activity = getActivity();
        if (activity == null)
            return;
    }

    /**
     * The settings screen gets this fragment's searchManager; onBackEvent reloads the grid when
     * that screen was the previous one and MeetingManager.isSearchSettingsUpdated is set.
     */
    private void showSettings() {
        if (getActivity() != null) {
            SearchSettingsFragment frag = new SearchSettingsFragment();
            frag.setSearchManager(searchManager);
            UserHomeActivity.addFragment(frag, "ru.zendavex.ui.SearchSettingsFragment", false);
        }
    }

    /**
     * Adds two always-visible action items; the profile item shows a custom view with the round
     * avatar instead of its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (getActivity() != null) {
            User user = LPApplication.getInstance().getAccountService().getUser();
            String mediaUrl = user.avatarURL;

            menu.add(0, MENU_ID_MY_PROFILE, 1, "")
                    .setIcon(R.drawable.ic_more_menu)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, MENU_ID_SEARCH, 0, "")
                    .setIcon(R.drawable.action_bar_search_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // getItem(0) is the search entry, because menus keep items sorted by their order value
            // and search was added with order 0; its icon takes the user-type colour.
            DrawableCompat.setTint(menu.getItem(0).getIcon(), LPApplication.getInstance().getUserTypeColor());

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.geo_chat_action_bar_menu_view, null);
            MenuItem myProfileMenuItem = menu.findItem(MENU_ID_MY_PROFILE);
            myProfileMenuItem.setActionView(v);
            v.findViewById(R.id.adminStatusIcon).setVisibility(View.GONE);
            // The avatar URL goes through LPApplication.replaceFromEnd with "@" and "m_" before
            // loading, and the circle is sized by geo_chat_message_user_icon_size in both
            // directions.
            ImageLoaderHelper.getInstance()
                    .loadCircleImage(LPApplication.replaceFromEnd(mediaUrl, "@", "m_"),
                            (ImageView) v.findViewById(R.id.geoChatAvatar),
                            0, // stub_id
                            null,
                            true, // override
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                            LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.geo_chat_message_user_icon_size),
                            null, // TransitionDrawable
                            300, // durationMillis
                            null, // DisplayImageOptions
                            R.drawable.img_upload_photo_stub); // image
            // set listener for the action bar icon
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Item clicks are switched off before the profile opens, so a quick second tap
                    // does not add the profile fragment again.
                    if (isAllowItemClick()) {
                        setAllowItemClick(false);
                        /* Show my profile*/

                        UserHomeActivity.addFragment(new MyProfileInfoFragment(),
                                UserHomeActivity.MY_PROFILE_INFOTAG, false);
                        setAllowItemClick(false);
                    }
                }
            });
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item returns true even when clicks are blocked, so the tap is consumed; any
        // other id returns false and is left to other handlers.
        if (item.getItemId() == MENU_ID_SEARCH) {
            if (!isAllowItemClick()) {
                return true;
            }
            setAllowItemClick(false);
            showSettings();
            return true;
        }
        return false;
    }

    /**
     * Shows the activity's toolbar without title or home button, restores the bottom menu and
     * rebuilds the options menu; onResume and onBackEvent call it so returning to this screen
     * restores this chrome.
     */
    private void setupActionBar() {


        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(false);

        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.VISIBLE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().getSupportActionBar().show();

        // Content is pushed below the bars: top padding is the action bar height plus, on API 19
        // and above, the status bar height, e.g. 168 + 72 = 240 pixels.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        LPApplication.getInstance();
        LPApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }

        getActivity().supportInvalidateOptionsMenu();


    }

    /**
     * Reloads currentMeetingId from Settings and shows exactly one of the two buttons: cancel for
     * an id above 0, create for 0, -1 or any other value.
     */
    private void checkMeetingState()
    {
        currentMeetingId = Settings.getCurrentMeetingId();

        if (currentMeetingId > 0) {
            createMeeting.setVisibility(View.INVISIBLE);
            cancelMeeting.setVisibility(View.VISIBLE);
        } else {
            createMeeting.setVisibility(View.VISIBLE);
            cancelMeeting.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Checks the server again on each resume; checkMeetingState first applies the id already in
     * Settings, so the buttons are set until the request returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkCurrentMeeting();
        checkMeetingState();

        setupActionBar();
    }

    /**
     * Runs when another screen is popped back to this one: chrome and buttons are restored, the
     * type list is hidden, and a return from search settings with updated settings reloads from
     * page 0.
     */
    @Override
    public void onBackEvent() {

        setupActionBar();
        checkMeetingState();

        meetingListContainer.setVisibility(View.GONE);

        if ("ru.zendavex.ui.SearchSettingsFragment".equals(previousFragmentTAG) && MeetingManager.isSearchSettingsUpdated) {
            searchAdapter.notifyDataSetChanged();
            resetData();
        }

    }

    /**
     * Does nothing before onCreateView. Otherwise it shows the spinner, rewinds to page 0, calls
     * initSearchPreferences(false) and loads; the page-0 result replaces the grid and the callback
     * stops the spinner.
     */
    public void resetData() {
        Log.e(TAG, "about to update (reset) data");
        if (pullToRefreshView != null) {
            pullToRefreshView.setRefreshing(true);
            searchManager.setPage(0);
            searchManager.initSearchPreferences(false);
            loadNextPage();
        }
    }

    public void setColumnNumber(int num) {
        this.columnNumber = num;
    }

    /**
     * Returns the MeetingManager under its SearchManager type; null until onCreateView has run.
     */
    public SearchManager getSearchManager() {
        return searchManager;
    }

    /**
     * Builds the loading row from list_loading; in a staggered grid the row is made full-span so
     * it stretches across every column instead of taking one cell.
     */
    private class CustomLoadingListItemCreator implements LoadingListItemCreator {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_loading, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VH vh = (VH) holder;
            if (searchListView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) vh.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }
    }

    /**
     * Holds no view references; only itemView is used, for the loading row's layout params.
     */
    static class VH extends RecyclerView.ViewHolder {

        public VH(View itemView) {
            super(itemView);

        }
    }



    /**
     * Adds a bottom gap of a third of space under each item and, for the item at adapter position
     * 1 when it sits in span 1, a top gap of two thirds as well. Integer division applies first:
     * space 30 gives top 20 and bottom 10, space 10 gives top 6 and bottom 3.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int space;


        public SpaceItemDecoration(int space) {
            this.space = space;

        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            int pos = parent.getChildAdapterPosition(view);
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            int spanIndex = sglp.getSpanIndex();

            if (spanIndex == 1 && pos == 1)
            {
                outRect.top = space/3 * 2;
                outRect.bottom = space/3;
            } else
            outRect.bottom = space/3;
        }
    }

    /**
     * Lists the meeting types read from the meeting_data string array at construction, which needs
     * the fragment attached. The position doubles as the type index for the icon name, the
     * analytics value and currentMeetingType.
     */
    private class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.ViewHolder> {
        private final LayoutInflater mInflater;
        private String[] meetingTypeList;

        public MeetingsListAdapter() {
            meetingTypeList = getResources().getStringArray(R.array.meeting_data);
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public String[] getItems() {
            return meetingTypeList;
        }


        @Override
        public int getItemCount() {
            return meetingTypeList.length;
        }

        @Override
        public long getItemId(int position) {
            return position; // We have static data here
        }

        /**
         * Returns null for an empty array or a position at or past the end.
         */
        public String getItem(int position) {
            if (getItemCount() == 0) {
                return null;
            }
            return position < getItemCount() ? meetingTypeList[position] : null;
        }

        @Override
        public MeetingsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
            View v = mInflater.inflate(R.layout.view_row_create_meeting_item, parent, false);
            MeetingsListAdapter.ViewHolder vh = new MeetingsListAdapter.ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // The icon is the drawable meeting_icon_ plus the position, so the entries of
            // meeting_data must line up in order with those drawables.
            holder.icon.setImageResource((getActivity().getResources().getIdentifier("meeting_icon_" + position, "drawable", getActivity().getResources().getString(R.string.package_name_for_resources))));

            holder.label.setText(getItem(position));

            // Only a tap on the icon picks a type: an analytics event carries its name, the list
            // is hidden, the index becomes currentMeetingType and further item clicks are blocked.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAllowItemClick()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("type", getMeetTypeParam(position));

                        LPApplication.sendFireBaseEvent("date_create_ok", bundle);

                        meetingListContainer.setVisibility(View.GONE);
                        currentMeetingType = position;

                        setAllowItemClick(false);
                    }
                }
            });

        }

        /**
         * Maps type indexes 0 to 4 to the names sent in the analytics bundle; any other index
         * gives an empty string.
         */
        private String getMeetTypeParam(int type) {
            switch (type) {
                case 0: return "ride";
                case 1: return "drink";
                case 2: return "dinner";
                case 3: return "coffee";
                case 4: return "cinema";
            }

            return "";
        }

        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;
            View btn;
            /**
             * Looks up the button, icon and label once per inflated row, so binding does not
             * search the view tree again.
             */
            public ViewHolder(View v) {
                super(v);
                btn = v.findViewById(R.id.meeting_btn);
                icon = (ImageView) v.findViewById(R.id.meeting_icon);
                label = (TextView) v.findViewById(R.id.meeting_label);
            }
        }
    }

}
