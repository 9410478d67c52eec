/*
 * Looks up location suggestions for a typed name through the account service and turns the JSON
 * reply into Location objects. A caller first sets the text with setNameSuggestion, then calls
 * getLocationList. That method returns the parsed list and also reports it, or any error, to an
 * optional callback. The filter type given at construction is sent with every request.
 */
package ru.zendavex.manager.location;

import android.util.Log;

import com.chance.dating.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;
import ru.zendavex.manager.IManagerLocationCallback;

public class LocationManager {
    // Текст для логов
    private static final String TAG = "LocationManager";

    // Тип фильтрации (используется при загрузке локации)
    public static final int TYPE_FILTER_ANY = 9;
    public static final int TYPE_FILTER_CITY = 5;

    // Тип фильтра для запроса локаций
    private int filterType = TYPE_FILTER_ANY;

    // Значение для отправки на сервер. Оно запрашивает список стран, регионов либо городов;
    private String nameSuggestion = "";

    /**
     * Any int is accepted; it is not checked against the two constants.
     */
    public LocationManager (int filterType) {
        this.filterType = filterType;
    }

    /**
     * The service call blocks until it returns. The returned list is the same object passed to
     * onFinish. When an error is reported, the list is empty or holds only the entries parsed
     * before the failure.
     */
    public ArrayList<Location> getLocationList(IManagerLocationCallback callback) {
        // список найденных локаций
        ArrayList<Location> list = new ArrayList<>();

        try {
            // Text shorter than three characters, such as "ab", returns an empty list with no
            // request and no callback. A null text throws here and ends in the catch below.
            if (nameSuggestion.length() < 3) {
                // даже не предполагаем обращаться к серверу
                return list;
            }

            LPResponse respCheckAction = LPApplication.getInstance().getAccountService().loadLocation(filterType, nameSuggestion);

            // The raw reply text is parsed directly. A malformed or null body throws and is
            // reported through the catch block.
            JSONObject js = new JSONObject(respCheckAction.strServerResponse);
            int errno = js.optInt("errno");
            // A non-zero errno is forwarded together with the server's error text and the raw
            // body.
            if (errno != 0) {
                if (callback != null) {
                    callback.onException(new LPResponse(errno, respCheckAction.strErr, respCheckAction.strServerResponse));
                }
                return list;
            }

            JSONArray dataArray = js.optJSONArray("");

            if (dataArray != null) {
                int feedCount = dataArray.length();
                for (int i = 0; i < feedCount; i++) {
                    // getJSONObject throws on a non-object element, which stops the loop midway.
                    JSONObject objDescription = dataArray.getJSONObject(i);
                    Location location = new Location(objDescription);
                    list.add(location);
                }
                // уведомить
                if (callback != null) {
                    callback.onFinish(list);
                }
            } else {
                // в ответе нет данных
                if (callback != null) {
                    // A reply with no array counts as a failure with code -1 and the generic
                    // network message.
                    callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), respCheckAction.strServerResponse));
                }
            }
        } catch (Exception ex) {
            // The exception itself is only logged; the callback gets no raw response.
            Log.e(TAG, "", ex);
            if (callback != null) {
                callback.onException(new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), null));
            }
        }

        return list;
    }

    public void setNameSuggestion(String nameSuggestion) {
        this.nameSuggestion = nameSuggestion;
    }
}
