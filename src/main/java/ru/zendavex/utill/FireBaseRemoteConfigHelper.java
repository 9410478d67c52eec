/*
 * Reads feature flags and advert/promo settings from Firebase Remote Config and exposes them
 * through static helpers. Loading the class runs the static initializer. It creates the single
 * instance, applies a 60-second minimum fetch interval and the bundled XML defaults, and starts
 * fetchAndActivate, repeating it every minute after a failure. Until a fetch is activated, the
 * getters return the bundled defaults. The advert and popup checks combine a remote flag with a
 * page-view counter kept in Settings under the same key as the remote divisor, and
 * increasePageViewCounts advances those counters.
 */
package ru.zendavex.utill;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.chance.dating.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

import ru.zendavex.app.LPApplication;

public class FireBaseRemoteConfigHelper {
    /**
     * Remote Config parameter keys. canLoadAd and canShowOnPageChangedAd spell some of these as
     * string literals, so renaming a key means changing both the constant and those literals.
     */
    public static final String ADVERT_SHOW_TO_USER_KEY = "advert_show_to_user";
    public static final String ADVERT_SHOW_TO_PREMIUM_USER_KEY = "advert_show_to_premium_user";
    public static final String ADVERT_CLICK_COUNT_KEY = "advert_click_count";
    public static final String ADVERT_INMESSENGER_TYPE_KEY = "advert_inmessenger_type";
    /**
     * Values of the in-messenger advert type parameter. This class compares only against OFF, so
     * any other number counts as enabled.
     */
    public static final int ADVERT_INMESSENGER_TYPE_OFF = 0;
    public static final int ADVERT_INMESSENGER_TYPE_INTERSTITIAL = 1;
    public static final int ADVERT_INMESSENGER_TYPE_REWARDED = 2;

    public static final String TRIAL_POPUP_SHOW_KEY = "trial_popup_show";
    public static final String TRIAL_POPUP_CLICK_COUNT_KEY = "trial_popup_click_count";

    public static final String PREMIUM_POPUP_SHOW_KEY = "premium_popup_show";
    public static final String PREMIUM_POPUP_CLICK_COUNT_KEY = "premium_popup_click_count";

    //Видео: вкл, выкл, максимальное качество
    public static final String VIDEO_STREAMING_ENABLED_KEY = "video_streaming_enabled";
    public static final String VIDEO_STREAMING_RESOLUTION_KEY = "video_streaming_resolution";
    public static final String GO_TREND_BASE_PERCENT_KEY = "go_trend_base_percent";
    public static final String SHOW_PHOTO_IN_PUSH_KEY = "show_push_photo";
    public static final String GP_RATING = "gp_rating";
    public static final String HARD_TRIAL_ENABLED_KEY = "hard_paywall";
    public static final String ALT_HOST_LIST_KEY = "alt_host_list";

    public static final String REMOTE_CONFIG_TEST_1 = "remote_config_test_1";



    /**
     * Created once by getInstance. The fetched values live in the Firebase client, so this
     * instance holds no config state of its own.
     */
    private static FireBaseRemoteConfigHelper instance = null;
    private static HashSet<String> alreadySendedEventList = new HashSet<>();
    private static TreeMap<String, Object> alreadyFetchedValuesList = new TreeMap<>();
    /**
     * Set only when the instance is created, so the fetch time reported after a retry also counts
     * the minute-long waits before it.
     */
    private static long fetchStartTimestamp = 0;
    private static long cacheExpiration = 3600L;    //1 час

    // Create the helper and start fetching as soon as the class is loaded
    static {
        getInstance();
    }



    /**
     * The static initializer calls this during class initialization, which the JVM completes
     * before any other static call can proceed, so later callers find the instance already created
     * and skip the setup.
     */
    public static FireBaseRemoteConfigHelper getInstance() {
        if (FireBaseRemoteConfigHelper.instance == null) {
            fetchStartTimestamp = System.currentTimeMillis();

            FireBaseRemoteConfigHelper.instance = new FireBaseRemoteConfigHelper();
            FirebaseRemoteConfig fireBaseConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings =
                    new FirebaseRemoteConfigSettings.Builder()
                            .setMinimumFetchIntervalInSeconds(60)
                            .build();
            // Both calls return tasks that are not awaited; the fetch is started right after them.
            fireBaseConfig.setConfigSettingsAsync(configSettings);
            fireBaseConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);
            FireBaseRemoteConfigHelper.instance.fetchConfig();
        }
        return FireBaseRemoteConfigHelper.instance;
    }



    /**
     * On success, reports the time since fetchStartTimestamp as a remote_config_fetch_time event.
     * On failure, posts another attempt to the main looper 60 000 ms later, so attempts repeat
     * every minute until one succeeds. Example: a first attempt that fails after 2 s, then a retry
     * that takes 1.5 s, reports about 2 000 + 60 000 + 1 500 = 63 500 ms.
     */
    private void fetchConfig() {
        cacheExpiration = 0;

        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            long elapsedTime = System.currentTimeMillis() - fetchStartTimestamp;
                            Log.v("TEST", "successfully fetched! Fetch time:" + elapsedTime +
                                    " System.currentTimeMillis():" + System.currentTimeMillis());
                            Bundle timeBundle = new Bundle();
                            timeBundle.putLong("time", elapsedTime);
                            LPApplication.sendFireBaseEvent("remote_config_fetch_time", timeBundle);
                        } else {
                            // Retry in a minute
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    fetchConfig();
                                }
                            }, 60 * 1000);
                        }
                    }
                });
    }




    /**
     * Reports which value of remote_config_test_1 this device received, as a remote_config event,
     * substituting "default" when the value is null or empty.
     */
    private void sendSplitInfo() {
        Bundle bundle = new Bundle();
        String nameValue = FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_TEST_1);
        if (nameValue == null || nameValue.isEmpty()) {
            nameValue = "default";
        }
        bundle.putString("name", "test1");
        bundle.putString("name_value", nameValue);
        Log.v("TEST", "sendFireBaseEvent");
        LPApplication.sendFireBaseEvent("remote_config", bundle);
    }


    /**
     * Premium users depend only on the premium flag. Other users qualify if the general flag is on
     * or the in-messenger type is anything but OFF. Example: advert_show_to_user false with type 2
     * still returns true.
     */
    public static boolean canLoadAd(boolean premium) {
        if (premium) {
            return FirebaseRemoteConfig.getInstance().getBoolean("advert_show_to_premium_user");
        } else {
            return FirebaseRemoteConfig.getInstance().getBoolean("advert_show_to_user") ||
                    FirebaseRemoteConfig.getInstance().getLong("advert_inmessenger_type") != ADVERT_INMESSENGER_TYPE_OFF;
        }
    }

    /**
     * Needs the flag for the user's tier and a page-view count that is an exact multiple of
     * advert_click_count. Example: with a divisor of 3, counts 0, 3 and 6 pass while 4 does not.
     */
    public static boolean canShowOnPageChangedAd(boolean premium) {
        return ((!premium && FirebaseRemoteConfig.getInstance().getBoolean("advert_show_to_user")) ||
                (premium && FirebaseRemoteConfig.getInstance().getBoolean("advert_show_to_premium_user"))) &&
                Settings.getPageViewCount(ADVERT_CLICK_COUNT_KEY) % FirebaseRemoteConfig.getInstance()
                        .getLong(ADVERT_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Always false for premium users. Otherwise it applies the same flag-plus-multiple rule as the
     * page-change advert, with its own counter and divisor.
     */
    public static boolean canShowTrialPromo(boolean premium) {
        return !premium && FirebaseRemoteConfig.getInstance().getBoolean(TRIAL_POPUP_SHOW_KEY) &&
                Settings.getPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY) % FirebaseRemoteConfig.getInstance()
                        .getLong(TRIAL_POPUP_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Same rule as canShowTrialPromo, using the premium popup flag, counter and divisor.
     */
    public static boolean canShowPremiumPromo(boolean premium) {
        return !premium && FirebaseRemoteConfig.getInstance().getBoolean(PREMIUM_POPUP_SHOW_KEY) &&
                Settings.getPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY) % FirebaseRemoteConfig.getInstance()
                        .getLong(PREMIUM_POPUP_CLICK_COUNT_KEY) == 0;
    }

    /**
     * Unlike the page-change advert, no page-view counter is consulted here.
     */
    public static boolean canShowMessengerAd(boolean premium) {
        return !premium && FirebaseRemoteConfig.getInstance().getLong(ADVERT_INMESSENGER_TYPE_KEY) != ADVERT_INMESSENGER_TYPE_OFF;
    }


    /**
     * Advances the three counters that the modulo checks above read, each stored under the same
     * key as its remote divisor.
     */
    public static void increasePageViewCounts() {
        Settings.addPageViewCount(ADVERT_CLICK_COUNT_KEY);
        Settings.addPageViewCount(PREMIUM_POPUP_CLICK_COUNT_KEY);
        Settings.addPageViewCount(TRIAL_POPUP_CLICK_COUNT_KEY);
    }

    public static boolean isVideoStreamingEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(VIDEO_STREAMING_ENABLED_KEY);
    }

    /**
     * The long is narrowed to int, which keeps only its low 32 bits; getGoTrendBasePercent narrows
     * the same way.
     */
    public static int getVideoStreamingResolution() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(VIDEO_STREAMING_RESOLUTION_KEY);
    }

    public static int getGoTrendBasePercent() {
        return (int) FirebaseRemoteConfig.getInstance().getLong(GO_TREND_BASE_PERCENT_KEY);
    }

    public static boolean isShowPhotoInPushEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(SHOW_PHOTO_IN_PUSH_KEY);
    }

    public static boolean isGpRating() {
        return FirebaseRemoteConfig.getInstance().getBoolean(GP_RATING);
    }

    public static boolean isTrialHardPaywallEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean(HARD_TRIAL_ENABLED_KEY);
    }

    /**
     * Exact, case-sensitive comparison; any other value gives false.
     */
    public static boolean isPremiumSplitB() {
        return "splitB".equals(FirebaseRemoteConfig.getInstance().getString(REMOTE_CONFIG_TEST_1));
    }

    /**
     * Splits the comma-separated parameter without trimming. So "a,b" gives [a, b], while "a, b"
     * keeps the space in " b". Any exception leaves the empty list. The result is a new ArrayList
     * the caller may modify.
     */
    public static ArrayList<String> getAltHostList() {
        ArrayList<String> result = new ArrayList<>();
        try {
            String altHostListRemoteConfig = FirebaseRemoteConfig.getInstance().getString(ALT_HOST_LIST_KEY);
            String[] altHosts = altHostListRemoteConfig.split(",");
            result = new ArrayList<>(Arrays.asList(altHosts));
        } catch (Exception e) {
        }

        return result;
    }
}
