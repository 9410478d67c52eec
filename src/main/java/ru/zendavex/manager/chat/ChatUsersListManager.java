/*
 * Pages through the account's contacts of one category, chosen by the type passed to the
 * constructor (the `TYPE_*` values), `LIMIT_CONTACTS` users per request. `loadUsers` fetches from
 * the current offset, turns the JSON `user` array into `OtherUser` objects and advances `offset`
 * by their count. It then passes the list to the callback; any error goes to `onException` instead
 * and stops further paging. `nextPage` calls `loadUsers` only while `isNext` holds and otherwise
 * reports `onFinish(null)`. The request is made on the calling thread.
 */
package ru.zendavex.manager.chat;

import android.util.Log;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class ChatUsersListManager implements ILoadingManager {
	private int chatUsersManagerType;
	public static final int TYPE_ALL = 0;
	public static final int TYPE_ONLINE = 1;
	public static final int TYPE_NEW_MESSAGE = 2;
	public static final int TYPE_FAVORITES = 3;
	public static final int TYPE_BLOCKED = 5;

	private static final String TAG = ChatUsersListManager.class.getSimpleName();
	/**
	 * 1 while the server reports more contacts; every error path and every empty page set it to 0.
	 */
	private int hasMore = 1;
	public int offset = 0;
    public static final int LIMIT_CONTACTS = 8;
	private static final int MAX_CONTACTS = 300;

	public ChatUsersListManager(int type) {
		chatUsersManagerType = type;
	}

	public void loadUsers(IManagerUsersCallback callback) {
		try {
			LPResponse response = LPApplication.getInstance().getAccountService().loadContacts(chatUsersManagerType, offset, LIMIT_CONTACTS);
			JSONObject jsObj = new JSONObject(response.strServerResponse);
			int errno = jsObj.optInt("errno");

			JSONArray array = jsObj.optJSONArray("user");
			// A missing `errno` reads as 0, so success requires only the `user` array.
			if (errno == 0 && array != null) {
				hasMore = jsObj.optInt("has_more");

				List<OtherUser> users = new ArrayList<OtherUser>();
				int len = array.length();
				for (int i = 0; i < len; i++) {
					OtherUser user = new OtherUser();
					user.updateUserData(array.getJSONObject(i));
					users.add(user);
					// Anonymous users are stored locally as soon as they are parsed.
					if (user.isAnonymousUser) {
						user.saveUser();
					}
				}
				// An empty page ends paging even if the server sent `has_more` as 1.
				if (users.size() == 0) {
					hasMore = 0;
				}
				offset += users.size();
				Log.v("TEST", "offset:" + offset + " next:" + isNext());
				callback.onFinish(users);
			} else {
				hasMore = 0;
				String error = jsObj.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
				callback.onException(new LPResponse(errno, error, response.strServerResponse));
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
			hasMore = 0;
			callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.str_messages_no), null));
		}
	}

	@Override
	public boolean isNext() {
		// The offset is checked before loading, so one page can pass the cap: offset 296 still
		// allows a page of 8, reaching 304, after which this returns false.
		return (hasMore == 1 && offset <= MAX_CONTACTS);
	}

	@Override
	public void nextPage(final IManagerUsersCallback callback) {
		if (!isNext()) {
			callback.onFinish(null);
		} else {
			loadUsers(callback);
		}
	}
}
