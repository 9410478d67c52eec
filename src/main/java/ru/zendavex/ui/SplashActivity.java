/*
 * Runs the app's launch sequence: it turns a "page" deep link into a user-view deep link extra,
 * asks for location permissions, and then takes one of two paths. If the app core is already
 * initialised, it goes straight to the home screen. Otherwise it shows a looping progress bar and
 * waits for Lokalise and Firebase Remote Config, then probes the API host and rebuilds the user
 * session on a background task. The initStarted flag makes sure the 5 s fallback and the
 * Lokalise/Remote Config path start that work only once. The task's status code picks what comes
 * next: a server-works stub, an error toast and exit, the login/registration buttons, or the home
 * screen through init2. Rapid taps on the root layout open a hidden developer settings screen.
 */
package ru.zendavex.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.activeandroid.sebbia.query.Delete;
import com.chance.dating.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.LokaliseCallback;
import com.lokalise.sdk.LokaliseUpdateError;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.FireBaseRemoteConfigHelper;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

public class SplashActivity extends BaseActivity {

    private static final String GA_SCREEN_NAME = "first_launch";
    public static final String INIT_NEXT = "init";

    private final static int CHILD = 1;
    /**
     * The timer raises progress once per tick up to this value and then wraps it to 0, so the bar
     * fills and restarts every ten seconds.
     */
    private static final int MAX_PROGRESS = 10;
    private ProgressBar mProgressBar;
    private CountDownTimer countDownTimer;
    /**
     * The first caller of initWithHostCheck flips this to true. Both the 5 s fallback and the
     * Lokalise/Remote Config chain can reach that method, so host probing and init() still run at
     * most once for each activity instance.
     */
    private final AtomicBoolean initStarted = new AtomicBoolean(false);
    int progress; // Current progress

    // Dev menu
    private int devMenuLaunchCountTreshold = 10;
    /**
     * Counts taps that arrived close enough together. It is compared against
     * devMenuLaunchCountTreshold, and the delayed check in onDmClick clears it after
     * devMenuResetTimeOut ms without a further tap.
     */
    private int devMenuLaunchCount = 0;
    private int devMenuResetTimeOut = 500;
    private long devMenuLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TEST", "SplashActivity OnCreate started");

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        String action = i.getAction();
        Uri deepLink = i.getData();

        if ((Intent.ACTION_VIEW.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.CATEGORY_BROWSABLE.equals(action)) && deepLink != null) {
            Log.v("TEST", "UserHomeActivity is runned:action:" + action + " data:" + deepLink);
            // Example: a path of /page/user42/photos sets value to "user42", and the extra becomes
            // "<deep_link_scheme>://user/view?login=user42". A path with no segment after "page"
            // leaves value null, and no extra is added.
            List<String> pathSegments = deepLink.getPathSegments();

            boolean nextItemToValue = false;
            String value = null;
            // Берём сегмент пути, следующий за "page" (логин пользователя)
            for (String segment : pathSegments) {
                if ("page".equals(segment)) {
                    nextItemToValue = true;
                } else {
                    if (nextItemToValue) {
                        value = segment;
                        break;
                    }
                }
            }
            if (value != null && !value.isEmpty()) {
                String deepLinkStringToSend = getString(R.string.deep_link_scheme) + "://user/view?login=" + value;
                // The extras go onto the activity's own launch intent because init2 reads them
                // back with getIntent().getExtras(). The isStartedFromNotification flag makes
                // init2 forward them the same way it does for a push launch.
                i.putExtra("deeplink", deepLinkStringToSend);
                i.putExtra("isStartedFromNotification", true);
                Log.v("TEST", "deepLink:" + deepLinkStringToSend);
            }
        }

        // Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Location permissions are requested here when running on API level 23 or newer. Any grant
            // starts location updates in onRequestPermissionsResult.
            checkPermission();
        }

        // check Location services enabled
        LPApplication.getInstance().getGeoLocation().checkIsLocationServicesEnabled(this, false);

        // The start time is used only for the duration logged at the end of the slow path.
        long time = System.currentTimeMillis();

        // init() sets status 2 after initUser or authUser succeeds. In that case no layout is
        // inflated and no timer is created, so init2 must tolerate a null countDownTimer.
        if (LPApplication.getInstance().getApplicationStatus() >= 2) {
            // Если уже проинициализировано ядро приложения
            init2();
        } else {

            // The splash layout, mProgressBar and root_layout exist only on this branch, and
            // init() is reached only from here. That is why onPostExecute can use login_btn and
            // mProgressBar directly.
            setContentView(R.layout.activity_splash);

            mProgressBar = findViewById(R.id.splash_progress);
            mProgressBar.setMax(MAX_PROGRESS);
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_IN);

            // This one-hour timer ticks every second and exists only to animate the bar. Each
            // outcome of init() cancels it, and so does init2.
            countDownTimer = new CountDownTimer(3600000, 1000) {
                public void onTick(long millisUntilFinished) {
                    mProgressBar.setProgress(++progress);
                    if (progress == MAX_PROGRESS) {
                        progress = 0;
                    }
                }

                public void onFinish() {
                }
            };
            countDownTimer.start();

            // When Lokalise is already ready, the code goes straight to the Remote Config wait.
            // Otherwise a Lokalise callback and a 5 s fallback are set up, and whichever fires
            // first starts initialisation.
            if (LPApplication.lokaliseIsReady) {
                initWithRemoteConfigReadyCheck();
            } else {
                // Через 5 секунд запускаем инициализацию вручную, если активити ещё не закрывается
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    if (!isFinishing()) {
                        // The fallback skips the Remote Config wait and runs on the executor
                        // because checkHostResponse does network I/O. The later Lokalise path then
                        // returns early because of initStarted.
                        LPApplication.executorService.execute(() -> {
                            initWithHostCheck();
                        });
                    }
                }, 5000);
                // All three Lokalise outcomes continue the same way. The callback removes itself
                // so it can run once.
                Lokalise.addCallback(new LokaliseCallback() {

                    @Override
                    public void onUpdated(long oldBundleId, long newBundleId) {
                        Log.v("TEST", "Lokalise:onUpdated:oldBundleId:" + oldBundleId + " newBundleId:" + newBundleId);
                        initWithRemoteConfigReadyCheck();
                        Lokalise.removeCallback(this);
                    }

                    @Override
                    public void onUpdateFailed(LokaliseUpdateError error) {
                        Log.v("TEST", "Lokalise:onUpdateFailed:error" + error);
                        initWithRemoteConfigReadyCheck();
                        Lokalise.removeCallback(this);
                    }

                    @Override
                    public void onUpdateNotNeeded() {
                        Log.v("TEST", "Lokalise:onUpdateNotNeeded");
                        initWithRemoteConfigReadyCheck();
                        Lokalise.removeCallback(this);
                    }
                });
            }
            Log.i("TEST", "*** SplashActivity OnCreate completed in "
                  + (System.currentTimeMillis() - time) + " ms");

            // для кнопки DEV меню
            View rootLayout = findViewById(R.id.root_layout);
            // Taps here feed the dev-menu counter in onDmClick.
            rootLayout.setOnClickListener(view -> onDmClick());
        }
    }

    /**
     * Waits for FirebaseRemoteConfig.ensureInitialized to complete, whether it succeeds or fails,
     * then hands initWithHostCheck to the executor. The wait comes first because checkHostResponse
     * reads the alternative host list through FireBaseRemoteConfigHelper.
     */
    private void initWithRemoteConfigReadyCheck() {
        // Ждём захвата параметров конфигурации
        FirebaseRemoteConfig.getInstance().ensureInitialized().addOnCompleteListener(LPApplication.executorService, task -> {
            Log.v("TEST", "initWithRemoteConfigReadyCheck");

            // Проверяем хосты, если они вышли
            LPApplication.executorService.execute(() -> initWithHostCheck());
        });
    }

    /**
     * Always runs off the main thread, since both callers post it to
     * LPApplication.executorService. compareAndSet lets only the first caller through.
     */
    private void initWithHostCheck() {
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }

        // Проверяем хосты, если они вышли
        checkHostResponse();

        // init() starts its own background task and handles the result on the UI side.
        init();
    }

    private void onDmClick() {
        if (devMenuLastClickTime < System.currentTimeMillis() + devMenuResetTimeOut) {
            devMenuLaunchCount++;
            if (devMenuLaunchCount > devMenuLaunchCountTreshold) {
                startActivity(new Intent(SplashActivity.this, DevSettingsActivity.class));
                devMenuLaunchCount = 0;
            }
        } else {
            devMenuLaunchCount = 0;
        }
        devMenuLastClickTime = System.currentTimeMillis();

        // The delayed runnable keeps the count as it was when the runnable was scheduled. If no
        // later tap raised devMenuLaunchCount within devMenuResetTimeOut ms, the count drops to 0,
        // so only taps less than 500 ms apart add up. Example: with a threshold of 10, the
        // eleventh quick tap makes the count 11 and opens DevSettingsActivity, and the count
        // resets.
        new Handler().postDelayed(new Runnable() {
            private int devMenuLaunchCountSave = devMenuLaunchCount;
            public void run() {
                if (devMenuLaunchCountSave >= devMenuLaunchCount) {
                    devMenuLaunchCount = 0;
                }
            }
        }, devMenuResetTimeOut);
    }

    /**
     * The background step returns a status code: -1 for server maintenance (errno 1000), otherwise
     * the value of LPApplication.getInstance().init(). onPostExecute maps each code to a screen.
     */
    private void init() {

        new LPAsyncTask<Void, Void, Integer>(null) {
            @Override
            protected Integer doInBackground(Void... params) {

                // Status drops to 1 before the session is rebuilt. Only a successful initUser or
                // authUser raises it back to 2.
                LPApplication.getInstance().setApplicationStatus(1);

                LPApplication.getInstance().getAccountService().getHttpUtil().resetState();
                LPApplication.getInstance().getAccountService().sendAPIToken();

                // Расставляем cookie
                LPCookieManager.getInstance().setupCookieFromPersistStorage();
                LPApplication.getInstance().setNeedReinit();
                ProfileManager.initProfileStructure();


                // Сначала пробуем просто проинициализировать пользователя по авторизации
                LPResponse initUserLPResponse = LPApplication.getInstance().getAccountService().initUser();
                if (initUserLPResponse.ok) {
                    LPApplication.getInstance().setApplicationStatus(2);
                } else {
                    LPResponse logonLPResponse = LPApplication.getInstance().getAccountService().authUser(null,
                            null, false, false, false, null, null);

                    if (logonLPResponse.ok) {
                        LPApplication.getInstance().setApplicationStatus(2);
                    } else if (logonLPResponse.errno == 1000) {
                        return -1;
                    }

                    // если пользователь не авторизован, то разлогинить
                    if (LPApplication.getInstance().getApplicationStatus()
                            < 2) {

                        new Delete().from(User.class).execute();
                        LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                        LPApplication.getInstance().getAccountService().sendAPIToken();
                    }
                }

                // onPostExecute treats 0 as an internet error and 1 as not authorised. Any other
                // value opens the home screen.
                return LPApplication.getInstance().init();
            }

            @Override
            protected void onPostExecute(Integer plistatus) {
                super.onPostExecute(plistatus);

                Log.v("TEST", "init app status:" + plistatus);

                switch (plistatus) {
                    case -1: // показываем заглушку работ на сервере
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        Intent intent = new Intent(SplashActivity.this, WorksOnServerStub.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // the stub does not return to the splash.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                        break;
                    case 0:
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        LPApplication.getInstance().showToast(R.string.err_internet_failed, 1);
                        finish();
                        break;
                    case 1:
                        //not authorized
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        // For an unauthorised user the spinner is replaced by login and
                        // registration buttons. Both start their screens for a result with request
                        // code 1.
                        findViewById(R.id.login_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.registration_btn).setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.GONE);

                        (findViewById(R.id.login_btn)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                Intent intent2 = LPApplication.getInstance().getLoginIntent();
                                startActivityForResult(intent2, 1);
                                LPApplication.sendFireBaseEvent("start_login", null);
                            }
                        });

                        (findViewById(R.id.registration_btn)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                        new Intent(SplashActivity.this,
                                                CreateUserMasterActivity1.class);
                                startActivityForResult(intent, 1);
                                LPApplication.sendFireBaseEvent("start_deviceid", null);
                            }
                        });

                        break;
                    default:
                        init2();
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Called either directly from onCreate, with no layout and a null timer, or from init()'s
     * default branch. It builds the home intent, forwards any push or deep-link extras, stops the
     * timer and closes the splash.
     */
    private void init2() {
        Log.v("TEST", "init2:" + this);
        Intent intent = LPApplication.getInstance().getUserHomeIntent();

        // Если пришли по открытию push с помощью приложения, то добавим слегка информации для корректной отработки
        Bundle bundle = getIntent().getExtras();
        // Extras are forwarded only for launches flagged isStartedFromNotification, meaning a push
        // or a deep link handled in onCreate. messagetimestamp and type fall back to 0 when the
        // bundle lacks them, and autoAnswer falls back to false.
        if (bundle != null && bundle.getBoolean("isStartedFromNotification")) {
            Log.v("TEST", "launchBundle:" + bundle.getString("deeplink"));
            intent.putExtra("isStartedFromNotification", true).putExtra("messagetimestamp", bundle.getLong("messagetimestamp")).putExtra("type", bundle.getInt("type"));
            if (bundle.getString("sender") != null) {
                intent.putExtra("sender", bundle.getString("sender"));
            }
            if (bundle.getString("message") != null) {
                intent.putExtra("message", bundle.getString("message"));
            }
            intent.putExtra("autoAnswer", bundle.getBoolean("autoAnswer", false));
            // Пробуем прокинуть deeplink (ссылка на анкету)
            if (bundle.getString("deeplink") != null) {
                intent.putExtra("deeplink", bundle.getString("deeplink"));
                Log.v("TEST", "deepLink:2" + bundle.getString("deeplink"));
            }
        }
        startActivity(intent);

        // The timer is nulled after cancelling so a later cancel attempt is skipped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        finish();
    }

    /**
     * Separate request codes for the fine and coarse requests. onRequestPermissionsResult accepts
     * either one.
     */
    private static final int REQUEST_PERMISSION = 8001; // fine location
    private static final int REQUEST_PERMISSION2 = 8002; // coarse location

    /**
     * Fine and coarse location are checked one after the other. Each one that is not granted
     * starts its own runtime request.
     */
    public void checkPermission() {
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION);
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_PERMISSION2);
    }

    /**
     * Returns whether the permission is granted at call time. A request starts only when it is
     * not, and its answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int REQUEST_CODE) {
        int permissionCheckState = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheckState != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this, new String[] { permission }, REQUEST_CODE);
        }
        return permissionCheckState == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Check if the only required permission has been granted
        Log.v("TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        if (requestCode == REQUEST_PERMISSION || requestCode == REQUEST_PERMISSION2) {
            // Each request carries one permission, so grantResults[0] is that permission's answer.
            // An empty array, which comes from a cancelled request, starts nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LPApplication.getInstance().getGeoLocation().startLocationUpdates();
            }
        }
    }

    /**
     * Keeps the last base URL when it answers. Otherwise it tries the Remote Config hosts in
     * order, and the first reachable one becomes BASE_SERVER_API_URL and is saved in Settings. If
     * none answers, nothing changes. This method makes blocking network calls, so it must stay off
     * the main thread.
     */
    private void checkHostResponse() {

        if (isURLReachable(Settings.getLastBaseUrl())) {
            Log.v("TEST", "Connection last good:" + Settings.getLastBaseUrl());
        } else {
            List<String> altHostList = FireBaseRemoteConfigHelper.getAltHostList();
            for (String newHost : altHostList) {
                String baseURL = "https://" + newHost.trim() + "/api/";
                if (isURLReachable(baseURL)) {
                    Log.v("TEST", "Connection good:" + baseURL);
                    LPApplication.BASE_SERVER_API_URL = baseURL;
                    Settings.setLastBaseUrl(baseURL);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when a GET to url + "a-mapi_init" answers HTTP 200 within a 5 s connect
     * and a 5 s read timeout. Any other status code, an exception or the lack of a connected
     * network sends a "start_host_err" Firebase event and returns false. The path is appended
     * directly, so url is expected to end with a slash.
     */
    public boolean isURLReachable(String url) {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        boolean netInfoStatus = true;
        String exceptionMessage = null;
        int resp = 0;
        if (netInfo != null && netInfo.isConnected()) {
            HttpURLConnection connection = null;
            try {
                URL baseUrl = new URL(url + "a-mapi_init");
                connection = (HttpURLConnection) baseUrl.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                resp = connection.getResponseCode();

                if (resp == 200) return true;
            } catch (Exception e) {
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            netInfoStatus = false;
        }

        // The event records the probed URL under "error" and whether a connected network was
        // found. It adds the status code only when one was received, since 0 means none, and adds
        // the exception message only when one was thrown.
        Bundle bundle = new Bundle();
        bundle.putString("error", url);
        bundle.putBoolean("netInfoStatus", netInfoStatus);
        if (resp != 0) {
            bundle.putString("response", String.valueOf(resp));
        }
        if (exceptionMessage != null) {
            bundle.putString("exception", exceptionMessage);
        }
        LPApplication.sendFireBaseEvent("start_host_err", bundle);

        return false;
    }


}
