package ru.zendavex.manager.see;

import android.util.Log;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

/**
 * Pages through the friend feed. Each page comes from AccountService.loadFriendFeed(page) as
 * {errno, more, data[]}; an entry is {type, time, prof{OtherUser}, meeting{id, type, owner}}.
 * Entries whose user is missing, unreadable or deleted are skipped, except type 17 (my own new
 * meeting), which shows my own avatar.
 */
public class FriendFeedManager implements ILoadingManager {
    private static final String TAG = FriendFeedManager.class.getSimpleName();

    // Maximum number of pages to load
    public static final int MAX_PAGE = 200;

    // Page to load next; the screen sets it to 0 to reload from the top
    public int curPage = 0;
    private int hasMore = 1;

    public void loadFeed(IManagerUsersCallback callback) {
        try {
            LPResponse response = LPApplication.getInstance().getAccountService().loadFriendFeed(curPage);
            if (!response.ok) {
                hasMore = 0;
                callback.onException(response);
                return;
            }

            JSONArray array = response.jsResponse.optJSONArray("data");
            if (array == null) {
                hasMore = 0;
                callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                return;
            }
            hasMore = response.jsResponse.optInt("more");

            List<FriendFeed> feeds = new ArrayList<FriendFeed>();
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                FriendFeed feed = parseFeed(obj);
                if (feed != null) {
                    feeds.add(feed);
                }
            }
            if (feeds.size() == 0) {
                hasMore = 0;
            }
            curPage++;
            callback.onFinish(feeds);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
        }
    }

    /**
     * One entry, or null when it is skipped. Without a meeting, meetingId and character are -1.
     */
    private FriendFeed parseFeed(JSONObject obj) {
        int type = obj.optInt("type");
        OtherUser otherUser = null;
        JSONObject prof = obj.optJSONObject("prof");
        if (prof != null) {
            otherUser = new OtherUser();
            LPResponse result = otherUser.updateUserData(prof);
            if (!result.ok || otherUser.isDeleted()) {
                otherUser = null;
            }
        }
        if (otherUser == null && type != FriendFeed.MEETING_CREATE) {
            return null;
        }

        int meetingId = -1;
        int character = -1;
        boolean isMeetingOwner = false;
        JSONObject meeting = obj.optJSONObject("meeting");
        if (meeting != null) {
            meetingId = meeting.optInt("id", -1);
            character = meeting.optInt("type", -1);
            isMeetingOwner = meeting.optInt("owner") == 1;
        }
        return new FriendFeed(type, obj.optLong("time"), meetingId, character, otherUser, isMeetingOwner);
    }

    @Override
    public boolean isNext() {
        return hasMore == 1 && curPage < MAX_PAGE;
    }

    @Override
    public void nextPage(IManagerUsersCallback callback) {
        if (!isNext()) {
            callback.onFinish(null);
        } else {
            loadFeed(callback);
        }
    }
}
