package ru.zendavex.utill;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import ru.zendavex.app.LPApplication;

/**
 * The one cookie store of the app: the OkHttp clients use it through JavaNetCookieJar, and the
 * WebView gets the session cookie copied in. Cookies are kept in the "lpcookies" preferences by
 * name, value and path only, and are put back for the host of the current BASE_SERVER_API_URL, so a
 * stored session follows the server the app is set to, whatever domain the cookie first had.
 */
public class LPCookieManager extends CookieManager {
    private static final String TAG = "LPCookieManager";

    public static final String SESSION_COOKIE = "ext_session";
    private static final String PREF_FILE = "lpcookies";
    private static final String PREF_COOKIES = "cookies";

    private static LPCookieManager instance;

    // значение сессии до последней смены, текущее значение и время смены (секунды)
    public String prevSession;
    public String currSession;
    public long lastSessionUpdate;

    private LPCookieManager() {
        super(null, CookiePolicy.ACCEPT_ALL);
    }

    /**
     * The first call restores the stored cookies, so the very first request already carries the
     * saved session.
     */
    public static synchronized LPCookieManager getInstance() {
        if (instance == null) {
            instance = new LPCookieManager();
            instance.setupCookieFromPersistStorage();
        }
        return instance;
    }

    /**
     * Every cookie the server sets is stored; a new session value is also saved to the
     * preferences.
     */
    @Override
    public synchronized void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        super.put(uri, responseHeaders);
        String session = getSession();
        if (session != null && !session.equals(currSession)) {
            prevSession = currSession;
            currSession = session;
            lastSessionUpdate = System.currentTimeMillis() / 1000;
            saveCookieToPersistStorage(false);
        }
    }

    /**
     * The value of the session cookie sent to the current server, or null.
     */
    public String getSession() {
        URI uri = getBaseUri();
        if (uri == null) {
            return null;
        }
        for (HttpCookie cookie : getCookieStore().get(uri)) {
            if (SESSION_COOKIE.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Saves the cookies of the current server to the preferences; with syncWebView also hands
     * them to the WebView's cookie manager.
     */
    public synchronized void saveCookieToPersistStorage(boolean syncWebView) {
        URI uri = getBaseUri();
        if (uri == null || LPApplication.getInstance() == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (HttpCookie cookie : getCookieStore().get(uri)) {
                JSONObject object = new JSONObject();
                object.put("name", cookie.getName());
                object.put("value", cookie.getValue());
                object.put("path", cookie.getPath() == null ? "/" : cookie.getPath());
                array.put(object);
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    currSession = cookie.getValue();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        getPreferences().edit().putString(PREF_COOKIES, array.toString()).commit();
        if (syncWebView) {
            syncWebView(array);
        }
    }

    /**
     * Puts the stored cookies back into the store for the host of the current server and into the
     * WebView.
     */
    public synchronized void setupCookieFromPersistStorage() {
        URI uri = getBaseUri();
        if (uri == null || LPApplication.getInstance() == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(getPreferences().getString(PREF_COOKIES, "[]"));
            String host = uri.getHost();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(object.getString("name"), object.getString("value"));
                cookie.setVersion(0);
                cookie.setPath(object.optString("path", "/"));
                // the same domain CookieManager gives a cookie set by this host without one
                cookie.setDomain(host.contains(".") ? host : host + ".local");
                getCookieStore().add(uri, cookie);
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    currSession = cookie.getValue();
                }
            }
            syncWebView(array);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Forgets every cookie: in the store used by the HTTP clients, in the preferences and in the
     * WebView.
     */
    public synchronized void clearCookiesFromClientsAndPref() {
        getCookieStore().removeAll();
        if (currSession != null) {
            prevSession = currSession;
        }
        currSession = null;
        lastSessionUpdate = System.currentTimeMillis() / 1000;
        if (LPApplication.getInstance() != null) {
            getPreferences().edit().remove(PREF_COOKIES).commit();
            try {
                android.webkit.CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private void syncWebView(JSONArray array) {
        try {
            android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                webCookies.setCookie(LPApplication.BASE_SERVER_API_URL,
                        object.getString("name") + "=" + object.getString("value") + "; path=" + object.optString("path", "/"));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private SharedPreferences getPreferences() {
        return LPApplication.getInstance().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    private static URI getBaseUri() {
        try {
            if (LPApplication.BASE_SERVER_API_URL == null || LPApplication.BASE_SERVER_API_URL.isEmpty()) {
                return null;
            }
            URI uri = new URI(LPApplication.BASE_SERVER_API_URL);
            return uri.getHost() == null ? null : new URI(uri.getScheme(), uri.getHost(), "/", null);
        } catch (Exception e) {
            return null;
        }
    }
}
