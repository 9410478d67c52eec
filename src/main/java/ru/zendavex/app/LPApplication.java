/*
 * Serves as the process-wide hub: one static instance holds shared caches, flags and helpers that
 * activities, fragments and services call. onCreate sets the locale, server URL, display metrics
 * and SKU ids on the main thread, then starts a background thread for Firebase, analytics,
 * AppsFlyer and Google Play Billing, so those objects can be null or not ready for a while after
 * start. Billing runs from setupGoogleVending to getPurchases and the purchase listener, which
 * confirm purchases through AccountService and report them using the sticky paysource and paywall
 * fields. Session state moves through the APP_STATUS_* codes via init, setResumed and resume.
 */
package ru.zendavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.sebbia.ActiveAndroid;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.LokaliseCallback;
import com.lokalise.sdk.LokaliseUpdateError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookiePolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Period;

import ru.zendavex.backend.AccountService;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.backend.LongPollingObservable;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.backend.listener.IPurchaseCallback;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.FriendFeed;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.cover.Cover;
import ru.zendavex.data.cover.CoverSet;
import ru.zendavex.data.sticker.Sticker;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CurrentChatFragment;
import ru.zendavex.ui.LoginMainActivity;
import ru.zendavex.ui.MessagesFragment;
import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.GeoLocationService;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.analytics.PaySource;

public class LPApplication
        extends com.activeandroid.sebbia.app.Application {

    public static String APP_VERSION = "1.1.18";
    public static String USER_AGENT_VERSION = "1.1.18";

    /**
     * Returns a new animation on every call, because an Animation instance carries its own running
     * state and one object could not drive two views independently.
     */
    public RotateAnimation getRotateAnimation() {
        return createAnimation();
    }

    /**
     * Popup now on screen. showPopup and showFullScreenPopup set it, their default dismiss
     * listener clears it, and the billing listener dismisses it when a purchase result arrives.
     */
    public static LPPopupWindow currentPopupWindow;
    /**
     * Callback for the pending purchase screen. After a cancel or error, the billing listener
     * calls onFailed on the main thread and then sets this to null, so it fires once.
     */
    public static IPurchaseCallback buyPremiumCallback;

    /**
     * Deferred task handed in through setAsyncTask. Once the user has been reloaded, resume's
     * onPostExecute starts it if it is pending, leaves it alone if it is running, and drops it if
     * it has finished.
     */
    private LPAsyncTask<Void, Void, Void> asyncTask;

    public void setAsyncTask(LPAsyncTask<Void, Void, Void> task) {
        asyncTask = task;
    }

    /**
     * Play Billing connection. setupGoogleVending builds it lazily, and onTerminate ends it and
     * sets it back to null.
     */
    public BillingClient billingClient;


    /**
     * Set while the user has unsaved profile edits. While it is set, resume and refreshUser save
     * the profile instead of reloading it from the server, so local edits are not overwritten.
     */
    private boolean profileIsChanged = false;

    // время, когда профиль последний раз был изменен
    public long profileLastChangedTimeStamp = 0;


    /**
     * Builds the shared OkHttp client once under the class lock and returns the same instance
     * afterwards. It needs instance to be set, which the constructor does. It installs a cookie
     * jar over LPCookieManager with ACCEPT_ALL, so every request shares and stores server cookies,
     * and it uses 60 s connect and read timeouts. A failure while reading package metadata is only
     * printed and does not stop the client from being built.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            Log.i(TAG, "about to create OKHttp client");
            try {
                PackageManager mgr = instance.getPackageManager();
                ApplicationInfo info = mgr.getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                APP_VERSION = "1.1.28";

                Log.v("TEST", "USER_AGENT_VERSION:" + USER_AGENT_VERSION + " APP_VERSION:" + APP_VERSION);

            } catch (Exception e) {
                e.printStackTrace();

            }

            // The policy is set before the manager is wrapped, because the jar saves cookies
            // through the manager, and the manager applies this policy when it stores them.
            LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            okHttpCookieJar = new JavaNetCookieJar(LPCookieManager.getInstance());

            okHttpClient =
                    (new OkHttpClient.Builder())
                            .connectTimeout(60000, TimeUnit.MILLISECONDS)
                            .readTimeout(60000, TimeUnit.MILLISECONDS)
                            .cookieJar(okHttpCookieJar)
                            .followSslRedirects(true)
                            .build();
        }

        return okHttpClient;
    }

    /**
     * Builds a new client on every call, with 20 s connect and write timeouts and a 40 s read
     * timeout for uploads. It reuses okHttpCookieJar, which only getHttpClient creates, so
     * getHttpClient must run first for uploads to carry the session cookies.
     */
    public static synchronized OkHttpClient getUploadHttpClient() {
        LPCookieManager.getInstance().setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        OkHttpClient okHttpClient =
                (new OkHttpClient.Builder())
                        .connectTimeout(20000, TimeUnit.MILLISECONDS)
                        .readTimeout(40000, TimeUnit.MILLISECONDS)
                        .writeTimeout(20000, TimeUnit.MILLISECONDS)
                        .cookieJar(okHttpCookieJar)
                        .build();

        return okHttpClient;
    }

    private static final String TRACKING_PREF_KEY = "trackingPreference";


    /**
     * The same string names both the SharedPreferences file and the key inside it;
     * isNotificationEnabled and setNotification read and write it that way.
     */
    public static final String PREF_NOTIFICATION = "notification";
    private static final String PREF_NOTIFICATION_SOUND = "notificationSound";
    /**
     * Name of the preferences file that holds the keyboard heights for each orientation;
     * setCurrentKeyboardHeight writes them and getCurrentKeyboardHeight reads them back.
     */
    private static final String PREF_KEYBOARD_NAME = "keyboard";
    private static final String PREF_KEYBOARD_PORTRAIT_HEIGHT = "keyboardHeightPortrait";
    private static final String PREF_KEYBOARD_LANDSCAPE_HEIGHT = "keyboardHeightLandscape";


    /**
     * Empty until onCreate fills it, either from resources or from the last saved base URL.
     */
    public static String BASE_SERVER_API_URL = "";

    /**
     * 15 * 60 * 60 * 1000 = 54,000,000 ms; the product fits in an int before it is widened to
     * long.
     */
    public static final long FREE_PREMIUM_SHOW_TIME_INTERVAL = 15 * 60 * 60 * 1000;// часов в миллисекундах
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    public static final long SHOW_VOTE_TIME_INTERVAL = 24 * 60 * 60 * 1000;// сутки в миллисекундах
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms.
     */
    public static final long SHOW_GEO_CHAT_AD_INTERVAL = 2 * 60 * 60 * 1000;// часов в миллисекундах



    // google vending data
    public static final int SKU_MONTH_STAR_SUBSCRIBE_MAN_TRIAL = 3;

    public static final int SKU_MONTH_STAR_SUBSCRIBE_WOMAN_TRIAL = 3;

    /**
     * Four in-app SKU ids, filled from string resources by prepareGoogleVendingData. Every slot
     * stays null until then, and getPurchases and fetchCachedSkuDetails read all four.
     */
    public static String[] GOOGLE_SKU_LIST = new String[4];
    /**
     * Four subscription SKU ids, filled by prepareGoogleVendingData in the index order it sets.
     * checkSKUisSubscription scans this array.
     */
    public static String[] GOOGLE_SKU_SUBS_LIST = new String[4];

    public static Integer[] GOOGLE_SKU_SUBS_LIST_DURATION = new Integer[4];

    /**
     * Unbounded task queue for executorService.
     */
    private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    public static Object eventLock = new Object();
    /**
     * Handler bound to the main looper, used to post UI work from background threads.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Core size equals the CPU count; the maximum is twice that, and idle threads are kept for 20
     * s. A ThreadPoolExecutor starts threads beyond the core only when its queue refuses a task,
     * which an unbounded LinkedBlockingQueue does not do, so extra tasks wait for the core
     * threads.
     */
    public static ThreadPoolExecutor executorService = new ThreadPoolExecutor(
            Runtime.getRuntime().availableProcessors(),
            Runtime.getRuntime().availableProcessors() * 2,
            20, TimeUnit.SECONDS,
            workQueue);

    /**
     * Set to true by the billing setup callback and to false on disconnect. While it is false,
     * getPurchases returns at once.
     */
    public static boolean isGoogleVendingReady = false;
    /**
     * The Ready flags record whether the last SKU detail query of that type succeeded. The
     * InProgress flags stop getPurchases from issuing a second query of a type before the first
     * query's callback clears them.
     */
    public static boolean isSKUInappDetailsReady = false;
    public static boolean isSKUSubsDetailsReady = false;

    public static boolean isSKUInappDetailsInProgress = false;
    public static boolean isSKUSubsDetailsInProgress = false;

    /**
     * Cleared at the start of every onPurchasesUpdated callback.
     */
    public static boolean purchaseRequestInProgress = false;
    /**
     * Passed to makePaymentConfirmation for each purchase the purchase listener reports.
     */
    public static String purchaseServiceName;// название сервиса, с  помощью которого ведется покупка
    /**
     * Purchase context as name/value pairs. Its 'origin' value selects the Firebase event name in
     * getFireBaseEventName, and the whole list goes out with premium statistics and payment
     * confirmations.
     */
    public static ArrayList<NameValuePair> purchaseStatParams;


    /**
     * When true and the user has not just registered, getPaySourceString rewrites the paysource
     * string. Every purchase result resets it to false.
     */
    public static boolean trialRefused = false;

    // пейсорс приложения
    public static PaySource lastPaysource = null;

    /**
     * The last non-null screen and buy types passed to sendFireBasePaySourceEvent. The purchase
     * listener has no screen context of its own, so it passes these back in.
     */
    public static String lastScreenType = null;
    public static String lastBuyType = null;

    // пейсорс для пей вола
    public static String lastPaywallScreenType = null;
    /**
     * Sticky paywall context. Each field keeps the last non-null value passed to
     * sendFireBasePayWallEvent, and that value is sent again on later paywall events and on
     * purchase successes.
     */
    public static String lastPaywallSubscriptionType = null;
    public static String lastPaywallStep = null;
    public static String lastPaywallPaysys = null;
    public static String lastPaywallService = null;
    /**
     * When it is non-empty, sendFireBaseEvent adds it to every event under the key 'from'.
     */
    public static String regMasterFrom = null;


    /**
     * Written by the startup background thread from the Google Play services check;
     * setupGoogleVending does nothing while it is false.
     */
    public static boolean isGooglePlayServicesAvailable = true;

    /**
     * Device id with the deep link scheme string appended, set on the startup thread.
     * android_id_md5 holds its MD5 as 32 lowercase hex characters.
     */
    public static String android_id = null;
    public static String android_id_md5 = null;


    // языки для приложения
    public static String[] languages = new String[]{"ru", "en", "tr"};

    // этот флаг ставится в true, когда пользователь только зарегистрировался
    public static boolean justRegistered = false;

    /**
     * The first object constructed becomes the static instance and resets the init flags. A later
     * construction leaves instance unchanged.
     */
    public LPApplication() {

        if (instance == null) {
            isInitialized = false;
            isOnCreated = false;
            instance = this;
        }


    }

    private static LPApplication instance;
    // translation
    public static Locale currentLocale;
    /**
     * Configuration captured in onCreate; its orientation is the starting value of
     * currentOrientation.
     */
    public static Configuration currentConfig;
    /**
     * Status codes are compared as numbers (>= APP_STATUS_USER_AUTH), so PAUSED (4) counts as
     * authenticated while UNKNOWN, INIT and STUB do not. New codes must keep that ordering.
     */
    public static final int APP_STATUS_UNKNOWN = 0;
    public static final int APP_STATUS_INIT = 1;
    public static final int APP_STATUS_USER_AUTH = 2;
    public static final int APP_STATUS_PAUSED = 4;
    public static final int APP_STATUS_STUB = -1;
    /**
     * Volatile because activity callbacks on the main thread set it while background tasks such as
     * resume read it.
     */
    private volatile UserHomeActivity userHomeActivity;
    public AccountService mAccountService;

    /**
     * Maps each SKU id to its localized original price string; the SKU detail query callbacks fill
     * it.
     */
    public Map<String, String> SKUList = new HashMap<String, String>();
    /**
     * Maps each SKU id to its details. fetchCachedSkuDetails restores it from Settings and
     * getPurchases refreshes it. Code that writes it locks on the map itself. The purchase
     * listener reads it to find a purchase's trial period and price.
     */
    public Map<String, SkuDetails> skuDetailsList = new HashMap<String, SkuDetails>();
    /**
     * Holds a subscription purchase found while the user was not loaded, had uid 0 or was already
     * premium. Such a purchase is kept here instead of being confirmed.
     */
    public Purchase userHasPremiumPurchase = null;
    public Purchase renewableSubscription = null;



    /**
     * Shared client and cookie jar, both created once by getHttpClient.
     */
    private static OkHttpClient okHttpClient = null;
    private static JavaNetCookieJar okHttpCookieJar = null;

    /**
     * Alphabet of 76 characters for generatePassword: digits, upper- and lower-case letters, and
     * 14 symbols.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+{}";

    /**
     * Read from resources in onCreate before the startup thread calls initGoogleAnalytics.
     */
    private static String GA_PROPERTY_ID = "";

    private static final int GA_LOG_VERBOSITY = 0;

    /**
     * String keys and values used with deep links. Some constants share a value, for example
     * DEEP_LINK_FIELD_STREAM_ID and DEEP_LINK_EDGE_STREAM, and DEEP_LINK_PUSH_STAT_PARAM_PUSH_TYPE
     * and DEEP_LINK_FIELD_TYPE, so either name matches the same text.
     */
    public static final String DEEP_LINK_EVENT_ID = "event_id";

    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_TYPE = "pushtype";
    public static final String DEEP_LINK_PUSH_STAT_PARAM_PUSH_ID = "pushid";

    public static final String DEEP_LINK_FIELD_STREAM_ID = "translation";
    public static final String DEEP_LINK_FIELD_STREAM_CHAT_ID = "chat_id";

    public static final String DEEP_LINK_EDGE_PAGE = "page";
    public static final String DEEP_LINK_EDGE_STREAM = "translation";
    public static final String DEEP_LINK_EDGE_VIEW = "view";
    public static final String DEEP_LINK_EDGE_MESSAGES = "messages";
    public static final String DEEP_LINK_EDGE_PHOTOS = "photos";

    public static final String DEEP_LINK_NODE_CHAT = "chat";
    public static final String DEEP_LINK_NODE_USER = "user";
    public static final String DEEP_LINK_NODE_ACTION = "action";

    public static final String DEEP_LINK_ACTION_VIEW_TYPE_PREMIUM = "premium";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_GAME = "game";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_UP = "up";
    public static final String DEEP_LINK_ACTION_VIEW_TYPE_TRIAL = "trial";

    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_POPULAR = "chats";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_NEAR = "chats_near";
    public static final String DEEP_LINK_ENTRY_CHAR_CHATS_MY = "chats_member";

    public static final String DEEP_LINK_ENTRY_INVITE_FRIEND = "invite";

    public static final String DEEP_LINK_ENTRY_USER_CONTACTS = "contacts";
    public static final String DEEP_LINK_ENTRY_USER_LOOKS = "looks";
    public static final String DEEP_LINK_ENTRY_USER_LIKES = "likes";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_NEAR = "near";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_MUTUAL = "likes_mutual";
    public static final String DEEP_LINK_ENTRY_USER_LIKES_THEIR = "likes_their";

    public static final String DEEP_LINK_ENTRY_USER_CONTACTS_FAV = "contacts_favorites";

    public static final String DEEP_LINK_FIELD_TYPE = "pushtype";
    public static final String DEEP_LINK_FIELD_CID = "cid";
    public static final String DEEP_LINK_FIELD_LOGIN = "login";
    public static final String DEEP_LINK_FIELD_ENTRY = "entry";

    public static final String DEEP_LINK_CID_META_NEAR = "near";
    public static final String DEEP_LINK_CID_META_NEW = "new";

    /**
     * Push type codes; clearPushCounterData uses five of them as keys into the push counters in
     * Settings. The numbers are not contiguous (17, 20, 21, 30), so arrays must not be indexed by
     * them.
     */
    public static final int PUSH_TYPE_NONE = 0;
    public static final int PUSH_TYPE_MESSAGE = 1;
    public static final int PUSH_TYPE_LIKES = 2;
    public static final int PUSH_TYPE_VIEWS = 3;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_CHAT = 4;
    public static final int PUSH_TYPE_GEO_CHAT_NEW_MESSAGE = 5;
    public static final int PUSH_TYPE_SINGLE_LIKES = 6;
    public static final int PUSH_TYPE_MEETING = 7;
    public static final int PUSH_TYPE_POPUP = 8;
    public static final int PUSH_TYPE_CUSTOM = 9;
    public static final int PUSH_TYPE_UNKNOWN = 10;
    public static final int PUSH_TYPE_INVITE = 11;
    public static final int PUSH_TYPE_NEW_STREAM = 20;
    public static final int PUSH_TYPE_PHOTO_REJECTED = 17;
    public static final int PUSH_TYPE_INCOMING_VIDEO_CALL = 21;
    public static final int PUSH_TYPE_SILENT_PING_PUSH = 30;



    /**
     * Atomic because the main thread sets these values while background tasks read them.
     */
    private AtomicBoolean resumed = new AtomicBoolean();
    private AtomicInteger status_ = new AtomicInteger(APP_STATUS_UNKNOWN);

    /**
     * Serializes the background part of resume, so two resumes cannot reload the user at the same
     * time.
     */
    private Object lock = new Object();

    /**
     * Server constants as JSON. init restores it from Settings, and getStickerData and
     * getCoverData read its 'sticks' and 'covers' sections.
     */
    public static JSONObject constantDictionary;

    public static int ANGEL_GUARDIAN_SKU_INDEX = 2;
    public static int ANGEL_GUARDIAN_SKU_DAYS = 90;

    /**
     * Number of columns in the search grid; onCreate raises it to 5 on tablets.
     */
    public static int SEARCH_COLUMNS_COUNT = 4;
    public static int MAX_PEOPLE_NEAR_ME_COUNT = 35;

    /**
     * Localized sign names from R.array.zodiac and the icon drawable for each, built by
     * createZodiacMap.
     */
    public static String[] zodiac;
    public static Map<String, Integer> zodiacMap = new HashMap<String, Integer>();

    /**
     * Process-wide caches shared between screens; TreeMap values keep their entries sorted by key.
     * clearDBandMaps empties the chat-related maps.
     */
    public static Map<Long, TreeMap<Long, GeoChatMessage>> geoChatMap = new HashMap<Long, TreeMap<Long, GeoChatMessage>>();
    public static Map<Integer, ArrayList<OtherUser>> chatUsersListMap = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, ArrayList<GeoChat>> geoChatListMap = new HashMap<Integer, ArrayList<GeoChat>>();
    public static Map<Integer, ArrayList<OtherUser>> chatSympathyMap = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, Integer> chatSympathyMap1 = new HashMap<Integer, Integer>();

    public static Map<Integer, ArrayList<OtherUser>> feedSympathyMap = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, Integer> feedSympathyMap1 = new HashMap<Integer, Integer>();
    public static Map<Integer, ArrayList<OtherUser>> chatViewsMap = new HashMap<Integer, ArrayList<OtherUser>>();
    public static Map<Integer, Integer> chatViewsMap1 = new HashMap<Integer, Integer>();
    public static Map<Integer, ArrayList<FriendFeed>> chatFriendFeedMap = new HashMap<Integer, ArrayList<FriendFeed>>();

    public static ArrayList<OtherUser> dom2userArray = new ArrayList<OtherUser>();

    /**
     * TreeMaps, so iteration runs in ascending id order.
     */
    public static Map<Integer, String> giftGroupNameMap = new TreeMap<Integer, String>();
    /**
     * getStickerData and getCoverData fill these from constantDictionary and clear them before
     * each rebuild.
     */
    public static Map<Integer, Sticker> stickerMap = new TreeMap<Integer, Sticker>();
    public static Map<Integer, StickerSet> stickerSetMap = new TreeMap<Integer, StickerSet>();

    public static Map<Integer, Cover> coverMap = new TreeMap<Integer, Cover>();
    public static Map<Integer, CoverSet> coverSetMap = new TreeMap<Integer, CoverSet>();

    /**
     * Settings applied in initGoogleAnalytics: hits are really sent rather than dry-run, the local
     * dispatch period is 300 s, and the logger level is 0.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_DISPATCH_PERIOD = 300;

    /**
     * Null until initGoogleAnalytics runs on the startup thread; the send methods skip silently
     * until then.
     */
    private static GoogleAnalytics googleAnalytics = null;
    private static Tracker googleAnalyticsTracker = null;

    // высота статус-бара в зависимости от плотности экрана
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    /**
     * Fallback heights in pixels, used by getStatusBarHeightPopup when the system dimension is not
     * available.
     */
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

    /**
     * Set to true once a keyboard height has been stored for that orientation.
     */
    public static boolean isKeyboardAppearPortrait = false;
    public static boolean isKeyboardAppearLandscape = false;

    public static int currentOrientation = Configuration.ORIENTATION_PORTRAIT;
    public static int currentRequestedOrientation = 1;

    /**
     * Last heights read or written. The preferences file is the real store, and it is read again
     * on every get.
     */
    private int keyboardHeightPortrait = 0;
    private int keyboardHeightLandscape = 0;

    /**
     * Written by both switchStatusBarVisibility and switchTitleBar, and read by isStatusBarHidden.
     */
    private static boolean hiddenStatusBar = false;
    public static boolean isStatusBarInHiddenState = false;

    /**
     * Created on the startup thread. The send methods create it themselves if they run before that
     * thread gets to it.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public int currentUserType = 2;

    /**
     * isInitialized lets init() return the cached status, and setNeedReinit clears it. isOnCreated
     * makes the main setup in onCreate run once per process.
     */
    public static boolean isInitialized = false;
    private static boolean isOnCreated = false;

    /**
     * Set to true after Lokalise reports an update or reports that none is needed; it stays false
     * after a failed update.
     */
    public static boolean lokaliseIsReady = false;
    public static SecureRandom rnd = new SecureRandom();

    /**
     * Read by getSoftButtonsBarSizePort, which writes the last measured bar height back into
     * softButtonsBarHeight.
     */
    public static boolean softButtonsBarIsVisible = false;
    public static int softButtonsBarHeight = 0;

    /**
     * Set when a popup is built and cleared by the default dismiss listener.
     */
    public static boolean popupWindowInProgress = false;
    public static boolean popupWindowBackPressed = false;

    public static String notificationChannelId = "com.chance.dating";

    /**
     * Returns U+202D, the left-to-right override character, unless the UI language was Arabic at
     * startup, in which case it returns an empty string. Callers use it to force mixed text to
     * display left to right.
     */
    public static String getLtrSymbol() {
        return LPApplication.needLtrSymbol ? "\u202D" : "";
    }

    private static boolean needLtrSymbol = false;

    /**
     * The Lokalise setup runs on every call, before the isOnCreated guard; everything after the
     * guard runs once per process. Firebase, analytics, AppsFlyer, the image loader and billing
     * start on a new thread, so onCreate returns before they are ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();



        Lokalise.init(this, getString(R.string.LOKALISE_TOKEN), getString(R.string.LOKALISE_KEY));
        // The callback removes itself after any of its three outcomes, so it handles only this one
        // update. Only the updated and not-needed outcomes set lokaliseIsReady.
        Lokalise.addCallback(new LokaliseCallback() {
            //callback that is invoked on project's (localization) updated
            @Override
            public void onUpdated(long oldBundleId, long newBundleId) {
                Log.v("TEST", "Lokalise:onUpdated:oldBundleId:" + oldBundleId + " newBundleId:" + newBundleId);
                LPApplication.lokaliseIsReady = true;
                Lokalise.removeCallback(this);

            }
            //callback that is invoked on project's (localization) failed
            @Override
            public void onUpdateFailed(LokaliseUpdateError error) {
                Log.v("TEST", "Lokalise:onUpdateFailed:error" + error);
                Lokalise.removeCallback(this);
            }
            //callback that is invoked on project's (localization) no need to updated
            @Override
            public void onUpdateNotNeeded() {
                Log.v("TEST", "Lokalise:onUpdateNotNeeded");
                LPApplication.lokaliseIsReady = true;
                Lokalise.removeCallback(this);
            }
        });
        Lokalise.updateTranslations();


        if (isOnCreated) {
            return;
        }

        long time = System.currentTimeMillis();
        Log.e(TAG, "*** LPApplication.onCreate() started " + this);
        // Default locale; it stays Russian only when isThisDom2App returns true.
        currentLocale = new Locale("ru");

        ActiveAndroid.setLoggingEnabled(false);


        // Base URL from resources. The saved last base URL replaces it only when that URL contains
        // the REFERRER string followed by '/api/'; any other saved value is ignored.
        BASE_SERVER_API_URL = getString(R.string.BASE_SERVER_API_URL);


        if (Settings.getLastBaseUrl() != null && !Settings.getLastBaseUrl().isEmpty()) {
            if (Settings.getLastBaseUrl().contains(getString(R.string.REFERRER) + "/api/")) {
                BASE_SERVER_API_URL = Settings.getLastBaseUrl();
            }

        }


        // ga
        GA_PROPERTY_ID = getString(R.string.GA_PROPERTY_ID);

        // Must run before the isTablet check below and before anything that reads displayMetrics.
        detectTabletDevice();

        // Fills the SKU arrays and restores cached SKU details, so prices exist before Play
        // answers.
        prepareGoogleVendingData();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        if (isTablet) {
            SEARCH_COLUMNS_COUNT = 5;
        }

        currentConfig = getResources().getConfiguration();
        currentOrientation = currentConfig.orientation;

        // Any UI language other than Arabic turns on the LTR mark that getLtrSymbol returns.
        if (!"ar".equals(getResources().getConfiguration().locale.getLanguage())) {
            needLtrSymbol = true;
        }

        if (isThisDom2App() == false) {

            Log.d("TEST", "locale.getLanguage - " + getResources().getConfiguration().locale.getLanguage());
            currentLocale = currentConfig.locale;


            // Languages outside this list fall back to en-GB. Both the default locale and the
            // app's resource configuration are switched, so later getString calls return English
            // text.
            if (!"ru".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"fr".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"th".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"tr".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"ar".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"zh".equals(getResources().getConfiguration().locale.getLanguage())
                    && !"zh-rCH".equals(getResources().getConfiguration().locale.getLanguage())) {

                Locale.setDefault(currentLocale = new Locale("en", "GB"));
                Configuration config = new Configuration();
                config.locale = currentLocale;
                getApplicationContext().getResources().updateConfiguration(config, null);
            } else {
                currentLocale = getResources().getConfiguration().locale;

            }
        }



        // Startup work runs off the main thread in a fixed order. The Play services check sets the
        // flag that setupGoogleVending, called last, reads. The analytics tracker and Firebase
        // instance are created before billing can report any purchase.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {

                        FirebaseApp.initializeApp(LPApplication.this);
                        FireBaseRemoteConfigHelper.getInstance();

                        // идентификатор устройства
                        android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        // The deep link scheme string is appended to the device id before hashing,
                        // so the MD5 differs from a hash of the raw id.
                        android_id += getResources().getString(R.string.deep_link_scheme);

                        if (android_id != null) {
                            android_id_md5 = md5(android_id);
                        }

                        // Any result other than SUCCESS turns off billing setup for this process.
                        int apiAvailabilityCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(instance);

                        if (apiAvailabilityCode != ConnectionResult.SUCCESS) {
                            isGooglePlayServicesAvailable = false;

                        } else {
                            isGooglePlayServicesAvailable = true;

                        }

                        Log.i(TAG, "about to call initGoogleAnalytics");

                        initGoogleAnalytics();
                        firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());


                        // AppsFlyer start
                        Log.i(TAG, "about to call setAppsFlyerKey");

                        AppsFlyerLib.getInstance().start(instance, getString(R.string.APPS_FLYER_DEV_KEY));


                        Log.i(TAG, "about to call init Amplitude");
                        createZodiacMap();
                        ImageLoaderHelper.getInstance();

                        // запускаем биллинг Google Play
                        getInstance().setupGoogleVending();
                    }
                }
        ).start();


        isOnCreated = true;
        Log.e(TAG, "*** LPApplication.onCreate() completed in " + (System.currentTimeMillis() - time) + " ms");


    }

    /**
     * Ends the billing connection and sets the client to null, so a later setupGoogleVending would
     * build a new one.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (getInstance().billingClient != null) {
            getInstance().billingClient.endConnection();
        }

        getInstance().billingClient = null;
    }

    public static LPApplication getInstance() {
        return instance;
    }

    public void setUserHomeActivity(UserHomeActivity activity) {
        userHomeActivity = activity;
    }

    public UserHomeActivity getUserHomeActivity() {
        return userHomeActivity;
    }

    /**
     * Builds the tracker from GA_PROPERTY_ID, which onCreate reads from resources before the
     * startup thread begins.
     */
    private void initGoogleAnalytics() {
        googleAnalytics = GoogleAnalytics.getInstance(this);
        googleAnalytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        googleAnalytics.setDryRun(GA_IS_DRY_RUN);
        googleAnalytics.getLogger().setLogLevel(GA_LOG_VERBOSITY);

        googleAnalyticsTracker = googleAnalytics.newTracker(GA_PROPERTY_ID);
    }

    /**
     * Resets the stored counters of five push types to 1.
     */
    public static void clearPushCounterData() {
        Settings.setPushStackDataCount(LPApplication.PUSH_TYPE_LIKES, 1);

        Settings.setPushStackDataCount(LPApplication.PUSH_TYPE_VIEWS, 1);

        Settings.setPushStackDataCount(LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT, 1);

        Settings.setPushStackDataCount(LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE, 1);

        Settings.setPushStackDataCount(LPApplication.PUSH_TYPE_MESSAGE, 1);
    }

    /**
     * Deletes everything in the app's data directory (the parent of the cache directory) except
     * lib, databases and shared_prefs, then clears Glide's disk cache. Glide requires
     * clearDiskCache to run off the main thread, so call this method from a background thread.
     */
    public void clearApplicationData() {

        File cacheDirectory = this.getCacheDir();
        clearDir(new File(cacheDirectory.getParent()));
        Glide.get(this).clearDiskCache();


    }

    /**
     * Only top-level entries are filtered by name. An entry with a protected name is skipped
     * whole; any other entry is removed recursively.
     */
    private void clearDir(File applicationDirectory) {

        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib") && !fileName.equals("databases") && !fileName.equals("shared_prefs")) {

                    deleteDir(new File(applicationDirectory, fileName));
                    Log.i("TEST", "appDir:" + applicationDirectory + " File:" + fileName + " DELETED");


                }
            }
        }
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete fails on a directory
     * that is not empty. The first failure stops the walk and returns false, leaving the remaining
     * entries in place. Plain files go straight to delete.
     */
    private static boolean deleteDir(File dir) {

        if (dir == null) {
            return false;
        }

        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        return dir.delete();


    }

    /**
     * Created lazily. The method is synchronized on the application instance, so concurrent first
     * calls still create only one service.
     */
    public synchronized AccountService getAccountService() {
        if (mAccountService == null) {
            mAccountService = new AccountService();
        }
        return mAccountService;
    }

    /**
     * A failure to stop the service is logged, not thrown.
     */
    public void stopServices() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public void startLongPollingClientService() {
        startService(new Intent(this, LongPollingClientService.class));
    }

    public void stopLongPollingClientService() {
        try {
            stopService(new Intent(this, LongPollingClientService.class));

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private GeoLocationService mLocation;

    public synchronized GeoLocationService getGeoLocation() {
        if (mLocation == null) {
            mLocation = new GeoLocationService();
        }

        return mLocation;
    }

    private LongPollingObservable mObservable;

    public synchronized LongPollingObservable getLongPollingObservable() {
        if (mObservable == null) {
            mObservable = new LongPollingObservable(this);
        }

        return mObservable;
    }

    /**
     * Does nothing until the tracker exists. The screen name is set on the tracker, so it stays
     * attached to later hits as well.
     */
    public static void sendGoogleAnalyticsScreenView(String screenName) {
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(screenName);
            googleAnalyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendGoogleAnalyticsEvent(String screenName, String category, String action, String label) {
        if (googleAnalyticsTracker != null) {
            googleAnalyticsTracker.setScreenName(screenName);
            googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category) //Required
                            .setAction(action) //Required
                            .setLabel(label)
                            .build()
            );
        }
    }

    /**
     * Logs a Firebase event, creating the analytics instance if the startup thread has not yet. A
     * non-empty regMasterFrom is added as 'from', creating the bundle if needed; this changes the
     * caller's bundle. The debug text is built as 'k=v k=v ' and the trailing space is cut off.
     * Failures while building it go to Crashlytics, and the event is still sent. The method is
     * synchronized on the class, like the other send methods.
     */
    public static synchronized void sendFireBaseEvent(String eventName, Bundle bundle) {



        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());

        }
        try {

        String str = "";
            if (!TextUtils.isEmpty(LPApplication.regMasterFrom)) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putString("from", LPApplication.regMasterFrom);
            }

        if (bundle != null && bundle.size() > 0) {
            for (String key : bundle.keySet()) {
                str += key + "=" + (bundle.get(key) != null ? bundle.get(key).toString() : "null") + " ";
            }

        }



            Log.v("TEST", "sendFireBaseEvent:" + eventName + (!str.isEmpty() ? " (" + str.substring(0, str.length() - 1)  +")" : ""));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Adds paysource, scr_type and buy_type to the bundle. A non-null scrType or buyType is also
     * stored in lastScreenType or lastBuyType, which the purchase listener later passes back here.
     */
    public static synchronized void sendFireBasePaySourceEvent(String eventName, String scrType, String buyType, Bundle bundle) {

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        String lastPaysourceStr = getPaySourceString();

        if (lastPaysource != null) {
            bundle.putString("paysource", lastPaysourceStr);
        }

        if (scrType != null) {
            bundle.putString("scr_type", scrType);
            lastScreenType = scrType;
        }
        if (buyType != null) {
            bundle.putString("buy_type", buyType);
            lastBuyType = buyType;
        }
        Log.v("TEST", "sendFireBasePaySourceEvent:" + eventName + " lastPaysource:" + lastPaysourceStr + " scrType:" + scrType + " buyType:" + buyType);
        firebaseAnalytics.logEvent(eventName, bundle);

    }

    /**
     * Returns the paysource text, or null when none is set. The text is rewritten when a trial was
     * refused, the user is not new, and the paysource ordinal is neither 2 nor 3. The pattern has
     * one group, so the replacement '$12.' means group 1 followed by '2.', and '5.3' becomes
     * '5.2.3'. Text without a leading 'digits.' is left as is.
     */
    private static String getPaySourceString() {
        String lastPaysourceStr = null;
        if (lastPaysource != null) {
            lastPaysourceStr = lastPaysource.toString();


            if (!LPApplication.justRegistered && LPApplication.trialRefused && LPApplication.lastPaysource.ordinal() != 2 && LPApplication.lastPaysource.ordinal() != 3) {
                Matcher m = Pattern.compile("(^\\d+\\.)").matcher(lastPaysourceStr);

                if (m.find()) {
                    lastPaysourceStr = m.replaceFirst("$12.");
                }


            }
        }
        return lastPaysourceStr;
    }

    /**
     * Each non-null argument replaces its remembered lastPaywall* value, and the bundle gets the
     * remembered values, not the arguments. A call with all nulls, as the purchase listener makes,
     * therefore sends the last paywall context again. paysys is left out when it is empty.
     */
    public static synchronized void sendFireBasePayWallEvent(String eventName, String scrType, String scrPayWallType, String step, String paysys, String service, Bundle bundle) {

        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(LPApplication.getInstance());
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        String lastPaysourceStr = getPaySourceString();

        if (lastPaysource != null) {
            bundle.putString("paysource", lastPaysourceStr);
        }

        if (scrType != null) {
            lastPaywallScreenType = scrType;
        }

        if (lastPaywallScreenType != null) {
            bundle.putString("paywall_scr_type", lastPaywallScreenType);
        }

        if (scrPayWallType != null) {
            lastPaywallSubscriptionType = scrPayWallType;
        }

        if (lastPaywallSubscriptionType != null) {
            bundle.putString("subscr_type", lastPaywallSubscriptionType);
        }

        if (step != null) {
            lastPaywallStep = step;
        }

        if (lastPaywallStep != null) {
            bundle.putString("step", lastPaywallStep);
        }

        if (paysys != null) {
            lastPaywallPaysys = paysys;
        }

        if (lastPaywallPaysys != null && !lastPaywallPaysys.isEmpty()) {
            bundle.putString("paysys", lastPaywallPaysys);
        }


        if (service != null) {
            lastPaywallService = service;
        }

        if (lastPaywallService != null) {
            bundle.putString("service", lastPaywallService);
        }


        Log.v("TEST", "sendFireBasePayWallEvent:" + eventName + " lastPaysource:" + lastPaysourceStr + " scrPayWallType:" + lastPaywallScreenType + " subsciptionType:" + lastPaywallSubscriptionType + " step:" + lastPaywallStep + " paysys:" + lastPaywallPaysys + " service:" + lastPaywallService);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * True only while the app is resumed and the status is exactly USER_AUTH; PAUSED or a status
     * still being restored gives false.
     */
    public boolean isResumed() {
        return getResumed() && getApplicationStatus() == APP_STATUS_USER_AUTH;
    }

    /**
     * Makes the next init() run in full again.
     */
    public void setNeedReinit() {
        isInitialized = false;
    }

    /**
     * Reads UserHomeActivity's static fragment field. True when a home activity is registered and
     * a chat or message list fragment is shown.
     */
    public boolean isInChat() {
        return userHomeActivity != null && (UserHomeActivity.fragment instanceof CurrentChatFragment
                || UserHomeActivity.fragment instanceof MessagesFragment);
    }




    /**
     * Called from onCreate and again before the first billing client is built. Each call refills
     * the arrays from resources and then reloads the cached details.
     */
    public synchronized void prepareGoogleVendingData() {

        GOOGLE_SKU_LIST[0] = getString(R.string.ru_android_bu_2);
        GOOGLE_SKU_LIST[1] = getString(R.string.ru_android_bu_1);
        GOOGLE_SKU_LIST[2] = getString(R.string.ru_android_bu_3);
        GOOGLE_SKU_LIST[3] = getString(R.string.ru_android_bu_4);

        GOOGLE_SKU_SUBS_LIST[0] = getString(R.string.chance_premium_account_for_week);
        GOOGLE_SKU_SUBS_LIST[1] = getString(R.string.chance_premium_account_for_month);
        GOOGLE_SKU_SUBS_LIST[2] = getString(R.string.chance_premium_account_for_three_months);
        GOOGLE_SKU_SUBS_LIST[3] = getString(R.string.chance_one_week_premium_access_with_7_days_trial);


        this.fetchCachedSkuDetails();

    }

    /**
     * Restores SKU details that the query callbacks saved as JSON. Empty entries are skipped;
     * entries that fail to parse are skipped and reported to Crashlytics. It locks on
     * skuDetailsList, as the callbacks do.
     */
    public synchronized void fetchCachedSkuDetails() {

        ArrayList<String> skuList = new ArrayList();
        for (String sku : GOOGLE_SKU_LIST) {
            skuList.add(sku);
        }
        for (String sku : GOOGLE_SKU_SUBS_LIST) {
            skuList.add(sku);
        }

        synchronized (skuDetailsList) {
            for (String sku : skuList) {
                SkuDetails details = null;

                try {
                    String json = Settings.getSkuDetailsJson(sku);
                    if (!TextUtils.isEmpty(json)) {
                        details = new SkuDetails(json);

                    }
                } catch (Exception e) {

                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                if (details != null) {
                    skuDetailsList.put(sku, details);
                }
            }

        }

    }

    /**
     * Connects to Google Play Billing, or refreshes purchases when already connected. The first
     * call builds the client with the purchase listener. Later calls reconnect when the client is
     * not ready or when a disconnect cleared the ready flag. Once connected, getPurchases runs on
     * a new single-thread executor.
     */
    public void setupGoogleVending() {
        Log.w("TEST", "Setting up In-app Billing:1:" + billingClient + " " + isGooglePlayServicesAvailable);

        // прекращаем работу с Google при отсутствии служб Play
        if (!isGooglePlayServicesAvailable) {
            return;
        }

        // Initialize the BillingClient.
        BillingClientStateListener listener = new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.

                    Log.w("TEST", "Setting up In-app Billing is OK: " + billingResult.getResponseCode());

                    isGoogleVendingReady = true;

                    // getPurchases is synchronized and queries Play, so it runs on its own thread
                    // rather than in the setup callback.
                    Executors.newSingleThreadExecutor().execute(
                            () -> getPurchases()
                    );
                }
            }


            @Override
            public void onBillingServiceDisconnected() {
                Log.w("TEST", "Problem setting up In-app Billing: ");

                // No reconnect happens here; the next setupGoogleVending call, or a query that
                // returns SERVICE_DISCONNECTED, starts one.
                isGoogleVendingReady = false;

            }
        };


        if (billingClient == null) {
            // Fills the SKU arrays before any listener can look them up.
            prepareGoogleVendingData();

            // Establish a connection to Google Play.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(
                    new PurchasesUpdatedListener() {

                        // Implement the PurchasesUpdatedListener callback, to receive purchase updates.
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                            // Handles Play results for purchases the app started. On OK with a
                            // purchase list, each purchase is confirmed. On USER_CANCELED or any
                            // other code, a refusal or failure is reported and buyPremiumCallback
                            // is notified. Every result also resets trialRefused at the end.
                            purchaseRequestInProgress = false;
                            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                                for (Purchase purchase : purchases) {


                                    // Closes the purchase popup and any overlay fragment before
                                    // confirmation runs.
                                    if (currentPopupWindow != null) {
                                        currentPopupWindow.dismiss();
                                    }

                                    if (UserHomeActivity.getInstance() != null) {
                                        UserHomeActivity.getInstance().trialIsVisible = false;
                                        if (UserHomeActivity.isTopFragmentOverlapIsForbidden()) {
                                            UserHomeActivity.getInstance().onBackPressed();
                                        }
                                    }


                                    // Details come from the map filled by fetchCachedSkuDetails or
                                    // getPurchases. A non-empty free trial period marks the
                                    // purchase as a trial.
                                    final SkuDetails skuDetails = skuDetailsList.get(purchase.getSku());
                                    final boolean isTrial = skuDetails.getFreeTrialPeriod() != null && !skuDetails.getFreeTrialPeriod().isEmpty();
                                    if (!isTrial) {
                                        try {
                                            Map<String, Object> eventValue = new HashMap<String, Object>();
                                            eventValue.put("af_currency", skuDetails.getPriceCurrencyCode());
                                            // Revenue is whole currency units times 0.7. Micros
                                            // are divided as longs, so 4,990,000 micros gives 4,
                                            // and 4 * 0.7f gives 2.8.
                                            eventValue.put("af_revenue", (skuDetails.getOriginalPriceAmountMicros() / 1000000) * 0.7f);
                                            eventValue.put("af_content_type", skuDetails.getType());
                                            eventValue.put("af_content_id", skuDetails.getSku());
                                            AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "af_purchase", eventValue);

                                            getAccountService().addPremiumStatistic(purchaseStatParams);
                                        } catch (Exception e) {

                                        }

                                    } else {
                                        // For a trial purchase, the trial setting is turned off
                                        // instead of revenue being logged.
                                        Settings.setTrialIsEnabled(false);
                                    }

                                    // Step 1 selects the '_buy_sucess' suffix in
                                    // getFireBaseEventName.
                                    sendFireBasePaySourceEvent(LPApplication.getFireBaseEventName(purchaseStatParams, 1), lastScreenType, lastBuyType, null);


                                    // Subscriptions report subscribe_success with the period in
                                    // days and a trial flag. Any other SKU is a wallet refill and
                                    // is reported with its point count.
                                    if (checkSKUisSubscription(purchase.getSku())) {

                                        firebaseAnalytics.setUserProperty("premium", "true");

                                        AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), isTrial ? "trial_subscription_ok" : "subscription_ok", null);
                                        AppsFlyerLib.getInstance().logEvent(LPApplication.getInstance().getApplicationContext(), "all_subscription_ok", null);

                                        // Android FireBase. Событие “Эмуляция. Покупка подписки. Успешное завершение” (subscribe_success)
                                        String third_pay_id = getValueFromNVP(purchaseStatParams, "track");

                                        if (purchaseStatParams != null) {
                                            if (third_pay_id != null) {
                                                purchaseStatParams.add(new BasicNameValuePair("track", third_pay_id));

                                            }
                                        }


                                        Bundle bundle = new Bundle();
                                        // For example, a 'P1M' period gives 30 and 'P1W' gives 7;
                                        // see getDaysFromSubscription.
                                        bundle.putInt("period_d", getDaysFromSubscription(skuDetails));
                                        bundle.putInt("is_trial", isTrial ? 1 : 0);
                                        String lastPaysourceStr = getPaySourceString();


                                        if (lastPaysource != null) {
                                            bundle.putString("paysource", lastPaysourceStr);
                                        }

                                        if (lastPaywallPaysys != null && !lastPaywallPaysys.isEmpty()) {
                                            bundle.putString("paysys", lastPaywallPaysys);
                                        }

                                        if (lastPaywallService != null && !lastPaywallService.isEmpty()) {
                                            bundle.putString("service", lastPaywallService);
                                        }
                                        bundle.putString("product", skuDetails.getSku());


                                        sendFireBaseEvent("subscribe_success", bundle);

                                    } else {
                                        // Android FireBase. Событие “Android Google Plaу: Покупка NN баллов. Успешное завершение” (refill_success)
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("points", getPointsFromWalletSku(skuDetails));

                                        String lastPaysourceStr = getPaySourceString();
                                        if (lastPaysource != null) {
                                            bundle.putString("paysource", lastPaysourceStr);
                                        }

                                        if (lastPaywallPaysys != null && !lastPaywallPaysys.isEmpty()) {
                                            bundle.putString("paysys", lastPaywallPaysys);
                                        }

                                        if (lastPaywallService != null && !lastPaywallService.isEmpty()) {
                                            bundle.putString("service", lastPaywallService);
                                        }

                                        sendFireBaseEvent("refill_success", bundle);
                                    }


                                    // The server is asked to confirm each purchase in the list,
                                    // with code 3 and the stat params passed as given.
                                    getAccountService().makePaymentConfirmation(purchaseServiceName, null, null, purchase, 3, purchaseStatParams);
                                }

                                // Refreshes the Firebase and AppsFlyer user properties after the
                                // whole batch of purchases.
                                setUserDataForAnalytics();

                            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                                // Handle an error caused by a user cancelling the purchase flow.
                                sendFireBasePaySourceEvent(LPApplication.getFireBaseEventName(purchaseStatParams, 3), lastScreenType, lastBuyType, null);

                                // The call above passes step 3, which selects '_buy_refusal'. This
                                // paywall cancel event passes all nulls, so it sends the
                                // remembered paywall context.
                                sendFireBasePayWallEvent("paywall_try_pay_cancel", null, null, null, null, null, null);

                                // Posted to the main thread because the callback drives UI.
                                // Setting it to null after onFailed makes it fire once.
                                new Handler(Looper.getMainLooper()).post(() -> {

                                    if (buyPremiumCallback != null) {
                                        buyPremiumCallback.onFailed();
                                        buyPremiumCallback = null;
                                    }
                                });
                            } else {
                                // Handle any other error codes.
                                LPApplication.getInstance().showToast(getString(R.string.err_market_error) + "\n(" + billingResult.getDebugMessage() + ")", 1);

                                // Other codes show Play's debug message in a long toast. The popup
                                // stays open while a trial screen is visible.
                                if (currentPopupWindow != null && !UserHomeActivity.getInstance().trialIsVisible) {
                                    currentPopupWindow.dismiss();
                                }

                                new Handler(Looper.getMainLooper()).post(() -> {

                                    if (buyPremiumCallback != null) {
                                        buyPremiumCallback.onFailed();
                                        buyPremiumCallback = null;
                                    }
                                });


                                // Step 2 selects '_buy_failed'. The error is sent as 'google_'
                                // followed by the numeric response code.
                                sendFireBasePaySourceEvent(LPApplication.getFireBaseEventName(purchaseStatParams, 2), lastScreenType, lastBuyType, null);
                                Bundle bundle = new Bundle();
                                bundle.putString("code_error", "google_" + billingResult.getResponseCode());
                                bundle.putString("description_error", billingResult.getDebugMessage());
                                sendFireBasePayWallEvent("paywall_try_pay_error", null, null, null, null, null, bundle);
                            }

                            // Reset after every result, so the next paysource string is not
                            // rewritten.
                            trialRefused = false;


                        }
                    }).build();
            Log.w("TEST", "Setting up In-app Billing: " + billingClient);
            billingClient.startConnection(listener);

        } else {

            // Reconnects when either the client or the flag says it is not ready; otherwise it
            // only reloads purchases.
            if (!billingClient.isReady() || !isGoogleVendingReady) {
                // Establish a connection to Google Play.
                billingClient.startConnection(listener);
            } else {
                Executors.newSingleThreadExecutor().execute(
                        () -> getPurchases()
                );
            }
        }
    }

    /**
     * Synchronized, and returns at once unless isGoogleVendingReady is set. The in-app part and
     * the subscription part each run only when no query of that type is in progress. Owned in-app
     * purchases are confirmed as 'wallet'. Owned subscriptions are confirmed as 'elite' only for a
     * loaded, non-premium user with a uid; otherwise they go into userHasPremiumPurchase. SKU
     * details are stored in SKUList, skuDetailsList and Settings.
     */
    public synchronized void getPurchases() {
        if (!isGoogleVendingReady) {
            return;
        }

        if (!isSKUInappDetailsInProgress) {
            isSKUInappDetailsInProgress = true;
            ArrayList<String> skuList = new ArrayList();
            for (String sku : GOOGLE_SKU_LIST) {
                skuList.add(sku);
            }

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            // Owned in-app purchases are sent for confirmation again on every call.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {

                for (Purchase p : purchasesResult.getPurchasesList()) {
                    getAccountService().makePaymentConfirmation("wallet", null, null, p, 3, null);

                }
            }

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {

                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:INAPP: " + billingResult.getResponseCode());

                            // The callback parameter shadows the field, which is why the code
                            // writes LPApplication.this.skuDetailsList. Details are cached in
                            // memory and also saved for fetchCachedSkuDetails.
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                synchronized (LPApplication.this.skuDetailsList) {

                                    for (SkuDetails skuDetails : skuDetailsList) {


                                        SKUList.put(skuDetails.getSku(), skuDetails.getOriginalPrice());
                                        LPApplication.this.skuDetailsList.put(skuDetails.getSku(), skuDetails);
                                        Settings.setSkuDetailsJson(skuDetails.getSku(), skuDetails.getOriginalJson());

                                        // Process the SKU details.
                                        Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:INAPP:SKU: " + skuDetails);

                                    }

                                }

                                isSKUInappDetailsReady = true;
                                isSKUInappDetailsInProgress = false;
                            } else {
                                isSKUInappDetailsReady = false;
                                isSKUInappDetailsInProgress = false;
                                // A dropped connection calls setupGoogleVending, which reconnects
                                // and runs getPurchases again once setup succeeds.
                                if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                                    setupGoogleVending();
                                }

                            }
                        }
                    });
        }

        if (!isSKUSubsDetailsInProgress) {
            isSKUSubsDetailsInProgress = true;
            ArrayList<String> skuList = new ArrayList();
            for (String sku : GOOGLE_SKU_SUBS_LIST) {
                skuList.add(sku);
            }

            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getResponseCode() == BillingResponseCode.OK) {

                for (Purchase p : purchasesResult.getPurchasesList()) {

                    if (p != null) {
                        // Confirms only when the user is loaded, has a non-zero uid and is not yet
                        // premium.
                        if (getAccountService().getUser() != null && getAccountService().getUser().uid != 0 && !getAccountService().getUser().isStar) {
                            getAccountService().makePaymentConfirmation("elite", null, null, p, 3, null);
                        } else {
                            // Если подписка есть, покупку пока не рвем, а пишем информацию о ней в Application
                            userHasPremiumPurchase = p;
                        }

                    } else {
                        userHasPremiumPurchase = p;
                    }


                    // Each owned subscription is reported as gplay_data with its state and
                    // purchase time.
                    Bundle bundle = new Bundle();
                    bundle.putString("product", p.getSku());
                    bundle.putString("payment_status", String.valueOf(p.getPurchaseState()));
                    bundle.putString("purchase_time", String.valueOf(p.getPurchaseTime()));
                    sendFireBaseEvent("gplay_data", bundle);
                }
            }

            SkuDetailsParams.Builder params = SkuDetailsParams
                    .newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:SUBS: " + billingResult.getResponseCode());
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                synchronized (LPApplication.this.skuDetailsList) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        SKUList.put(skuDetails.getSku(), skuDetails.getOriginalPrice());
                                        LPApplication.this.skuDetailsList.put(skuDetails.getSku(), skuDetails);
                                        Settings.setSkuDetailsJson(skuDetails.getSku(), skuDetails.getOriginalJson());

                                        Log.w("TEST", "Setting up In-app Billing onSkuDetailsResponse:SUBS:SKU: " + skuDetails);
                                    }
                                }

                                isSKUSubsDetailsReady = true;
                                isSKUSubsDetailsInProgress = false;
                            } else {
                                isSKUSubsDetailsReady = false;
                                isSKUSubsDetailsInProgress = false;
                                if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                                    setupGoogleVending();
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Scans the subscription SKU array in order. Every entry must be non-null, which
     * prepareGoogleVendingData ensures; otherwise equals is called on null. An unknown or null sku
     * returns false.
     */
    public static boolean checkSKUisSubscription(String sku) {
        boolean skuIsSubscription = false;
        for (String subsSku : GOOGLE_SKU_SUBS_LIST) {
            if (subsSku.equals(sku)) {
                skuIsSubscription = true;
                break;
            }

        }



        return skuIsSubscription;
    }

    /**
     * Adds period calendar days to startDate and returns the distance between the two dates in
     * whole days, as computed by getDifferenceDays.
     */
    private int getPeriod_d(long startDate, Integer period) {
        Date date1 = new Date(startDate);
        Date date2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        calendar.add(Calendar.DATE, period);
        date2 = calendar.getTime();

        return (int) getDifferenceDays(date1, date2);
    }

    // Calculates difference between two dates
    public static long getDifferenceDays(Date d1, Date d2) {
        // Truncates toward zero: a difference of 36 h gives 1, and a d2 earlier than d1 gives a
        // negative count.
        long diff = d2.getTime() - d1.getTime();
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * Days remaining: period minus the whole days since startDate. A 30-day period started 10.5
     * days ago gives 30 - 10 = 20; an expired period gives a negative value.
     */
    private long periodLeft_d(long startDate, Integer period) {
        Date date1;
        Date date2;
        date1 = new Date();
        date2 = new Date(startDate);
        return period - getDifferenceDays(date2, date1);

    }

    public void setApplicationStatus(int status) {
        status_.set(status);
    }

    public int getApplicationStatus() {
        return status_.get();
    }

    public boolean getResumed() {
        return resumed.get();
    }

    /**
     * Going to the background moves an authenticated status (2 or 4) to PAUSED. Coming back calls
     * resume(true), which restores USER_AUTH after reloading.
     */
    public void setResumed(final boolean resumed_) {
        this.resumed.set(resumed_);

        if (!resumed_) {
            if (getApplicationStatus() >= APP_STATUS_USER_AUTH) {
                setApplicationStatus(APP_STATUS_PAUSED);
            }
        }
        else {
            resume(true);
        }
    }

    /**
     * Runs only when the status is authenticated; with start false it also requires PAUSED. Under
     * lock, the background step loads the user if none is in memory, otherwise refreshes it,
     * unless the profile has unsaved edits, which it saves instead. It then tags analytics with
     * the uid and restarts location updates. The main-thread step notifies BaseFragments, starts
     * the deferred task if it is pending, and sets USER_AUTH.
     */
    private void resume(boolean start) {
        if (getApplicationStatus() >= APP_STATUS_USER_AUTH
                && (start || getApplicationStatus() == APP_STATUS_PAUSED)) {
            new LPAsyncTask<Boolean, Void, Boolean>(null) {

                @Override
                protected Boolean doInBackground(Boolean... params) {
                    synchronized (lock) {
                        boolean init = false;

                        if (LPApplication.getInstance().getAccountService().getUser() == null) {
                            LPApplication.getInstance().getAccountService().initUser();
                            init = true;
                        }
                        if (!profileIsChanged) {// если пользователь изменил данные профиля, то не стоит перетирать их
                            // The refresh is skipped right after initUser, which has just loaded
                            // fresh data.
                            if (!init) refreshUser();
                            // justRegistered is cleared only once a user object exists.
                            if (LPApplication.justRegistered) {
                                if (LPApplication.this.getAccountService().getUser() != null) {
                                    LPApplication.justRegistered = false;
                                }
                            }

                        } else {
                            if (LPApplication.this.getUserHomeActivity() != null) {
                                UserHomeActivity.getInstance().saveProfileSync();
                            }
                        }

                        if (getAccountService().getUser() != null && googleAnalyticsTracker != null) {
                            googleAnalyticsTracker.set("&uid", String.valueOf(getAccountService().getUser().uid));
                        }

                        resumeServices();
                    }
                    // Returns the start flag; onPostExecute requires it to be true before it
                    // handles the deferred task.
                    return params[0];
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);


                    if (UserHomeActivity.getInstance() != null) {
                        FragmentManager fragmentManager = UserHomeActivity.getInstance().getSupportFragmentManager();
                        if (fragmentManager != null) {
                            if (fragmentManager.getFragments() != null) {
                                List<Fragment> fragments = fragmentManager.getFragments();

                                for(Fragment fragment : fragments) {
                                    if(fragment != null && fragment instanceof BaseFragment)
                                        ((BaseFragment)fragment).onPostResume();
                                }
                            }
                        }
                    }
                    // A finished task is dropped instead of being run again, a pending one is
                    // started, and a running one is left alone.
                    if (result
                            && asyncTask != null
                            && asyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                        if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                            asyncTask = null;
                        }
                        else {
                            try {
                                asyncTask.executeInThreadPool();
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }

                    // Set last, so isResumed stays false until the reload and the fragment
                    // callbacks are done.
                    setApplicationStatus(APP_STATUS_USER_AUTH);


                }
            }.executeInThreadPool(start);
        }
    }

    /**
     * Runs only when the status is authenticated. Unsaved profile edits are saved first. If they
     * are still flagged as changed after saving, the reload is skipped and the default failure
     * result ends the method, so server data cannot overwrite them. On success, the user's push
     * flags are copied into the notification preferences.
     */
    public void refreshUser() {
        if (getApplicationStatus() >= APP_STATUS_USER_AUTH) {
            Log.i(TAG, "*** LPApplication.refreshUser() started");

            long time = System.currentTimeMillis();
            Log.i(TAG, "about to call updateUserData");

             // Default failure result (code -1 with the no-internet message), used when initUser
             // is not called.
             LPResponse userResult = new LPResponse(-1, getInstance().getString(R.string.err_internet_failed), "");

            if (getInstance().isProfileChanged()) {
                UserHomeActivity.getInstance().saveProfileSync();
            }

            // если при сохранении данных профайла нам прислали ошибку, то мы не делаем второй раз запрос initUser, чтоб не затереть данные
            if (!getInstance().isProfileChanged()) {
                userResult = getInstance().getAccountService().initUser();
            }

            if (userResult.ok) {
                setNotification(getAccountService().getUser().pushNotifyFlags);
                setNotificationSound(getAccountService().getUser().pushSoundFlags);

            } else {
                Log.e(TAG, "init user error: " + userResult.strErr);
                return;
            }

            Log.i(TAG, "*** LPApplication.refreshUser() completed in " + (System.currentTimeMillis() - time) + " ms, status " + status_);
        }
    }

    /**
     * Starts or stops location updates according to the saved permission setting; any error is
     * logged.
     */
    public void resumeServices() {
        // start all the needed services
        try {
            Log.i(TAG, "*** LPApplication.resumeServices() started");

            long time = System.currentTimeMillis();
            Log.i(TAG, "about to call getGeoLocation().startLocationUpdates()");


            if (getGeoLocation() != null) {
                if (Settings.getSendUserLocationPermissionIsEnabled()) {
                    getGeoLocation().startLocationUpdates();

                } else {
                    getGeoLocation().stopLocationUpdates();
                }
            }

            Log.i(TAG, "*** LPApplication.resumeServices() completed in " + (System.currentTimeMillis() - time) + " ms, status " + status_);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns the cached status once initialized. Otherwise it logs a first-launch event, but only
     * while the status is below INIT. It restores the saved constants, rebuilds sticker and cover
     * data, and starts a server refresh of the constants. It then sets USER_AUTH when a stored
     * user with a non-empty login exists, and INIT otherwise.
     */
    public int init() {
        Log.i("TEST", "*** LPApplication.init() started isInitialized:" + isInitialized + " status:" + getApplicationStatus());

        if (isInitialized) {
            return getApplicationStatus();
        }

        long time = System.currentTimeMillis();


        if (getApplicationStatus() < APP_STATUS_INIT) {
            // запуск только при первом запуске программы - начало
            if (Settings.isFirstLaunch()) {
                Settings.discardFirstLaunch();
                sendGoogleAnalyticsEvent("event",
                        "application",
                        "first_launch",
                        null);

            }
            // запуск только при первом запуске программы - конец
        }


        try {
            String constDictStr = Settings.getConstDictionary();
            Log.v("TEST", "constDictStr:" + constDictStr);
            // A corrupt saved dictionary is only printed, and init continues with whatever
            // constantDictionary already held.
            if (constDictStr != null) {
                constantDictionary = new JSONObject(constDictStr);
                getStickerData();
                getCoverData();

                Log.v("TEST", "Get constant dictionary from preferences");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("TEST", "init() getApplicationStatus():" + getApplicationStatus());

        // Константы приложения - c сервера — начало
        Log.i(TAG, "about to call getConstantDictionaryAsync()");

        getAccountService().getConstantDictionaryAsync();
        // Константы приложения - c сервера — конец
        Log.i("TEST", "about to call mAccountService.init");

        // пытаемся сразу показать пользователю данные, если они сохранены в локальной БД
        User userFromSettings = getAccountService().getUser();
        Log.i("TEST", "Settings.getUser(this) " + userFromSettings);
        // A stored user lets the UI open with local data before the server responds.
        setApplicationStatus(userFromSettings != null && userFromSettings.login != null && !userFromSettings.login.isEmpty() ? APP_STATUS_USER_AUTH : APP_STATUS_INIT);

        Log.i(TAG, "*** LPApplication.init() completed in " + (System.currentTimeMillis() - time) + " ms, status:" + status_);

        isInitialized = true;
        return status_.get();
    }

    /**
     * Rebuilds stickerMap and stickerSetMap from the 'sticks' section, which holds the image URL
     * bases and a 'sets' array of {id, name, new, cost, set:[{id, x, y}]}. The maps are cleared
     * only when 'sets' exists. Sets and stickers with a missing or negative id are skipped. Each
     * set reuses its database row when one exists, has its name, new flag and cost updated, and is
     * saved.
     */
    public synchronized void getStickerData() {
        if (constantDictionary != null && constantDictionary.has("sticks")) {
            JSONObject sticksDict = constantDictionary.optJSONObject("sticks");

            JSONArray sets = sticksDict.optJSONArray("sets");
            StickerSet.img_sticker_url_base = sticksDict.optString("img_stick");
            StickerSet.img_stickerset_url_base = sticksDict.optString("img_set");
            StickerSet.img_stickerset_panel_icon_url_base = sticksDict.optString("img_setico");

            if (sets != null) {

                stickerMap.clear();
                stickerSetMap.clear();

                for (int i = 0; i < sets.length(); i++) {
                    JSONObject setData = sets.optJSONObject(i);
                    if (setData != null) {
                        int setId = setData.optInt("id", -1);
                        String setName = setData.optString("name", "");
                        // Any non-zero 'new' value counts as new.
                        boolean setIsNew = setData.optInt("new", 0) == 0 ? false : true;
                        int cost = setData.optInt("cost", 0);
                        JSONArray stickerSet = setData.optJSONArray("set");

                        if (setId >= 0) {

                            StickerSet stickerSetObject = new Select().from(StickerSet.class).where("stickerSetId = ?", setId).executeSingle();
                            if (stickerSetObject == null) {
                                stickerSetObject = new StickerSet(setId, setName, setIsNew, cost);
                            } else {
                                stickerSetObject.stickerSetName = setName;
                                stickerSetObject.isNew = setIsNew;
                                stickerSetObject.cost = cost;
                            }

                            if (stickerSet != null) {
                                for (int j = 0; j < stickerSet.length(); j++) {
                                    JSONObject stickerData = stickerSet.optJSONObject(j);
                                    if (stickerData != null) {
                                        int stickerId = stickerData.optInt("id", -1);
                                        int offsetX = stickerData.optInt("x");
                                        int offsetY = stickerData.optInt("y");
                                        if (stickerId >= 0) {
                                            Sticker sticker = new Sticker(stickerId, setId, offsetX, offsetY);
                                            stickerSetObject.addSticker(sticker);
                                            LPApplication.stickerMap.put(stickerId, sticker);
                                        }

                                    }
                                }

                            }

                            stickerSetMap.put(setId, stickerSetObject);
                            stickerSetObject.save();
                        }
                    }
                }

            }

        }
    }

    /**
     * Rebuilds coverMap and coverSetMap from the 'covers' section, shaped {img, sets:[{id,
     * background:[{id}]}]}, skipping missing or negative ids. Cover sets are built fresh and are
     * not saved to the database. Each cover starts its own thread to prefetch its image through
     * Glide, so a long list starts many threads.
     */
    public synchronized void getCoverData() {
        if (constantDictionary != null && constantDictionary.has("covers")) {
            JSONObject coversDict = constantDictionary.optJSONObject("covers");

            JSONArray sets = coversDict.optJSONArray("sets");
            CoverSet.img_cover_url_base = coversDict.optString("img");
            Log.v("TEST", "dat:" + coversDict);

            if (sets != null) {

                coverMap.clear();
                coverSetMap.clear();

                for (int i = 0; i < sets.length(); i++) {
                    JSONObject setData = sets.optJSONObject(i);
                    if (setData != null) {
                        int setId = setData.optInt("id", -1);
                        JSONArray coversSet = setData.optJSONArray("background");

                        if (setId >= 0) {
                            CoverSet coverSetObject = new CoverSet(setId);
                            if (coversSet != null) {
                                for (int j = 0; j < coversSet.length(); j++) {
                                    JSONObject coverData = coversSet.optJSONObject(j);
                                    if (coverData != null) {
                                        int coverId = coverData.optInt("id", -1);

                                        if (coverId >= 0) {
                                            Cover newCover = new Cover(coverId, setId);
                                            coverSetObject.addCover(newCover);
                                            coverMap.put(coverId, newCover);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Glide.with(LPApplication.this).load(newCover.getCoverImageURL()).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                                }
                                            }).start();

                                        }

                                    }
                                }

                            }

                            coverSetMap.put(setId, coverSetObject);

                        }
                    }
                }

            }

        }
    }

    public static int getStatusBarHeight(Activity activity) {
        return 0;
    }

    /**
     * Prefers the platform's status_bar_height dimension. If that is absent or zero, it falls back
     * by screen density: 19 px for low, 38 for high and 25 for anything else. The fallback reads
     * displayMetrics, which detectTabletDevice must have set.
     */
    public static int getStatusBarHeightPopup(Activity activity) {
        int result = 0;

        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }

            if (result > 0) {
                return result;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }

        try {
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    result = LPApplication.LOW_DPI_STATUS_BAR_HEIGHT;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    result = LPApplication.HIGH_DPI_STATUS_BAR_HEIGHT;
                    break;
                default:
                    result = LPApplication.MEDIUM_DPI_STATUS_BAR_HEIGHT;
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }

        return result;
    }

    public boolean isStatusBarHidden() {
        return hiddenStatusBar;
    }

    /**
     * Despite its name, it hides or shows the support action bar. The activity must be an
     * AppCompatActivity; otherwise the cast fails and is logged. Below API 13 it returns without
     * touching the flag. Otherwise the flag is updated even when the action bar step failed.
     */
    public void switchStatusBarVisibility(Activity activity, boolean hidden) {

        if (activity == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                return;
            }

            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();

            if (ab != null) {
                if (hidden) {
                    ab.hide();
                }
                else {
                    ab.show();
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }

        hiddenStatusBar = hidden;
    }

    /**
     * Hides or shows the status bar, using FLAG_FULLSCREEN below API 16 and system UI visibility
     * flags from API 16 up. It shares hiddenStatusBar with switchStatusBarVisibility.
     */
    public static void switchTitleBar(Activity activity, boolean hidden) {

        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 16) {
            if (hidden) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        else {
            activity.getWindow().getDecorView().setSystemUiVisibility(hidden ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
        }

        hiddenStatusBar = hidden;
    }

    /**
     * Sizes in dp go through convertDPtoPX, so they round up to whole pixels.
     */
    public int getBorderWidth() {
        return convertDPtoPX(2);
    }

    public int getStarBorderWidth() {
        return convertDPtoPX(1);
    }

    public int getRoundedCornerSize() {
        return convertDPtoPX(4);
    }

    /**
     * Empties the chat-related in-memory maps, then deletes every row of each listed ActiveAndroid
     * table.
     */
    public static void clearDBandMaps() {
        geoChatMap.clear();
        chatUsersListMap.clear();
        geoChatListMap.clear();
        chatSympathyMap.clear();
        chatSympathyMap1.clear();
        chatViewsMap.clear();
        chatViewsMap1.clear();
        chatFriendFeedMap.clear();

        new Delete().from(User.class).execute();
        new Delete().from(OtherUser.class).execute();
        new Delete().from(Photo.class).execute();
        new Delete().from(Album.class).execute();

        new Delete().from(UserBlock.class).execute();
        new Delete().from(UserBlockAttr.class).execute();
        new Delete().from(ChatMessage.class).execute();
        new Delete().from(GeoChat.class).execute();
        new Delete().from(GeoChatMessage.class).execute();

        new Delete().from(StickerSet.class).execute();
    }

    /**
     * R.array.zodiac must hold at least 12 entries, ordered from aries to pisces. The keys are the
     * localized names, so a locale change needs a rebuild.
     */
    public void createZodiacMap() {
        zodiac = getResources().getStringArray(R.array.zodiac);

        zodiacMap.clear();
        zodiacMap.put(zodiac[0], R.drawable.zodiac_aries);
        zodiacMap.put(zodiac[1], R.drawable.zodiac_taurus);
        zodiacMap.put(zodiac[2], R.drawable.zodiac_gemini);
        zodiacMap.put(zodiac[3], R.drawable.zodiac_cancer);
        zodiacMap.put(zodiac[4], R.drawable.zodiac_leo);
        zodiacMap.put(zodiac[5], R.drawable.zodiac_virgo);
        zodiacMap.put(zodiac[6], R.drawable.zodiac_libra);
        zodiacMap.put(zodiac[7], R.drawable.zodiac_scorpion);
        zodiacMap.put(zodiac[8], R.drawable.zodiac_sagittarius);
        zodiacMap.put(zodiac[9], R.drawable.zodiac_capricorn);
        zodiacMap.put(zodiac[10], R.drawable.zodiac_aquarius);
        zodiacMap.put(zodiac[11], R.drawable.zodiac_pisces);
    }

    /**
     * One full turn every 600 ms around the view's center, repeated until the animation is
     * cleared.
     */
    private RotateAnimation createAnimation() {
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }

    /**
     * Every tab that has a title gets the indicator background and the unselected colors. The
     * current tab's text is then set to the selected color, and its background is chosen by user
     * type. Below API 16 the older setBackgroundDrawable is used.
     */
    public void setUpTabsStyle(TabHost tabhost) {
        for (int i = 0; i < tabhost.getTabWidget().getTabCount(); i++) {
            View view = tabhost.getTabWidget().getChildAt(i);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            if (tv != null) {
                view.setBackgroundResource(R.drawable.tab_indicator_ab_zendavex);

                tv.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
                if (i == tabhost.getCurrentTab()) {
                    tv.setTextColor(getResources().getColor(R.color.selected_tab));
                }
            }
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundDrawable(getResources().getDrawable(
                    !isUserRomanticType() ? R.drawable.tab_selected_zendavex : R.drawable.tab_selected_zendavex_romantic));

        }
        else {
            tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackground(getResources().getDrawable(
                    !isUserRomanticType()  ? R.drawable.tab_selected_zendavex : R.drawable.tab_selected_zendavex_romantic));
        }

    }

    /**
     * Cell width for a search grid: screen width minus both borders and one edge padding per
     * column, divided by the column count. On tablets the side panel width for the current
     * orientation is also subtracted. For a 1080 px phone at density 3 with border 8, padding 4
     * and 4 columns: (1080 - 48 - 48) / 4 = 246.
     */
    public int getSearchPhotoWidth(int border, int edgePadding, int colsCount) {
        if (isTablet) {
            int rightSideWidth = this.getResources().getDimensionPixelSize(currentOrientation == Configuration.ORIENTATION_LANDSCAPE ? R.dimen.nav_drawer_width : R.dimen.nav_driver_icon_row_width);
            return (displayMetrics.widthPixels - rightSideWidth - convertDPtoPX(border) * 2 - convertDPtoPX(edgePadding) * colsCount) / colsCount;
        }
        else {
            return (displayMetrics.widthPixels - convertDPtoPX(border) * 2 - convertDPtoPX(edgePadding) * colsCount) / colsCount;
        }
    }

    /**
     * Same formula, with a total width supplied by the caller instead of the screen width.
     */
    public int getSearchPhotoWidthInWindow(int border, int edgePadding, int colsCount, int totalWidth) {

        return (totalWidth- convertDPtoPX(border) * 2 - convertDPtoPX(edgePadding) * colsCount) / colsCount;

    }

    /**
     * Rounds up: 2 dp at density 2.625 is 5.25, which gives 6 px. It needs displayMetrics from
     * detectTabletDevice.
     */
    public int convertDPtoPX(int dp) {
        return (int) Math.ceil(dp * displayMetrics.density);
    }

    /**
     * Decodes a raw resource. The stream is closed in finally even if decoding throws, and
     * BitmapFactory returns null for data it cannot read.
     */
    public Bitmap loadRawBitmap(int id) {
        InputStream inputStream = this.getResources().openRawResource(id);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.d(TAG, "", e);
            }
        }
    }



    /**
     * In this file only detectTabletDevice assigns it; on API 17+ it holds real metrics, which
     * include the system bars.
     */
    public static DisplayMetrics displayMetrics;

    /**
     * Compares the stored metrics, so the result reflects the screen shape captured at startup.
     */
    public boolean isPortrait() {
        return displayMetrics.heightPixels > displayMetrics.widthPixels;
    }

    /**
     * Heights are stored per orientation in the keyboard preferences file; 0 means none has been
     * measured yet.
     */
    public int getCurrentKeyboardHeight() {
        if (isPortrait()) {
            keyboardHeightPortrait = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, 0);
            return keyboardHeightPortrait;
        }
        else {
            keyboardHeightLandscape = getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).getInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, 0);
            return keyboardHeightLandscape;
        }
    }

    /**
     * commit writes synchronously, so the height is on disk when this returns.
     */
    public void setCurrentKeyboardHeight(int value) {
        if (isPortrait()) {
            keyboardHeightPortrait = value;
            this.getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_PORTRAIT_HEIGHT, keyboardHeightPortrait).commit();
            isKeyboardAppearPortrait = true;
        }
        else {
            keyboardHeightLandscape = value;
            this.getSharedPreferences(PREF_KEYBOARD_NAME, Context.MODE_PRIVATE).edit().putInt(PREF_KEYBOARD_LANDSCAPE_HEIGHT, keyboardHeightLandscape).commit();
            isKeyboardAppearLandscape = true;
        }
    }

    public static boolean isTablet = false;
    public static double deviceDiagonalInInch = 0.0;

    /**
     * Stores the display metrics, reads the is_tablet resource flag, and computes the diagonal in
     * inches from pixel counts and physical dpi. For example, 1080 x 2340 px at 400 dpi gives 2.7
     * by 5.85 in, a diagonal of about 6.44.
     */
    public void detectTabletDevice() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            displayMetrics = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        else
        {
            displayMetrics = getResources().getDisplayMetrics();
        }

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        isTablet = getResources().getBoolean(R.bool.is_tablet);

        // Compute screen size
        float screenWidth  = width / displayMetrics.xdpi;
        float screenHeight = height / displayMetrics.ydpi;
        deviceDiagonalInInch = Math.sqrt(
                screenWidth * screenWidth + screenHeight * screenHeight);

        Log.v("TEST", "isTablet:" + isTablet + " deviceDiagonalInInch:" + deviceDiagonalInInch);

    }

    /**
     * The preferences hold a bit mask, and the test passes only when every bit of value is set.
     * The default when unset is 5 (binary 101), so 1 and 4 pass and 2 fails.
     */
    public boolean isNotificationSoundEnabled(int value) {
        return (getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).getInt(PREF_NOTIFICATION_SOUND, 5) & value) == value;
    }

    /**
     * Stores the mask as given; refreshUser copies it from the user's push flags.
     */
    public void setNotificationSound(int value) {
        this.getSharedPreferences(PREF_NOTIFICATION_SOUND, Context.MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION_SOUND, value).commit();
    }

    public boolean isNotificationEnabled(int value) {
        return (getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE).getInt(PREF_NOTIFICATION, 5) & value) == value;
    }

    public void setNotification(int value) {
        this.getSharedPreferences(PREF_NOTIFICATION, Context.MODE_PRIVATE).edit().putInt(PREF_NOTIFICATION, value).commit();
    }

    /**
     * Reads assets/<fileName>.json as UTF-8 into a buffer sized by available(), and returns null
     * on IOException.
     */
    public String loadJSONFromAsset(String fileName) {
        System.gc();
        String json = null;
        try {

            InputStream is = getAssets().open(fileName + ".json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();
            System.gc();
            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return json;

    }

    public boolean isProfileChanged() {
        return profileIsChanged;
    }

    /**
     * The timestamp is updated both when the flag is set and when it is cleared.
     */
    public void setProfileIsChanged(boolean profileIsChanged) {
        this.profileIsChanged = profileIsChanged;
        profileLastChangedTimeStamp = System.currentTimeMillis();
    }

    /**
     * Removes all WebView cookies. CookieSyncManager is created first because older platform
     * versions need it before CookieManager is used.
     */
    public void clearSocialAuthData() {
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Formats a Unix time in seconds relative to now, in the device time zone. Under 1 h it
     * returns 'recently' and under 2 h 'hour ago'. On the same calendar day it gives hours as the
     * clock-hour difference. Older times become yesterday or the day before by elapsed span, then
     * day.month for this year, and the full date for earlier years.
     */
    public String getRelativeTime(long timestamp) {
        long timeInMillis = timestamp * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        int nowDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        int nowYear = calendar.get(Calendar.YEAR);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);

        long diff = now - timeInMillis;

        if (diff < 60 * 60 * 1000L) {
            return getInstance().getString(R.string.str_recently);
        }

        if (diff < 2 * 60 * 60 * 1000L) {
            return getInstance().getString(R.string.str_hour_ago);
        }

        if (nowYear == year && nowDayOfYear == dayOfYear) {
            // Uses clock hours, not elapsed time: from 9:50 to 15:10 gives 6, which is over 4, so
            // the second string is chosen.
            int hoursAgo = nowHour - hour;
            return String.format(getInstance().getString(hoursAgo <= 4 ? R.string.str_N_hours_ago : R.string.str_NN_hours_ago), hoursAgo);
        }

        // границы "вчера" и "позавчера" отсчитываются от текущего времени суток
        int nowMinuteInMillis = nowMinute * 60 * 1000;

        // Example: now is 10:30 and the time is 23:00 two days ago. The elapsed 35.5 h is over the
        // 34.5 h bound for yesterday and under 58.5 h, so it reads as the day before yesterday.
        if (diff < (nowHour + 24) * 60 * 60 * 1000 + nowMinuteInMillis) {
            return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_yesterday), hour, minute);
        }

        if (diff < (nowHour + 48) * 60 * 60 * 1000 + nowMinuteInMillis) {
            return String.format("%s, %02d:%02d", getInstance().getString(R.string.str_before_yesterday), hour, minute);
        }

        if (nowYear == year) {
            return String.format("%02d.%02d, %02d:%02d", day, month, hour, minute);
        }

        return String.format("%02d.%02d.%d, %02d:%02d", day, month, year, hour, minute);
    }


    private static final String TAG = "LPApplication";

    /**
     * sexId 1 selects the male stub and any other value the female one; a null user gives a
     * generic stub.
     */
    public int getDefaultBigPhotoStubResId(AbstractUser user) {
        return user == null ? R.drawable.stub_default_big_photo : user.sexId == 1 ? R.drawable.stub_default_user_male_big : R.drawable.stub_default_user_female_big;
    }

    public void showToast(int messageId) {
        showToast(messageId, 0);
    }

    public void showToast(int messageId, int length) {
        try {
            showToast(getText(messageId).toString(), length);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }


    public void showToast(String message) {
        showToast(message, 0);
    }

    public void showLongToast(String message) {
        showToast(message, 1);
    }


    /**
     * Blank or null messages are ignored, as are negative lengths; 0 and 1 match
     * Toast.LENGTH_SHORT and LENGTH_LONG. The task's background step only unpacks the arguments,
     * and the toast is made in onPostExecute.
     */
    public void showToast(String message, int length) {
        if (message == null || message.trim().length() == 0) {
            return;
        }

        if (length != 0 && length != 1 && length <= 0) {
            return;
        }

        new LPAsyncTask<Object, Void, String>(null) {
            private int toastLength;

            @Override
            protected String doInBackground(Object... arg0) {
                toastLength = (int) arg0[1];

                return (String) arg0[0];
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    super.onPostExecute(result);

                    Toast.makeText(LPApplication.this, result, toastLength).show();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        }.executeInThreadPool(message, length);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public Intent getLoginIntent() {
        return new Intent(this, LoginMainActivity.class);
    }

    /**
     * Clears the existing task, so the home activity becomes the only one.
     */
    public Intent getUserHomeIntent() {
        Intent intent = new Intent(this, UserHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    public Intent getSplashIntent() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Toggles rather than shows: a keyboard that is already visible gets hidden.
     */
    public static void showSoftKeyboard(Context context, int options, int reason) {
        if (context != null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(options, reason);
        }
    }



    /**
     * Uses the decor view's token, so it works even when no view has focus; failures are ignored.
     */
    public static void hideSoftKeyboard(Activity activity){
        if (activity == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && activity != null) {
                View v = activity.getWindow().getDecorView();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs a focused view that has a window token; reason is passed as the hide flags.
     */
    public static void hideSoftKeyboard(Activity activity, int reason){
        if (activity == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && activity != null && activity.getCurrentFocus() != null
                    && activity.getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), reason);


            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }

    public static void hideSoftKeyboard(Activity activity, int reason, View view){
        if (activity == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null && activity != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), reason);
            }
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
    }




    /**
     * Walks the view tree, enabling or disabling buttons and dimming disabled ones to half alpha.
     * CheckBox is excluded because it is a Button subclass. At the top level, EditTexts are
     * toggled only when input is false. Nested groups are always walked with input false, so their
     * EditTexts are toggled either way. A root that is not a ViewGroup fails the cast, and the
     * error is printed.
     */
    public void setEnabledButtonsState(View parentView, boolean state, boolean input) {
        try {
            ViewGroup layout = (ViewGroup) parentView;
            int x = layout.getChildCount();
            for (int i = 0; i < x; i++){
                View v = layout.getChildAt(i);
                if ((v instanceof Button && !(v instanceof CheckBox))
                        || (!input && v instanceof EditText)) {
                    v.setEnabled(state);
                    v.setAlpha(state ? 1.0f : 0.5f);

                }
                else if (v instanceof ViewGroup) {
                    setEnabledButtonsState(v, state, false);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the theme has no actionBarSize.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        return actionBarHeight;
    }



    /**
     * Builds an LPPopupWindow, wires btn_back to dismiss it, and records it as the current popup.
     * Without a listener, dismissal hides the keyboard and clears the shared popup state. A custom
     * listener must clear that state itself.
     */
    public LPPopupWindow showPopup(Activity activity, int popupWidth, int popupHeight, View parentView, PopupWindow.OnDismissListener listener) {
        if (listener == null) {
            listener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT);
                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }


            };
        }

        final LPPopupWindow lpPopup = new LPPopupWindow(activity, popupWidth, popupHeight, 0, listener);
        final PopupWindow popup = lpPopup;
        lpPopup.setReduceWindowSize(true);

        lpPopup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popup.dismiss();

            }
        });

        popupWindowInProgress = true;
        currentPopupWindow = lpPopup;
        return lpPopup;

    }

    /**
     * Same as showPopup, but static and without setReduceWindowSize.
     */
    public static LPPopupWindow showFullScreenPopup(Activity activity, int popupWidth, int popupHeight, View parentView, PopupWindow.OnDismissListener listener) {
        if (listener == null) {
            listener = new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    LPApplication.hideSoftKeyboard(UserHomeActivity.getInstance(), InputMethodManager.SHOW_IMPLICIT);

                    popupWindowInProgress = false;
                    currentPopupWindow = null;
                }
            };
        }

        final LPPopupWindow lpPopup = new LPPopupWindow(activity, popupWidth, popupHeight, 0, listener);
        final PopupWindow popup = lpPopup;

        lpPopup.addViewListener(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        popupWindowInProgress = true;
        currentPopupWindow = lpPopup;
        return lpPopup;

    }

    /**
     * Type 2 selects the romantic color; every other value selects the hunter color.
     */
    public int getUserTypeColor(int type) {
        return getResources().getColor(type == 2 ? R.color.romantic_color : R.color.hunter_color);

    }

    /**
     * True when the 'meet' block's 'm_purp_new' attribute equals the text "2". No user, block or
     * attribute gives false.
     */
    public boolean isUserRomanticType() {

        User user = getAccountService().getUser();

        if (user != null) {

            UserBlock metaUserBlock = (UserBlock) user.getBlocksMap().get("meet");
            if (metaUserBlock != null && metaUserBlock.getAttribut("m_purp_new") != null
                    && String.valueOf(2).equals(metaUserBlock.getAttribut("m_purp_new").getValue())) {
                return true;
            }
        }

        return false;

    }

    public int getUserTypeColor() {
        return getResources().getColor(isUserRomanticType() ? R.color.romantic_color : R.color.hunter_color);
    }

    /**
     * The state order must match the color arrays: index 0 is checked and index 1 is unchecked.
     */
    public int[][] switchCompatStates = {
            new int[]{ android.R.attr.state_checked}, // checked
            new int[]{-android.R.attr.state_checked}, // unchecked

    };

    /**
     * The thumb uses the strong color when checked and the back color otherwise; the track uses
     * the back color in both states.
     */
    public void setUserTypeTintForSwitch(SwitchCompat sw, int type) {

        int romanticPressedThumbColor = getResources().getColor(R.color.romantic_color);
        int romanticUnPressedThumbColor = getResources().getColor(R.color.romantic_color_back);
        int romanticPressedTrackColor =  getResources().getColor(R.color.romantic_color_back);
        int romanticUnPressedTrackColor = getResources().getColor(R.color.romantic_color_back);

        int hunterPressedThumbColor =  getResources().getColor(R.color.hunter_color);
        int hunterUnPressedThumbColor =  getResources().getColor(R.color.hunter_color_back);
        int hunterPressedTrackColor =  getResources().getColor(R.color.hunter_color_back);
        int hunterUnPressedTrackColor =  getResources().getColor(R.color.hunter_color_back);

        int[] thumbColors = type == 2 ? new int[]{romanticPressedThumbColor, romanticUnPressedThumbColor} : new int[]{hunterPressedThumbColor, hunterUnPressedThumbColor};

        int [] trackColors = type == 2 ? new int[]{romanticPressedTrackColor, romanticUnPressedTrackColor} : new int[]{hunterPressedTrackColor, hunterUnPressedTrackColor};


        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getThumbDrawable()), new ColorStateList(
                 switchCompatStates,
                 thumbColors
         ));

        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getTrackDrawable()), new ColorStateList(
                switchCompatStates,
                trackColors
        ));

    }


    /**
     * In this variant the thumb keeps the strong color in both states, and for type 2 the track is
     * also strong when checked.
     */
    public void setUserTypeTintForSwitch_2(SwitchCompat sw, int type) {
        int romanticPressedThumbColor = getResources().getColor(R.color.romantic_color);
        int romanticUnPressedThumbColor = getResources().getColor(R.color.romantic_color);
        int romanticPressedTrackColor =  getResources().getColor(R.color.romantic_color);
        int romanticUnPressedTrackColor = getResources().getColor(R.color.romantic_color_back);

        int hunterPressedThumbColor =  getResources().getColor(R.color.hunter_color);
        int hunterUnPressedThumbColor =  getResources().getColor(R.color.hunter_color);
        int hunterPressedTrackColor =  getResources().getColor(R.color.hunter_color_back);
        int hunterUnPressedTrackColor =  getResources().getColor(R.color.hunter_color_back);

        int[] thumbColors = type == 2 ? new int[]{romanticPressedThumbColor, romanticUnPressedThumbColor} : new int[]{hunterPressedThumbColor, hunterUnPressedThumbColor};

        int [] trackColors = type == 2 ? new int[]{romanticPressedTrackColor, romanticUnPressedTrackColor} : new int[]{hunterPressedTrackColor, hunterUnPressedTrackColor};


        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getThumbDrawable()), new ColorStateList(
                switchCompatStates,
                thumbColors
        ));

        DrawableCompat.setTintList(DrawableCompat.wrap(sw.getTrackDrawable()), new ColorStateList(
                switchCompatStates,
                trackColors
        ));
    }

    /**
     * Colors the last occurrence of spanText. spanText must occur in message, since a lastIndexOf
     * result of -1 would give setSpan a negative start.
     */
    public SpannableString getFeedSpannedText(String message, String spanText) {
        SpannableString feedString = new SpannableString(message);
        int startNameIndex = feedString.toString().lastIndexOf(spanText);
        int endNameIndex = startNameIndex + spanText.length();
        feedString.setSpan(new ForegroundColorSpan(LPApplication.getInstance().getUserTypeColor()), startNameIndex, endNameIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return feedString;
    }

    /**
     * Returns 0 to 6 for a non-negative uid.
     */
    public int getStubIconResourceId(long uid) {
        return (int) (uid % 7);
    }

    /**
     * These return unrounded floats from the context's own metrics, unlike convertDPtoPX.
     */
    public static float pxFromDp(final Context context, final float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public  static  boolean isInitialized() {
        return LPApplication.isInitialized;
    }

    /**
     * Copies the elements into a new array in argument order.
     */
    public JSONArray concatJSONArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    /**
     * The first pair with the key wins; a null list or a missing key gives an empty string, never
     * null.
     */
    public static String getValueFromNVP(ArrayList<NameValuePair> attrs, String key) {

        if (attrs == null) {
            return "";
        }
        for (int i=0; i < attrs.size(); i++) {
            if (attrs.get(i).getName().equals(key)) {
                return attrs.get(i).getValue();
            }
        }
        return "";
    }

    /**
     * The last matching pair is removed and the new pair is appended at the end, so [a, b, c] with
     * b replaced becomes [a, c, b']. Nothing is added when the key is absent.
     */
    public static void replaceValueFromNVP(ArrayList<NameValuePair> attrs, String key, String value) {

        if (attrs == null) {
            return;
        }
        int result = -1;
        for (int i=0; i < attrs.size(); i++) {
            if (attrs.get(i).getName().equals(key)) {
                result = i;
            }
        }

        if (result >= 0) {
            attrs.remove(result);
            attrs.add(new BasicNameValuePair(key, value));
        }

    }

    /**
     * Draws each character from AB using SecureRandom; a length of 0 gives an empty string.
     */
    public static String generatePassword(int length) {
        StringBuilder sb = new StringBuilder( length );
        for( int i = 0; i < length; i++ ) {
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        }
        return sb.toString();

    }


    /**
     * Hashes the bytes in the platform default charset and pads each byte to two hex digits, so
     * 0x0a becomes '0a' and the result has 32 characters. Returns null if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares the package_name resource with two fixed package names; when it returns true,
     * onCreate keeps the Russian locale.
     */
    public boolean isThisDom2App() {
        return "ru.dom2.app".equals(getString(R.string.package_name))
                || "ru.zendavex.rambler".equals(getString(R.string.package_name));

    }

    /**
     * Replaces only the last occurrence: ('a.b.c', '.', '-') gives 'a.b-c'. With no match, the
     * input comes back unchanged.
     */
    public static String replaceFromEnd(String searchedString, String stringToSearch, String replacementString){

        if (searchedString == null) {
            return null;
        }

        //Lookup the last occurance of the search string
        int lastIndex = searchedString.lastIndexOf(stringToSearch);

        //Convert to stringbuilder for easier manipulation
        StringBuilder sb = new StringBuilder(searchedString);
        //If the index is valid
        if(lastIndex >= 0){
            //Replace from last index, a total of stringToSearch.length() characters
            sb.replace(lastIndex, lastIndex + stringToSearch.length(), replacementString);
        }

        return sb.toString();
    }


    /**
     * Replaces from the end, scanning again after each replacement: 'a.b.c' gives 'a-b-c' in two
     * passes. The counter stops the loop after at most 21 replacements, which bounds it when the
     * replacement itself contains the searched text.
     */
    public static String replaceAllFromEnd(String searchedString, String stringToSearch, String replacementString){

        if (searchedString == null) {
            return null;
        }

        //Lookup the last occurance of the search string
        int lastIndex = searchedString.lastIndexOf(stringToSearch);

        //Convert to stringbuilder for easier manipulation
        StringBuilder sb = new StringBuilder(searchedString);
        int i = 20;
        do {
            //If the index is valid
            if (lastIndex >= 0) {
                //Replace from last index, a total of stringToSearch.length() characters
                sb.replace(lastIndex, lastIndex + stringToSearch.length(), replacementString);
                searchedString = sb.toString();
            }
            lastIndex = searchedString.lastIndexOf(stringToSearch);
            sb.delete(0, sb.length());
            sb = sb.append(searchedString);
        } while (lastIndex >= 0 && i-- > 0);


        return sb.toString();
    }


    /**
     * Joins the frames with the two characters backslash and n, not a newline, so the result stays
     * on one line.
     */
    public static String getStackTraceAsString(Exception e) {
        StringBuilder sb = new StringBuilder();

        for( StackTraceElement element : e.getStackTrace() )
            sb.append( element ).append( "\\n" );
        return sb.toString();
    }

    /**
     * Returns a new LinkedHashMap ordered by ascending value. Collections.sort is stable, so equal
     * values keep the input map's iteration order. A null value throws.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map)
    {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>( map.entrySet() );
        Collections.sort( list, new Comparator<Map.Entry<K, V>>()
        {
            public int compare( Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
            {
                return (o1.getValue()).compareTo( o2.getValue() );
            }


        } );

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list)
        {
            result.put( entry.getKey(), entry.getValue() );
        }
        return result;
    }

    /**
     * Needs a loaded user, and a non-positive distance gives null. For country ids 616 and 5681
     * the text is in miles, with one string for under 1 mile and another for longer distances.
     * Otherwise, under 1000 m shows meters, and longer distances show km, so 2500 m is formatted
     * as 2.5.
     */
    public String getDistanceText(long distanceInMeters) {

        int countryId = getAccountService().getUser().countryId;

        if (distanceInMeters <= 0) {
            return null;
        }

        if (countryId != 616  && countryId != 5681) {
            if (distanceInMeters < 1000) {
                return String.format(getString(R.string.str_distance_from_me_1), distanceInMeters);
            }

            if (distanceInMeters < 10000) {
                return String.format(getString(R.string.str_distance_from_me_2), distanceInMeters / 1000f);
            }

            return String.format(getString(R.string.str_distance_from_me_3), distanceInMeters / 1000f);
        }

        double distanceInMiles = getMiles(distanceInMeters);

        if (distanceInMiles < 1) {
            return String.format(getString(R.string.str_distance_from_me_miles_2), (float)distanceInMiles);
        }

        return String.format(getString(R.string.str_distance_from_me_miles_3), (float)distanceInMiles);

    }

    /**
     * 1000 m is about 0.621 miles; getMeters uses the inverse factor.
     */
    public static double getMiles(double distanceInMeters) {
        final double CONVERSION_FACTOR = 0.000621371192;

        return distanceInMeters * CONVERSION_FACTOR;
    }
    public static double getMeters(double distanceInMiles) {
        final double CONVERSION_FACTOR = 1609.344;

        return distanceInMiles * CONVERSION_FACTOR;
    }


    /**
     * Builds '<origin prefix><step suffix>' for payment events: origin 'wallet' with step 1 gives
     * 'myprofile_wallet_buy_sucess'. An unknown origin leaves the prefix empty, and a step outside
     * 0 to 3 leaves the suffix empty.
     */
    public static String getFireBaseEventName(ArrayList<NameValuePair> purchaseStatParams, int step) {
        String result;
        String origin = LPApplication.getValueFromNVP(purchaseStatParams,"origin");

        if ("organic".equals(origin)) {
            result = "myprofile_premium";
        } else if ("usermessages".equals(origin) || "usermessagesblocked".equals(origin)) {
            result = "message_block";
        } else if ("likeslist".equals(origin)) {
            result = "sympathy_show";
        } else if ("promotrial".equals(origin) || "promotrial".equals(origin)) {
            result = "premium_promo";
        } else if ("wallet".equals(origin)) {
            result = "myprofile_wallet";
        } else if ("organic_up".equals(origin)) {
            result = "upprofile";
        } else if ("prompt_up".equals(origin)) {
            result = "upprofile_promo";
        } else {
            result = "";
        }

        String steps = "";
        switch (step) {
            case 0:
                steps = "_buy_try";
                break;
            case 1:
                steps = "_buy_sucess";
                break;
            case 2:
                steps = "_buy_failed";
                break;
            case 3:
                steps = "_buy_refusal";
                break;
        }

        return result + steps;
    }

    /**
     * Maps the last digit to a form index: 0 and 5 to 9 take form 2, 1 takes form 0, and 2 to 4
     * take form 1.
     */
    static private int[] declineCasesIndex = new int[] {2, 0, 1, 1, 1, 2};

    // выбор формы слова в зависимости от числа
    public static String declineOfNum(int number, String[] titles) {
        String result = "";
        try {
            // Numbers ending in 11 to 19 always take form 2. So 1 and 21 give titles[0], 3 and 24
            // give titles[1], and 5, 11 and 14 give titles[2]. A negative number gives an index
            // out of range, and an array too short for the index throws; both fall back to
            // titles[0], or to an empty string when titles is empty.
            result = titles[((number % 100 > 4 && number % 100 < 20) ? 2 : declineCasesIndex[(number % 10 < 5) ? number%10 : 5])];

        }
        catch (Exception e) {
            result = titles.length > 0 ? titles[0] : "";
        }

        return result;
    }

    /**
     * Sends uid, sex, age, premium flag, orientation and days since registration to Firebase, and
     * the uid to AppsFlyer. A missing 'orient' attribute, or a value other than 1, 2, 4 or 5,
     * leaves the default label. Any failure, such as having no user yet, is swallowed.
     */
    public void setUserDataForAnalytics() {

        try {
            User user = getInstance().getAccountService().getUser();

            firebaseAnalytics.setUserProperty("crc", String.valueOf(user.uid));

            firebaseAnalytics.setUserProperty("sex", user.sexId == 1 ? "m" : "f");
            firebaseAnalytics.setUserProperty("age", String.valueOf(user.age));
            firebaseAnalytics.setUserProperty("premium", user.isStar ? "1" : "0");

            String orientation = "gay";

            try {
                UserBlock block = (UserBlock) user.getBlocksMap().get("me");
                String val = block.getAttribut("orient").getValue();

                switch (val) {
                    case "1":
                        orientation = "hetero";
                        break;
                    case "2":
                        orientation = "bi"; // - Нравятся оба пола
                        break;
                    case "5":
                        orientation = "pan"; // - Пансексуал
                        break;
                    case "4":
                        orientation = "search"; // - Еще пока определяюсь для себя
                        break;

                }
                } catch (Exception e) {
                e.printStackTrace();
            }

            firebaseAnalytics.setUserProperty("orientation", orientation);
            firebaseAnalytics.setUserProperty("lifetime_d", String.valueOf(Settings.getDaysAfterRegistration()));
            firebaseAnalytics.setUserId(String.valueOf(user.uid));
            AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(user.uid));
        } catch (Exception e) {
        }
    }

    /**
     * mutate gives the wrapped drawable its own state, so tinting it does not change other users
     * of the same resource. MULTIPLY blends the selector colors with the image.
     */
    public Drawable wrapSelectorView(int drawableResId) {

        Drawable wrappedDrawable = DrawableCompat.wrap(getResources().getDrawable(drawableResId)).mutate();
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(wrappedDrawable, ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector));

        return wrappedDrawable;
    }

    public Drawable wrapSelectorView(Drawable drawable) {
        Drawable wrappedDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.MULTIPLY);
        DrawableCompat.setTintList(wrappedDrawable, ContextCompat.getColorStateList(this, R.drawable.drawable_wrap_selector));

        return wrappedDrawable;
    }

    public static int getSoftButtonsBarSizePort(Activity activity) {
        return getSoftButtonsBarSizePort(activity, false);
    }

    /**
     * Returns 0 unless the bar is known to be visible or force is set. With an activity on API
     * 17+, it measures the real screen height minus the visible frame's bottom, for example 2340 -
     * 2214 = 126, and caches the result. Otherwise it returns the last cached height.
     */
    public static int getSoftButtonsBarSizePort(Activity activity, boolean force) {
        if (!force && !LPApplication.softButtonsBarIsVisible) {
            return 0;
        }

        // getRealMetrics is only available with API 17 and +
        if (activity != null && Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            View decorView = activity.getWindow().getDecorView();
            Rect visibleFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            int usableBottom = visibleFrame.bottom;
            if (realHeight > usableBottom)
                softButtonsBarHeight = realHeight - usableBottom;
            else
                softButtonsBarHeight = 0;
        }
        return softButtonsBarHeight;
    }

    public PopupMenu currentPopupMenu;

    /**
     * Dismisses the previous menu first, so only one is open, then colors every title black with a
     * span before showing the menu.
     */
    public void showStyledPopupMenu(PopupMenu popupMenu) {

        if (currentPopupMenu != null) {
            currentPopupMenu.dismiss();

        }

        currentPopupMenu = popupMenu;
        Menu menu = popupMenu.getMenu();
        for (int i = 0 ; i < menu.size() ; ++i) {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            item.setTitle(s);
        }


        popupMenu.show();

    }

    /**
     * A null argument is ignored and the previous paysource is kept; otherwise the paysource is
     * stored and its number saved to Settings.
     */
    public static synchronized void setLastPaysource(PaySource paySource) {
        if (paySource != null) {
            LPApplication.lastPaysource = paySource;
            Settings.setLastPaysourceNumber(String.valueOf(paySource.getPaySourceNumber()));
        }
    }

    /**
     * Maps Arabic-Indic digits U+0660 to U+0669 and extended digits U+06F0 to U+06F9 to ASCII by
     * subtracting the block start and adding '0', so '١٢' becomes '12'. Other characters pass
     * through unchanged.
     */
    public static String arabicToDecimal(String number) {
        char[] chars = new char[number.length()];
        for(int i=0;i<number.length();i++) {
            char ch = number.charAt(i);
            if (ch >= 0x0660 && ch <= 0x0669)
                ch -= 0x0660 - '0';
            else if (ch >= 0x06f0 && ch <= 0x06F9)
                ch -= 0x06f0 - '0';
            chars[i] = ch;
        }
        return new String(chars);
    }


    /**
     * Network country code from the telephony service, in upper case. Falls back to the default
     * locale's country when that code is unavailable or empty.
     */
    public String getCountryCode() {
        String countryCode = null;
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            countryCode = mTelephonyMgr.getNetworkCountryIso();
            if (!TextUtils.isEmpty(countryCode))
                return countryCode.toUpperCase();
        }

        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Three-letter ISO code for that country; an empty country gives an empty string.
     */
    public String getCountryCode3() {
        Locale locale = new Locale("en", getCountryCode());
        return locale.getISO3Country();
    }

    /**
     * Reads the months and days of the ISO-8601 period, counting a month as 30 days: P1M gives 30,
     * P3M gives 90 and P1W gives 7. Years are not read, and a missing or malformed period gives 0.
     */
    public int getDaysFromSubscription(SkuDetails skuDetails) {
        int result = 0;
        try {
            result = Period.parse(skuDetails.getSubscriptionPeriod()).getMonths() * 30 + Period.parse(skuDetails.getSubscriptionPeriod()).getDays();
        }
        catch (Exception e) {

        }
        return result;
    }

    /**
     * Maps the four wallet SKUs to point counts; any other SKU gives 0.
     */
    public int getPointsFromWalletSku(SkuDetails skuDetails) {
        int result = 0;

        if (getResources().getString(R.string.ru_android_bu_1).equals(skuDetails.getSku())) {
            result = 80;
        } else if (getResources().getString(R.string.ru_android_bu_2).equals(skuDetails.getSku())) {
            result = 400;
        } else  if (getResources().getString(R.string.ru_android_bu_3).equals(skuDetails.getSku())) {
            result = 1600;
        } else  if (getResources().getString(R.string.ru_android_bu_4).equals(skuDetails.getSku())) {
            result = 8000;
        }

        return result;
    }
}
