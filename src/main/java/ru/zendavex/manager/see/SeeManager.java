package ru.zendavex.manager.see;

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

/**
 * Pages through one of the "who sees whom" lists: who viewed my profile, whom I like, who likes
 * me, mutual likes. Each page comes from AccountService.loadSympathy(type, page) as
 * {errno, more, data[]} with an OtherUser per entry; deleted users are skipped.
 */
public class SeeManager implements ILoadingManager {
    private static final String TAG = SeeManager.class.getSimpleName();

    public static final int TYPE_VIEWS = 3;
    public static final int TYPE_I_LIKE = 4;
    public static final int TYPE_LIKED_ME = 5;
    public static final int TYPE_MUTUAL = 6;

    // Maximum number of pages to load
    public static final int MAX_PAGE = 200;

    public Integer type;
    // Page to load next; the screens set it to 0 to reload from the top
    public int curPage = 0;
    private int hasMore = 1;

    public SeeManager(int type) {
        this.type = type;
    }

    /**
     * Loads page curPage and moves curPage on by one when it arrives. An error or an empty page
     * ends the paging.
     */
    public void loadUsers(IManagerUsersCallback callback) {
        try {
            LPResponse response = LPApplication.getInstance().getAccountService().loadSympathy(type, curPage);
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

            List<OtherUser> users = new ArrayList<OtherUser>();
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                OtherUser user = new OtherUser();
                LPResponse result = user.updateUserData(obj);
                if (result.ok && !user.isDeleted()) {
                    users.add(user);
                } else if (!result.ok) {
                    Log.e(TAG, "SeeManager parse user error: " + result.strErr);
                }
            }
            if (users.size() == 0) {
                hasMore = 0;
            }
            curPage++;
            callback.onFinish(users);
        } catch (Exception e) {
            Log.e(TAG, "", e);
            hasMore = 0;
            callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
        }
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
            loadUsers(callback);
        }
    }
}
