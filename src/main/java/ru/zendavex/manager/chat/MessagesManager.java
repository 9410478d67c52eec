/*
 * Loads the conversation with one `otherUser` from the server, 50 messages per request. It merges
 * each message into the local `ChatMessage` table by `muid` and passes each page to the callback.
 * `loadMessages` runs requests one at a time under `lock`, and `parseMessage` does the parsing,
 * saving and bookkeeping. The shared counters are `more` (server's more flag),
 * `currentMessagesNumber` (messages fetched so far, also the next server offset) and
 * `currentDBOffset` (position of the newest stored message in the fetched sequence). `nextPage`
 * and `isNext` stop paging when the server reports no more or past `TOTAL_MESSAGES_NUMBER`
 * messages.
 */
package ru.zendavex.manager.chat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;
import ru.zendavex.utill.LPAsyncTask;

public class MessagesManager implements ILoadingManager {
	private static final String TAG = MessagesManager.class.getSimpleName();
	private OtherUser otherUser;
	public static final int LOAD_MESSAGES_PER_PAGE = 50;

	private static final int TOTAL_MESSAGES_NUMBER = 2500;
	private int more = 1;
	public int currentMessagesNumber;
	/**
	 * Stays -1 until the first page is parsed.
	 */
	public int currentDBOffset = -1;
	private Object lock = new Object();

	IManagerUsersCallback callbackForScroll;

	public MessagesManager(OtherUser otherUser, IManagerUsersCallback callbackForScroll) {
		this.callbackForScroll = callbackForScroll;
		this.otherUser = otherUser;
	}

	public void loadMessages(IManagerUsersCallback callback) {
		// The first call, with no messages loaded yet, always proceeds, even if `setMore(0)` was
		// called.
		if (!isNext() && currentMessagesNumber > 0) {
			return;
		}
		synchronized (lock) {
			Log.e(TAG, "---about to load messages starting from "+currentMessagesNumber);
			try {
				LPResponse response = LPApplication.getInstance().getAccountService().loadMessages(otherUser.login, currentMessagesNumber, LOAD_MESSAGES_PER_PAGE);
				parseMessage(response.strServerResponse, callback);
			} catch (Exception e) {
				Log.e(TAG, "", e);
				callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
			}
		}
	}

	private void parseMessage(String strMess, IManagerUsersCallback callback) {
		try {
			JSONObject jsObj = new JSONObject(strMess);
			int errno = jsObj.optInt("errno");
			if (errno != 0) {
				String error = jsObj.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
				callback.onException(new LPResponse(errno, error, strMess));
				more = 0;
				return;
			}
			// Either `messages` or `mess` is accepted as the array key.
			JSONArray array = jsObj.optJSONArray("messages");
			if (array == null) {
				array = jsObj.optJSONArray("mess");
				if (array == null) {
					callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed),
							strMess));
					more = 0;
					return;
				}
			}
			// `has_more` takes precedence, with `more` as fallback; if both are absent, paging
			// stops.
			more = jsObj.optInt("has_more", jsObj.optInt("more", 0));
			// This is the newest stored message for this user, read before this page is saved, so
			// it marks where already-known history begins.
			ChatMessage firstInDb = new Select().from(ChatMessage.class).where("otherUser = ?", otherUser.getId()).limit(1).orderBy("timestamp DESC").executeSingle();
			List<ChatMessage> messages = new ArrayList<ChatMessage>();
			boolean foundFirstInDb = false;

			if (array != null) {
				// Walks the array from last to first, so `messages` holds the page in reverse of
				// server order.
				for (int i = array.length() - 1; i >= 0; i--) {
					// Reusing the row with the same `muid` keeps repeated loads from creating
					// duplicates; a message without `muid` is looked up as -1.
					ChatMessage msg = new Select().from(ChatMessage.class).where("muid = ?", array.getJSONObject(i).optLong("muid", -1)).executeSingle();
					if (msg == null) {
						msg = new ChatMessage();
						msg.otherUser = otherUser;
					}

					msg.sent = true;
					msg.initMessage(array.getJSONObject(i));
					if (firstInDb != null && msg.muid == firstInDb.muid) {
						// Counts server messages up to and including the match: with 50 already
						// loaded and a match at i = 9, `currentDBOffset` becomes 60.
						currentDBOffset = currentMessagesNumber + i+1;
						foundFirstInDb = true;
						Log.w("TEST", "getWrappedAdapter: currentDBOffset = " + currentDBOffset);
					}
					msg.save();
					messages.add(msg);
				}
			}
			if (messages.size() == 0) {
				more = 0;
			}
			// Fake users are never marked as read on the server.
			if(!otherUser.isFakeUser) {
				// mark messages as read only while the newest messages are being loaded
				if(currentMessagesNumber <= LOAD_MESSAGES_PER_PAGE) {
					markAllMessagesAsReaded(null);
				}
			}

			// The scroll callback fires before the counters advance and before the main callback
			// gets the page.
			if (callbackForScroll != null) {
				callbackForScroll.onFinish(null);
			}
			currentMessagesNumber += messages.size();
			// With no match, the whole fetched sequence counts as preceding the stored history.
			if (!foundFirstInDb) {
				currentDBOffset = currentMessagesNumber;
			}
			callback.onFinish(messages);
		} catch (Exception e) {
			Log.e(TAG, "", e);
			callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), strMess));
		}
	}

	public void markAllMessagesAsReaded(final IManagerUsersCallback callback) {
		// Marking as read runs on a pool thread, with `showDialog` cleared before the base
		// `onPreExecute` runs.
		new LPAsyncTask<Void, Void, Void>(LPApplication.getInstance()) {
			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
				LPApplication.getInstance().getAccountService().markAllMessagesAsReaded(otherUser.login);
				// The optional callback is invoked on that background thread, not on the caller's.
				if (callback != null) {
					callback.onFinish(null);
				}
				return null;
			}
		}.executeInThreadPool();
	}

	@Override
	public boolean isNext() {
		Log.e(TAG, "about to load messages isNext "+(more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER));
		// The bound is checked before loading, so 2500 loaded still allows one more page of up to
		// 50.
		return (more == 1 && currentMessagesNumber <= TOTAL_MESSAGES_NUMBER);
	}

	@Override
	public void nextPage(final IManagerUsersCallback callback) {
		if (!isNext()) {
			callback.onFinish(null);
		} else {
			loadMessages(callback);
		}
	}

	/**
	 * Lets callers stop paging (0) or allow it again (1) without a load.
	 */
	public void setMore(int more) {
		this.more = more;
	}

}
