/*
 * Shows one geo chat and lets the user write to it. onCreateView resolves the chat, builds a
 * GeoChatMessagesManager and an adapter that share the messages map, wires taps, pull-to-refresh
 * and the send button, and then loads the first page. Each load runs in the background with a
 * callback that gathers the page, and the adapter receives it on the main thread. If nothing
 * arrives, the stored rows are used instead. A sent message is shown at once under a provisional
 * muid and replaced when the server answers. Long polling pushes new messages and avatar changes
 * through addMessage and updateAvatar.
 */
package ru.zendavex.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ru.zendavex.adapter.CurrentGeoChatMessageAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.manager.geochat.GeoChatMessagesManager;
import ru.zendavex.utill.LPAsyncTask;

/**
 * One geo chat, opened from GeoChatFragment. Messages come page by page through
 * GeoChatMessagesManager (the newest first, older ones on pull) and are shown by
 * CurrentGeoChatMessageAdapter; new messages are sent through AccountService. A tap on someone
 * else's message opens the author's card (GeoChatUserProfileFragment).
 */
public class CurrentGeoChatFragment extends BaseFragment {

    private static final String TAG = "CurrentGeoChatFragment";

    /**
     * 0 is the normal chat. 1 shows the bare messages: the adapter drops the row decorations and
     * the photo taps, and this screen hides the input and the author cards.
     */
    public int mode = 0;

    /**
     * Set through setGeoChat before the view is built, otherwise restored or replaced in
     * onCreateView, so it is never null after that.
     */
    private GeoChat geoChat;
    /**
     * Handed to the adapter when it is built; this class never reads it directly.
     */
    private final HashMap<Long, GeoChatMessage> messages = new HashMap<Long, GeoChatMessage>();
    private GeoChatMessagesManager messagesManager;
    private CurrentGeoChatMessageAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private EditText input;
    /**
     * True from the start of loadMessages until its onPostExecute, so a pull made during a load is
     * dropped instead of running a second request.
     */
    private boolean loading = false;

    public void setGeoChat(GeoChat geoChat) {
        this.geoChat = geoChat;
    }

    public GeoChat getGeoChat() {
        return geoChat;
    }

    public View getRootView() {
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // After the process is restored the chat is read back by the id saved below.
        if (geoChat == null && savedInstanceState != null) {
            // executeSingle gives null when no row has that chat_id; the check below then falls
            // back to an empty chat.
            geoChat = new Select().from(GeoChat.class).where("chat_id = ?", savedInstanceState.getLong("chat_id")).executeSingle();
        }
        if (geoChat == null) {
            // An empty chat keeps the rest of the screen free of null checks.
            geoChat = new GeoChat();
        }

        root = inflater.inflate(R.layout.fragment_current_geo_chat, null);
        UserHomeActivity.currentInflatedRoot = root;

        User user = LPApplication.getInstance().getAccountService().getUser();
        messagesManager = new GeoChatMessagesManager(geoChat, null);
        // Ads are enabled only when a user is signed in and has isAdEnabled; with no user this is
        // false.
        adapter = new CurrentGeoChatMessageAdapter(getActivity(), messages, messagesManager, this,
                user != null && user.isAdEnabled, geoChat.deanon);

        listView = (ListView) root.findViewById(R.id.current_geo_chat_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // openAuthorCard filters out a null item, own messages and the other cases that
                // must not open a card.
                openAuthorCard(adapter.getItem(position));
            }
        });

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.current_geo_chat_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull loads the next older page, and first=false keeps the reading position.
                loadMessages(false);
            }
        });

        input = (EditText) root.findViewById(R.id.current_geo_chat_input);
        root.findViewById(R.id.current_geo_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Runs before the first load so bare mode or a ban is reflected as soon as the view
        // appears.
        updateInputSection();

        loadMessages(true);

        return root;
    }

    /**
     * Loads the next page: the newest messages first, then older ones on each pull.
     */
    private void loadMessages(final boolean first) {
        if (loading) {
            return;
        }
        loading = true;
        refreshLayout.setRefreshing(true);

        final List<GeoChatMessage> loaded = new ArrayList<GeoChatMessage>();
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                // The flag is cleared before super.onPreExecute runs, so that call already sees it
                // off.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // A one-element array lets the anonymous callback hand the error back. The
                // callback is called on this thread, so error[0] is final once loadMessages
                // returns.
                final LPResponse[] error = new LPResponse[1];
                messagesManager.loadMessages(new IManagerUsersCallback() {
                    @Override
                    public int onFinish(List list) {
                        // A null list means there was nothing to load, so loaded keeps what it
                        // has.
                        if (list != null) {
                            loaded.addAll(list);
                        }
                        return loaded.size();
                    }

                    @Override
                    public void onException(LPResponse response) {
                        error[0] = response;
                    }
                }, adapter);
                // Null when onException was never called.
                return error[0];
            }

            @Override
            protected void onPostExecute(LPResponse error) {
                super.onPostExecute(error);
                // Reset before the isAdded check, so a screen that is already detached does not
                // stay locked.
                loading = false;
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setRefreshing(false);

                // The fallback applies only when nothing came, an error was reported and the list
                // is still empty, for example on the first open while offline. A failed pull keeps
                // what is already shown.
                if (loaded.isEmpty() && error != null && adapter.getCount() == 0) {
                    // Without the server the messages stored for this chat are shown.
                    loaded.addAll(loadStoredMessages());
                    if (error.strErr != null && error.strErr.length() > 0) {
                        LPApplication.getInstance().showToast(error.strErr.toString());
                    }
                }

                int countBefore = adapter.getCount();
                adapter.addData(loaded);
                adapter.notifyDataSetChanged();
                // The first page scrolls to the newest message; an older page keeps the row that
                // was at the top in place.
                listView.setSelection(first ? adapter.getCount() - 1 : adapter.getCount() - countBefore);
                updateInputSection();
            }
        }.executeInThreadPool();
    }

    private List<GeoChatMessage> loadStoredMessages() {
        // A chat that was never saved has no row id, so it can have no stored messages.
        if (geoChat.getId() == null) {
            return new ArrayList<GeoChatMessage>();
        }
        // Takes at most one page, newest first, and calls initORM on each row before the rows go
        // to the adapter.
        List<GeoChatMessage> stored = new Select().from(GeoChatMessage.class)
                .where("parentGeoChat = ?", geoChat.getId())
                .orderBy("timestamp DESC")
                .limit(GeoChatMessagesManager.LOAD_MESSAGES_PER_PAGE)
                .execute();
        for (GeoChatMessage message : stored) {
            message.initORM();
        }
        return stored;
    }

    /**
     * A new message of this chat, from long polling. The list follows it only when it already
     * showed the newest messages.
     */
    public void addMessage(GeoChatMessage message) {
        // Messages that arrive before onCreateView has built the list are ignored.
        if (adapter == null || listView == null) {
            return;
        }
        // With 30 rows, a last visible index of 28 or 29 follows the new message; 27 or less
        // leaves the scroll where it is.
        boolean atBottom = listView.getLastVisiblePosition() >= adapter.getCount() - 2;
        adapter.addMessage(message);
        if (atBottom) {
            listView.setSelection(adapter.getCount() - 1);
        }
        // The read mark goes to the server on the executor, off the main thread.
        LPApplication.executorService.execute(new Runnable() {
            @Override
            public void run() {
                messagesManager.markAllMsgsRead(null);
            }
        });
    }

    /**
     * A member's chat avatar changed (long polling).
     */
    public void updateAvatar(long uid, String avaurl) {
        if (adapter != null) {
            adapter.updateAvatar(uid, avaurl);
            adapter.notifyDataSetChanged();
        }
    }

    private void sendMessage() {
        final String text = input.getText().toString().trim();
        User user = LPApplication.getInstance().getAccountService().getUser();
        // Text that is empty after trimming, or a missing signed-in user, sends nothing and leaves
        // the input as it is.
        if (text.length() == 0 || user == null) {
            return;
        }
        // The input is cleared right away; a failed send puts the text back.
        input.setText("");

        final GeoChatMessage message = new GeoChatMessage();
        message.type = GeoChatMessage.MESSAGE_TYPE_OUT;
        message.msg = text;
        message.parentGeoChat = geoChat;
        message.user_id = geoChat.user_id;
        message.login = user.login;
        message.userSubscribed = geoChat.subscr;
        // timestamp is in seconds, while lastSendingTryTime is in milliseconds.
        message.timestamp = System.currentTimeMillis() / 1000;
        message.lastSendingTryTime = System.currentTimeMillis();
        message.sent = false;
        message.sendInProgress = true;
        // Rows are sorted by muid, so the local key goes after every shown message until the
        // server gives the real one.
        long lastMuid = 0;
        for (GeoChatMessage shown : adapter.getData()) {
            lastMuid = Math.max(lastMuid, shown.muid);
        }
        // If the highest shown muid is 500, localMuid falls between 501 and 1000500. The random
        // part makes two unsent messages unlikely to share a key. The product stays below 1000000,
        // so the int cast cannot overflow.
        final long localMuid = lastMuid + 1 + (int) (Math.random() * 1000000);
        message.muid = localMuid;

        // The message appears before the request, marked as in progress.
        adapter.addData(Collections.singletonList(message));
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);

        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().sendGeoChatMessage(geoChat.chat_id, message);
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // The provisional row is removed in both outcomes, before anything else changes.
                adapter.removeItem(localMuid);
                message.sendInProgress = false;
                if (result.ok) {
                    // The server's muid and time replace the local ones, and the local values stay
                    // if the answer lacks them. The saved message is then added back under its
                    // final key.
                    message.muid = result.jsResponse.optLong("muid", localMuid);
                    message.timestamp = result.jsResponse.optLong("time", message.timestamp);
                    message.sent = true;
                    message.save();
                    adapter.addMessage(message);
                    return;
                }
                // On failure the row stays removed, and the list is redrawn without it.
                adapter.notifyDataSetChanged();
                // The input belongs to the view, which is only there while the fragment is added.
                if (isAdded()) {
                    // The text comes back so the user can send it again.
                    input.setText(text);
                }
                // Errno 8 starts the "elite" payment request with event=purchase instead of
                // showing an error toast.
                if (result.errno == 8) {
                    ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("event", "purchase"));
                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", params);
                } else if (result.strErr != null && result.strErr.length() > 0) {
                    LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                }
            }
        }.executeInThreadPool();
    }

    private void openAuthorCard(GeoChatMessage message) {
        // Nothing opens for a null row, in bare mode, for own messages, for an author id of 0 or
        // less, or while clicks are blocked.
        if (message == null || mode == 1 || message.isMyMessage() || message.user_id <= 0 || !isAllowItemClick()) {
            return;
        }
        GeoChatUserProfileFragment fragment = new GeoChatUserProfileFragment();
        fragment.setGeoChatMessage(message);
        UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.GeoChatUserProfileFragment", false);
        // Clears the click flag shared by all screens, so a second tap does nothing until a screen
        // resumes.
        setAllowItemClick(false);
    }

    /**
     * A banned user sees a note instead of the input.
     */
    private void updateInputSection() {
        if (root == null) {
            return;
        }
        // The banned note depends only on isBanned, so in bare mode it can show while the input
        // stays hidden.
        boolean canWrite = mode != 1 && !geoChat.isBanned;
        root.findViewById(R.id.current_geo_chat_input_section).setVisibility(canWrite ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.current_geo_chat_banned).setVisibility(geoChat.isBanned ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is set again on resume and in onBackEvent, because the screen above may
        // have changed it.
        setupActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard opened for the input is hidden when the screen leaves.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void cleanUp() {
        if (adapter != null) {
            // A popup menu the adapter opened is closed along with the screen.
            adapter.dismissMenuPopup();
        }
    }

    @Override
    public String getActionBarTitle() {
        // Null keeps the current title while the screen is detached or has no chat.
        if (getActivity() == null || geoChat == null) {
            return null;
        }
        return geoChat.title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (geoChat != null) {
            // onCreateView reads this id back after the process is restored.
            outState.putLong("chat_id", geoChat.chat_id);
        }
    }

    private void setupActionBar() {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            // Without a live UserHomeActivity the bar is left unchanged.
            return;
        }
        activity.getSupportActionBar().show();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        activity.getSupportActionBar().setTitle(getActionBarTitle());
        activity.toolbarChance.setVisibility(View.GONE);
        activity.toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        // The top padding moves the content below the visible action bar, and from API 19 also
        // below the status bar.
        activity.frame.setPadding(0, LPApplication.getInstance().getActionBarHeight()
                + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(activity) : 0), 0, 0);
        LPApplication.switchTitleBar(getActivity(), false);
        if (activity.bottomMenuView != null) {
            activity.bottomMenuView.setVisibility(View.GONE);
        }
        // Rebuilds the menu so it matches this screen.
        activity.supportInvalidateOptionsMenu();
    }
}
