/*
 * Shows and edits the signed-in user's profile: nickname, birthday, karma count and geo-chat
 * avatar. onCreateView binds the views and listeners to the shared User from the account service.
 * Each edit writes straight into that User and sets the application's profile-changed flag.
 * refreshAndUpdateUi runs on resume, on back, after an upload and after an avatar request; it
 * saves pending changes or reloads the user in the background, then repaints the views through
 * setUserInfo. A new avatar goes through the base class's upload callbacks into updateChatAvatar,
 * which may hold the photo as pending until setPendingAvatar retries it. setMode must be called
 * before the view is created, because onCreateView reads mode.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.chance.dating.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateParser;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.analytics.PaySource;

/**
 * Profile screen built on the photo-upload base class, whose albumToUpload, currentUploadingTask
 * and preSelectedAlbumToUpload fields drive the avatar flow.
 */
public class MyKarmaProfileFragment extends BaseUploadPhotoFragment {
    public final static int MENU_ID_USER_PROFILE_HEADER = 1;
    public final static int VIEW_MODE_MY_PROFILE = 0;
    public final static int VIEW_MODE_SETUP_MASTER = 1;
    /**
     * Upper bound applied to the karma value in setUserInfo.
     */
    public static final float MAX_POSITIVE_KARMA = 15000;
    public static final float MAX_NEGATIVE_KARMA = 1000;
    private boolean avatarInUpdatingState = false;
    /**
     * The avatar held back by the server until karma is paid, kept for setPendingAvatar; "" with
     * -1 means nothing is pending.
     */
    private String pendingAvaURL = "";
    private int pendingAvaPhotoId = -1;
    private View uploadButton;
    private View uploadButtonArea;
    private ImageView userAvatar;
    private EditText userName;
    private TextView karmaValue;
    private DatePicker datepicker;
    private TextView birthDayValue;
    private SwitchCompat notifyToggle;
    private Button goToChatsButton;
    private User user;
    private int mode = VIEW_MODE_MY_PROFILE;
    /**
     * Hidden developer menu gesture: more than this many quick touches on the dm view open
     * DevMenuFragment.
     */
    private int devMenuLaunchCountTreshold = 10;
    private int devMenuLaunchCount = 0;
    /**
     * Milliseconds a touch waits before it may reset the touch count and the karma text size.
     */
    private int devMenuResetTimeOut = 1000;
    private long devMenuLastClickTime = 0;
    /**
     * Birthday parts with a 1-based month, unlike DatePicker's 0-based month.
     */
    private int mDay;
    private int mMonth;
    private int mYear;
    /**
     * Fallback karma cost of setting an avatar; onCreateView can replace it from the server
     * constants.
     */
    private int minKarmaToUploadAva = 20;
    private int avatarSize = 0;
    private WeakReference<Fragment> cf = new WeakReference<>(this);

    /**
     * Reads the avatar size through the application instance, because the fragment has no context
     * yet when it is constructed.
     */
    public MyKarmaProfileFragment() {
        avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.my_profile_avatar_size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The screen name sent to analytics depends on mode, so setMode has to run before this.
        LPApplication.sendGoogleAnalyticsScreenView(mode == VIEW_MODE_SETUP_MASTER ? "My_profile_first_launch" : "My_profile");
        // Inflated without a parent, so the layout is not attached to container here.
        root = (View) inflater.inflate(R.layout.fragment_my_karma_profile, null);
        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst")) {
            JSONObject jsRule = LPApplication.constantDictionary.optJSONObject("rulezconst");
            if (jsRule != null) {
                // Takes the absolute value, so a negative pen_ava_set such as -25 becomes a cost
                // of 25; if the key is absent the current default of 20 is kept.
                minKarmaToUploadAva = Math.abs(jsRule.optInt("pen_ava_set", minKarmaToUploadAva));
            }
        }
        context = getActivity();

        // Publishes this root through a static field on the activity, which then rebuilds its menu
        // indicator.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        user = LPApplication.getInstance().getAccountService().getUser();
        karmaValue = (TextView) root.findViewById(R.id.carma_value);
        uploadButton = root.findViewById(R.id.upload_button);
        uploadButtonArea = root.findViewById(R.id.profile_header_photo);
        karmaValue.setTextColor(LPApplication.getInstance().getUserTypeColor());
        uploadButtonArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null albumToUpload means an upload is running, so a tap cancels it instead
                // of opening the menu, but only when the task reports it can be cancelled.
                if (albumToUpload != null) {
                    if (currentUploadingTask != null && currentUploadingTask.isCancelable()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // After cancelling, the UI is returned to the idle look:
                                // half-faded upload button, hidden spinner and the moderation
                                // badge taken from the user.
                                currentUploadingTask.lpCancel();
                                albumToUpload = null;
                                setAllowItemClick(false);
                                LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                                //фон превью для не кликабельной аватарки
                                uploadButton.setAlpha(0.5f);
                                root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                                //плашка на модерации
                                root.findViewById(R.id.avatar_on_moderation).setVisibility(!user.avaOnModeration ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                } else {
                    PopupMenu popup = new PopupMenu(context, v);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());
                    // The remove item is added in code at order 2, after the items from the menu
                    // resource.
                    popup.getMenu().add(0, R.id.geo_chat_remove_avatar, 2, R.string.str_geo_chat_remove_avatar);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Defaults to the user's main album; the gallery and camera choices
                            // replace it with a new Album before the picker opens.
                            preSelectedAlbumToUpload = user.mainAlbum;
                            switch (item.getItemId()) {
                                case R.id.select_from_gallery:
                                    preSelectedAlbumToUpload = new Album(true, 6);
                                    openGallery();
                                    break;
                                case R.id.take_camera_shot:
                                    preSelectedAlbumToUpload = new Album(true, 6);
                                    openCamera();
                                    break;
                                case R.id.geo_chat_remove_avatar:
                                    // Removing sends avatar id 0 with an empty URL, and that
                                    // request goes through the same server call as setting one.
                                    updateChatAvatar("", 0);
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });
        userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        userName = (EditText) root.findViewById(R.id.profile_header_name);
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newName = s.toString();
                // Only a real difference marks the profile dirty, so setText in setUserInfo with
                // the same nick does not set the flag.
                if (!user.nick.equals(newName)) {
                    user.mainBlockIsChanged = true;
                    user.nick = s.toString();
                    LPApplication.getInstance().setProfileIsChanged(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Tapping the background moves focus away from the name field.
        root.findViewById(R.id.profile_contaner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userName.clearFocus();
                v.requestFocus();
            }
        });

        // Date counts years from 1900 and months from 0; both are shifted here, so 5 March 2000
        // gives mYear 2000, mMonth 3, mDay 5.
        Date birthday = DateParser.stringToDate(user.birth, DateParser.SDF_BIRTHDAY);
        if (birthday != null) {
            mYear = birthday.getYear() + 1900;
            mMonth = birthday.getMonth() + 1;
            mDay = birthday.getDate();
        } else {
            // With no stored birthday, the picker starts exactly 18 years before today.
            Calendar minBirthDayCalendar = Calendar.getInstance();
            mYear = minBirthDayCalendar.get(Calendar.YEAR) - 18;
            mMonth = minBirthDayCalendar.get(Calendar.MONTH) + 1;
            mDay = minBirthDayCalendar.get(Calendar.DAY_OF_MONTH);
        }

        final ImageView arrow = ((ImageView) root.findViewById(R.id.arrow));
        root.findViewById(R.id.date_picker_header_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tag other than "collapsed", including no tag, counts as expanded, so a tap
                // then hides the picker and tags it "collapsed".
                if ("collapsed".equals((String) (arrow.getTag()))) {
                    datepicker.setVisibility(View.VISIBLE);
                    arrow.setTag("expanded");
                    arrow.setRotation(180);
                } else {
                    datepicker.setVisibility(View.GONE);
                    arrow.setTag("collapsed");
                    arrow.setRotation(0);
                }
            }
        });
        datepicker = (DatePicker) root.findViewById(R.id.date_picker);
        // Return value is ignored; the recolouring is best effort.
        setDatePickerTextColor(datepicker, Color.BLACK);
        birthDayValue = (TextView) root.findViewById(R.id.birthday_value);
        // DatePicker months are 0-based, hence mMonth - 1.
        datepicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Reacts only when the picked date differs from the stored one.
                if (mYear != year || mMonth != monthOfYear + 1 || mDay != dayOfMonth) {
                    Calendar minBirthDayCalendar = Calendar.getInstance();
                    //+18 лет
                    minBirthDayCalendar.add(Calendar.YEAR, -18);
                    GregorianCalendar pickedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                    // A date is accepted only if it is at least 18 years before now. A later date
                    // leaves the fields and user.birth unchanged, although the picker still shows
                    // it.
                    if (pickedDate.getTimeInMillis() <= minBirthDayCalendar.getTimeInMillis()) {
                        mYear = year;
                        mMonth = monthOfYear + 1;
                        mDay = dayOfMonth;
                        // Stored as day.month.year without zero padding, e.g. "5.3.2000".
                        user.birth = mDay + "." + mMonth + "." + mYear;
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.mainBlockIsChanged = true;
                        //изменим возраст
                        GregorianCalendar birthDay = new GregorianCalendar(mYear, mMonth - 1, mDay, 0, 0);
                        Calendar today = Calendar.getInstance();
                        Calendar diff = Calendar.getInstance();
                        // Treats the elapsed milliseconds as a date after the 1970 epoch and takes
                        // its year minus 1970. For a birthday 25 years and a few days ago, the
                        // diff lands early in 1995, giving age 25.
                        diff.setTimeInMillis(today.getTimeInMillis() - birthDay.getTimeInMillis());
                        int age = diff.get(Calendar.YEAR) - 1970;
                        user.age = age;
                        // The label is updated only if the date still matches half a second later,
                        // so while the spinners keep moving, only the value they stop on is shown.
                        datepicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (year == mYear && monthOfYear + 1 == mMonth && dayOfMonth == mDay) {
                                    birthDayValue.setText(mDay + "." + mMonth + "." + mYear);
                                    birthDayValue.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 500);
                    }
                }
            }
        });
        // Spinner mode only, which setDatePickerTextColor's view walk relies on.
        datepicker.setCalendarViewShown(false);
        datepicker.setSpinnersShown(true);
        goToChatsButton = (Button) root.findViewById(R.id.go_to_chat_button);
        goToChatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bottom menu may be null, so it is shown only when present.
                if (UserHomeActivity.getInstance().bottomMenuView != null) {
                    UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.VISIBLE);
                }
            }
        });

        // First-launch setup hides the karma block and the activity's bottom menu, and shows a
        // button that brings the menu back.
        if (mode == VIEW_MODE_SETUP_MASTER) {
            root.findViewById(R.id.carma_descr).setVisibility(View.GONE);
            karmaValue.setVisibility(View.GONE);
            goToChatsButton.setVisibility(View.VISIBLE);
            if (UserHomeActivity.getInstance().bottomMenuView != null) {
                UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
            }
        }
        root.findViewById(R.id.dm).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Every touch-down that reaches this branch raises the count. The delayed task
                    // below is what returns the count to zero.
                    if (devMenuLastClickTime < (System.currentTimeMillis() + devMenuResetTimeOut)) {
                        devMenuLaunchCount++;
                        // The 11th counted touch opens the developer menu and restarts the count.
                        if (devMenuLaunchCount > devMenuLaunchCountTreshold) {
                            DevMenuFragment devMenuFragment = new DevMenuFragment();
                            devMenuFragment.setAllowItemClick(false);
                            UserHomeActivity.addFragment(devMenuFragment, "ru.zendavex.ui.DevMenuFragment", false);
                            devMenuLaunchCount = 0;
                        }
                        Log.v("TEST", "karmaValue.getTextSize():" + karmaValue.getTextSize() + " devMenuLaunchCount:" + devMenuLaunchCount + " (devMenuLaunchCountTreshold / 2):" + (devMenuLaunchCountTreshold / 2));
                        // With a threshold of 10, integer division gives 3, so from the 4th touch
                        // the karma text grows to count + 22 sp (26 sp on the 4th).
                        if (devMenuLaunchCount > devMenuLaunchCountTreshold / 3) {
                            karmaValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, devMenuLaunchCount + 22);
                        }
                    } else {
                        devMenuLaunchCount = 0;
                        karmaValue.setTextSize(30);
                    }
                }
                devMenuLastClickTime = System.currentTimeMillis();
                // Each touch schedules a check holding the count as it was at that touch. If no
                // later touch has raised the count when the timeout passes, the count and text
                // size are reset.
                new Handler().postDelayed(new Runnable() {
                    int devMenuLaunchCountSave = devMenuLaunchCount;

                    @Override
                    public void run() {
                        if (devMenuLaunchCountSave >= devMenuLaunchCount) {
                            devMenuLaunchCount = 0;
                            karmaValue.setTextSize(30);
                        }
                    }
                }, devMenuResetTimeOut);
                Log.v("TEST", "hiddenMenuLaunchCount:" + devMenuLaunchCount);
                // Returns false, so the view still gets its normal touch handling.
                return false;
            }
        });

        root.findViewById(R.id.btn_show_karma_laws).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are gated by the shared allow-item-click flag and disabled after opening
                // the rules screen, which blocks repeated taps.
                if (isAllowItemClick()) {
                    KarmaRulezFragment karmaRulezFragment = new KarmaRulezFragment();
                    UserHomeActivity.addFragment(karmaRulezFragment, "ru.zendavex.ui.KarmaRulezFragment", false);
                    setAllowItemClick(false);
                }
            }
        });
        root.findViewById(R.id.btn_buy_karma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    // The purchase popup needs billing ready and product details loaded. Otherwise
                    // the tap only restarts billing setup, and the user has to tap again.
                    if (LPApplication.isGoogleVendingReady && LPApplication.getInstance().billingClient != null && LPApplication.isSKUInappDetailsReady) {
                        UserHomeActivity.getInstance().showBuyAngelGuardianPopup();
                        LPApplication.getInstance().getAccountService().sendPaySource(PaySource.PURSE_FROM_GEOCHAT_500_KARMA);
                        setAllowItemClick(false);
                    } else {
                        LPApplication.getInstance().setupGoogleVending();
                    }
                }
            }
        });
        // The buy button is shown only when Google Play services are available.
        root.findViewById(R.id.btn_buy_karma).setVisibility(LPApplication.isGooglePlayServicesAvailable ? View.VISIBLE : View.GONE);

        return root;
    }

    /**
     * Order matters: the action bar is set up first, then the background save or reload starts,
     * and setUserInfo paints the current data at once. The reload paints again when it finishes.
     */
    public void refreshAndUpdateUi() {
        setupActionBar();
        updateUserData();
        setUserInfo();
    }

    /**
     * Does nothing until onCreateView has read the user.
     */
    private void setUserInfo() {
        if (user == null)
            return;
        // An empty nick leaves whatever the field already holds; a non-empty one is shown with the
        // cursor at its end.
        if (!user.nick.isEmpty()) {
            userName.setText(user.nick);
            userName.setSelection(userName.getText().length());
        }
        karmaValue.setText(String.valueOf(user.karma));

        if (user.birth != null && !user.birth.isEmpty()) {
            // Uses the mDay, mMonth and mYear fields rather than re-parsing user.birth, so a
            // picked date appears in the same unpadded form.
            birthDayValue.setText(mDay + "." + mMonth + "." + mYear);
            birthDayValue.setVisibility(View.VISIBLE);
        } else {
            birthDayValue.setVisibility(View.INVISIBLE);
        }

        float myKarma = user.karma;
        if (user.karma > MAX_POSITIVE_KARMA) {
            myKarma = MAX_POSITIVE_KARMA;
        }
        // With an avatar URL, the circle image replaces the upload placeholder; without one, the
        // placeholder is shown and the image hidden.
        if (user.geoChatAvatarURL != null && !user.geoChatAvatarURL.isEmpty()) {
            ImageLoaderHelper.getInstance().setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, false, 300, user.geoChatAvatarURL, null);
            userAvatar.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.INVISIBLE);
        } else {
            userAvatar.setVisibility(View.INVISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
        }

        //плашка на модерации
        root.findViewById(R.id.avatar_on_moderation).setVisibility(!user.avaOnModeration ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null)
            return;
    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, since getString needs an attached context.
        if (getActivity() != null) {
            return getString(R.string.str_user_profile);
        }
        return null;
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void onBackEvent() {
        refreshAndUpdateUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAndUpdateUi();
    }

    /**
     * Repaints first, then asks the server to make the uploaded photo the chat avatar, then saves
     * the user locally.
     */
    @Override
    public void onPhotoUploadFinished(Photo uploadedPhoto) {
        refreshAndUpdateUi();
        updateChatAvatar(uploadedPhoto.mUrl, uploadedPhoto.id);
        LPApplication.getInstance().getAccountService().getUser().saveUser();
    }

    private void updateChatAvatar(final String chatAvatarURL, final int be_avatar_id) {
        // Built with a null argument where updateUserData passes the application instance.
        new LPAsyncTask<Void, Void, LPResponse>(null) {
            @Override
            protected LPResponse doInBackground(Void... params) {
                // Only the photo id reaches the server; the URL is applied locally once the server
                // accepts the change.
                return LPApplication.getInstance().getAccountService().geoChatSetAvatar(0L, be_avatar_id);
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                if (response.ok) {
                    int needpay_karma = response.jsResponse.optInt("needpay_karma", 0);
                    // needpay_karma == 1 means the avatar was not applied yet. The photo is kept
                    // as pending, and the karma popup shows the server's karmacost, or
                    // minKarmaToUploadAva if that is absent.
                    if (needpay_karma == 1) {
                        pendingAvaPhotoId = be_avatar_id;
                        pendingAvaURL = chatAvatarURL;
                        int karmaToPay = response.jsResponse.optInt("karmacost", minKarmaToUploadAva);
                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(LPApplication.getInstance().getString(R.string.str_neeed_more_karma_set_avatar_title), karmaToPay);
                    } else {
                        // On success the server's karma replaces the local one if present, the
                        // avatar URL is stored, and the user is marked as under moderation before
                        // saving.
                        user.karma = response.jsResponse.optInt("karma", user.karma);
                        user.geoChatAvatarURL = chatAvatarURL;
                        //плашка на модерации
                        user.avaOnModeration = true;
                        user.save();
                    }
                } else {
                    // Error number 8 also keeps the photo pending, shows the server message and
                    // starts a payment request with geochatavatar and purchase tags. Any other
                    // error drops the pending photo.
                    if (response.errno == 8) {
                        pendingAvaPhotoId = be_avatar_id;
                        pendingAvaURL = chatAvatarURL;
                        LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                        ArrayList<NameValuePair> paramsGCP = new ArrayList<>();
                        paramsGCP.add(new BasicNameValuePair("origin", "geochatavatar"));
                        paramsGCP.add(new BasicNameValuePair("event", "purchase"));
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", paramsGCP);
                    } else {
                        pendingAvaURL = "";
                        pendingAvaPhotoId = -1;
                        LPApplication.getInstance().showToast(response.strErr.toString(), Toast.LENGTH_LONG);
                    }
                }
                // View updates run only while attached to an activity, because the fragment may
                // have left the screen during the request.
                if (getActivity() != null) {
                    root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                    uploadButton.setAlpha(0.5f);
                    avatarInUpdatingState = false;
                    refreshAndUpdateUi();
                }
            }
        }.executeInThreadPool();
    }

    public void setPendingAvatar() {
        Log.v("TEST", "setPendingAvatar:" + pendingAvaPhotoId + " pendingAvaURL:" + pendingAvaURL);
        // A retry needs a positive photo id and a URL, so a removal (id 0, empty URL) is never
        // retried here.
        if (pendingAvaPhotoId > 0 && !pendingAvaURL.isEmpty()) {
            String tempURL = new String(pendingAvaURL);
            updateChatAvatar(tempURL, pendingAvaPhotoId);
            // Pending state is cleared as soon as the request starts; a new karma or payment
            // demand in its response sets it again.
            pendingAvaURL = "";
            pendingAvaPhotoId = -1;
        }
    }

    @Override
    public void onPhotoUploadFailed() {
        //фон превью для не кликабельной аватарки
        uploadButton.setAlpha(0.5f);
        root.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
        //плашка на модерации
        root.findViewById(R.id.avatar_on_moderation).setVisibility(user.avaOnModeration ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onPhotoUploadStarted() {
        //фон превью для не кликабельной аватарки
        uploadButton.setAlpha(0.3f);
        root.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
        //плашка на модерации
        root.findViewById(R.id.avatar_on_moderation).setVisibility(View.GONE);
    }

    /**
     * Walks three levels of the picker's children. Under each child that holds an EditText, it
     * recolours the wheel paint found by reflection on the private mSelectorWheelPaint field, as
     * well as the text. Any exception, such as a child that is not a ViewGroup or a missing field,
     * is swallowed, and the method always returns false.
     */
    public static boolean setDatePickerTextColor(DatePicker datePicker, int color) {
        try {

            final int count = datePicker.getChildCount();
            for (int i = 0; i < count; i++) {
                final View spinnerView = datePicker.getChildAt(i);

                for (int j = 0; j < ((ViewGroup) spinnerView).getChildCount(); j++) {
                    final View dayPickerView = ((ViewGroup) spinnerView).getChildAt(j);

                    for (int k = 0; k < ((ViewGroup) dayPickerView).getChildCount(); k++) {
                        final View innerDayPickerChild = ((ViewGroup) dayPickerView).getChildAt(k);
                        if (innerDayPickerChild instanceof EditText) {
                            final Field selectorWheelPaintField = dayPickerView.getClass()
                                    .getDeclaredField("mSelectorWheelPaint");
                            selectorWheelPaintField.setAccessible(true);
                            ((Paint) selectorWheelPaintField.get(dayPickerView)).setColor(color);
                            ((EditText) innerDayPickerChild).setTextColor(color);
                            dayPickerView.invalidate();
                            // Stops after the first EditText, since one recolour per spinner is
                            // enough.
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    public void updateUserData() {
        new LPAsyncTask<Void, Void, LPResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPreExecute() {
                // Set before the superclass's onPreExecute runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // Starts as an internet-failure response, which is returned unchanged if the
                // profile is still dirty after the save attempt.
                LPResponse response = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                if (LPApplication.getInstance().isProfileChanged()) {
                    // Unsaved edits are pushed first, so a reload cannot overwrite them. initUser
                    // runs only once the changed flag is clear.
                    UserHomeActivity.getInstance().saveProfileSync();
                }
                Log.v("TEST", "LPApplication.getInstance().isProfileChanged():" + LPApplication.getInstance().isProfileChanged());
                if (!LPApplication.getInstance().isProfileChanged()) {

                    response = LPApplication.getInstance().getAccountService().initUser();
                }
                return response;
            }

            @Override
            protected void onPostExecute(LPResponse response) {
                super.onPostExecute(response);
                // Repaints whatever the user holds now, whether or not the request succeeded.
                setUserInfo();
            }
        }.executeInThreadPool();
    }

    @Override
    public void cleanUp() {
    }

    /**
     * Takes VIEW_MODE_MY_PROFILE or VIEW_MODE_SETUP_MASTER and must be set before onCreateView.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        // Pushes the content below the action bar, adding the status bar height from API 19 on.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= 19 ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        // Rebuilds the options menu for the action bar set up above.
        getActivity().supportInvalidateOptionsMenu();
    }

}
