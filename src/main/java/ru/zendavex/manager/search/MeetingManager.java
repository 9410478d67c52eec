/*
 * Loads one page of meeting offers for the current user, reusing the search settings held in the
 * inherited SearchManager fields. Each entry becomes an OtherUser with its meeting type, form and
 * id attached. Each call sends the current page, then advances it and updates hasMore from the
 * reply. It also queues an avatar download for every user it accepts. Paging through nextPage and
 * isNext is inherited, so those calls reach this searchUsers.
 */
package ru.zendavex.manager.search;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.manager.ILoadingManager;
import ru.zendavex.manager.IManagerUsersCallback;

public class MeetingManager extends SearchManager implements ILoadingManager {
    private static final String TAG = "MeetingManager";

    public MeetingManager(User user) {
        super(user);
    }

    @Override
    public void searchUsers(IManagerUsersCallback callback, String... params) {
        // This path calls the callback without a null check, so the callback must be non-null when
        // there is no user.
        if (mUser == null) {
            callback.onFinish(null);
            return;
        }

        ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("", String.valueOf(page)));
        p.add(new BasicNameValuePair("", String.valueOf(mUser.sexId)));
        p.add(new BasicNameValuePair("spol", String.valueOf(spol)));

        // The page counter advances before the request. A failed request still uses up a page:
        // page 0 is sent, the field becomes 1, and the next call sends 1.
        page ++;

        p.add(new BasicNameValuePair("bage", String.valueOf(startAge)));
        p.add(new BasicNameValuePair("tage", String.valueOf(endAge)));

        // The location flag is read from shared preferences on every call, keyed by login. The
        // country, region and city fields are not reread here.
        locationDefined = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE).getBoolean(mUser.login + "_location_defined", false);

        if (locationDefined) {
            // When the flag is set, all three ids are always sent, with 0 replacing 0 or -1. For
            // example, region -1 is sent as region=0.
            if (country != 0 && country != -1) {
                p.add(new BasicNameValuePair("country", String.valueOf(country)));
            } else {
                p.add(new BasicNameValuePair("country", String.valueOf(0)));
            }

            if (region != 0 && region != -1) {
                p.add(new BasicNameValuePair("region", String.valueOf(region)));
            } else {
                p.add(new BasicNameValuePair("region", String.valueOf(0)));
            }

            if (city != 0 && city != -1) {
                p.add(new BasicNameValuePair("city", String.valueOf(city)));
            } else {
                p.add(new BasicNameValuePair("city", String.valueOf(0)));
            }
        }

        if (showNearMe) {
            p.add(new BasicNameValuePair("gmap", "1"));
        }

        // The meeting parameter is always present: meetingType when hasMeeting is set, otherwise
        // 0.
        if (hasMeeting) {
            p.add(new BasicNameValuePair("meeting", String.valueOf(meetingType)));
        } else {
            p.add(new BasicNameValuePair("meeting", String.valueOf(0)));
        }

        if (purpose > 0) {
            p.add(new BasicNameValuePair("purp", String.valueOf(purpose)));
        }

        p.add(new BasicNameValuePair("foto", "1"));

        LPResponse response;


        response = LPApplication.getInstance().getAccountService().loadMeetingList(p);

        if (!response.ok) {
            if (callback != null) {
                callback.onException(response);
            }
            return;
        }

        // ищем признак, остались ли есще юзеры на сервере
        hasMore = response.jsResponse.optInt("more");

        // развернуть массив с юзерами
        JSONArray dataArray = response.jsResponse.optJSONArray("data");

        // A reply without a data array is treated as an empty successful page, not an error.
        if (dataArray == null) {
            if (callback != null) {
                callback.onFinish(new ArrayList());
            }
            return;
        }

        int feedCount = dataArray.length();

        ArrayList list = new ArrayList();
        // перебирать массив с юзерами
        for (int i = 0; i < feedCount; i++) {
            JSONObject objDescription = dataArray.optJSONObject(i);

            if (objDescription == null) {
                // не интересно.
                continue;
            }

            // Missing values default to type 0, form 0 and id -1.
            int meetingType = objDescription.optInt("type", 0);
            int form = objDescription.optInt("form", 0);
            int meetingId = objDescription.optInt("", -1);
            JSONObject userDescription = objDescription.optJSONObject("prof");

            if (userDescription == null) {
                // не интересно.
                continue;
            }

            OtherUser otherUser = new OtherUser();
            LPResponse result = otherUser.updateUserData(userDescription);

            if (result.ok) {
                // The type is clamped: negative values become 0, values above 5 become 4, and 0 to
                // 5 are kept. For example, 7 becomes 4 and 5 stays 5.
                if (meetingType < 0) {
                    otherUser.meetingType = 0;
                } else if (meetingType > 5) {
                    // слишком большие значения типа сводим к 4
                    otherUser.meetingType = 4;
                } else {
                    otherUser.meetingType = meetingType;
                }

                otherUser.form = form;
                otherUser.meetingId = meetingId;

                list.add(otherUser);

                String url = otherUser.avatarURL;
                // The size part is built by joining cellWidth to itself, so 120 gives "120120".
                // replaceFromEnd puts the result from getUrl in place of "@".
                url = LPApplication.replaceFromEnd(url, "@", ImageLoaderHelper.getUrl(otherUser.uid, cellWidth + "" + cellWidth + ""));
                // выставляем запросы в кеш на загрузку аватар.
                ImageLoaderHelper.getInstance().loadAndDisplayImage(url, null, 0, true, 0, null, null, 5, 0, 0);
            } else {
                // An entry that fails to parse is logged and dropped; the rest of the page
                // continues.
                Log.e(TAG, "SearchManager parse user error: " + result.strErr);
            }
        }

        // An empty result forces hasMore to 0, even if the server reported more. This also happens
        // when every entry was skipped, and it stops further paging.
        if (list.size() == 0) {
            this.hasMore = 0;
        }

        if (callback != null) {
            // The list holds only OtherUser objects that parsed successfully and had a prof block.
            callback.onFinish(list);
        }
    }
}
