/*
 * Shows lists of users linked to likes in tabs, each tab an endless list backed by its own
 * SeeManager type and refreshable by pull. The mode set before view creation picks the layout:
 * MODE_I_LIKED builds two tabs with see types 4 and 5, and any other mode builds a single mutual
 * tab with the tab strip hidden. Switching tabs or pulling reloads data through resetData, which
 * runs at most one background load per adapter at a time. In that load, cacheInBackground fetches
 * a page and appendCachedData then clears or extends the wrapped list on the UI thread. The
 * "i_liked" tab is gated: users without star status are sent back to the first tab, and a payment
 * request is made instead.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.SympathyNewAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.see.SeeManager;
import ru.zendavex.utill.LPAsyncTask;

public class SympathyFragment extends BaseFragment {
	private static final String TAG = "SympathyFragment";
	/**
	 * Only the adapters for the current mode are created in onCreateView; the others stay null.
	 */
	public SympathyAdapter adapterILiked;
	public SympathyAdapter adapterLikedMe;
	public SympathyAdapter adapterMatches;



	// Контекст окружения
	private Context mContext;


	private TabHost tabs;
	private View sympathyAbsentScreen, sympathyBlockScreen, sympathyTabs;

	public static final int MODE_I_LIKE = 0;
	public static final int MODE_I_LIKED = 1;
	public static final int MODE_MUTUAL = 2;
	private int mode;
	/**
	 * Indexed by tab index; slots for tabs that were never built stay null, and
	 * setSwipeViewVisibility skips them.
	 */
	SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];

	@Override
	public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("Likes");
		root = inflater.inflate(R.layout.fragment_sympathy, null);

		mContext = getActivity();

		UserHomeActivity.currentInflatedRoot = root;

		// Opening this screen clears the new-likes counter and redraws the menu indicator.
		UserHomeActivity.newsymp = 0;
			UserHomeActivity.getInstance().recreateMenuIndicator();

		tabs = (TabHost) root.findViewById(android.R.id.tabhost) ;
		tabs.setup();

		if (mode == MODE_I_LIKED) {
			adapterILiked = addTabSpec(0, "i_like", R.id.i_like, R.id.i_like_container, R.string.str_messages_my_sym, 4);
			adapterLikedMe = addTabSpec(1, "i_liked", R.id.i_liked, R.id.i_liked_container, R.string.str_messages_sym, 5);
			// Only holds until the first reload, whose onPostExecute sets keep-on-appending from
			// the manager's next-page answer.
			adapterLikedMe.setKeepOnAppending(false);
		} else {
			adapterMatches = addTabSpec(0, "both_like", R.id.both_like, R.id.both_like_container, R.string.str_messages_sym_mutual, 6);
			tabs.getTabWidget().setVisibility(View.GONE);
		}

		if ((savedInstanceState != null) && savedInstanceState.containsKey("selected_tab_index"))
			tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
		else
			tabs.setCurrentTab(0);
		LPApplication.getInstance().setUpTabsStyle(tabs);
		int pad = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
		// Each tab gets tiny horizontal padding and a 10sp title so the labels fit.
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i).setPadding(pad, 0, pad, 0);
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tv != null) {
				float tsize = 10;
				tv.setTextSize(tsize);
			}
		}

		// Слушатель перехода по табам, для перезагрузки списка
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Switching to the first tab through setCurrentTab fires this listener again for
				// that tab, which reloads it.
				if ("i_liked".equals(tabId)) {
					if (!LPApplication.getInstance().getAccountService().getUser().isStar) {
						tabs.setCurrentTab(0);

						// The payment request for the "elite" service tells the server the
						// purchase started from the likes list.
						final List<NameValuePair> paymentExtraParams = new ArrayList<NameValuePair>();
						paymentExtraParams.add(new BasicNameValuePair("origin", "likeslist"));
						paymentExtraParams.add(new BasicNameValuePair("event", "purchase"));

						LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", paymentExtraParams);
						LPApplication.sendFireBaseEvent("sympathy_show_likeme_premium", null);
						return;
					} else
						resetData(adapterLikedMe);
				} else if ("i_like".equals(tabId)) {
					LPApplication.sendFireBaseEvent("sympathy_show_ilike", null);

					resetData(adapterILiked);
				} else {
					LPApplication.sendFireBaseEvent("sympathy_show_mutual", null);

					resetData(adapterMatches);
				}
				LPApplication.getInstance().setUpTabsStyle(tabs);
				// After every switch, only the swipe layout of the selected tab stays visible.
				setSwipeViewVisibility();
			}
		});

		// Sets the initial visibility, since the listener only runs on later changes.
		setSwipeViewVisibility();
		// Находим начальный экран для "Симпатий"
		sympathyAbsentScreen = root.findViewById(R.id.sympathy_overlay_sympathy_absent);
		sympathyBlockScreen = root.findViewById(R.id.sympathy_block_container);
		sympathyTabs = root.findViewById(android.R.id.tabhost);

		// The overlay button and the play-game button in the block screen both open
		// DatingsFragment; the click gate stops a double tap from adding it twice.
		View.OnClickListener overlayClickListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isAllowItemClick()) {
							UserHomeActivity.addFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
							setAllowItemClick(false);
						}
					}
				};

		// Replaces any listener that addTabSpec put on the same button with an equivalent one.
		root.findViewById(R.id.likes_overlay_btn).setOnClickListener(overlayClickListener);
		sympathyBlockScreen.findViewWithTag("play_game_btn_2").setOnClickListener(overlayClickListener);
		return root;
	}

	/**
	 * Registers a tab and builds its data stack: a SeeManager of seeType, an empty
	 * SympathyNewAdapter wrapped in an endless SympathyAdapter, and a pull-to-refresh hook. It
	 * returns the endless adapter and stores the swipe layout at tabIndex.
	 */
	private SympathyAdapter addTabSpec(int tabIndex, String tabTag, int tabLayoutId, int tabRefreshLayoutId, int tabTitleId, int seeType) {
		TabHost.TabSpec tabspec = tabs.newTabSpec(tabTag);
		tabspec.setContent(tabLayoutId);
		tabspec.setIndicator(getActivity().getString(tabTitleId));
		tabs.addTab(tabspec);

		SeeManager see = new SeeManager(seeType);

		ArrayList<OtherUser> data = new ArrayList<OtherUser>();

		SympathyNewAdapter listAdapter = new SympathyNewAdapter(getActivity(), data, SympathyFragment.this);

		ListView listView = (ListView)root.findViewById(tabLayoutId);


		final SympathyAdapter sympathyAdapter;

		sympathyAdapter = new SympathyAdapter(getActivity(), listAdapter, see, listView);

		listView.setAdapter(sympathyAdapter);

		// If the adapter reports items, they are reloaded and the overlay hidden. Otherwise the
		// overlay stays up until a load reports a non-empty page.
		if (sympathyAdapter.getAdapter().getCount() > 0) {
			// Есть данные, надо их добавить
			resetData(sympathyAdapter);
			root.findViewById(R.id.likes_overlay).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.likes_overlay).setVisibility(View.VISIBLE);

			root.findViewById(R.id.likes_overlay_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isAllowItemClick()) {
								UserHomeActivity.addFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
								setAllowItemClick(false);
							}
						}
					}
			);

		}

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) root.findViewById(tabRefreshLayoutId);

		SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");

				// The refresh reloads the adapter currently attached to the list. fromPull makes
				// appendCachedData replace the old items and makes getPendingView hide the loading
				// row.
				SympathyAdapter currentDataToUpdate = (SympathyAdapter) listView.getAdapter();
				currentDataToUpdate.fromPull.set(true);
				resetData(currentDataToUpdate);
			}
		};

		swipeLayout.setOnRefreshListener(listener);
		swipeViewsArray[tabIndex] = swipeLayout;

		return sympathyAdapter;
	}

	private void setSwipeViewVisibility() {
		for (int i = 0; i < swipeViewsArray.length; i++) {
			if (swipeViewsArray[i] != null) {
				swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * One load task per adapter, kept so that resetData can tell whether that adapter's load is
	 * still running.
	 */
	HashMap<SympathyAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<SympathyAdapter, LPAsyncTask>();

	public void resetData(final SympathyAdapter sympathyAdapterEndless) {
		Log.e("TEST", "GeoChatList about to update (reset) data " + sympathyAdapterEndless);
		// The page is reset to 0 even when a load is already running, so the next load starts from
		// the first page.
		sympathyAdapterEndless.getManager().curPage = 0;

		// A new task starts only when none exists or the last one has finished; a reload requested
		// during a running load only resets the page.
		if ((reloadDataTaskList.get(sympathyAdapterEndless) == null) || (reloadDataTaskList.get(sympathyAdapterEndless).getStatus() == AsyncTask.Status.FINISHED)) {
			LPAsyncTask<Object, Void, Boolean> task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
				@Override
				protected void onPreExecute() {
					showDialog = false;
					setCancelable(false);
					super.onPreExecute();
					// The list's parent is expected to be a SwipeRefreshLayout; its spinner is
					// turned on unless a pull already started it.
					if (!((SwipeRefreshLayout) sympathyAdapterEndless.getView().getParent()).isRefreshing()) {
						((SwipeRefreshLayout) sympathyAdapterEndless.getView().getParent()).setRefreshing(true);
					}
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					// The result is the manager's next-page flag, which onPostExecute uses for
					// keep-on-appending.
					return sympathyAdapterEndless.cacheInBackground();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// The order matters: the append flag first, then the merge of the fetched
					// page, then the from-top flag is cleared, then onDataReady runs.
					sympathyAdapterEndless.setKeepOnAppending(result);
					sympathyAdapterEndless.appendCachedData();
					sympathyAdapterEndless.cleanUpAppendTask();
					sympathyAdapterEndless.onDataReady();
				}
			};
			task.executeInThreadPool();
			reloadDataTaskList.put(sympathyAdapterEndless, task);
		}
	}


	// Адаптер списка симпатий
	// Является бесконечным
	public class SympathyAdapter extends LPEndlessAdapter {

		/**
		 * Holds the last page from the manager until appendCachedData moves it into the wrapped
		 * adapter.
		 */
		private List<OtherUser> data = new ArrayList<OtherUser>();
		private SeeManager manager;
		private ListView view;
		/**
		 * True when a load started at page 0, which makes appendCachedData replace the list
		 * instead of extending it.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public SympathyAdapter(Context context, ListAdapter wrapped, SeeManager _manager, ListView lv) {
			super(context, wrapped, R.layout.list_loading);
			manager = _manager;
			view = lv;
		}

		public SeeManager getManager() {
			return manager;
		}

		public ListView getView() { return view; }

		@Override
		public SympathyNewAdapter getWrappedAdapter() {
			return((SympathyNewAdapter)super.getWrappedAdapter());
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View view = super.getPendingView(parent);

			if (view != null) {
				View loading = view.findViewById(R.id.loading_round);

				// For a pull or a from-top load the whole pending row is hidden; otherwise only
				// its round spinner is hidden.
				if (fromPull.get() || getFromTop()) {
					view.setVisibility(View.GONE);
				} else {
					loading.setVisibility(View.GONE);
				}
			}

			return view;
		}

		@Override
		public void prepareAppendTask() {
			// Marks a from-top load, which cleanUpAppendTask clears after the merge.
			setFromTop(true);
		}

		@Override
		protected void cleanUpAppendTask() {
			setFromTop(false);
		}

		@Override
		public boolean cacheInBackground() {
			final int contentOffset = getWrappedAdapter().getCount();
			// Captured before loading, because the manager may move curPage forward.
			is1stPage.set(manager.curPage == 0);
			manager.loadUsers(new IManagerUsersCallback() {
				@Override
				public int onFinish(List items) {
					// A null result keeps the previous data instead of clearing it.
					if (items != null) {
						data = items;
					}

					if(UserHomeActivity.getInstance() != null) {
						UserHomeActivity.getInstance().runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										// An empty page shows the overlay, for example 0 users
										// returned; 1 or more hides it.
										if (data.size() == 0) {
											root.findViewById(R.id.likes_overlay).setVisibility(View.VISIBLE);
										}
										else
											root.findViewById(R.id.likes_overlay).setVisibility(View.GONE);

										Log.d("TEST", "getWrappedAdapter count - " + contentOffset);
									}
								}
						);
					}

					Log.e(TAG, "loadSympathy: " + (items != null ? items.size() : 0) + " persons");

					return data.size();
				}

				@Override
				public void onException(LPResponse lpResponse) {
					Log.e(TAG, "loadSympathy error: " + lpResponse.strErr);
					// Nothing was loaded, so the items already shown are kept.
					is1stPage.set(false);
					fromPull.set(false);
				}
			});

			// Records the manager's current page under its type in the shared application map
			// after each load.
			LPApplication.chatSympathyMap1.put(manager.type, manager.curPage);

			return manager.isNext();
		}

		@Override
		public void appendCachedData() {
			// On the first call with an empty page the spinner stops and the list is left as it
			// is.
			if (is1stCall.get() && (data.size() == 0)) {
				if (fromPull.get()) {
					fromPull.set(false);
				}

				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
				return;
			}

			// Example: after a pull, resetData set curPage to 0 and cacheInBackground set
			// is1stPage, so the old rows are cleared and the new page alone is shown. Later pages
			// are appended.
			if (is1stCall.get() || is1stPage.get() || fromPull.get()) {
				getWrappedAdapter().getItems().clear();
			}

			is1stCall.set(false);

			if (data.size() > 0) {
				getWrappedAdapter().addData(data);
				// Emptied after adding so the same page is not added twice.
				data.clear();
			}
			fromPull.set(false);

			((SwipeRefreshLayout)view.getParent()).setRefreshing(false);
		}

	}

	public View getRoot() {
		return root;
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreateView to reselect the same tab.
		if (tabs != null)
			outState.putInt("selected_tab_index", tabs.getCurrentTab());
	}

	@Override
	public String getActionBarTitle() {
		// The title is the same in both modes.
		if (getActivity() != null)
			return getString(R.string.str_messages_sym);
		else
			return null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The action bar is set up on resume and again on back events, since another screen may
		// have changed it.
		setupActionBar();
	}


	@Override
	public void onBackEvent() {
		setupActionBar();
	}

	private void setupActionBar() {

		// Shows a back arrow and title, and pads the frame by the action bar height plus the
		// status bar height on KitKat and later. It also clears the bar background and hides the
		// custom toolbar and the bottom menu.
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
		UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

		UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
		UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
		LPApplication.getInstance();
		LPApplication.switchTitleBar(getActivity(), false);

		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
		}

		UserHomeActivity.getInstance().getSupportActionBar().show();
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Must be called before onCreateView; changing it later does not rebuild the tabs.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public void cleanUp() {


	}
}
