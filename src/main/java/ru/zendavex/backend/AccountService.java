package ru.zendavex.backend;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.chance.dating.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.GooglePurchaseFragment;
import ru.zendavex.ui.PremiumFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.WalletFragment;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.analytics.PaySource;

/**
 * The client of the site API. Every request goes to LPApplication.BASE_SERVER_API_URL + "a-" +
 * action as a form POST through the shared OkHttp client, whose cookie jar (LPCookieManager)
 * carries the ext_session cookie. Answers come back as LPResponse with both the raw body and the
 * parsed JSON. A request made on the main thread runs on a worker thread while the caller waits,
 * and calls whose answer nobody reads are sent in the background.
 */
public class AccountService {
    private static final String TAG = "AccountService";

    // данные установки (пишет InstallReferrerReceiver)
    public static String REFERRER = null;
    public static String AFFILIATE_ID = null;
    public static String AFFILIATE_TRACK = null;

    public static final int PAYMENT_SYSTEM_GOOGLE_PLAY = 1;
    public static final int PAYMENT_SYSTEM_ALL = 255;

    private static final MediaType JPEG = MediaType.parse("image/jpeg");
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "account-service");
            thread.setDaemon(true);
            return thread;
        }
    });

    public User mUser;

    private final HttpUtil httpUtil = new HttpUtil();
    private OkHttpClient longPollClient;
    private volatile Call longPollCall;

    /**
     * Counts requests that failed for network reasons in a row.
     */
    public static class HttpUtil {
        private int failedInRow;

        public synchronized void resetState() {
            failedInRow = 0;
        }

        synchronized void onResult(boolean reached) {
            failedInRow = reached ? 0 : failedInRow + 1;
        }

        public synchronized int getFailedInRow() {
            return failedInRow;
        }
    }

    public AccountService() {
    }

    public HttpUtil getHttpUtil() {
        return httpUtil;
    }

    // ------------------------------------------------------------------------------ requests

    private static String text(int resId) {
        return LPApplication.getInstance().getString(resId);
    }

    private static LPResponse networkFailure(String body) {
        return new LPResponse(LPResponse.UNKNOWN_ERROR, text(R.string.err_internet_failed), body == null ? "" : body, new JSONObject());
    }

    /**
     * errno and error come from the body; a failure without its own text gets the generic one.
     */
    static LPResponse parse(String body) {
        JSONObject js;
        try {
            js = new JSONObject(body);
        } catch (JSONException e) {
            return new LPResponse(LPResponse.UNKNOWN_ERROR, text(R.string.err_unknown), body, new JSONObject());
        }
        int errno = js.optInt("errno", 0);
        String error = js.optString("error", "");
        if (errno != 0 && error.isEmpty()) {
            error = text(R.string.err_unknown);
        }
        return new LPResponse(errno, errno == 0 ? null : error, body, js);
    }

    /**
     * Pairs of name and value; a null value leaves its pair out.
     */
    private static ArrayList<NameValuePair> params(Object... nameValues) {
        ArrayList<NameValuePair> list = new ArrayList<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                list.add(new BasicNameValuePair((String) nameValues[i], String.valueOf(nameValues[i + 1])));
            }
        }
        return list;
    }

    private static RequestBody form(List<? extends NameValuePair> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (NameValuePair p : params) {
                builder.add(p.getName(), p.getValue() == null ? "" : p.getValue());
            }
        }
        return builder.build();
    }

    private static Request.Builder request(String relUrl) {
        return new Request.Builder()
                .url(LPApplication.BASE_SERVER_API_URL + relUrl)
                .header("User-Agent", "LPAndroid/" + LPApplication.USER_AGENT_VERSION + " (" + LPApplication.APP_VERSION + "; "
                        + Locale.getDefault().getLanguage() + ")");
    }

    /**
     * POSTs the parameters to "a-" + action.
     */
    LPResponse post(String action, List<? extends NameValuePair> params) {
        return send("a-" + action, form(params), LPApplication.getHttpClient());
    }

    private LPResponse send(String relUrl, RequestBody body, OkHttpClient client) {
        Request request;
        try {
            request = request(relUrl).post(body).build();
        } catch (IllegalArgumentException e) {
            // адрес сервера не задан или неверен
            Log.e(TAG, relUrl, e);
            return networkFailure(null);
        }
        return execute(request, client);
    }

    private LPResponse execute(final Request request, final OkHttpClient client) {
        Callable<LPResponse> task = new Callable<LPResponse>() {
            @Override
            public LPResponse call() {
                Call call = client.newCall(request);
                if (request.url().encodedPath().endsWith("/a-lp")) {
                    longPollCall = call;
                }
                try (Response response = call.execute()) {
                    String body = response.body() == null ? "" : response.body().string();
                    httpUtil.onResult(true);
                    return response.isSuccessful() ? parse(body) : networkFailure(body);
                } catch (IOException e) {
                    Log.w(TAG, request.url().encodedPath() + ": " + e);
                    httpUtil.onResult(false);
                    return networkFailure(null);
                }
            }
        };
        try {
            // сеть на главном потоке запрещена: ждём ответа, выполняя запрос на рабочем потоке
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return BACKGROUND.submit(task).get();
            }
            return task.call();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return networkFailure(null);
        }
    }

    private void postInBackground(final String action, final List<? extends NameValuePair> params) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                post(action, params);
            }
        });
    }

    /**
     * The device id the server knows device accounts by: md5 of ANDROID_ID plus the deep link
     * scheme, the same value LPApplication computes at start.
     */
    private static String deviceId() {
        if (LPApplication.android_id_md5 != null) {
            return LPApplication.android_id_md5;
        }
        LPApplication app = LPApplication.getInstance();
        String id = android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return LPApplication.md5(id + app.getString(R.string.deep_link_scheme));
    }

    public void cancelAllHttpRequests() {
        LPApplication.getHttpClient().dispatcher().cancelAll();
    }

    /**
     * true when the server answers its reachability probe.
     */
    public boolean isOnline(final boolean showToast) {
        final OkHttpClient client = LPApplication.getHttpClient().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
        Callable<Boolean> probe = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try (Response response = client.newCall(request("a-mapi_init").get().build()).execute()) {
                    httpUtil.onResult(true);
                    return response.code() == 200;
                } catch (IOException | IllegalArgumentException e) {
                    httpUtil.onResult(false);
                    return false;
                }
            }
        };
        boolean online;
        try {
            online = Looper.myLooper() == Looper.getMainLooper() ? BACKGROUND.submit(probe).get() : probe.call();
        } catch (Exception e) {
            online = false;
        }
        if (!online && showToast) {
            LPApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    LPApplication.getInstance().showToast(R.string.err_internet_failed);
                }
            });
        }
        return online;
    }

    /**
     * Any relative URL of the API (e.g. "a-myprofile"); the parameters go as a form POST when
     * asPost, otherwise in the query of a GET.
     */
    public LPResponse httpRequestWrapper(String relUrl, List<? extends NameValuePair> params, boolean asPost) {
        if (asPost) {
            return send(relUrl, form(params), LPApplication.getHttpClient());
        }
        HttpUrl url = HttpUrl.parse(LPApplication.BASE_SERVER_API_URL + relUrl);
        if (url == null) {
            return networkFailure(null);
        }
        HttpUrl.Builder builder = url.newBuilder();
        if (params != null) {
            for (NameValuePair p : params) {
                builder.addQueryParameter(p.getName(), p.getValue());
            }
        }
        return execute(request(relUrl).url(builder.build()).get().build(), LPApplication.getHttpClient());
    }

    /**
     * Registers the installation (device id, referrer, affiliate) in the current session; the
     * server answers with a session cookie when there is none yet.
     */
    public LPResponse sendAPIToken() {
        String affiliate = AFFILIATE_ID != null ? AFFILIATE_ID : Settings.getAffiliateId();
        return post("api_token", params("iphonecrc", deviceId(), "referrer", REFERRER, "affiliate", affiliate,
                "track", AFFILIATE_TRACK, "version", LPApplication.APP_VERSION, "os", "android",
                "lang", Locale.getDefault().getLanguage()));
    }

    /**
     * Loads the constants (stickers, covers, karma rules) in the background, caches them in
     * Settings and refreshes the sticker and cover maps.
     */
    public void getConstantDictionaryAsync() {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                LPResponse r = post("constants", null);
                if (r.ok) {
                    Settings.putConstDictionary(r.strServerResponse);
                    LPApplication.constantDictionary = r.jsResponse;
                    LPApplication.getInstance().getStickerData();
                    LPApplication.getInstance().getCoverData();
                }
            }
        });
    }

    // ------------------------------------------------------------------------------ own user

    /**
     * The signed-in user kept in the local database, or null. The same instance is returned while
     * its row exists, so screens holding it see later refreshes.
     */
    public synchronized User getUser() {
        if (mUser != null && mUser.getId() != null
                && new Select().from(User.class).where("_id = ?", mUser.getId()).count() > 0) {
            return mUser;
        }
        User stored = new Select().from(User.class).executeSingle();
        if (stored != null) {
            stored.initORMData();
        }
        mUser = stored;
        return mUser;
    }

    /**
     * Reloads the own profile from the server into the stored user (the same instance) and saves
     * it.
     */
    public LPResponse initUser() {
        LPResponse r = post("myprofile", null);
        if (!r.ok) {
            return r;
        }
        synchronized (this) {
            User user = getUser();
            if (user != null && user.login != null && !user.login.equalsIgnoreCase(r.jsResponse.optString("login"))) {
                // другой аккаунт: старые данные пользователя не нужны
                new Delete().from(User.class).execute();
                user = null;
            }
            if (user == null) {
                user = new User();
            }
            LPResponse parsed = user.updateUserData(r.jsResponse);
            if (!parsed.ok) {
                return parsed;
            }
            user.saveUser();
            mUser = user;
        }
        return r;
    }

    /**
     * Puts the user's blocks and albums back as they are stored locally, dropping unsaved edits.
     */
    public synchronized void refreshUserFormDB() {
        if (mUser != null && mUser.getId() != null) {
            mUser.initORMData();
        } else {
            getUser();
        }
    }

    /**
     * Signs in with login and password, or, with both null, as the account of this device. The
     * code of a captcha shown before goes with its token. On success the own profile is loaded.
     */
    public LPResponse authUser(String login, String password, boolean afterRegistration, boolean social, boolean silent,
                               String captchaToken, String captchaCode) {
        LPResponse r = post("login", params("login", login, "password", password, "iphonecrc", deviceId(),
                "captcha_token", captchaToken, "captcha_code", captchaCode, "reg", afterRegistration ? 1 : null));
        if (r.ok || r.errno == LPResponse.USER_EXISTS) {
            initUser();
        }
        return r;
    }

    /**
     * Registers an account with login and password, or, with both null, an account of this device
     * under a login the server makes up. The session is signed in to it on success.
     */
    public LPResponse createNewUser(String login, String password, String nick, String birthday, String sex, String accept,
                                    Country country, Region region, City city, boolean social, String purpose,
                                    long x, long y, String captchaToken, String captchaCode, int orientation) {
        if (LPCookieManager.getInstance().getSession() == null || LPCookieManager.getInstance().currSession == null) {
            sendAPIToken();
        }
        String affiliate = AFFILIATE_ID != null ? AFFILIATE_ID : Settings.getAffiliateId();
        return post("register", params("login", login, "password", password, "name", nick, "birthday", birthday,
                "sex", sex, "accept", accept, "country", country == null ? null : country.id,
                "region", region == null ? null : region.id, "city", city == null ? null : city.id,
                "social", social ? 1 : 0, "purp", purpose, "x", x, "y", y, "orient", orientation,
                "time", System.currentTimeMillis() / 1000, "iphonecrc", deviceId(),
                "captcha_token", captchaToken, "captcha_code", captchaCode,
                "affiliate", affiliate, "track", AFFILIATE_TRACK, "referrer", REFERRER));
    }

    public LPResponse logout() {
        LPResponse r = post("logout", null);
        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
        return r;
    }

    public LPResponse deleteAccount() {
        return post("delete_account", null);
    }

    /**
     * The profile structure: blocks of attributes with their types and options.
     */
    public LPResponse initProfile() {
        return post("profile_struct", null);
    }

    /**
     * What the social network told the server about the user of this session.
     */
    public LPResponse getUserInfo() {
        return post("social_userinfo", null);
    }

    private static void addBlock(ArrayList<NameValuePair> p, UserBlock block) {
        for (UserBlockAttr attr : block.getListAttr()) {
            p.add(new BasicNameValuePair(block.name + "." + attr.name, attr.getValue()));
        }
    }

    /**
     * Saves the attributes of one profile block ("meet.m_bage=18" ...).
     */
    public LPResponse editBlock(UserBlock block) {
        ArrayList<NameValuePair> p = new ArrayList<>();
        addBlock(p, block);
        return post("profile_edit", p);
    }

    /**
     * Saves the whole own profile: main fields, every block, the notification settings and the
     * interest tags.
     */
    public LPResponse saveProfile() {
        User user = getUser();
        return user == null ? new LPResponse(LPResponse.AUTH_REQUIRED, text(R.string.err_unknown), "", new JSONObject())
                : saveProfile(user);
    }

    public LPResponse saveProfile(User user) {
        ArrayList<NameValuePair> p = params("name", user.getName(), "nick", user.nick, "status", user.status, "birth", user.birth,
                "country", user.countryId, "region", user.regionId, "city", user.cityId,
                "invisible", user.isInvisible ? 1 : 0, "email", user.email,
                "settings.keeponline", user.keepOnlineInHours, "settings.pushbegin", user.pushReceiveStartTime,
                "settings.pushend", user.pushReceiveEndTime, "settings.pushnotify", user.pushNotifyFlags,
                "settings.pushsound", user.pushSoundFlags, "settings.emailnotify", user.emailNotifyFlags,
                "settings.emailscribe", user.emailSubscribeFlags);
        synchronized (user.getBlocksMap()) {
            for (UserBlock block : user.getBlocksMap().values()) {
                addBlock(p, block);
            }
        }
        StringBuilder tags = new StringBuilder();
        for (Integer tag : user.tags) {
            tags.append(tags.length() > 0 ? "," : "").append(tag);
        }
        p.add(new BasicNameValuePair("tags", tags.toString()));
        return post("profile_edit", p);
    }

    /**
     * Sends a value the server keeps for notifications, e.g. ("fb_token", FCM token).
     */
    public LPResponse sendServerNotify(String name, String value) {
        return post("notify", params("name", name, "value", value));
    }

    /**
     * x and y as LPGeoPoint gives them: longitude + 180 and latitude + 90, in millionths of a
     * degree.
     */
    public LPResponse updateLocation(Long x, Long y) {
        return post("location", params("x", x, "y", y));
    }

    /**
     * "agree" or "taboo": whether others may call this user.
     */
    public LPResponse changeVideoCallStatus(String status, String login, String uid) {
        return post("videocall_status", params("status", status, "login", login, "uid", uid));
    }

    public LPResponse loadUserMainAlbum() {
        User user = getUser();
        if (user == null) {
            return new LPResponse(LPResponse.AUTH_REQUIRED, text(R.string.err_unknown), "", new JSONObject());
        }
        LPResponse r = post("albums", params("login", user.login, "main", 1));
        if (r.ok) {
            user.initMainAlbum(r.jsResponse);
            user.saveUser();
        }
        return r;
    }

    /**
     * Uploads a JPEG into the album: the main album, or the system album of chat (type 4) or
     * geo-chat (type 6) pictures. The answer carries id, intim, name and url of the new photo.
     */
    public LPResponse addPhotoUserAlbum(Album album, File jpeg, String name) {
        boolean main = album.isMain && !album.isSystem;
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("album_type", String.valueOf(album.type))
                .addFormDataPart("album_id", String.valueOf(album.id))
                .addFormDataPart("main", main ? "1" : "0")
                .addFormDataPart("file", jpeg.getName(), RequestBody.create(JPEG, jpeg));
        if (name != null && !name.isEmpty()) {
            body.addFormDataPart("name", name);
        }
        LPApplication.getHttpClient();
        return send("a-photo_upload", body.build(), LPApplication.getUploadHttpClient());
    }

    public LPResponse deletePhotoFromAlbum(Album album, Photo photo) {
        LPResponse r = post("photo_delete", params("id", photo.id));
        if (r.ok && album != null) {
            album.photos.remove(photo);
        }
        return r;
    }

    // ------------------------------------------------------------------------------ other users

    /**
     * Fills u in place from the "profile" object of the answer.
     */
    private LPResponse fillProfile(LPResponse r, AbstractUser u) {
        if (!r.ok) {
            return r;
        }
        JSONObject profile = r.jsResponse.optJSONObject("profile");
        if (profile == null) {
            return new LPResponse(LPResponse.UNKNOWN_ERROR, text(R.string.err_unknown), r.strServerResponse, r.jsResponse);
        }
        LPResponse parsed = u.updateUserData(profile);
        if (!parsed.ok) {
            return parsed;
        }
        if (u instanceof OtherUser) {
            // папка контакта: 3 избранные, 5 заблокированные
            OtherUser other = (OtherUser) u;
            other.isFavourite = other.folderID == 3;
            other.isBlocked = other.folderID == 5;
        }
        return r;
    }

    /**
     * The user with this uid (the CRC of the login), or null.
     */
    public OtherUser loadOtherUser(String crc) {
        OtherUser u = new OtherUser();
        return fillProfile(post("profile", params("crc", crc)), u).ok ? u : null;
    }

    public LPResponse loadOtherUserProfile(AbstractUser u) {
        return fillProfile(post("profile", params("login", u.login)), u);
    }

    public LPResponse loadOtherUserProfileByLogin(String login, OtherUser u) {
        return fillProfile(post("profile", params("login", login)), u);
    }

    public LPResponse loadAllAlbum(AbstractUser u) {
        LPResponse r = post("albums", params("login", u.login));
        if (r.ok) {
            u.initAllAlbums(r.jsResponse);
        }
        return r;
    }

    /**
     * Search; the parameters are built by SearchManager (page, sex, age, place, purpose ...).
     */
    public LPResponse loadPeopleOther(List<? extends NameValuePair> p) {
        return post("search", p);
    }

    /**
     * Like loadPeopleOther, but without the users already voted on.
     */
    public LPResponse loadDatingGamePeople(List<? extends NameValuePair> p) {
        return post("dating", p);
    }

    public LPResponse loadMeetingList(List<? extends NameValuePair> p) {
        return post("meetings_search", p);
    }

    /**
     * Places whose name starts with the text: type 5 cities only, otherwise countries, regions
     * and cities.
     */
    public LPResponse loadLocation(int type, String text) {
        return post("locations", params("type", type, "q", text));
    }

    /**
     * 3 who viewed me, 4 whom I like, 5 who likes me, 6 mutual; page from 0.
     */
    public LPResponse loadSympathy(int type, int page) {
        return post("sympathy", params("type", type, "page", page));
    }

    /**
     * 0 all dialogs, 1 online, 2 with new messages, 3 favourites, 5 blocked.
     */
    public LPResponse loadContacts(int type, int offset, int limit) {
        return post("contacts", params("type", type, "offset", offset, "limit", limit));
    }

    /**
     * vote 1 like, 2 dislike, 3 maybe. The answer carries own_like, usr_like and mutual.
     */
    public LPResponse setLike(String login, int vote, int fromGame) {
        return post("like", params("login", login, "vote", vote, "game", fromGame));
    }

    public LPResponse complain(String login, int reason, String text) {
        return post("complain", params("login", login, "reason", reason, "text", text));
    }

    /**
     * dir "fav" or "blk" puts the contact into that folder, "res" takes it out, "del" also removes
     * the dialog from the list.
     */
    public LPResponse moveToDir(String login, String dir) {
        return post("move_dir", params("login", login, "dir", dir));
    }

    /**
     * Friend feed entries {type, time, prof, meeting{id, type, owner}} newest first; page from 0.
     */
    public LPResponse loadFriendFeed(int page) {
        return post("feed", params("page", page));
    }

    // ------------------------------------------------------------------------------ private chat

    /**
     * Newest first.
     */
    public LPResponse loadMessages(String login, int offset, int limit) {
        return post("messages", params("login", login, "offset", offset, "limit", limit));
    }

    public LPResponse markAllMessagesAsReaded(String login) {
        return post("messages_read", params("login", login));
    }

    /**
     * Sends the text and the attachments (cm.attachData, a JSON array) of the message.
     */
    public LPResponse sendMessage(String login, ChatMessage cm, String captchaToken, String captchaCode) {
        return post("message_send", params("login", login, "msg", cm.message, "attach", cm.attachData,
                "captcha_token", captchaToken, "captcha_code", captchaCode));
    }

    // ------------------------------------------------------------------------------ geo-chats

    /**
     * 1 the chats I take part in, 2 all chats around, nearest first.
     */
    public LPResponse loadGeoChatList(int type) {
        return post("gc_list", params("type", type));
    }

    /**
     * Newest first.
     */
    public LPResponse loadGeoChatMessages(long chatId, int offset, int limit) {
        return post("gc_messages", params("chat_id", chatId, "offset", offset, "limit", limit));
    }

    public LPResponse markAllGeoChatMessagesAsReaded(long chatId) {
        return post("gc_read", params("chat_id", chatId));
    }

    /**
     * Sends the text and attachments of the message; user_id_to is the chat id of the member
     * answered to. The answer carries muid and time.
     */
    public LPResponse sendGeoChatMessage(long chatId, GeoChatMessage message) {
        return post("gc_send", params("chat_id", chatId, "msg", message.msg, "attach", message.attachData,
                "user_id_to", message.user_id_to > 0 ? message.user_id_to : null));
    }

    public LPResponse geoChatSubscribe(long chatId, boolean subscribe) {
        return post("gc_subscribe", params("chat_id", chatId, "subscr", subscribe ? 1 : 0));
    }

    public LPResponse leaveGeoChat(long chatId) {
        return post("gc_leave", params("chat_id", chatId));
    }

    /**
     * A chat at (x, y), or at the user's place when both are 0. colorIndex 0..7; coverPhotoId an
     * own uploaded picture (0 none), coverIndex a cover of the dictionary.
     */
    public LPResponse createGeoChat(String name, int colorIndex, int x, int y, int radius, int coverPhotoId,
                                    boolean anonymous, int coverIndex) {
        return post("gc_create", params("name", name, "color", colorIndex, "x", x, "y", y, "radius", radius,
                "cover_photo", coverPhotoId, "anonymous", anonymous ? 1 : 0, "cover", coverIndex));
    }

    /**
     * coverPhotoId -1 keeps the picture, 0 removes it.
     */
    public LPResponse editGeoChat(long chatId, String name, int coverPhotoId, int coverIndex) {
        return post("gc_edit", params("chat_id", chatId, "name", name, "cover_photo", coverPhotoId, "cover", coverIndex));
    }

    /**
     * Joins the chat; cs is the signature of an invitation, or "".
     */
    public LPResponse registerInGeoChatAfterInvite(long chatId, String cs) {
        return post("gc_join", params("chat_id", chatId, "cs", cs));
    }

    /**
     * Makes an own photo the avatar shown in geo-chats.
     */
    public LPResponse geoChatSetAvatar(long chatId, int photoId) {
        return post("gc_avatar", params("chat_id", chatId, "photo_id", photoId));
    }

    public LPResponse geoChatDatingUser(long chatId, long userId) {
        return post("gc_dating", params("chat_id", chatId, "user_id", userId));
    }

    public LPResponse geoChatBlockUser(long chatId, long userId) {
        return post("gc_block", params("chat_id", chatId, "user_id", userId));
    }

    public LPResponse geoChatModerator(long chatId, long userId, boolean moderator) {
        return post("gc_moder", params("chat_id", chatId, "user_id", userId, "moder", moderator ? 1 : 0));
    }

    /**
     * The profile of a chat member by the member's chat id.
     */
    public LPResponse getOtherUserProfile(long chatId, long userId) {
        return post("gc_profile", params("chat_id", chatId, "user_id", userId));
    }

    // ------------------------------------------------------------------------------ meetings

    /**
     * type 0..5, form 1 live or 2 video; the answer carries id_meet.
     */
    public LPResponse createMeeting(int type, int form) {
        return post("meeting_create", params("type", type, "form", form));
    }

    public LPResponse deleteMeeting(int meetingId) {
        return post("meeting_delete", params("id", meetingId));
    }

    public LPResponse getMyMeeting() {
        return post("meeting_my", null);
    }

    public LPResponse getSubscribedMeeting() {
        return post("meeting_subscribed", null);
    }

    public LPResponse getUserMeeting(String login) {
        return post("meeting_user", params("login", login));
    }

    /**
     * status 0 not asked, 1 waiting, 2 agreed, 3 declined.
     */
    public LPResponse getMyAnswerStatus(String meetingId) {
        return post("meeting_status", params("id", meetingId));
    }

    public LPResponse subscribeMeeting(String meetingId) {
        return post("meeting_subscribe", params("id", meetingId));
    }

    public LPResponse unsubscribeMeeting(String meetingId) {
        return post("meeting_unsubscribe", params("id", meetingId));
    }

    /**
     * The owner's answer to login's request to join the own meeting: "1" agree, "2" decline.
     */
    public LPResponse meetingRespondentStatus(String status, String login) {
        return post("meeting_answer", params("status", status, "login", login));
    }

    // ------------------------------------------------------------------------------ video call

    /**
     * act "call" starts (or answers) a call with login and returns the call data at the top level
     * of the body; "close" ends it.
     */
    public LPResponse sendVideoCall(String act, String login, String myUid) {
        return post("videocall", params("act", act, "login", login, "uid", myUid));
    }

    // ------------------------------------------------------------------------------ long polling

    /**
     * Waits up to waitSeconds for events after ts; ts below 0 only asks for the current last
     * id. The answer has ts and events.
     */
    public LPResponse longPoll(long ts, int waitSeconds) {
        synchronized (this) {
            if (longPollClient == null || longPollClient.readTimeoutMillis() != (waitSeconds + 30) * 1000) {
                longPollClient = LPApplication.getHttpClient().newBuilder()
                        .readTimeout(waitSeconds + 30, TimeUnit.SECONDS).build();
            }
        }
        return send("a-lp", form(params("ts", ts, "wait", waitSeconds)), longPollClient);
    }

    public void cancelLongPoll() {
        Call call = longPollCall;
        if (call != null) {
            call.cancel();
        }
    }

    // ------------------------------------------------------------------------------ payments

    public void makePaymentServiceRequest(View view, String service, List<? extends NameValuePair> params) {
        makePaymentServiceRequest(view, service, params, false);
    }

    /**
     * Opens the paywall for a paid service: the subscription screen for "elite" and
     * "elite_trial", the premium-or-wallet choice when choice is set, otherwise the wallet, which
     * for any service but "wallet" itself sells units for that service. The parameters are kept
     * as the statistics of the purchase.
     */
    public void makePaymentServiceRequest(View view, final String service, List<? extends NameValuePair> params, final boolean choice) {
        final ArrayList<NameValuePair> statParams = new ArrayList<>();
        if (params != null) {
            statParams.addAll(params);
        }
        LPApplication.purchaseStatParams = statParams;
        ArrayList<NameValuePair> stat = new ArrayList<>(statParams);
        stat.add(new BasicNameValuePair("service", service));
        stat.add(new BasicNameValuePair("event", "paywall"));
        postInBackground("stat", stat);
        LPApplication.handler.post(new Runnable() {
            @Override
            public void run() {
                if (UserHomeActivity.getInstance() == null) {
                    return;
                }
                BaseFragment fragment;
                String tag;
                if (choice) {
                    fragment = new PremiumFragment();
                    tag = "ru.zendavex.ui.PremiumFragment";
                } else if ("elite".equals(service) || "elite_trial".equals(service)) {
                    fragment = new GooglePurchaseFragment();
                    String paysource = LPApplication.getValueFromNVP(statParams, "paysource");
                    if (paysource != null) {
                        Bundle args = new Bundle();
                        args.putString("paysource", paysource);
                        fragment.setArguments(args);
                    }
                    tag = "ru.zendavex.ui.GooglePurchaseFragment";
                } else {
                    WalletFragment wallet = new WalletFragment();
                    if (!"wallet".equals(service)) {
                        // a paid service: the units bought pay for it
                        wallet.setWalletMode(WalletFragment.WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT, service, statParams);
                    }
                    fragment = wallet;
                    tag = "ru.zendavex.ui.WalletFragment";
                }
                UserHomeActivity.addFragment(fragment, tag, false);
            }
        });
    }

    public void showRefillWallet() {
        makePaymentServiceRequest(null, "wallet", null, false);
    }

    /**
     * Starts the Google Play purchase of the SKU; the result comes to
     * LPApplication.onPurchasesUpdated, which reads the service name and the statistics kept here.
     */
    public void runBuyPlayGoogleSKUSequence(SkuDetails skuDetails, String service, ArrayList<NameValuePair> params) {
        LPApplication app = LPApplication.getInstance();
        if (skuDetails == null || app.billingClient == null || !LPApplication.isGoogleVendingReady) {
            app.showToast(R.string.err_market_error);
            app.setupGoogleVending();
            return;
        }
        if (LPApplication.purchaseRequestInProgress) {
            return;
        }
        Activity activity = app.getUserHomeActivity() != null ? app.getUserHomeActivity() : UserHomeActivity.getInstance();
        if (activity == null) {
            return;
        }
        LPApplication.purchaseServiceName = service;
        // the paywall's statistics (makePaymentServiceRequest) with the caller's added to them
        ArrayList<NameValuePair> stat = LPApplication.purchaseStatParams != null
                ? new ArrayList<>(LPApplication.purchaseStatParams) : new ArrayList<NameValuePair>();
        if (params != null) {
            for (NameValuePair pair : params) {
                if (!stat.contains(pair)) {
                    stat.add(pair);
                }
            }
        }
        LPApplication.purchaseStatParams = stat;
        LPApplication.purchaseRequestInProgress = true;
        BillingResult result = app.billingClient.launchBillingFlow(activity,
                BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LPApplication.purchaseRequestInProgress = false;
            app.showToast(R.string.err_market_error);
        }
    }

    /**
     * Asks the server to check a Google Play purchase and give the service; when it does, the
     * profile is reloaded.
     */
    public void makePaymentConfirmation(final String service, String orderId, String signature, final Purchase purchase,
                                        final int paySystem, final List<? extends NameValuePair> statParams) {
        if (purchase == null) {
            return;
        }
        final ArrayList<NameValuePair> p = params("service", service, "sku", purchase.getSku(),
                "token", purchase.getPurchaseToken(), "order", orderId, "signature", signature, "paysys", paySystem);
        if (statParams != null) {
            p.addAll(statParams);
        }
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                if (post("payment_confirm", p).ok) {
                    initUser();
                }
            }
        });
    }

    public void addPremiumStatistic(List<? extends NameValuePair> statParams) {
        ArrayList<NameValuePair> p = params("event", "premium");
        if (statParams != null) {
            p.addAll(statParams);
        }
        postInBackground("stat", p);
    }

    /**
     * Moves a subscription bought under another account to this one; errno 15 means the server
     * is still busy with it.
     */
    public LPResponse moveSubsToAnotherUser(String sku, String purchaseToken) {
        return post("subs_move", params("sku", sku, "token", purchaseToken));
    }

    public void approveService(String service, String sku, String purchaseToken, List<? extends NameValuePair> statParams) {
        ArrayList<NameValuePair> p = params("service", service, "sku", sku, "token", purchaseToken);
        if (statParams != null) {
            p.addAll(statParams);
        }
        postInBackground("service_approve", p);
    }

    public void sendPaySource(PaySource paySource) {
        LPApplication.setLastPaysource(paySource);
        if (paySource != null) {
            postInBackground("stat", params("event", "paysource", "paysource", paySource.getPaySourceNumber()));
        }
    }

    /**
     * Tells the server that a bot user (winked "10" or fake "6") led to a paywall.
     */
    public void sendBotServerNotify(PaySource paySource, String login, String type) {
        postInBackground("stat", params("event", "bot", "paysource", paySource == null ? null : paySource.getPaySourceNumber(),
                "login", login, "type", type));
    }
}
