/*
 * Shows the chat contact list in two tabs, all conversations and unread ones. Each tab is a
 * ListView inside a SwipeRefreshLayout, fed by an endless MessagesAdapter that wraps a
 * ChatUsersListAdapter and pages through a ChatUsersListManager. Tab rows live in
 * LPApplication.chatUsersListMap, keyed by manager code (0 for all, 2 for new), so they outlive
 * the fragment and are also edited by openChat, removeUser and refreshAll. resetData restarts a
 * tab from its first page: it runs cacheInBackground on a pool thread, then appendCachedData on
 * the UI thread. Tab switches, pull to refresh, back navigation and later resumes all reach it,
 * and setEmptyStub toggles the empty-list plug after each step. A random user from a separate
 * search backs the new-chat button, and a hidden menu icon opens a developer screen after rapid
 * taps.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;
import com.commonsware.cwac.endless.LPEndlessAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.adapter.ChatUsersListAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.chat.ChatUsersListManager;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.view.FlingTouchInterceptView;

public class MessagesFragment extends BaseFragment {
    /**
     * MODE_OPEN_CHAT together with a non-null otherUser makes onCreateView open that chat at once
     * instead of only showing the list; the mode is restored from saved state.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_OPEN_CHAT = 1;
    FlingTouchInterceptView interceptTouchView;
    /**
     * Serves as both the item id and the order of the invisible menu item that counts
     * developer-menu taps.
     */
    public static final int MENU_DV = 1;
    private static final String TAG = "MessagesFragment";
    private MessagesAdapter mEndlessAdapter;
    private MessagesAdapter mEndlessAdapterNew;
    private TabHost tabs;
    private ChatUsersListAdapter mAdapter;
    private ChatUsersListAdapter mAdapterNew;
    private Activity mContext;
    /**
     * mArray and mArrayNew are the item lists of the two wrapped adapters, taken once in
     * onCreateView; refreshAll and removeUserFromLists edit and sort them in place.
     */
    private ArrayList<OtherUser> mArray;
    private ArrayList<OtherUser> mArrayNew;
    /**
     * One slot per tab, indexed by tab number; addTabSpec fills them and both must be set before
     * setSwipeViewVisibility runs.
     */
    private SwipeRefreshLayout[] swipeViewsArray = new SwipeRefreshLayout[2];
    private final int SEARCH_RESULT_NO_MORE_USERS = 0;
    private final int SEARCH_RESULT_HAVE_MORE_USERS = 1;
    private SearchManager searchManager;
    private ArrayList<OtherUser> userList;
    private LPAsyncTask<Void, Void, Integer> loadUsersTask;
    private OtherUser randomUser;
    /**
     * Tap counter state for the hidden developer menu: more than five counted taps open it, and a
     * tap pause of devMenuResetTimeOut milliseconds clears the count.
     */
    private int devMenuLaunchCountTreshold = 5;
    private int devMenuLaunchCount = 0;
    private int devMenuResetTimeOut = 1000;
    private long devMenuLastClickTime = 0;
    public int mode;
    private OtherUser otherUser;
    /**
     * Holds the latest resetData task per adapter, so a new reload for an adapter starts only when
     * none exists or the last one has finished.
     */
    HashMap<MessagesAdapter, LPAsyncTask> reloadDataTaskList = new HashMap<>();

    public MessagesFragment() {
        mode = MODE_NORMAL;
        otherUser = null;
        isRootFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without a parent and kept in the inherited root field, which
        // setEmptyStub and loadUsers later read.
        root = inflater.inflate(R.layout.fragment_messages, null);
        mContext = getActivity();



        // Publishes this root to the activity before recreateMenuIndicator, which then works on
        // the newly inflated view.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        LPApplication.sendGoogleAnalyticsScreenView("Private_messenger_list");

        interceptTouchView = (FlingTouchInterceptView) root.findViewById(R.id.touch_interceptor);

        tabs = (TabHost)root.findViewById(android.R.id.tabhost);
        tabs.setup();
        // Tab 0 uses manager code 0; its wrapped adapter and item list are cached so refreshAll
        // and removeUser can reach them without going through the ListView.
        mEndlessAdapter = addTabSpec(0, "all_messages", R.id.all_messages, R.id.all_messages_container, R.string.str_messages_all, 0, "ContactsAll");
        mAdapter = (ChatUsersListAdapter) mEndlessAdapter.getAdapter();
        mArray = mAdapter.getItems();

        // Tab 1 uses manager code 2; its adapter starts with endless appending off, and each
        // resetData later sets it from manager.isNext().
        mEndlessAdapterNew = addTabSpec(1, "new", R.id.new_messages, R.id.new_messages_container, R.string.str_messages_new, 2, "ContactsUnreaded");
        mAdapterNew = (ChatUsersListAdapter) mEndlessAdapterNew.getAdapter();
        mArrayNew = mAdapterNew.getItems();
        mEndlessAdapterNew.setKeepOnAppending(false);

        // The chat partner is restored from the ORM by row id, so only a user that was saved
        // (non-null getId in onSaveInstanceState) comes back; a missing row leaves otherUser
        // unchanged.
        if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
            OtherUser otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0L));
            if (otherUser != null) {
                otherUser.initORMData();
                this.otherUser = otherUser;
            }
            mode = savedInstanceState.getInt("mode");
        }

        // The tab is chosen before the change listener below is registered, so restoring it does
        // not trigger a reload or analytics event through that listener.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
            tabs.setCurrentTab(savedInstanceState.getInt("selected_tab_index", 0));
        } else {
            tabs.setCurrentTab(0);
        }

        // Настраиваем стиль закладок
        LPApplication.getInstance().setUpTabsStyle(tabs);
        int paddingHorizontalDimen = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
        // Each tab indicator gets small horizontal padding and 10sp title text, so both labels fit
        // side by side.
        for(int i=0; i<tabs.getTabWidget().getChildCount(); i++) {
            tabs.getTabWidget().getChildAt(i).setPadding(paddingHorizontalDimen, 0, paddingHorizontalDimen, 0);
            TextView textView = ((TextView)tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title));
            if (textView != null) { // Возможно кастомное представление, без TextView
                textView.setTextSize(10);
            }
        }

        // On each tab switch the touch-intercept listeners of the old list are dropped, only the
        // new tab's swipe layout is shown, and the new tab is reloaded from its first page.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                LPApplication.getInstance().setUpTabsStyle(tabs);
                interceptTouchView.clearTouchListenerList();

                // Управляем свайпом
                setSwipeViewVisibility();

                setEmptyStub();
                if ("all_messages".equals(tabId)) {
                    resetData(mEndlessAdapter);
                    LPApplication.sendFireBaseEvent("messenger_show", null);
                } else if ("new".equals(tabId)) {
                    resetData(mEndlessAdapterNew);
                    LPApplication.sendFireBaseEvent("messenger_show_new", null);
                }
            }
        });
        // Applies the initial visibility once both swipe layouts exist, since the listener above
        // only runs on later switches.
        setSwipeViewVisibility();

        if (mode == MODE_OPEN_CHAT && otherUser != null) {
            openChat(otherUser);
        } else {
            LPApplication.sendFireBaseEvent("messenger_show", null);
        }


        // Starts the background user search that fills randomUser; until it finishes, the new-chat
        // button does nothing.
        loadUsers();

        root.findViewById(R.id.create_new_chat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (randomUser != null) {
                    openChat(randomUser);
                }
            }
        });

        return root;
    }

    /**
     * Exactly one swipe layout is visible: for current tab 1, slot 0 becomes GONE and slot 1
     * VISIBLE.
     */
    private void setSwipeViewVisibility() {
        for(int i=0; i<swipeViewsArray.length; i++) {
            swipeViewsArray[i].setVisibility(i==tabs.getCurrentTab() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds one tab: adds the TabHost entry, wraps the shared user list for
     * chatUsersListManagerCode in a ChatUsersListAdapter and a MessagesAdapter, wires pull to
     * refresh, and stores the swipe layout in slot viewTabNumber.
     */
    private MessagesAdapter addTabSpec(int viewTabNumber, String tabId, int tabContentResId, int swipeRefreshLayoutResId, int titleResId, int chatUsersListManagerCode, String EVENT_NAME) {


        TabHost.TabSpec tabSpec = tabs.newTabSpec(tabId);
        tabSpec.setContent(tabContentResId);
        tabSpec.setIndicator(getActivity().getString(titleResId));
        tabs.addTab(tabSpec);

        ChatUsersListManager manager = new ChatUsersListManager(chatUsersListManagerCode);

        // The list is created and stored on first use, so the adapter and every later user of the
        // map share the same ArrayList for this code.
        ArrayList<OtherUser> chatUsersList = LPApplication.chatUsersListMap.get(chatUsersListManagerCode);
        if (chatUsersList == null) {
            chatUsersList = new ArrayList<>();
            LPApplication.chatUsersListMap.put(chatUsersListManagerCode, chatUsersList);
        }

        final ListView listView = (ListView) root.findViewById(tabContentResId);
        ChatUsersListAdapter chatUsersListAdapter = new ChatUsersListAdapter(mContext, chatUsersList, this, interceptTouchView);


        final MessagesAdapter contactListAdapterEndless = new MessagesAdapter(getActivity(), chatUsersListAdapter, manager, listView);
        listView.setAdapter(contactListAdapterEndless);

        // Rows already cached in the shared map from an earlier visit trigger an immediate reload,
        // so stale rows are replaced by fresh data.
        if (contactListAdapterEndless.getAdapter().getCount() > 0) {
            resetData(contactListAdapterEndless);
        }

        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(swipeRefreshLayoutResId);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        Log.e(TAG, "about to pull to refresh");

                        // The adapter is read back from the ListView, which is the MessagesAdapter
                        // set just above.
                        MessagesAdapter messagesAdapter = (MessagesAdapter) listView.getAdapter();
                        // Setting -1 takes the list out of row delete mode before it reloads.
                        messagesAdapter.getWrappedAdapter().activeDeleteModePosition = -1;
                        // fromPull makes appendCachedData clear existing rows and views, and makes
                        // getPendingView hide the whole loading row while the swipe spinner is
                        // shown.
                        messagesAdapter.fromPull.set(true);
                        resetData(messagesAdapter);
                    }

                });

        swipeViewsArray[viewTabNumber] = mSwipeRefreshLayout;

        return contactListAdapterEndless;
    }

    /**
     * Opens a chat screen for otherUser and marks that conversation read locally, in the unread
     * counter, in notifications and on the server.
     */
    public void openChat(final OtherUser otherUser) {
        if (mode != MODE_OPEN_CHAT) LPApplication.sendFireBaseEvent("messenger_open", null);

        // A user who is not isStar cannot open a chat the partner does not allow; the popup is
        // shown and nothing else changes.
        if (!LPApplication.getInstance().getAccountService().getUser().isStar && !otherUser.chatIsAllow()) {
            UserHomeActivity.getInstance().showChatIsBlockedPopup(otherUser);
            return;
        }


        CurrentChatFragment currentChat = new CurrentChatFragment();

        currentChat.setOtherUser(otherUser);

        currentChat.setFromContactList(true);
        UserHomeActivity.addFragment(currentChat, "ru.zendavex.ui.CurrentChatFragment", false);
        // Item clicks are turned off while the chat fragment is on top.
        setAllowItemClick(false);

        // The unread notification is tagged with the partner's login and id 1, so only that
        // conversation's notification is removed.
        NotificationManager notifMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Чтобы удалить уведомление о непрочитанном сообщении
        notifMgr.cancel(otherUser.login, 1);
        // Корректируем счётчик непрочитанных сообщений
        UserHomeActivity.newmess = UserHomeActivity.newmess - otherUser.newmessage;

        // After 300 ms every copy of this partner in map lists 0, 1 and 2 gets newmessage set to
        // 0, then both adapters redraw.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i=0; i<3; i++) {
                    // 1. Ставим галочку "Прочитанное" для другого юзера во внутренней памяти в списке всех контактов
                    ArrayList<OtherUser> usersAllContacts = LPApplication.chatUsersListMap.get(i);
                    if (usersAllContacts != null) {
                        for (OtherUser user : usersAllContacts) {
                            if (user.login.equals(otherUser.login)) {
                                user.newmessage = 0;
                            }
                        }
                    }
                }

                // 2. Обновляем список контактов
                mEndlessAdapter.notifyDataSetChanged();
                mEndlessAdapterNew.notifyDataSetChanged();
            }
        }, 300);

        // Ставим галочку "Прочитанное" для другого юзера на сервере
        new LPAsyncTask<Void, Void, Void>(mContext) {
            @Override
            protected void onPreExecute() {
                // Runs without a progress dialog, so marking messages read on the server never
                // blocks the UI.
                this.showDialog = false;
                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... args) {
                LPApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.login);
                return null;
            }

        }.executeInThreadPool();

    }

    /*
        Обновления контактов
     */
    private void resetData(final MessagesAdapter contactListAdapterEndless) {
        Log.e("TEST", "about to update (reset) data " + contactListAdapterEndless);
        // Offset is reset even when a reload is already running, so the running task and any later
        // page load start from the first page.
        contactListAdapterEndless.getManager().offset = 0;
        // we will just restart appending with new set of data
        if (reloadDataTaskList.get(contactListAdapterEndless) == null
                || reloadDataTaskList.get(contactListAdapterEndless).getStatus() == AsyncTask.Status.FINISHED) {

            // The task has no progress dialog and cannot be cancelled; the swipe spinner shows
            // progress instead.
            LPAsyncTask<Object, Void, Boolean> task = new LPAsyncTask<Object, Void, Boolean>(UserHomeActivity.getInstance()) {

                @Override
                protected void onPreExecute() {
                    this.showDialog = false;
                    setCancelable(false);
                    super.onPreExecute();
                    // The ListView's parent must be a SwipeRefreshLayout, since the cast here and
                    // in appendCachedData relies on it; setRefreshing is only called when the
                    // spinner is not already running.
                    if (!((SwipeRefreshLayout) contactListAdapterEndless.getView().getParent()).isRefreshing()) {
                        ((SwipeRefreshLayout) contactListAdapterEndless.getView().getParent()).setRefreshing(true);
                    }
                }

                @Override
                protected Boolean doInBackground(Object... args) {
                    // The background step fills the adapter's data field and returns
                    // manager.isNext(), which decides whether endless paging stays on.
                    return contactListAdapterEndless.cacheInBackground();
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    super.onPostExecute(res);
                    // For example, a first page with more pages to come gives res true, so
                    // scrolling to the end loads the next page; false stops further appending.
                    contactListAdapterEndless.setKeepOnAppending(res);
                    contactListAdapterEndless.appendCachedData();
                    contactListAdapterEndless.cleanUpAppendTask();
                    contactListAdapterEndless.onDataReady();
                }
            };
            // The plug is updated before starting, and the task is stored right after starting so
            // the guard above sees it as running.
            setEmptyStub();
            task.executeInThreadPool();
            reloadDataTaskList.put(contactListAdapterEndless, task);
        }
    }

    /**
     * Applies incoming messages to both tab lists; login is the conversation currently open, whose
     * unread counter is not raised.
     */
    public void refreshAll(ArrayList<ChatMessage> msgs, String login) {
        if (msgs != null) {
            for (ChatMessage msg : msgs) {
                // перебираем присланные сообщения и обновляем ими оба списка
                refreshArray(mArray, msg, login);
                refreshArray(mArrayNew, msg, login);
            }
        }

        // Сортируем массив элементов так, чтобы при обновлении сначала были свежие сообщения, а потом остальные
        Collections.sort(mArray, Collections.reverseOrder());
        Collections.sort(mArrayNew, Collections.reverseOrder());

        // Both adapters redraw after sorting, which also covers the call from removeUserFromLists
        // with null arguments.
        mEndlessAdapter.notifyDataSetChanged();
        mEndlessAdapterNew.notifyDataSetChanged();
    }

    /**
     * Drops fake users from both lists, then re-sorts and redraws them via refreshAll without new
     * messages.
     */
    public void removeUserFromLists() {
        removeUserFromList(mArray);
        removeUserFromList(mArrayNew);
        refreshAll(null, null);
    }

    /**
     * Removes every isFakeUser entry; after each removal the scan restarts from the beginning, so
     * removing during the for-each loop does not go on with a stale iterator.
     */
    private void removeUserFromList(ArrayList<OtherUser> array) {
        for (OtherUser otherUser : array) {
            if (otherUser.isFakeUser) {
                //Избавляемся от ConcurrentModificationException
                array.remove(otherUser);
                removeUserFromList(array);
                break;
            }
        }
    }

    /**
     * Matches entries by login ignoring case; a match gets the new lastMessage, and its newmessage
     * rises by one unless it is the open conversation.
     */
    private int refreshArray(ArrayList<OtherUser> array, ChatMessage msg, String login) {
        int result = 0;
        // перебираем кэш диалогов
        for (int j = 0; j < array.size(); j++) {
            if (array.get(j).login.equalsIgnoreCase(msg.otherUser.login)) {
                // если нашли, то обновляем последнее сообщение
                array.get(j).lastMessage = msg.message;
                // если это не открытый сейчас диалог, то увеличиваем счётчик непрочитанных сообщений
                if (!msg.otherUser.login.equalsIgnoreCase(login)) {
                    array.get(j).newmessage++;
                }
            } else {
                // Counts entries whose login differs from the message sender, so the result is the
                // number of non-matching rows.
                result++;
            }
        }
        return result;
    }

    /*
     * Показываем заглушку, если список текущей вкладки пуст
     */
    private void setEmptyStub() {
        // Does nothing before the view and both adapters exist or when the fragment is detached,
        // because it is reached from tab, reload and adapter callbacks at any time.
        if (root != null && isAdded() && mEndlessAdapter != null && mEndlessAdapterNew != null) {
            boolean show = false;
            switch (tabs.getCurrentTab()) {
                case 0:
                    // getCount is taken from the endless wrapper, so a pending loading row counts
                    // as content and keeps the plug hidden.
                    show = mEndlessAdapter.getCount() == 0;
                    break;
                case 1:
                    show = mEndlessAdapterNew.getCount() == 0;
                    break;
            }

            final int visibility = show ? View.VISIBLE : View.GONE;

            // The visibility change is posted to the main looper because this method is also
            // reached from the manager callbacks inside cacheInBackground, which run on a pool
            // thread.
            new Handler(Looper.getMainLooper()).post(
                    () -> root.findViewById(R.id.message_plug).setVisibility(visibility));

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("TEST", "clear onConfigurationChanged");
        // Touch listeners and cached row views are cleared so rows are rebuilt for the new
        // configuration.
        interceptTouchView.clearTouchListenerList();
        mEndlessAdapter.getWrappedAdapter().views.clear();
        mEndlessAdapterNew.getWrappedAdapter().views.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is restyled on every resume, since other fragments change its look.
        setupActionBar();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Перезагружаем данные в onBackEvent только если фрагмент становится видимым
        // Например, если после кнопки Back фрагментов больше не осталось и стал виден этот фрагмент
        if (needUpdateAfterResume) {
            // The first resume only sets the flag; each later resume of a visible fragment reloads
            // the current tab through onBackEvent.
            if (!isHidden()) {
                onBackEvent();
            }
        } else {
            needUpdateAfterResume = true;
        }
    }

    /**
     * Reloads only the selected tab from its first page; the null check skips the reload before
     * onCreateView has built the adapters.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
        setEmptyStub();
        if (mEndlessAdapter != null) {
            switch (tabs.getCurrentTab()) {
                case 0:
                    resetData(mEndlessAdapter);
                    break;
                case 1:
                    resetData(mEndlessAdapterNew);
                    break;
            }
        }
    }

    public void removeUser(OtherUser otherUser) {
        // The login is copied into a local so the background task and the local removals use the
        // same value.
        final String login = new String(otherUser.login);
        new LPAsyncTask<String, Void, String>(null) {
            @Override
            protected String doInBackground(String... params) {
                String login = params[0];
                String dir = params[1];
                // The server move to the del folder runs in the background while local removal
                // below goes ahead without waiting; a failed move only shows a toast.
                if (!LPApplication.getInstance().getAccountService().moveToDir(login, dir).ok) {
                    LPApplication.getInstance().showToast(R.string.err_during_user_delete);
                } else {
                    // Сообщаем об удалении пользователя
                    LPApplication.sendFireBaseEvent("messenger_delete", null);
                }
                return null;
            }

        }.execute(login, "del");

        // Removes the row from both visible adapters right away.
        mAdapter.removeItem(login);
        mAdapterNew.removeItem(login);

        // The shared lists for codes 0, 2 and 3 are cleaned too, so the user does not come back
        // from the cache on a later visit.
        ArrayList<OtherUser> usersAllContacts = LPApplication.chatUsersListMap.get(0);
        removeItemFromMap(usersAllContacts, login);

        ArrayList<OtherUser> usersNewContacts = LPApplication.chatUsersListMap.get(2);
        removeItemFromMap(usersNewContacts, login);

        ArrayList<OtherUser> usersFriendsContacts = LPApplication.chatUsersListMap.get(3);
        removeItemFromMap(usersFriendsContacts, login);

        // Reloads the current tab from the server after the local removal.
        onBackEvent();

    }

    /**
     * Removes only the first entry whose login matches exactly; a null list is ignored.
     */
    public void removeItemFromMap(ArrayList<OtherUser> usersMap, String removeItemLogin) {
        if (usersMap == null) {
            return;
        }

        // Удаляем пользователя
        int userIndex = -1;
        for(int i=0; i<usersMap.size(); i++) {
            if (usersMap.get(i).login.equals(removeItemLogin)) {
                userIndex = i;
                break;
            }
        }
        if (userIndex >= 0) {
            usersMap.remove(userIndex);
        }
    }

    public void setOtherUser(OtherUser otherUser) {
        // Looks up a stored copy by uid; a found copy is used with its ORM data loaded, otherwise
        // the given user is saved first, so onSaveInstanceState can store its row id.
        OtherUser otherUserSaved = new Select().from(OtherUser.class).where("uid = ?", otherUser.uid).executeSingle();
        if (otherUserSaved != null) {
            otherUserSaved.initORMData();
            this.otherUser = otherUserSaved;
        } else {
            // Запоминаем себя в ORM
            otherUser.saveUser();
            this.otherUser = otherUser;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The partner is saved only when it has an ORM id, because restore loads it back by that
        // id.
        if (otherUser != null && otherUser.getId() != null) {
            outState.putLong("other_user_id", otherUser.getId());
        }
        outState.putInt("mode", mode);
        if (tabs != null) {
            outState.putInt("selected_tab_index", tabs.getCurrentTab());
        }
    }


    @Override
    public String getActionBarTitle() {
        // getString needs an attached activity, so a detached fragment gives a null title.
        if (getActivity() != null) {
            return getString(R.string.str_messages);
        }
        return null;
    }

    ;


    /*
     * Настраиваем Actionbar
     */
    private void setupActionBar() {
        // Отображение
        UserHomeActivity.getInstance().getSupportActionBar().show();
        // Параметры заголовка
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Цвет фона заголовка
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Прячем основной тулбар
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        //Меняем цвет statusbar
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        //Возвращаем видимость нижней вкладки
        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            // The bottom menu is shown again, since other screens hide it.
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
        }
        // Invalidating the options menu makes onCreateOptionsMenu run again and re-add the hidden
        // tap target.
        getActivity().supportInvalidateOptionsMenu();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The hidden item is only added while the navigation drawer is closed.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
            // Невидимая кнопка, нажатия на которую открывают меню разработчика
            menu.add(0, MENU_DV, MENU_DV, LPApplication.getInstance().getString(R.string.str_geo_chat_create_chat_title)).setIcon(R.drawable.geo_chat_add_chat_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Alpha 0 makes the icon invisible while the item stays enabled and clickable.
            menu.findItem(MENU_DV).getIcon().setAlpha(0);
            menu.findItem(MENU_DV).setEnabled(true);

            // Tinting reads the menu's first item, which assumes the hidden item is at index 0.
            DrawableCompat.setTint(menu.getItem(0).getIcon(), LPApplication.getInstance().getUserTypeColor());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps on the hidden item feed the developer-menu counter; other items are left to other
        // handlers.
        if (item.getItemId() == MENU_DV) {
            onDmClick();
            return true;
        }
        return false;
    }

    /**
     * Counts taps on the hidden item; the count is cleared by the else branch or by the delayed
     * runnable below.
     */
    private void onDmClick() {
        // Проверка на обнуление счетчика
        if (devMenuLastClickTime < System.currentTimeMillis() + devMenuResetTimeOut) {

            devMenuLaunchCount++;
            // With a threshold of 5, the sixth counted tap opens the developer fragment and sets
            // the count back to 0.
            if (devMenuLaunchCount > devMenuLaunchCountTreshold) {
                // Включаем деверское меню
                DevMenuFragment devMenuFragment = new DevMenuFragment();
                //Запрет кликов
                devMenuFragment.setAllowItemClick(false);
                //Добавить в бэкстэк
                UserHomeActivity.addFragment(devMenuFragment, DevMenuFragment.class.getName(), false);
                //Обнуляем счетчик
                devMenuLaunchCount = 0;
            }
        } else {
            // Если нажалось после паузы, обнуляем счетчик
            devMenuLaunchCount = 0;
        }

        // The click time is stored after the check, so the next tap compares against this one.
        devMenuLastClickTime = System.currentTimeMillis();
        // Обнуляем счетчик с задержкой, если за это время не было новых нажатий
        new Handler().postDelayed(new Runnable() {
            // The runnable keeps the count as it was when posted; if no tap raised it within
            // devMenuResetTimeOut, the count is cleared.
            int devMenuLaunchCountSave = devMenuLaunchCount;

            @Override
            public void run() {
                if (devMenuLaunchCountSave >= devMenuLaunchCount) {
                    devMenuLaunchCount = 0;
                }
            }
        }, devMenuResetTimeOut);

    }

    /**
     * Метод используется для первоначальной загрузки Users из searchManager'а (users в свою очередь используется для случайного выбора из них пользователя вместе с аватаркой)
     */
    private void loadUsers(String... params) {
        // A new search manager in mode 1 and an empty userList are created on every call, even
        // when a search is still running.
        searchManager = new SearchManager(LPApplication.getInstance().getAccountService().getUser());
        searchManager.setMode(1);
        userList = new ArrayList<OtherUser>();

        // Добавляем условие в if, чтобы не начинался новый поиск, если старый еще не закончен
        if (loadUsersTask == null
                || (loadUsersTask != null && (loadUsersTask.getStatus() != AsyncTask.Status.RUNNING && loadUsersTask.getStatus() != AsyncTask.Status.PENDING))) {

            // A new search starts only when no earlier task is pending or running.
            loadUsersTask = new LPAsyncTask<Void, Void, Integer>(null) {
                int searchResult = SEARCH_RESULT_NO_MORE_USERS;

                @Override
                protected Integer doInBackground(Void... args) {

                    searchManager.searchUsers(new IManagerUsersCallback() {
                        @Override
                        public int onFinish(List managedUsersList) {
                            // A null page adds nothing and reports zero users, leaving
                            // searchResult at NO_MORE_USERS.
                            if (managedUsersList == null) {
                                return 0;
                            }
                            // Each non-null page is appended to userList and marks that users were
                            // found.
                            addData(managedUsersList);
                            searchResult = SEARCH_RESULT_HAVE_MORE_USERS;
                            return managedUsersList.size();
                        }

                        @Override
                        public void onException(LPResponse res) {
                        }
                    }, params);
                    return searchResult;
                }

                @Override
                protected void onPostExecute(Integer res) {
                    super.onPostExecute(res);

                    // Picks one user uniformly from all found users, e.g. index 0 to 19 for 20
                    // results, and draws that user's avatar as a 120dp circle; an empty result
                    // leaves randomUser unchanged.
                    if (!userList.isEmpty()) {
                        Random rand = new Random();
                        randomUser = userList.get(rand.nextInt(userList.size()));

                        // Отрисовываем аватар
                        ImageView otherUserAvatarImageView = (ImageView) root.findViewById(R.id.other_user_avatar);
                        if (randomUser != null) {
                            int widthPx = LPApplication.getInstance().convertDPtoPX(120), heightPx = widthPx;
                            ImageLoaderHelper.getInstance().setCircleMozaicAvatar(randomUser, otherUserAvatarImageView, true, widthPx, heightPx, null, true, 300, R.drawable.stub_default_user_male, 5, null, null);
                        }
                    }
                }

                ;

            };
            loadUsersTask.executeInThreadPool();
        }
    }

    ;

    /**
     * Метод для добавления заранее найденных пользователей (используется только в loadUsers())
     */
    public int addData(Collection<? extends OtherUser> managedMessagesList) {
        // Appends the found users to userList and returns the new total size.
        userList.addAll(managedMessagesList);
        return userList.size();
    }

    ;

    /**
     * Endless wrapper around a ChatUsersListAdapter: cacheInBackground fetches a page into data,
     * and appendCachedData merges it into the wrapped rows on the UI thread.
     */
    public class MessagesAdapter extends LPEndlessAdapter {
        /**
         * Holds the most recent page from the manager; a null page keeps the previous contents.
         */
        private List<OtherUser> data = new ArrayList<OtherUser>();
        /**
         * True when the page being loaded started at offset 0, which makes appendCachedData
         * replace rows instead of adding to them.
         */
        private AtomicBoolean is1stPage = new AtomicBoolean(true);
        private ChatUsersListManager manager;
        private ListView view;

        public MessagesAdapter(Context context, ListAdapter wrapped, ChatUsersListManager manager, ListView view) {
            // R.layout.list_loading is the pending row, with the two layers that getPendingView
            // switches between.
            super(context, wrapped, R.layout.list_loading);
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
        public ChatUsersListAdapter getWrappedAdapter() {
            return (ChatUsersListAdapter) super.getWrappedAdapter();
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = super.getPendingView(parent);
            if (row != null) { // this codeblock handles custom pending view, that has 2 layers (our pending view has two layers)
                View root = row.findViewById(R.id.loading_round);
                // During a pull or a top load the whole pending row is hidden so only the swipe
                // spinner shows; otherwise only the loading_round layer is hidden.
                if (fromPull.get() || getFromTop()) {
                    row.setVisibility(View.GONE);
                } else {
                    root.setVisibility(View.GONE);
                }
            }
            return (row);
        }

        /**
         * Marks that a load is running; getPendingView reads this through getFromTop.
         */
        @Override
        public void prepareAppendTask() {
            // set the flag to indicate that a task is in process
            setFromTop(true);
        }

        /**
         * Clears the flag set in prepareAppendTask, so the next load at the list end shows its
         * pending row normally.
         */
        @Override
        protected void cleanUpAppendTask() {
            // reset the flag, so next call of append will work properly
            setFromTop(false);
            is1stCall.get();
        }

        @Override
        public boolean cacheInBackground() {
            getWrappedAdapter().getCount();
            // Zero offset is set by resetData, so a reload is treated as a first page.
            is1stPage.set(manager.offset == 0);
            manager.loadUsers(new IManagerUsersCallback() {

                @Override
                public int onFinish(List managedUsersList) {
                    // The manager callbacks replace data with the new page, and both success and
                    // error refresh the plug.
                    if (managedUsersList != null) {
                        data = managedUsersList;
                    }
                    setEmptyStub();
                    return data.size();
                }

                @Override
                public void onException(LPResponse res) {
                    setEmptyStub();
                    Log.e("TEST", "loadContacts error: " + res.strErr);
                }

            });
            // Returning isNext lets the endless base class and resetData decide whether more pages
            // may be appended.
            return manager.isNext();
        }

        @Override
        public void appendCachedData() {

            // While no data has arrived, an empty first result only stops the spinner, shows the
            // empty-list plug (the pending row no longer counts) and returns.
            // is1stCall stays true, so the next non-empty result still counts as the first one.
            if (is1stCall.get()) {
                // An empty first result leaves rows untouched, clears the pull flag and stops the
                // spinner.
                if (data.size() == 0) {
                    if (fromPull.get()) {
                        // полностью скрыть всё
                        fromPull.set(false);
                    }
                    ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);
                    setEmptyStub();
                    return;
                }
                // Once a non-empty result arrives, later empty pages no longer take the early
                // return.
                is1stCall.set(false);
            }

            // если происходит самое первое обращение... или обновление данных путем pull to refresh.
            if (is1stPage.get() || fromPull.get()) {
                // A first page or a pull drops old rows and cached row views, so the new page
                // replaces them instead of being added after them.
                getWrappedAdapter().getItems().clear();
                getWrappedAdapter().views.clear();
            }

            if (data.size() > 0) {
                // ChatUsersListAdapter.addData replaces the rows, so a later page goes in together
                // with the rows already shown.
                ArrayList<OtherUser> rows = new ArrayList<OtherUser>(getWrappedAdapter().getItems());
                rows.addAll(data);
                getWrappedAdapter().addData(rows);

                // Добавляем "заглушку"-заголовок в случае пустого списка
                setEmptyStub();

                Bundle b = new Bundle();
                b.putInt("chat_number", b.size());
                LPApplication.sendFireBaseEvent("Personal_message_Open_contact_list", b);
                b.clear();
            }

            // The pull flag is cleared after each append and the spinner is stopped, whether or
            // not the page had rows.
            if (fromPull.get()) {
                fromPull.set(false);
            }
            ((SwipeRefreshLayout) view.getParent()).setRefreshing(false);

            // Добавляем "заглушку"-заголовок в случае пустого списка
            setEmptyStub();
        }
    }

    @Override
    public void cleanUp() {

    }
}
