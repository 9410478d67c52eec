/*
 * Shows geo chats in three tabs (popular, near and my), each a ListView driven by a GeoChatAdapter
 * endless wrapper around a GeoChatListAdapter and a GeoChatListManager of type 3, 2 or 1.
 * onCreateView builds the tabs through addTabSpec, restores the saved tab and mode, and wires tab
 * changes and pull-to-refresh to resetData. resetData runs an LPAsyncTask that calls the adapter's
 * cacheInBackground in the background and appendCachedData on the UI thread. Loaded lists are
 * cached in LPApplication.geoChatListMap by manager type, so a recreated view starts with the
 * previous items. After a short delay, mode and chatIdToOpen make checkGeoChatOpen open one chat,
 * register and then open it, or open the nearest one through openChat.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.adapter.GeoChatListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.geochat.GeoChatListManager;
import ru.zendavex.utill.LPAsyncTask;

public class GeoChatFragment extends BaseFragment {

	private static final String TAG = "GeoChatFragment";

	/**
	 * Shown only when the near or my tab loads an empty list; hidden again on any tab change,
	 * reset or back event.
	 */
	private View createNewChatView;

	private Activity mContext;
	private ListView myGeoChatList;
	/**
	 * One swipe container per tab, indexed by the tab index passed to addTabSpec;
	 * setSwipeViewVisibility leaves only the current tab's container visible.
	 */
	private SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[3];

	/**
	 * Copied from manager.isAllowToCreateChat() after loads; onCreateOptionsMenu uses it to enable
	 * and dim the create item.
	 */
	private boolean isAllowToCreateChat = false;

	/**
	 * A positive id opens that chat and a negative one opens the nearest chat, while zero does
	 * nothing; openChat resets it to 0 so a later delayed check does not reopen it.
	 */
	public long chatIdToOpen = 0; // если надо открыть конкретный чат

	/**
	 * Restored from saved state; checkGeoChatOpen acts only on MODE_OPEN_GEO_CHAT and
	 * MODE_INVITE_AND_OPEN_GEO_CHAT, and openChat uses it to pick the back stack tag.
	 */
	public int mode = 0; // см. MODE_

	public static final int MODE_NEAR_GEO_CHATS = 0;
	public static final int MODE_MY_GEO_CHATS = 1;
	public static final int MODE_OPEN_GEO_CHAT = 2;
	public static final int MODE_INVITE_AND_OPEN_GEO_CHAT = 3;
	public static final int MODE_OPEN_GEO_CREATE_FRAGMENT = 4;

	public int totalGeoChatsInvolved = 0;

	/**
	 * Holds the last reload task per adapter, so resetData starts a new one only when there is
	 * none or the previous one has finished.
	 */
	HashMap<GeoChatAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<GeoChatAdapter, LPAsyncTask>();

	private Button createNewChatButton;

	private TabHost tabs;

	public static final int MENU_CREATE_GEO_CHAT = 1;
	public static final int MENU_OPEN_GEO_CHAT_PROFILE = 2;

	public static final int TAB_INDEX_POPULAR_CHATS = 0;
	public static final int TAB_INDEX_NEAR_CHAT = 1;
	public static final int TAB_INDEX_MY_CHATS = 2;

	private GeoChatAdapter myGeoChatEndlessAdapter;
	private GeoChatListAdapter myGeoChatAdapter;

	private GeoChatAdapter nearGeoChatEndlessAdapter;
	private GeoChatListAdapter nearGeoChatAdapter;

	private GeoChatAdapter popularGeoChatEndlessAdapter;
	private GeoChatListAdapter popularGeoChatAdapter;

	/**
	 * Tab selected in onCreateView unless saved state carries another index.
	 */
	public int setTabIndex = TAB_INDEX_POPULAR_CHATS;

	public GeoChatFragment() {
		super();

		isRootFragment = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The root is inflated without a parent and published to UserHomeActivity before the menu
		// indicator is rebuilt.
		root = inflater.inflate(R.layout.fragment_geo_chat, null);
		mContext = getActivity();
		UserHomeActivity.currentInflatedRoot = root;
		UserHomeActivity.getInstance().recreateMenuIndicator();

		tabs = (TabHost) root.findViewById(android.R.id.tabhost);

		createNewChatView = root.findViewById(R.id.new_chat_view);

		createNewChatButton = (Button) root.findViewById(R.id.create_new_chat_button);

		myGeoChatList = (ListView) root.findViewById(R.id.my_geo_chat_list);

		createNewChatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GeoChatCreateFragment f = new GeoChatCreateFragment();
				f.setMode(MODE_NEAR_GEO_CHATS);

				UserHomeActivity.addFragment(f, "ru.zendavex.ui.GeoChatCreateFragment", false);

				setAllowItemClick(false);
			}
		});

		tabs.setup();
		// The last argument is the manager type (3 popular, 2 near, 1 my), and the first indexes
		// swipeViewsArray; the cast works because addTabSpec always wraps a GeoChatListAdapter.
		popularGeoChatEndlessAdapter = addTabSpec(TAB_INDEX_POPULAR_CHATS, "popularGeoChat", R.id.popularGeoChatList, R.id.popularGeoChatList_container, R.string.str_geo_chat_tab_popular, 3);
		popularGeoChatAdapter = (GeoChatListAdapter) popularGeoChatEndlessAdapter.getAdapter();

		nearGeoChatEndlessAdapter = addTabSpec(TAB_INDEX_NEAR_CHAT, "nearGeoChat", R.id.nearGeoChatList, R.id.nearGeoChatList_container, R.string.str_geo_chat_tab_near, 2);
		nearGeoChatAdapter = (GeoChatListAdapter) nearGeoChatEndlessAdapter.getAdapter();

		LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_popular");

		myGeoChatEndlessAdapter = addTabSpec(TAB_INDEX_MY_CHATS, "myGeoChat", R.id.my_geo_chat_list, R.id.myGeoChatList_container, R.string.str_geo_chat_tab_my, 1);
		myGeoChatAdapter = (GeoChatListAdapter) myGeoChatEndlessAdapter.getAdapter();

		LPApplication.sendGoogleAnalyticsScreenView("Participate_chat");

		// A saved index overrides setTabIndex; the getInt default is never used because
		// containsKey is checked first.
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			setTabIndex = savedInstanceState.getInt("selected_tab_index", TAB_INDEX_NEAR_CHAT);
		}
		
		// setCurrentTab ignores indexes outside the tab count.
		setCurrentTab(setTabIndex);

		if (savedInstanceState != null && savedInstanceState.containsKey("mode")) {
			this.setMode(savedInstanceState.getInt("mode", MODE_NEAR_GEO_CHATS));
		}

		LPApplication.getInstance().setUpTabsStyle(tabs);

		int pad = getResources().getDimensionPixelSize(R.dimen.tiny_margin);

		// Every tab indicator gets horizontal padding, and its title is set to 10sp when a title
		// view is found.
		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {

			tabs.getTabWidget().getChildAt(i).setPadding(pad, 0, pad, 0);

			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

			if (tv != null) {
				tv.setTextSize(10f);
			}

		}

		// Styling and swipe visibility change at once, while the reload of the newly selected list
		// is posted 200 ms later.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(final String tabId) {
				
				LPApplication.getInstance().setUpTabsStyle(tabs);

				setSwipeViewVisibility();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						// The ids compared here are the tab names given to addTabSpec.
						if ("popularGeoChat".equals(tabId)) {
							resetData(popularGeoChatEndlessAdapter);
							createNewChatView.setVisibility(View.GONE);
							LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_popular");
						} else if ("nearGeoChat".equals(tabId)) {
							resetData(nearGeoChatEndlessAdapter);
							createNewChatView.setVisibility(View.GONE);
							LPApplication.sendGoogleAnalyticsScreenView("All_chats_list_near");
						} else if ("myGeoChat".equals(tabId)) {
							resetData(myGeoChatEndlessAdapter);
							createNewChatView.setVisibility(View.GONE);
							LPApplication.sendGoogleAnalyticsScreenView("Participate_chat");
						}
						
					}
				}, 200);
			}
		});

		setSwipeViewVisibility();

		// In this mode the create screen is pushed right over the freshly built list, the same way
		// the create button does it.
		if (mode == MODE_OPEN_GEO_CREATE_FRAGMENT) {
			GeoChatCreateFragment f = new GeoChatCreateFragment();
			f.setMode(MODE_NEAR_GEO_CHATS);

			UserHomeActivity.addFragment(f, "ru.zendavex.ui.GeoChatCreateFragment", false);

			setAllowItemClick(false);
		}

		// Deferred by 200 ms; openChat returns early if the fragment is not yet added.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checkGeoChatOpen();
			}
		}, 200);

		return root;
	}


    /**
     * Does nothing unless mode is one of the two open modes and chatIdToOpen is non-zero. For a
     * positive id, the local GeoChat row with that chat_id is loaded, or a new one is created; the
     * id is set and the row is saved. Open mode then opens it at once, while invite mode first
     * registers through the account service.
     */
    private void checkGeoChatOpen() {
        if ((this.mode == MODE_OPEN_GEO_CHAT || this.mode == MODE_INVITE_AND_OPEN_GEO_CHAT) && chatIdToOpen > 0) {
            // знаем id чата
            GeoChat geoChat = new Select().from(GeoChat.class).where("chat_id = ?", this.chatIdToOpen).executeSingle();
            if (geoChat == null) {
                geoChat = new GeoChat();
            }

            geoChat.chat_id = chatIdToOpen;
            geoChat.save();

            if (this.mode == MODE_OPEN_GEO_CHAT) {
                openChat(geoChat);
            } else {
                // принудительно регистрируемся в чате (проверка удаления и открытие)
                final GeoChat geoChatF = geoChat;
                new LPAsyncTask<Void, Void, LPResponse>(null) {

                    @Override
                    protected LPResponse doInBackground(Void... params) {
                        return LPApplication.getInstance().getAccountService().registerInGeoChatAfterInvite(chatIdToOpen, "");
                    }

                    @Override
                    protected void onPostExecute(LPResponse result) {
                        super.onPostExecute(result);

                        // Error number 4 is handled like success; a "chat" object in the response
                        // refreshes the saved chat before it opens.
                        if (result.ok || result.errno == 4) {
                            JSONObject geoChatData = result.jsResponse.optJSONObject("chat");
                            Log.v("TEST", "geoChatData:" + geoChatData + " result.jsResponse:" + result.jsResponse);
                            if (geoChatData != null) {
                                geoChatF.initGeoChat(geoChatData);
                            }

                            openChat(geoChatF);

                        } else {
                            // On failure only a toast shows and chatIdToOpen stays set, so the
                            // check in onBackEvent runs the registration again.
                            LPApplication.getInstance().showToast(result.strErr.toString(), 1);
                        }
                    }
                }.executeInThreadPool();
            }

        } else if ((this.mode == MODE_OPEN_GEO_CHAT || this.mode == MODE_INVITE_AND_OPEN_GEO_CHAT) && this.chatIdToOpen < 0) {
            // открыть ближайший чат
            new LPAsyncTask<Void, Void, LPResponse>(null) {

                @Override
                protected LPResponse doInBackground(Void... params) {
                    // Requests the list of type 2, the same type the near tab uses, to pick the
                    // closest chat.
                    return LPApplication.getInstance().getAccountService().loadGeoChatList(2);
                }

                @Override
                protected void onPostExecute(LPResponse result) {
                    super.onPostExecute(result);

                    Log.v("TEST", "result:" + result.jsResponse);

                    if (result.ok) {
                        JSONArray chats = result.jsResponse.optJSONArray("chats");
                        if (chats == null) {
                            return;
                        }

                        List<GeoChat> geoChats = new ArrayList<GeoChat>();
                        final int count = chats.length();
                        for (int i = 0; i < count; i++) {
                            GeoChat geoChat = new GeoChat();
                            JSONObject currentChatData = chats.optJSONObject(i);
                            if (currentChatData != null) {
                                geoChat.initGeoChat(currentChatData);

                                // Only chats with a positive distance are candidates, so entries
                                // with zero or negative distance are dropped.
                                if (geoChat.distance > 0) {
                                    geoChats.add(geoChat);
                                }
                            }
                        }

                        // Sorts by ascending distance: distances 500, 120 and 340 give the order
                        // 120, 340, 500, and the 120 chat opens.
                        Collections.sort(geoChats, new Comparator<GeoChat>() {

                            @Override
                            public int compare(GeoChat lhs, GeoChat rhs) {
                                if (lhs.distance == rhs.distance) {
                                    return 0;
                                } else if (lhs.distance < rhs.distance) {
                                    return -1;
                                } else {
                                    return 1;
                                }
                            }
                        });

                        // With no candidate nothing opens and chatIdToOpen stays negative.
                        if (geoChats.size() > 0 && geoChats.get(0) != null) {
                            GeoChat geoChat = geoChats.get(0);
                            geoChat.save();
                            openChat(geoChat);
                        }
                    }
                }
            }.executeInThreadPool();
        }
    }
	
	/**
	 * Needs tabs.setup() and root in place. It adds the tab and seeds a GeoChatListAdapter from
	 * the cached list for this manager type, or an empty list. The adapter is wrapped in a
	 * GeoChatAdapter set on the tab's ListView, and pull-to-refresh on the container is wired to
	 * resetData.
	 */
	private GeoChatAdapter addTabSpec(int contentTypeId, String tabName, int tabContentId, int refreshViewContainer, int strResId, final int mode) {
		TabHost.TabSpec spec = tabs.newTabSpec(tabName);

		spec.setContent(tabContentId);
		spec.setIndicator(getActivity().getString(strResId));
		tabs.addTab(spec);

		// создаем манагер
		final GeoChatListManager manager = new GeoChatListManager(mode);

		// appendCachedData stores the adapter's items back under the same manager type key.
		ArrayList<GeoChat> chats = LPApplication.geoChatListMap.get(mode);

		if (chats == null) {
			chats = new ArrayList<GeoChat>();
		}

		GeoChatListAdapter geoChatListAdapter = new GeoChatListAdapter(mContext, chats, this);
		geoChatListAdapter.setMode(contentTypeId);

		final ListView listToEndless = (ListView) root.findViewById(tabContentId);

		final GeoChatAdapter geoChatAdapterEndless = new GeoChatAdapter(getActivity(), geoChatListAdapter, manager, listToEndless);
		listToEndless.setAdapter(geoChatAdapterEndless);
		int count = geoChatAdapterEndless.getAdapter().getCount();

		SwipeRefreshLayout geoChatListContainer = (SwipeRefreshLayout) root.findViewById(refreshViewContainer);
		
		geoChatListContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		
			@Override
			public void onRefresh() {
				Log.e(TAG, "about to pull to refresh");
				resetData(geoChatAdapterEndless);
			}
		
		});
		
		// contentTypeId must be 0 to 2 to fit the three-slot array.
		swipeViewsArray[contentTypeId] = geoChatListContainer;

		return geoChatAdapterEndless;
	}

	private void setSwipeViewVisibility() {
		for (int i = 0; i < swipeViewsArray.length; i++) {
			if (swipeViewsArray[i] != null) {
				swipeViewsArray[i].setVisibility(i == tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Returns without action when the fragment is detached or the chat is null. Otherwise it
	 * pushes CurrentGeoChatFragment and blocks item clicks. It also cancels the chat notification
	 * tagged "geo_" plus the id, so chat 42 clears tag "geo_42" with id 1.
	 */
	public void openChat(GeoChat geoChat) {
		if (!this.isAdded() || geoChat == null) {
			return;
		}

		this.setSwipeViewVisibility();

		CurrentGeoChatFragment f = new CurrentGeoChatFragment();
		f.setGeoChat(geoChat);

		UserHomeActivity.addFragment(f, this.mode == MODE_NEAR_GEO_CHATS ? "ru.zendavex.ui.CurrentGeoChatFragment" : "my.ru.zendavex.ui.CurrentGeoChatFragment.my", false);

		setAllowItemClick(false);

		this.chatIdToOpen = 0;

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel("geo_" + String.valueOf(geoChat.chat_id), 1);

		// For subscribed chats the unread count is subtracted from the global counter and all
		// lists are redrawn; unread is zeroed afterwards, so opening the chat again subtracts 0.
		if (geoChat.subscr) {
			UserHomeActivity.newgeochatmess -= geoChat.unread;

			if (nearGeoChatEndlessAdapter != null) {
				nearGeoChatEndlessAdapter.notifyDataSetChanged();
			}
			if (popularGeoChatEndlessAdapter != null) {
				popularGeoChatEndlessAdapter.notifyDataSetChanged();
			}
			if (myGeoChatEndlessAdapter != null) {
				myGeoChatEndlessAdapter.notifyDataSetChanged();
			}
		}

		geoChat.unread = 0;

	}

	/**
	 * Endless wrapper for one tab. data holds the latest page from the manager callback until
	 * appendCachedData hands it to the wrapped adapter. isLoading is set in cacheInBackground and
	 * cleared on every exit of appendCachedData, which blocks overlapping loads and resets.
	 */
	public class GeoChatAdapter extends LPEndlessAdapter {
		private GeoChatListManager manager;
		private List<GeoChat> data = new ArrayList<GeoChat>();
		private AtomicBoolean is1stPage = new AtomicBoolean(true);
		public boolean isLoading = false;
		private String loadError = null;
		private ListView view;

		public GeoChatAdapter(Context context, ListAdapter wrapped, GeoChatListManager manager, ListView view) {
			super(context, wrapped, R.layout.list_loading);
			this.manager = manager;
			this.view = view;
		}

		public GeoChatListManager getManager() {
			return manager;
		}

		public ListView getView() {
			return view;
		}

		@Override
		public GeoChatListAdapter getWrappedAdapter() {
			return (GeoChatListAdapter) super.getWrappedAdapter();
		}

		/**
		 * The loading row keeps its place but drops its spinner only when the list is empty and
		 * the load is neither a pull nor from the top; in every other case the whole row is
		 * hidden.
		 */
		protected View getPendingView(ViewGroup parent) {
			View rowView = super.getPendingView(parent);
			if (rowView != null) {
				int count = this.getWrappedAdapter().getCount();
				View progressBar = rowView.findViewById(R.id.loading_round);
				if (count == 0 && fromPull.get() == false && this.getFromTop() == false) {
					progressBar.setVisibility(View.GONE);
				} else {
					rowView.setVisibility(View.GONE);
				}
			}
			return (rowView);
		}

		@Override
		public void prepareAppendTask() {
			this.setFromTop(true);
		}

		protected void cleanUpAppendTask() {
			this.setFromTop(false);
		}

		/**
		 * Returns true at once if a load is already running. Otherwise it clears the last error
		 * and calls manager.loadChatList with a callback. onFinish replaces data and posts UI
		 * updates, and onException keeps the error text for appendCachedData. The returned
		 * manager.isNext() becomes keepOnAppending in resetData.
		 */
		@Override
		public boolean cacheInBackground() {
			if (isLoading) {
				return true;
			}

			isLoading = true;
			loadError = null;
			int count = this.getWrappedAdapter().getCount();
			Log.v("TEST", "isloading:" + isLoading);
			this.is1stPage.set(this.manager.offset == 0);
			this.manager.loadChatList(new IManagerUsersCallback() {
				@Override
				public int onFinish(final List forums) {
					// Only a change in the create permission updates the flag on the UI thread and
					// rebuilds the options menu.
					if (UserHomeActivity.getInstance() != null && isAllowToCreateChat != manager.isAllowToCreateChat()) {

						UserHomeActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isAllowToCreateChat = manager.isAllowToCreateChat();

								if (UserHomeActivity.getInstance() != null) {
									UserHomeActivity.getInstance().supportInvalidateOptionsMenu();
								}
							}
						});
					}
					if (forums != null) {
						data = forums;

						UserHomeActivity.getInstance().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The empty-state view reacts only to a type 2 manager on the near
								// tab or a type 1 manager on the my tab; popular results never
								// show it.
								if ((manager.getGeoChatManagerType() == 2 && tabs.getCurrentTab() == TAB_INDEX_NEAR_CHAT)
										|| manager.getGeoChatManagerType() == 1 && tabs.getCurrentTab() == TAB_INDEX_MY_CHATS) {
									if (forums.size() == 0) {
										createNewChatView.setVisibility(View.VISIBLE);
									} else {
										createNewChatView.setVisibility(View.GONE);
									}
								}

							}
						});

					}
					Log.e("TEST", "loadChats: " + (forums != null ? forums.size() : 0));
					// If forums is null, data keeps its previous contents, and their size is
					// returned.
					return data.size();
				}

				@Override
				public void onException(LPResponse result) {
					Log.e("TEST", "loadChats error: " + result.strErr);
					loadError = String.valueOf(result.strErr);
				}
			});

			boolean b = manager.isNext();
			return (b);
		}

		/**
		 * Has three exits, and each one stops the refresh spinner, clears fromPull and clears
		 * isLoading. A stored error shows a toast and leaves the list as it was. When is1stCall is
		 * set by resetData the items are replaced rather than appended.
		 */
		public void appendCachedData() {
			if (loadError != null) {
				LPApplication.getInstance().showToast(loadError, 1);
				loadError = null;
				if (fromPull.get()) fromPull.set(false);
				((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
				isLoading = false;
				return;
			}
			if (is1stCall.get()) {
				// An empty first page leaves the list cleared and is1stCall still set.
				this.getWrappedAdapter().getItems().clear();
				if (data.size() == 0) {
					if (fromPull.get()) fromPull.set(false);

					SwipeRefreshLayout containerView = ((SwipeRefreshLayout) view.getParent());
					containerView.setRefreshing(false);    					
					
					isLoading = false;
					return;
				} else {
					is1stCall.set(false);
				}
			}
			if (data.size() > 0) {
				this.getWrappedAdapter().addData(data);
				// Caches the full item list under the manager type so addTabSpec can seed a
				// rebuilt tab.
				LPApplication.geoChatListMap.put(manager.getGeoChatManagerType(), this.getWrappedAdapter().getItems());
				if(LPApplication.firebaseAnalytics != null){
					String section = "";
					String key = "";
					// Manager type 2 logs as near and type 1 as my, while any other type logs as
					// popular; the bundle carries the page size.
					if(manager.getGeoChatManagerType()==2){
						section = "near";
						key = "Chats_list_Open_near";			
					}else if(manager.getGeoChatManagerType()==1){
						section = "my";
						key = "Chats_list_Open_my";				
					}				
					else{			
						section = "popular";
						key = "Chats_list_Open_popular";			
					}
					Bundle bundle = new Bundle();
					 bundle.putLong("level", data.size());
					 bundle.putString("character", section);
					 new Bundle();
					 bundle.putLong("level", data.size());		
					
					LPApplication.sendFireBaseEvent(key, bundle);
				}
				// data is emptied after addData so later appends start from the next page.
				data.clear();
			}

			if (fromPull.get()) fromPull.set(false);
			
			SwipeRefreshLayout containerView = ((SwipeRefreshLayout) view.getParent());
			containerView.setRefreshing(false);    					
			
			isLoading = false;
		}

		public List<GeoChat> getData() {
			return this.data;
		}
	}

	/**
	 * Skipped while the adapter is loading or while this adapter's previous reload task is
	 * unfinished. The task marks a top load and shows the spinner, then runs cacheInBackground in
	 * the background. Afterwards it sets is1stCall so appendCachedData replaces the list, and
	 * keeps paging only if the manager reports more.
	 */
	private void resetData(GeoChatAdapter geoChatAdapterEndless) {
		Log.e("TEST", "GeoChatList about to update (reset) data " + geoChatAdapterEndless);

		if (geoChatAdapterEndless.isLoading) {
			return;
		}

		if (reloadDataTaskList.get(geoChatAdapterEndless) == null || reloadDataTaskList.get(geoChatAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {
			final GeoChatAdapter refGeoChatAdapterEndless = geoChatAdapterEndless;
			LPAsyncTask<Object, Void, Boolean> pullTask = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {
				@Override
				protected void onPreExecute() {
					this.showDialog = false;
					this.setCancelable(false);
					super.onPreExecute();
					refGeoChatAdapterEndless.prepareAppendTask();

					if (!((SwipeRefreshLayout) refGeoChatAdapterEndless.getView().getParent()).isRefreshing()) {
						((SwipeRefreshLayout) refGeoChatAdapterEndless.getView().getParent()).setRefreshing(true);
					}

				}

				@Override
				protected Boolean doInBackground(Object... params) {
					return refGeoChatAdapterEndless.cacheInBackground();
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					refGeoChatAdapterEndless.is1stCall.set(true);
					refGeoChatAdapterEndless.setKeepOnAppending(result);
					refGeoChatAdapterEndless.appendCachedData();
					refGeoChatAdapterEndless.cleanUpAppendTask();
					refGeoChatAdapterEndless.onDataReady();
				}
			};

			pullTask.executeInThreadPool();
			reloadDataTaskList.put(refGeoChatAdapterEndless, pullTask);
			// The empty-state view stays hidden until the new load decides on it.
			createNewChatView.setVisibility(View.GONE);
		}
	}

	/**
	 * Обновление чатов у которых ещё непрочитанные сообщения
	 */
	public void refreshAll(HashMap<Long, GeoChat> chats) {

		// Every incoming chat updates matching items in all three lists, and the lists are redrawn
		// once at the end.
		for (GeoChat geoChatFrom : chats.values()) {
			if (myGeoChatAdapter != null) {
				refreshArray(myGeoChatAdapter.getItems(), geoChatFrom);
			}

			if (nearGeoChatAdapter != null) {
				refreshArray(nearGeoChatAdapter.getItems(), geoChatFrom);
			}

			if (popularGeoChatAdapter != null) {
				refreshArray(popularGeoChatAdapter.getItems(), geoChatFrom);
			}
		}

		if (nearGeoChatEndlessAdapter != null) {
			nearGeoChatEndlessAdapter.notifyDataSetChanged();
		}
		if (myGeoChatEndlessAdapter != null) {
			myGeoChatEndlessAdapter.notifyDataSetChanged();
		}
		if (popularGeoChatEndlessAdapter != null) {
			popularGeoChatEndlessAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Copies lastdate, unread and msgtotal into every item with the same chat_id and returns the
	 * number matched: ids 7, 9 and 7 updated from chat 7 give 2.
	 */
	private int refreshArray(ArrayList<GeoChat> array, GeoChat geoChatFrom) {
		int c = 0;

		for (GeoChat geoChat : array) {
			if (geoChat.chat_id == geoChatFrom.chat_id) {
				geoChat.lastdate = geoChatFrom.lastdate;
				geoChat.unread = geoChatFrom.unread;
				geoChat.msgtotal = geoChatFrom.msgtotal;
				c++;
			}
		}

		return c;
	}

	/**
	 * Adds nothing when there is no application instance or the drawer is open. Otherwise the
	 * create item is always shown: full alpha and enabled when creation is allowed, and alpha 127
	 * and disabled when it is not. The profile item sits in the overflow menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		if (LPApplication.getInstance() == null) {
			return true;
		}

		if (UserHomeActivity.getInstance().isDrawerIsOpened()) {
			return true;
		}

		menu.add(0, MENU_CREATE_GEO_CHAT, 1, LPApplication.getInstance().getString(R.string.str_geo_chat_create_chat_title)).setIcon(R.drawable.geo_chat_add_chat_icon)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.findItem(MENU_CREATE_GEO_CHAT).getIcon().setAlpha(this.isAllowToCreateChat ? 255 : 127);

		menu.findItem(MENU_CREATE_GEO_CHAT).setEnabled(this.isAllowToCreateChat);
		DrawableCompat.setTint(menu.getItem(0).getIcon(), LPApplication.getInstance().getUserTypeColor());
		menu.add(0, MENU_OPEN_GEO_CHAT_PROFILE, 2, R.string.home_geo_chat_profile).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Create pushes GeoChatCreateFragment just like the create button; profile pushes
		// MyKarmaProfileFragment but still falls through to return false.
		if (item.getItemId() == MENU_CREATE_GEO_CHAT) {
			GeoChatCreateFragment f = new GeoChatCreateFragment();
			f.setMode(MODE_NEAR_GEO_CHATS);

			UserHomeActivity.addFragment(f, "ru.zendavex.ui.GeoChatCreateFragment", false);

			setAllowItemClick(false);

			return true;
		} else if (item.getItemId() == MENU_OPEN_GEO_CHAT_PROFILE) {
			UserHomeActivity.addFragment(new MyKarmaProfileFragment(), "ru.zendavex.ui.MyKarmaProfileFragment", false);
		}

		return false;
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * On return to this screen all three lists are reloaded, with popular reset only when near
	 * exists since they are created together. The pending open check runs again after 500 ms, and
	 * the action bar is restored.
	 */
	@Override
	public void onBackEvent() {
		createNewChatView.setVisibility(View.GONE);

		if (nearGeoChatEndlessAdapter != null) {
			resetData(nearGeoChatEndlessAdapter);
			resetData(popularGeoChatEndlessAdapter);
		}
		if (myGeoChatEndlessAdapter != null) {
			resetData(myGeoChatEndlessAdapter);
		}

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				checkGeoChatOpen();
			}
		}, 500);

		setupActionBar();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both values are read back in onCreateView.
		if (tabs != null) {
			outState.putInt("selected_tab_index", tabs.getCurrentTab());
		}

		outState.putInt("mode", this.mode);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setCurrentTab(int tab) {
		// Calls made before tabs exist, or with an out-of-range index, are ignored; setTabIndex
		// stores an index for onCreateView instead.
		if (tabs != null && tab >= 0 && tab < tabs.getTabWidget().getTabCount()) {
			tabs.setCurrentTab(tab);
			
		}
	}

	@Override
	public String getActionBarTitle() {
		// Returns null while the fragment is detached.
		if (getActivity() != null) {
			return getString(R.string.str_geo_chat_anonymous_chat);
		}

		return null;
	}

	/**
	 * Shows the action bar with a title, no home or up button and a white background. It hides the
	 * custom toolbar and shows the bottom menu, then invalidates the options so
	 * onCreateOptionsMenu runs again. It needs an attached activity.
	 */
	private void setupActionBar() {
		UserHomeActivity.getInstance().getSupportActionBar().show();

		UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
		UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);

		UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);

		LPApplication.getInstance().switchTitleBar(getActivity(), false);

		if (UserHomeActivity.getInstance().bottomMenuView != null) {
			UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
		}

		getActivity().supportInvalidateOptionsMenu();
	}

	public void setTabIndex(int setTabIndex) {
		this.setTabIndex = setTabIndex;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupActionBar();
	}

}
