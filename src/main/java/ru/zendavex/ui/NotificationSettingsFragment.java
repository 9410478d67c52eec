/*
 * Lets the user turn kinds of push notification on and off, with each switch mapped to one bit of
 * the user's pushNotifyFlags. Each switch is first set from its bit and only then given a
 * listener. The listener sets or clears that bit on the user object and raises both the
 * application's profile-changed flag and the user's settings-block flag. The profile screen's
 * refresh checks the profile-changed flag and saves before it reloads. setupActionBar gives this
 * screen a white action bar with the content padded below it, and runs on every resume and back
 * event.
 */
package ru.zendavex.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;

public class NotificationSettingsFragment extends BaseFragment {
    /**
     * Single-bit masks into pushNotifyFlags. Being powers of two, several kinds fit in one int:
     * flags 5 means messages (1) and looks (4) are on and sympathy (2) is off.
     */
    public static final int NOTICE_MESSAGES_MASK = 1;
    public static final int NOTICE_SYMPATHY_MASK = 2;
    public static final int NOTICE_LOOKS_MASK = 4;
    public static final int NOTICE_NEW_GEO_CHAT_MASK = 8;
    public static final int NOTICE_NEW_GEO_CHAT_MSG_MASK = 16;
    public static final int NOTICE_NEW_MEETING_MASK = 32;
    public static final int NOTICE_NEW_STREAM_MASK = 64;

    private final int NOTICE_NEW_FACES_MASK = 0x00000001;
    private final int NOTICE_NEWS_MASK = 0x00000002;

    private SwitchCompat notifyMessagesToggle;
    private SwitchCompat notifySympathyToggle;
    private SwitchCompat notifyViewsToggle;
    private SwitchCompat notifyMeetsToggle;
    private SwitchCompat notifyNewGeoChatToggle;
    private SwitchCompat notifyGeoChatMessageToggle;

    private FragmentActivity mActivity;
    /**
     * Every listener below edits this object in place.
     */
    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        root = inflater.inflate(R.layout.fragment_notification_settings, null);

        mActivity = getActivity();

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // Registers the layout with the home activity, then rebuilds its menu indicator, the same
        // as the profile screen does.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();

        user = LPApplication.getInstance().getAccountService().getUser();
        notifyMessagesToggle = (SwitchCompat)root.findViewById(R.id.toggle_messages_notification);
        notifySympathyToggle = (SwitchCompat)root.findViewById(R.id.toggle_sympathy_notification);
        notifyViewsToggle = (SwitchCompat) root.findViewById(R.id.toggle_views_notification);
        notifyMeetsToggle = (SwitchCompat)root.findViewById(R.id.toggle_meets_notification);
        notifyNewGeoChatToggle = (SwitchCompat)root.findViewById(R.id.toggle_new_geo_chat_notification);
        notifyGeoChatMessageToggle = (SwitchCompat)root.findViewById(R.id.toggle_geo_chat_message_notification);

        // The checked state is set before the listener is attached, so showing the stored value
        // does not mark the profile changed.
        notifyMessagesToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_MESSAGES_MASK) == NOTICE_MESSAGES_MASK);
        notifyMessagesToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on ORs the bit in and turning off ANDs with its complement, leaving the
                // other bits as they were: from 5, enabling sympathy gives 7, then disabling
                // messages gives 6.
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_MESSAGES_MASK) : (user.pushNotifyFlags & ~ NOTICE_MESSAGES_MASK);
                // The application flag is what the profile screen's refresh checks before calling
                // saveProfileSync; settingsBlockIsChanged is set with it on every toggle.
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        // Sympathy switch, bit 2, following the same read-then-listen pattern as the messages
        // switch.
        notifySympathyToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_SYMPATHY_MASK) == NOTICE_SYMPATHY_MASK);
        notifySympathyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_SYMPATHY_MASK) : (user.pushNotifyFlags & ~ NOTICE_SYMPATHY_MASK);
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        notifyViewsToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_LOOKS_MASK) == NOTICE_LOOKS_MASK);
        notifyViewsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_LOOKS_MASK) : (user.pushNotifyFlags & ~ NOTICE_LOOKS_MASK);
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        // The meetings switch uses bit 32; the two geo chat switches below use bits 8 and 16.
        notifyMeetsToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_MEETING_MASK) == NOTICE_NEW_MEETING_MASK);
        notifyMeetsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_NEW_MEETING_MASK) : (user.pushNotifyFlags & ~ NOTICE_NEW_MEETING_MASK);
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        notifyNewGeoChatToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_GEO_CHAT_MASK) == NOTICE_NEW_GEO_CHAT_MASK);
        notifyNewGeoChatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_NEW_GEO_CHAT_MASK) : (user.pushNotifyFlags & ~ NOTICE_NEW_GEO_CHAT_MASK);
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        notifyGeoChatMessageToggle.setChecked((LPApplication.getInstance().getAccountService().getUser().pushNotifyFlags & NOTICE_NEW_GEO_CHAT_MSG_MASK) == NOTICE_NEW_GEO_CHAT_MSG_MASK);
        notifyGeoChatMessageToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                user.pushNotifyFlags = isChecked ? (user.pushNotifyFlags | NOTICE_NEW_GEO_CHAT_MSG_MASK) : (user.pushNotifyFlags & ~ NOTICE_NEW_GEO_CHAT_MSG_MASK);
                LPApplication.getInstance().setProfileIsChanged(true);
                user.settingsBlockIsChanged = true;
            }
        });

        // Reports a screen view named edit_settings each time the view is created.
        LPApplication.sendGoogleAnalyticsScreenView("edit_settings");
        return root;
    }

    public View getRoot() {
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * White action bar with a black title and a dark back arrow. The top padding is the action bar
     * height plus, on API 19 and later, the status bar height, which keeps the content below the
     * bar: a 168 px bar and a 72 px status bar give 240 px. The bottom menu is hidden and the
     * options menu rebuilt.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));
        LPApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();

        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, because getString needs an attached context.
        if (getActivity() == null) {
            return null;
        }

        return getString(R.string.str_settings);
    }

    /**
     * Back events and resumes both reapply this screen's bar settings, replacing those of whatever
     * screen set the shared action bar last.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void cleanUp() {

    }
}
