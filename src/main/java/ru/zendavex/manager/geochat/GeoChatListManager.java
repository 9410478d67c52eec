/*
 * Fetches one list of geo chats, chosen by the constructor's type, in a single response. Each chat
 * is created or updated in the local `GeoChat` table by `chat_id`, and a status-filtered subset
 * goes to the callback. The popular type requests the near list from the server and differs only
 * in which statuses it keeps. The response's `may_create` value updates `isAllowToCreateChat`,
 * which callers can read after a load. `isNext` is always false, so `nextPage` only reports
 * `onFinish(null)` and loads happen through `loadChatList` alone.
 */
package ru.zendavex.manager.geochat;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.LPResponse;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class GeoChatListManager implements ILoadingManager {
    private static final String TAG = GeoChatListManager.class.getSimpleName();
    private int hasMore = 1;
    public int offset;
    private int geoChatManagerType;
	private boolean isAllowToCreateChat = true;

    public static final int GEO_CHAT_TYPE_USER_ALREADY_REGISTERED = 1;
    public static final int GEO_CHAT_TYPE_NEAR_LIST = 2;
    public static final int GEO_CHAT_TYPE_POPULAR_LIST = 3;

    public GeoChatListManager(int type) {
        geoChatManagerType = type;
    }

    public void loadChatList(IManagerUsersCallback callback) {
        try {
	        AccountService accountService = LPApplication.getInstance().getAccountService();
	        // The server has no separate popular list; popular is built from the near list with a
	        // different filter below.
	        int type = (geoChatManagerType == GEO_CHAT_TYPE_POPULAR_LIST) ? GEO_CHAT_TYPE_NEAR_LIST : geoChatManagerType;
	        LPResponse response = accountService.loadGeoChatList(type);
            JSONObject jsObj = new JSONObject(response.strServerResponse);
            int errno = jsObj.optInt("errno");

            JSONArray array = jsObj.optJSONArray("chats");
            if (errno == 0 && array != null) {
                hasMore = 0; // the whole list comes in one response
                List<GeoChat> geoChats = new ArrayList<GeoChat>();
                int len = array.length();
                for (int i = 0; i < len; i++) {

                    // A chat missing `chat_id` is looked up as 0.
                    GeoChat geoChat = new Select().from(GeoChat.class).where("chat_id = ?", array.getJSONObject(i).optLong("chat_id", 0)).executeSingle();
                    if (geoChat == null) {
                        geoChat = new GeoChat();
                    }
                    // The stored status is captured before `initGeoChat` overwrites it from JSON.
                    int status = geoChat.status;
                    // For the near list, the stored `avaurl` survives the update, discarding any
                    // value in the JSON.
                    if (geoChatManagerType == GEO_CHAT_TYPE_NEAR_LIST) {
                        String avaUrl = new String(geoChat.avaurl);
                        geoChat.initGeoChat(array.getJSONObject(i));
                        geoChat.avaurl = avaUrl;
                    } else {
                        geoChat.initGeoChat(array.getJSONObject(i));
                    }

                    if (geoChatManagerType == GEO_CHAT_TYPE_USER_ALREADY_REGISTERED) {
                        geoChat.status = status; // keep status as it was set in DB
                    }

                    // Every chat is saved, including those filtered out of the returned list.
                    geoChat.save();
                    // Registered chats are returned unfiltered. Popular drops statuses 1 and 3,
                    // and near keeps only 1, 2, 3, 6 and 7, so for example a status-2 chat appears
                    // in both.
                    if(geoChatManagerType != GEO_CHAT_TYPE_NEAR_LIST && geoChatManagerType != GEO_CHAT_TYPE_POPULAR_LIST) {
                        geoChats.add(geoChat);
                    } else {
                        if(geoChatManagerType == GEO_CHAT_TYPE_POPULAR_LIST) {
                            if(geoChat.status != 1 && geoChat.status != 3) {
                                geoChats.add(geoChat);
                            }
                        } else {
                            if(geoChat.status == 6 || geoChat.status == 1 || geoChat.status == 2
                                    || geoChat.status == 3 || geoChat.status == 3
                                    || geoChat.status == 7) {
                                geoChats.add(geoChat);
                            }
                        }
                    }
                }
	            // When `may_create` is absent, the previous value is kept; it starts as true.
	            isAllowToCreateChat = (jsObj.optInt("may_create", isAllowToCreateChat ? 1 : 0) == 1);
                callback.onFinish(geoChats);
            } else {
                hasMore = 0;
                String error = jsObj.optString("error", LPApplication.getInstance().getString(R.string.err_internet_failed));
                callback.onException(new LPResponse(errno, error, response.strServerResponse));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            // Parse or network exceptions report `str_messages_no` rather than the server's error
            // text.
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.str_messages_no), null));
        }
    }

    @Override
    public boolean isNext() {
        return false; // returns data without pagination
    }

    @Override
    public void nextPage(final IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadChatList(callback);
        }
    }

	/**
	 * Reflects the last successful `loadChatList`; before any load it is true.
	 */
	public boolean isAllowToCreateChat() {
		return isAllowToCreateChat;
	}

    public int getGeoChatManagerType() {
        return geoChatManagerType;
    }
}
