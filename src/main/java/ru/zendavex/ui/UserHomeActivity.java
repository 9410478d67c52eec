package ru.zendavex.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.activeandroid.sebbia.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chance.dating.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.CallNotificationService;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingObservable;
import ru.zendavex.bus.NewVideoCallEvent;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Constants;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;

/**
 * The home screen, opened by SplashActivity once the user is signed in. It holds the toolbar, the
 * bottom menu of the five top-level screens and the stack of screens (BaseFragment) above them,
 * the unread counters shown on the menu, the popups the screens ask for, and it starts what only
 * a signed-in session needs: long polling (new messages, counters, calls), the screens opened by
 * pushes and deep links, and log out.
 */
public class UserHomeActivity extends BaseActivity implements LongPollingObservable.Observer {

    private static final String TAG = "UserHomeActivity";

    public static final String VIEWS_TAG = "ru.zendavex.ui.ViewsFragment";
    public static final String SYMP_TAG = "ru.zendavex.ui.SympathyFragment";
    public static final String SEARCH_TAG = "ru.zendavex.ui.MeetingListFragment";
    public static final String MESSAGES_TAG = "ru.zendavex.ui.MessagesFragment";
    public static final String MY_PROFILE_INFOTAG = "ru.zendavex.ui.MyProfileInfoFragment";
    private static final String DATINGS_TAG = "ru.zendavex.ui.DatingsFragment";
    private static final String FRIEND_FEED_TAG = "ru.zendavex.ui.FriendFeedFragment";
    private static final String GEO_CHAT_TAG = "ru.zendavex.ui.GeoChatFragment";
    private static final String VIDEO_CALL_TAG = "ru.zendavex.ui.VideoCallFragment";

    /** Overflow item added to the chat menu; opens the sticker sets. */
    private static final int MENU_ID_STICKER_SETS = 1000;

    private static final int[] BOTTOM_MENU_ITEMS = {
            R.id.action_dating_game, R.id.action_messages, R.id.action_friend_feed,
            R.id.action_geo_chat, R.id.action_meetings };
    private static final int[] BOTTOM_MENU_LABELS = {
            R.id.action_dating_game_label, R.id.action_messages_label, R.id.action_friend_feed_label,
            R.id.action_geo_chat_label, R.id.action_meetings_label };

    private static UserHomeActivity instance;

    /** The screen on top of the stack. */
    public static BaseFragment fragment;
    public static View currentInflatedRoot;

    /** Unread counters shown on the bottom menu. */
    public static int newmess = 0;
    public static int newviews = 0;
    public static int newsymp = 0;
    public static int newgeochatmess = 0;

    public static boolean messageWasSended = false;
    public static final Object sendMessageLock = new Object();

    public Toolbar toolbar;
    public View toolbarChance;
    public View bottomMenuView;
    public FrameLayout frame;

    public LPAsyncTask<Void, Void, Void> logoutTask;
    public final StateHandler stateHandler = new StateHandler();

    public boolean trialIsVisible = false;
    public ChatMessage adSupportedMessage;
    /** Appodeal is not part of this build, so no interstitial is ever ready. */
    public boolean isAppodealInterstitialAdReady = false;

    /** Set from the launch intent (SplashActivity) or by AfterPushLauncher; handled on resume. */
    public boolean isStartedFromNotification = false;
    public int pushType = LPApplication.PUSH_TYPE_NONE;
    public String pushLogin;
    public boolean autoAnswer = false;
    public String deeplink;
    public String pushRegistrationToken;

    private final ArrayList<BaseFragment> stack = new ArrayList<BaseFragment>();
    private final ArrayList<String> stackTags = new ArrayList<String>();
    private final Object profileSaveLock = new Object();
    private boolean captchaIsShowingNow = false;
    /** The caller of the last incoming call, kept for the accept button of its notification. */
    private OtherUser incomingCallUser;

    public static UserHomeActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The home screen needs a signed-in user. When the process was started again right here,
        // the app starts over from the splash screen. The registration wizard opens it right after
        // signing the new account in, while the status is still the splash screen's INIT.
        if (LPApplication.getInstance().getApplicationStatus() == LPApplication.APP_STATUS_INIT
                && LPApplication.getInstance().getAccountService().getUser() != null) {
            LPApplication.getInstance().setApplicationStatus(LPApplication.APP_STATUS_USER_AUTH);
        }
        if (LPApplication.getInstance().getApplicationStatus() < LPApplication.APP_STATUS_USER_AUTH
                || LPApplication.getInstance().getAccountService().getUser() == null) {
            startActivity(LPApplication.getInstance().getSplashIntent());
            finish();
            return;
        }

        instance = this;
        // A home screen still being replaced (e.g. by the splash intent, which clears the task)
        // keeps its screens: the static top screen must not name one of them.
        fragment = null;
        currentInflatedRoot = null;
        LPApplication.getInstance().setUserHomeActivity(this);

        setContentView(R.layout.activity_user_home);
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        setSupportActionBar(toolbar);
        toolbarChance = findViewById(R.id.home_toolbar_chance);
        frame = (FrameLayout) findViewById(R.id.home_frame_container);
        bottomMenuView = findViewById(R.id.home_bottom_menu);
        for (final int itemId : BOTTOM_MENU_ITEMS) {
            bottomMenuView.findViewById(itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRootScreen(itemId);
                }
            });
        }

        logoutTask = createLogoutTask();
        readCounters(LPApplication.getInstance().getAccountService().getUser());
        readPushExtras(getIntent());

        if (savedInstanceState != null) {
            restoreStack();
        }
        if (stack.isEmpty()) {
            showRootScreen(R.id.action_dating_game);
        }
        recreateMenuIndicator();

        LPApplication.getInstance().startLongPollingClientService();
        LPApplication.getInstance().getLongPollingObservable().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        stateHandler.resume();

        checkConnection();
        if (isStartedFromNotification) {
            handleStartedFromNotification();
        }
        recreateMenuIndicator();
    }

    @Override
    protected void onPause() {
        stateHandler.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            LPApplication.getInstance().getLongPollingObservable().removeObserver(this);
            if (isFinishing()) {
                LPApplication.getInstance().stopLongPollingClientService();
            }
            LPApplication.getInstance().setUserHomeActivity(null);
            stateHandler.clear();
            instance = null;
            fragment = null;
            currentInflatedRoot = null;
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // Fragment stack
    // ---------------------------------------------------------------------------------------

    /**
     * Pushes a screen (every screen of the app is a BaseFragment). A root screen (isRootFragment)
     * or clearStack empties the stack first; any other screen goes over the current one, which
     * becomes its parentFragment.
     */
    public static void addFragment(Fragment newFragment, String tag, boolean clearStack) {
        if (instance != null && !instance.isFinishing()) {
            instance.pushFragment((BaseFragment) newFragment, tag, clearStack);
        }
    }

    public static void showFragment(DialogFragment dialog, String tag) {
        if (instance == null) {
            return;
        }
        LPApplication.hideSoftKeyboard(instance, 0);
        dialog.show(instance.getSupportFragmentManager(), tag);
    }

    /**
     * True when a screen or dialog with this tag is open.
     */
    public static boolean findFragment(String tag) {
        return instance != null && (instance.stackTags.contains(tag)
                || instance.getSupportFragmentManager().findFragmentByTag(tag) != null);
    }

    public static boolean isFragmentStackContainsTag(String tag) {
        return instance != null && instance.stackTags.contains(tag);
    }

    public static boolean isTopFragmentOverlapIsForbidden() {
        return fragment != null && fragment.overlapIsForbidden;
    }

    private void pushFragment(final BaseFragment newFragment, String tag, boolean clearStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (clearStack || newFragment.isRootFragment) {
            for (BaseFragment old : stack) {
                old.cleanUp();
                transaction.remove(old);
            }
            stack.clear();
            stackTags.clear();
        } else if (fragment != null) {
            if (newFragment.parentFragment == null) {
                newFragment.parentFragment = fragment;
            }
            transaction.hide(fragment);
        }
        transaction.add(R.id.home_frame_container, newFragment, tag);
        transaction.commitAllowingStateLoss();

        stack.add(newFragment);
        stackTags.add(tag);
        showTop(newFragment);

        // Runs once the transaction has attached the screen.
        frame.post(new Runnable() {
            @Override
            public void run() {
                if (fragment == newFragment && newFragment.isAdded()) {
                    newFragment.onInitEvent();
                    applyTitle();
                }
            }
        });
    }

    /**
     * Closes the top screen; the one below gets onBackEvent. On the last screen the app closes.
     */
    @Override
    public void onBackPressed() {
        if (stack.size() <= 1) {
            super.onBackPressed();
            return;
        }
        BaseFragment closed = stack.remove(stack.size() - 1);
        String closedTag = stackTags.remove(stackTags.size() - 1);
        closed.cleanUp();

        BaseFragment top = stack.get(stack.size() - 1);
        getSupportFragmentManager().beginTransaction().remove(closed).show(top).commitAllowingStateLoss();
        LPApplication.hideSoftKeyboard(this, 0);

        top.previousFragmentTAG = closedTag;
        top.setAllowItemClick(true);
        // fragment still names the closed screen while the new top handles the return
        // (CurrentChatFragment checks whether the sticker sets were closed).
        top.onBackEvent();
        showTop(top);
        applyTitle();
        supportInvalidateOptionsMenu();
    }

    private void showTop(BaseFragment top) {
        fragment = top;
        bottomMenuView.setVisibility(top.isRootFragment ? View.VISIBLE : View.GONE);
        if (top.isRootFragment) {
            selectBottomMenuItem(rootItemOf(top));
        }
    }

    private void applyTitle() {
        if (fragment != null && getSupportActionBar() != null) {
            String title = fragment.getActionBarTitle();
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
        }
    }

    /**
     * After the activity was recreated, the stack is read back from the restored screens.
     */
    private void restoreStack() {
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof BaseFragment && restored.getId() == R.id.home_frame_container) {
                stack.add((BaseFragment) restored);
                stackTags.add(restored.getTag());
            }
        }
        if (!stack.isEmpty()) {
            showTop(stack.get(stack.size() - 1));
        }
    }

    public VideoCallFragment getVideoCallFragment() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i) instanceof VideoCallFragment) {
                return (VideoCallFragment) stack.get(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Bottom menu and counters
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the top-level screen of a bottom menu item; the screen already shown stays.
     */
    private void showRootScreen(int itemId) {
        if (fragment != null && rootItemOf(fragment) == itemId) {
            return;
        }
        if (itemId == R.id.action_messages) {
            addFragment(new MessagesFragment(), MESSAGES_TAG, true);
        } else if (itemId == R.id.action_friend_feed) {
            addFragment(new FriendFeedFragment(), FRIEND_FEED_TAG, true);
        } else if (itemId == R.id.action_geo_chat) {
            addFragment(new GeoChatFragment(), GEO_CHAT_TAG, true);
        } else if (itemId == R.id.action_meetings) {
            addFragment(new MeetingListFragment(), SEARCH_TAG, true);
        } else {
            addFragment(new DatingsFragment(), DATINGS_TAG, true);
        }
    }

    private static int rootItemOf(BaseFragment screen) {
        if (screen instanceof DatingsFragment) {
            return R.id.action_dating_game;
        } else if (screen instanceof MessagesFragment) {
            return R.id.action_messages;
        } else if (screen instanceof FriendFeedFragment) {
            return R.id.action_friend_feed;
        } else if (screen instanceof GeoChatFragment) {
            return R.id.action_geo_chat;
        } else if (screen instanceof MeetingListFragment) {
            return R.id.action_meetings;
        }
        return 0;
    }

    private void selectBottomMenuItem(int itemId) {
        for (int i = 0; i < BOTTOM_MENU_ITEMS.length; i++) {
            TextView label = (TextView) bottomMenuView.findViewById(BOTTOM_MENU_LABELS[i]);
            if (BOTTOM_MENU_ITEMS[i] == itemId) {
                label.setTextColor(getResources().getColor(R.color.selected_tab));
            } else {
                label.setTextColor(getResources().getColorStateList(R.color.unselected_tab));
            }
        }
    }

    private void readCounters(User user) {
        if (user != null) {
            newmess = user.newMessagesCount;
            newgeochatmess = user.newGeoMessagesCount;
            newviews = user.lookTotalCount;
            newsymp = user.newLikesCount;
        }
    }

    /**
     * Shows the counters on the bottom menu: messages, the feed (views and likes) and geo chats.
     */
    public void recreateMenuIndicator() {
        setBadge(R.id.action_messages_badge, newmess);
        setBadge(R.id.action_friend_feed_badge, newviews + newsymp);
        setBadge(R.id.action_geo_chat_badge, newgeochatmess);
    }

    private void setBadge(int badgeId, int count) {
        if (bottomMenuView == null) {
            return;
        }
        TextView badge = (TextView) bottomMenuView.findViewById(badgeId);
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The home screen has no navigation drawer.
     */
    public boolean isDrawerIsOpened() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Action bar menu
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (fragment == null || !fragment.isAdded() || fragment.getView() == null) {
            return true;
        }
        boolean show = fragment.onCreateOptionsMenu(menu);
        if (fragment instanceof CurrentChatFragment) {
            menu.add(0, MENU_ID_STICKER_SETS, 10, R.string.str_sticker_set_list_title)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == MENU_ID_STICKER_SETS) {
            addFragment(new StickerSetFragment(), "ru.zendavex.ui.StickerSetFragment", false);
            return true;
        }
        if (fragment != null && fragment.isAdded() && fragment.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------
    // Profile saving and log out
    // ---------------------------------------------------------------------------------------

    /**
     * Sends the changed parts of the own profile. Only a successful save clears the change marks,
     * so a failed one is tried again on the next resume.
     */
    public void saveProfileSync() {
        saveChangedProfile();
    }

    private LPResponse saveChangedProfile() {
        synchronized (profileSaveLock) {
            User user = LPApplication.getInstance().getAccountService().getUser();
            if (user == null) {
                return null;
            }
            LPResponse result = LPApplication.getInstance().getAccountService().saveProfile(user);
            if (result.ok) {
                user.mainBlockIsChanged = false;
                user.settingsBlockIsChanged = false;
                for (UserBlock block : user.getBlocksMap().values()) {
                    block.setChanged(false);
                }
                user.save();
                LPApplication.getInstance().setProfileIsChanged(false);
            }
            return result;
        }
    }

    /**
     * Saves the profile in the background; with showError a failure is shown as a toast.
     */
    public void saveProfile(final boolean showError) {
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                return saveChangedProfile();
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (showError && result != null && !result.ok && result.strErr != null && result.strErr.length() > 0) {
                    LPApplication.getInstance().showToast(result.strErr.toString());
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Keeps, in the order of ids, the preference tags the user checked; saveProfile sends them.
     */
    public void saveTags(int[] ids, ArrayList<Integer> checked) {
        User user = LPApplication.getInstance().getAccountService().getUser();
        if (user == null) {
            return;
        }
        user.tags.clear();
        for (int id : ids) {
            if (checked.contains(id)) {
                user.tags.add(id);
            }
        }
        user.mainBlockIsChanged = true;
        LPApplication.getInstance().setProfileIsChanged(true);
    }

    /**
     * Ends the session: long polling and location stop, notifications, stored data and cookies
     * are cleared, and the app starts over at the splash screen. An AsyncTask runs once, so a new
     * one is made for every home screen.
     */
    private LPAsyncTask<Void, Void, Void> createLogoutTask() {
        return new LPAsyncTask<Void, Void, Void>(this) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                LPApplication app = LPApplication.getInstance();
                app.setApplicationStatus(LPApplication.APP_STATUS_INIT);
                app.stopLongPollingClientService();
                app.getGeoLocation().stopLocationUpdates();
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                LPApplication.clearPushCounterData();
                app.getAccountService().logout();
                LPApplication.clearDBandMaps();
                app.getAccountService().mUser = null;
                app.setProfileIsChanged(false);
                app.setNeedReinit();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                newmess = 0;
                newviews = 0;
                newsymp = 0;
                newgeochatmess = 0;
                startActivity(LPApplication.getInstance().getSplashIntent());
                finish();
            }
        };
    }

    // ---------------------------------------------------------------------------------------
    // Popups
    // ---------------------------------------------------------------------------------------

    /**
     * The chat with this user is closed to a non-premium user; premium opens it.
     */
    public void showChatIsBlockedPopup(final OtherUser otherUser) {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(getString(R.string.str_chat_write_restriction, otherUser.getName()))
                .setPositiveButton(R.string.str_premium_screen_get_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("origin", "usermessagesblocked"));
                        params.add(new BasicNameValuePair("login", otherUser.login));
                        params.add(new BasicNameValuePair("event", "purchase"));
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", params);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Both users liked each other; the popup offers to write at once.
     */
    public void showMutualSympathyPopup(final OtherUser otherUser) {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(R.string.home_mutual_sympathy_title)
                .setMessage(getString(R.string.str_feed_mutual_sympathy, otherUser.getName()))
                .setPositiveButton(R.string.str_feed_write_message_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CurrentChatFragment chat = new CurrentChatFragment();
                        chat.setOtherUser(otherUser);
                        addFragment(chat, "ru.zendavex.ui.CurrentChatFragment", false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * An action costs more karma than the user has: buy karma or read the karma rules.
     */
    public void showNeedMoreKarmaPopup(String title, int cost) {
        User user = LPApplication.getInstance().getAccountService().getUser();
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(getString(R.string.home_need_more_karma_message, cost, user != null ? user.karma : 0))
                .setPositiveButton(R.string.home_buy_karma, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showBuyAngelGuardianPopup();
                    }
                })
                .setNeutralButton(R.string.str_neeed_more_karma_karma_laws, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFragment(new KarmaRulezFragment(), "ru.zendavex.ui.KarmaRulezFragment", false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Karma is bought with wallet units: the wallet opens in its pay-for-a-service mode.
     */
    public void showBuyAngelGuardianPopup() {
        WalletFragment wallet = new WalletFragment();
        wallet.setWalletMode(WalletFragment.WALLET_MODE_BUY_SERVICE_AFTER_PAYMENT, "karma", new ArrayList<NameValuePair>());
        addFragment(wallet, "ru.zendavex.ui.WalletFragment", false);
    }

    /**
     * Asks the user to rate the app; the answer is kept in Settings.
     */
    public void showVote() {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(getString(R.string.home_vote_message, getString(R.string.app_name)))
                .setPositiveButton(R.string.home_vote_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Settings.setVoteStatus(Settings.VOTE_STATUS_ALREADY_VOTED);
                        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                        if (market.resolveActivity(getPackageManager()) == null) {
                            market.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        }
                        startActivity(market);
                    }
                })
                .setNeutralButton(R.string.home_vote_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Settings.setVoteActiveCounter(0);
                    }
                })
                .setNegativeButton(R.string.home_vote_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Settings.setVoteStatus(Settings.VOTE_STATUS_USER_DENIED);
                    }
                })
                .show();
    }

    public void setCaptchaIsShowingNow(boolean captchaIsShowingNow) {
        this.captchaIsShowingNow = captchaIsShowingNow;
    }

    public boolean isCaptchaIsShowingNow() {
        return captchaIsShowingNow;
    }

    /**
     * The server wants a captcha before it takes the message. The entered code sends the message
     * again; the copy that was not accepted leaves the chat either way.
     */
    public void showCaptchaPopup(final CurrentChatFragment chat, final String image, final String captchaServ,
                                 final String login, final ChatMessage message, final ArrayList<AbstractAttach> attachList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (captchaIsShowingNow || isFinishing()) {
                    return;
                }
                setCaptchaIsShowingNow(true);
                final LPPopupWindow popup = LPApplication.showFullScreenPopup(UserHomeActivity.this,
                        R.id.captcha_layout, R.layout.popup_captcha, null, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                LPApplication.popupWindowInProgress = false;
                                LPApplication.currentPopupWindow = null;
                                setCaptchaIsShowingNow(false);
                                LPApplication.hideSoftKeyboard(UserHomeActivity.this, 0);
                                message.delete();
                                if (chat.isAdded()) {
                                    chat.getCurrentChatAdapter().removeItem(message.muid);
                                    chat.refresh();
                                }
                            }
                        });
                popup.setAnimStyle(android.R.style.Animation);
                popup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                    @Override
                    public void onConfigurationChanged() {
                        View view = popup.getContentView();
                        final EditText code = (EditText) view.findViewById(R.id.activity_captcha_code);
                        Button send = (Button) view.findViewById(R.id.activity_captcha_btn_ok);
                        ImageView picture = (ImageView) view.findViewById(R.id.activity_captcha_picture);
                        final View progress = view.findViewById(R.id.captcha_image_loader_progress);

                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String entered = code.getText().toString().trim();
                                if (entered.length() == 0) {
                                    LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
                                    return;
                                }
                                if (chat.isAdded()) {
                                    chat.sendMessage(captchaServ, entered, login, message.message, attachList);
                                }
                                popup.dismiss();
                            }
                        });

                        progress.setVisibility(View.VISIBLE);
                        Glide.with(UserHomeActivity.this).load(image).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                progress.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                progress.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(picture);
                    }
                });
                popup.show();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Permissions
    // ---------------------------------------------------------------------------------------

    /**
     * Asks for the location permissions the map needs, if they are not granted yet.
     */
    public void checkPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                    Constants.PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    LPApplication.getInstance().getGeoLocation().startLocationUpdates();
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Long polling
    // ---------------------------------------------------------------------------------------

    /**
     * A long-poll event, on the main thread, after LongPollingObservable has put new messages,
     * read marks, counters and the geo chat list up to date and posted calls to EventBus. Left
     * here: the open geo chat, avatars in it, the incoming call screen and the mutual-like popup.
     */
    @Override
    public void onLongPollingEvent(String type, JSONObject event, Object data) {
        if (isFinishing()) {
            return;
        }
        if (LongPollingObservable.EVENT_GEO_CHAT_MESSAGE.equals(type) && data instanceof GeoChatMessage) {
            onNewGeoChatMessage((GeoChatMessage) data);
        } else if (LongPollingObservable.EVENT_GEO_CHAT_AVATAR.equals(type)) {
            if (openGeoChat() != null && openGeoChat().chat_id == event.optLong("chat_id")) {
                ((CurrentGeoChatFragment) fragment).updateAvatar(event.optLong("user_id"), event.optString("avaurl"));
            }
        } else if (LongPollingObservable.EVENT_VIDEO_CALL.equals(type) && data instanceof NewVideoCallEvent) {
            onVideoCallEvent((NewVideoCallEvent) data);
        } else if (LongPollingObservable.EVENT_MUTUAL.equals(type) && data instanceof OtherUser) {
            showMutualSympathyPopup((OtherUser) data);
        }
        recreateMenuIndicator();
    }

    private GeoChat openGeoChat() {
        return fragment instanceof CurrentGeoChatFragment ? ((CurrentGeoChatFragment) fragment).getGeoChat() : null;
    }

    private void onNewGeoChatMessage(GeoChatMessage message) {
        GeoChat chat = message.parentGeoChat;
        if (chat == null) {
            return;
        }
        if (openGeoChat() != null && openGeoChat().chat_id == chat.chat_id) {
            ((CurrentGeoChatFragment) fragment).addMessage(message);
        } else if (chat.subscr) {
            // Only subscribed chats count, as in GeoChatFragment.openChat.
            newgeochatmess++;
        }
    }

    /**
     * act 1 closes the call (the call screen closes itself on the EventBus event); any other act
     * is an incoming call: the call screen opens while the home screen is in front, otherwise the
     * call notification is shown.
     */
    private void onVideoCallEvent(NewVideoCallEvent call) {
        if (call.getEvent() != null && call.getEvent().getAct() == 1) {
            CallNotificationService.hideNotification(this, LPApplication.PUSH_TYPE_INCOMING_VIDEO_CALL);
            return;
        }
        OtherUser caller = call.getUser();
        if (caller == null || caller.login == null) {
            return;
        }
        incomingCallUser = caller;
        if (stateHandler.isResumed()) {
            showIncomingCall(caller, false);
        } else {
            Intent intent = new Intent(this, CallNotificationService.class)
                    .putExtra("sender", caller.login)
                    .putExtra("title", getString(R.string.str_videocall_incoming_call))
                    .putExtra("name", caller.getName())
                    .putExtra("deeplink", getString(R.string.deep_link_scheme) + "://" + LPApplication.DEEP_LINK_NODE_USER
                            + "/" + LPApplication.DEEP_LINK_EDGE_VIEW + "?" + LPApplication.DEEP_LINK_FIELD_LOGIN + "=" + caller.login);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void showIncomingCall(OtherUser caller, boolean answer) {
        if (!findFragment(VIDEO_CALL_TAG)) {
            addFragment(VideoCallFragment.getInstance(caller, true, answer), VIDEO_CALL_TAG, false);
        }
    }

    /**
     * Probes the server off the main thread; without it the no-connection screen opens.
     */
    private void checkConnection() {
        new LPAsyncTask<Void, Void, Boolean>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().isOnline(false);
            }

            @Override
            protected void onPostExecute(Boolean online) {
                super.onPostExecute(online);
                if (!online && !isFinishing() && stateHandler.isResumed()) {
                    startActivity(new Intent(UserHomeActivity.this, NoConnectionActivity.class));
                }
            }
        }.executeInThreadPool();
    }

    // ---------------------------------------------------------------------------------------
    // Pushes and deep links
    // ---------------------------------------------------------------------------------------

    private void readPushExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("isStartedFromNotification")) {
            isStartedFromNotification = true;
            pushType = extras.getInt("type", LPApplication.PUSH_TYPE_NONE);
            pushLogin = extras.getString("sender");
            autoAnswer = extras.getBoolean("autoAnswer", false);
            deeplink = extras.getString("deeplink");
        }
    }

    /**
     * Opens the screen a push or a link asks for: an incoming call first, then a deep link, then
     * the screen of the push type.
     */
    private void handleStartedFromNotification() {
        final int type = pushType;
        final String login = pushLogin;
        final String link = deeplink;
        final boolean answer = autoAnswer;
        isStartedFromNotification = false;
        pushType = LPApplication.PUSH_TYPE_NONE;
        pushLogin = null;
        deeplink = null;
        autoAnswer = false;

        if (type == LPApplication.PUSH_TYPE_INCOMING_VIDEO_CALL) {
            String callerLogin = login != null ? login
                    : (link != null && link.length() > 0 ? Uri.parse(link).getQueryParameter(LPApplication.DEEP_LINK_FIELD_LOGIN) : null);
            if (incomingCallUser != null && incomingCallUser.login.equals(callerLogin)) {
                showIncomingCall(incomingCallUser, answer);
            } else if (callerLogin != null) {
                loadUser(callerLogin, new UserCallback() {
                    @Override
                    public void onUser(OtherUser user) {
                        showIncomingCall(user, answer);
                    }
                });
            }
            return;
        }
        if (link != null && link.length() > 0) {
            openDeepLink(link);
            return;
        }
        switch (type) {
            case LPApplication.PUSH_TYPE_MESSAGE:
            case LPApplication.PUSH_TYPE_INVITE:
                if (login != null) {
                    loadUser(login, new UserCallback() {
                        @Override
                        public void onUser(OtherUser user) {
                            openChatWith(user);
                        }
                    });
                } else {
                    showRootScreen(R.id.action_messages);
                }
                break;
            case LPApplication.PUSH_TYPE_LIKES:
            case LPApplication.PUSH_TYPE_SINGLE_LIKES:
                openSympathy(SympathyFragment.MODE_I_LIKED);
                break;
            case LPApplication.PUSH_TYPE_VIEWS:
                addFragment(new ViewsFragment(), VIEWS_TAG, false);
                break;
            case LPApplication.PUSH_TYPE_GEO_CHAT_NEW_CHAT:
                openGeoChats(GeoChatFragment.TAB_INDEX_NEAR_CHAT);
                break;
            case LPApplication.PUSH_TYPE_GEO_CHAT_NEW_MESSAGE:
                openGeoChats(GeoChatFragment.TAB_INDEX_MY_CHATS);
                break;
            case LPApplication.PUSH_TYPE_MEETING:
                showRootScreen(R.id.action_friend_feed);
                break;
            case LPApplication.PUSH_TYPE_PHOTO_REJECTED:
                addFragment(new MyProfileFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);
                break;
            default:
                break;
        }
    }

    /**
     * Links look like scheme://user/view?login=x (also messages, photos), scheme://chat/view?cid=
     * (an id, "near" or "new"), scheme://action/view?pushtype=premium|trial|up|game or
     * ?entry=<list>; a site link .../page/<login> opens that profile.
     */
    private void openDeepLink(String link) {
        Uri uri = Uri.parse(link);
        String node = uri.getHost();
        List<String> path = uri.getPathSegments();
        String edge = path.isEmpty() ? LPApplication.DEEP_LINK_EDGE_VIEW : path.get(0);
        String login = uri.getQueryParameter(LPApplication.DEEP_LINK_FIELD_LOGIN);

        int page = path.indexOf(LPApplication.DEEP_LINK_EDGE_PAGE);
        if (page >= 0 && page + 1 < path.size()) {
            node = LPApplication.DEEP_LINK_NODE_USER;
            edge = LPApplication.DEEP_LINK_EDGE_VIEW;
            login = path.get(page + 1);
        }

        if (LPApplication.DEEP_LINK_NODE_USER.equals(node) && login != null) {
            final boolean toChat = LPApplication.DEEP_LINK_EDGE_MESSAGES.equals(edge);
            loadUser(login, new UserCallback() {
                @Override
                public void onUser(OtherUser user) {
                    if (toChat) {
                        openChatWith(user);
                    } else {
                        openProfile(user);
                    }
                }
            });
        } else if (LPApplication.DEEP_LINK_NODE_CHAT.equals(node)) {
            openGeoChat(uri.getQueryParameter(LPApplication.DEEP_LINK_FIELD_CID));
        } else if (LPApplication.DEEP_LINK_NODE_ACTION.equals(node)) {
            String type = uri.getQueryParameter(LPApplication.DEEP_LINK_FIELD_TYPE);
            if (type != null) {
                openAction(type);
            } else {
                openEntry(uri.getQueryParameter(LPApplication.DEEP_LINK_FIELD_ENTRY));
            }
        }
    }

    private void openAction(String type) {
        User user = LPApplication.getInstance().getAccountService().getUser();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_PREMIUM.equals(type)) {
            if (!user.isStar) {
                params.add(new BasicNameValuePair("event", "purchase"));
                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", params);
            }
        } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_TRIAL.equals(type)) {
            if (user.isTrialSubscribeEnabled && !user.isStar) {
                params.add(new BasicNameValuePair("origin", "promotrial"));
                params.add(new BasicNameValuePair("event", "purchase"));
                LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", params);
            }
        } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_UP.equals(type)) {
            params.add(new BasicNameValuePair("origin", "organic_up"));
            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "meeting_up", params);
        } else if (LPApplication.DEEP_LINK_ACTION_VIEW_TYPE_GAME.equals(type)) {
            showRootScreen(R.id.action_dating_game);
        }
    }

    private void openEntry(String entry) {
        if (LPApplication.DEEP_LINK_ENTRY_CHAR_CHATS_POPULAR.equals(entry)) {
            openGeoChats(GeoChatFragment.TAB_INDEX_POPULAR_CHATS);
        } else if (LPApplication.DEEP_LINK_ENTRY_CHAR_CHATS_NEAR.equals(entry)) {
            openGeoChats(GeoChatFragment.TAB_INDEX_NEAR_CHAT);
        } else if (LPApplication.DEEP_LINK_ENTRY_CHAR_CHATS_MY.equals(entry)) {
            openGeoChats(GeoChatFragment.TAB_INDEX_MY_CHATS);
        } else if (LPApplication.DEEP_LINK_ENTRY_USER_CONTACTS.equals(entry)
                || LPApplication.DEEP_LINK_ENTRY_USER_CONTACTS_FAV.equals(entry)) {
            showRootScreen(R.id.action_messages);
        } else if (LPApplication.DEEP_LINK_ENTRY_USER_LOOKS.equals(entry)) {
            addFragment(new ViewsFragment(), VIEWS_TAG, false);
        } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES.equals(entry)
                || LPApplication.DEEP_LINK_ENTRY_USER_LIKES_THEIR.equals(entry)) {
            openSympathy(SympathyFragment.MODE_I_LIKED);
        } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES_MUTUAL.equals(entry)) {
            openSympathy(SympathyFragment.MODE_MUTUAL);
        } else if (LPApplication.DEEP_LINK_ENTRY_USER_LIKES_NEAR.equals(entry)) {
            showRootScreen(R.id.action_meetings);
        }
    }

    private void openGeoChat(String cid) {
        GeoChatFragment geoChats = new GeoChatFragment();
        if (LPApplication.DEEP_LINK_CID_META_NEW.equals(cid)) {
            geoChats.setMode(GeoChatFragment.MODE_OPEN_GEO_CREATE_FRAGMENT);
        } else if (LPApplication.DEEP_LINK_CID_META_NEAR.equals(cid)) {
            geoChats.setMode(GeoChatFragment.MODE_OPEN_GEO_CHAT);
            geoChats.chatIdToOpen = -1;
        } else if (cid != null && cid.matches("\\d+")) {
            geoChats.setMode(GeoChatFragment.MODE_OPEN_GEO_CHAT);
            geoChats.chatIdToOpen = Long.parseLong(cid);
        }
        addFragment(geoChats, GEO_CHAT_TAG, true);
    }

    private void openGeoChats(int tab) {
        GeoChatFragment geoChats = new GeoChatFragment();
        geoChats.setTabIndex(tab);
        addFragment(geoChats, GEO_CHAT_TAG, true);
    }

    private void openSympathy(int mode) {
        SympathyFragment sympathy = new SympathyFragment();
        sympathy.setMode(mode);
        addFragment(sympathy, SYMP_TAG, false);
    }

    private void openProfile(OtherUser user) {
        OtherUserProfileFragment profile = new OtherUserProfileFragment();
        profile.setUser(user);
        addFragment(profile, "ru.zendavex.ui.ViewUserFragment", false);
    }

    /**
     * The conversation opens from the contact list, which also applies the chat limits.
     */
    private void openChatWith(OtherUser user) {
        MessagesFragment messages = new MessagesFragment();
        messages.setMode(MessagesFragment.MODE_OPEN_CHAT);
        messages.setOtherUser(user);
        addFragment(messages, MESSAGES_TAG, true);
    }

    private interface UserCallback {
        void onUser(OtherUser user);
    }

    /**
     * The stored user with this login, or the one the server returns.
     */
    private void loadUser(final String login, final UserCallback callback) {
        OtherUser stored = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        if (stored != null) {
            stored.initORMData();
            callback.onUser(stored);
            return;
        }
        final OtherUser user = new OtherUser();
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected void onPreExecute() {
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse result = LPApplication.getInstance().getAccountService().loadOtherUserProfileByLogin(login, user);
                if (result.ok) {
                    user.saveUser();
                }
                return result;
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if (isFinishing()) {
                    return;
                }
                if (result.ok) {
                    callback.onUser(user);
                } else if (result.strErr != null && result.strErr.length() > 0) {
                    LPApplication.getInstance().showToast(result.strErr.toString());
                }
            }
        }.executeInThreadPool();
    }

    /**
     * Runs UI work, such as the popup menus of the chat, only while the home screen is in front;
     * work handed over while it is paused waits for onResume.
     */
    public static class StateHandler {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ArrayList<Runnable> pending = new ArrayList<Runnable>();
        private boolean resumed = false;

        public synchronized void run(Runnable runnable) {
            if (resumed) {
                handler.post(runnable);
            } else {
                pending.add(runnable);
            }
        }

        synchronized void resume() {
            resumed = true;
            for (Runnable runnable : pending) {
                handler.post(runnable);
            }
            pending.clear();
        }

        synchronized void pause() {
            resumed = false;
        }

        synchronized boolean isResumed() {
            return resumed;
        }

        synchronized void clear() {
            pending.clear();
            handler.removeCallbacksAndMessages(null);
        }
    }
}
