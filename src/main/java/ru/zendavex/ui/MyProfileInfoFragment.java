/*
 * Shows the signed-in user's own profile card: name and age, zodiac, counts of views, likes and
 * mutual likes, avatar, wanted partner age range, wallet balance, and buttons for a premium
 * purchase and a meeting boost. onCreateView inflates the layout and draws it once from the cached
 * user through setUserInfo. refreshAndUpdateUi then saves pending profile edits or reloads the
 * user on a background task, and draws again on success. Every click handler passes through the
 * shared isAllowItemClick gate and closes it after acting, so a second tap is ignored until the
 * gate is reopened. onBackEvent chooses between a local redraw and a full refresh, depending on
 * which screen the user returns from.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chance.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.analytics.PaySource;

public class MyProfileInfoFragment extends BaseFragment {

    /**
     * Menu item ids are passed to menu.add and matched again in onOptionsItemSelected, so the two
     * values must differ for the branches there to be told apart.
     */
    public static final int MENU_ID_EDIT_MY_PROFILE = 1;
    public static final int MENU_ID_PROFILE_SETTINGS = 2;
    private View headerContainer;
    /**
     * Taken from the account service in onCreateView; setUserInfo and onBackEvent read and modify
     * this object directly, and setUserInfo draws nothing while it is null.
     */
    private User user;
    private ImageView userAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root =  inflater.inflate(R.layout.fragment_my_profile_info, null);
        headerContainer = root.findViewById(R.id.header_container);
        userAvatar = (ImageView) root.findViewById(R.id.user_avatar);
        user = LPApplication.getInstance().getAccountService().getUser();

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearFocus();
            }
        });

        // Registers this layout as the home activity's current root, then rebuilds that activity's
        // menu indicator.
        UserHomeActivity.currentInflatedRoot = root;
        UserHomeActivity.getInstance().recreateMenuIndicator();
        setUserInfo();

        // A negative stored meeting id means there is no meeting, and the boost button is then
        // removed. The id is captured as final for the click handler below.
        final int meetingId = Settings.getCurrentMeetingId();
        final boolean isMeeting = meetingId >= 0;

        // Billing setup is started again when any one of the vending flag, the billing client or
        // the in-app product details is not ready, before a purchase button can be tapped.
        if (! LPApplication.isGoogleVendingReady || LPApplication.getInstance().billingClient == null || ! LPApplication.isSKUInappDetailsReady) {
            LPApplication.getInstance().setupGoogleVending();
        }

        if (isMeeting) {

            root.findViewById(R.id.btn_boost_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAllowItemClick()) {
                        // Sends a meeting_up payment request tagged with the origin and the
                        // captured meeting id, then logs the event and the pay source before
                        // closing the click gate.
                        ArrayList<NameValuePair> addParams = new ArrayList<>();
                        addParams.add(new BasicNameValuePair("origin", "organic_meeting_up"));
                        addParams.add(new BasicNameValuePair("id", String.valueOf(meetingId)));
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "meeting_up", addParams);
                        LPApplication.sendFireBaseEvent("upmeeting_show", null);
                        LPApplication.getInstance().getAccountService().sendPaySource(PaySource.GO_TO_TRENDS);
                        setAllowItemClick(false);
                    }
                }
            });
        } else {
            root.findViewById(R.id.btn_boost_profile).setVisibility(View.GONE);
        }

        if(user.isStar) {
            root.findViewById(R.id.btn_buy_premium).setVisibility(View.GONE);
        }

        root.findViewById(R.id.btn_buy_premium).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowItemClick()) {
                    // Requests a premium purchase of type elite with fixed origin and event
                    // parameters. The button is hidden for star users here and again in
                    // setUserInfo.
                    ArrayList<NameValuePair> addParams = new ArrayList<>();
                    addParams.add(new BasicNameValuePair("origin", "promotrial"));
                    addParams.add(new BasicNameValuePair("event", "purchase"));
                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite", addParams);
                    setAllowItemClick(false);
                }
            }
        });

        // The first draw above used cached data; this refresh draws again once fresh data arrives.
        refreshAndUpdateUi();
        return root;
    }

    /**
     * Redraws every view from the user field and rebinds the click handlers. It runs on creation,
     * after each successful refresh and on return from the edit screens, so each view it toggles
     * is set both ways, letting a repeated call undo an earlier state.
     */
    private void setUserInfo() {

        if(user == null)
            return;

        if(user.isStar) {
            root.findViewById(R.id.btn_buy_premium).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.btn_buy_premium).setVisibility(View.VISIBLE);
        }

        // With no name, a fixed placeholder text is shown; otherwise the trimmed display name, a
        // comma and the age, e.g. "Name " with age 25 gives "Name, 25".
        String userName = user.getName() == null ? "имя неизвестно" : user.getLtrName().trim() + ", " + user.age;

        ((TextView)root.findViewById(R.id.profile_header_name)).setText(userName);

        TextView zodiacContainer = (TextView)root.findViewById(R.id.zodiac_name);
        ImageView zodiacIcon = (ImageView)root.findViewById(R.id.zodiac_icon);

        // A zodiac value of 0 or below counts as unknown. INVISIBLE rather than GONE keeps the
        // header space, so the layout does not shift.
        if(user.zodiac > 0) {
            zodiacContainer.setText(user.getZodiacName());
            zodiacIcon.setImageResource(user.getZodiacResId());

            zodiacContainer.setVisibility(View.VISIBLE);
            zodiacIcon.setVisibility(View.VISIBLE);

        } else {
            zodiacContainer.setVisibility(View.INVISIBLE);
            zodiacIcon.setVisibility(View.INVISIBLE);
        }

        ((TextView)root.findViewById(R.id.view_count)).setText(String.valueOf(user.lookPerMonthCount));
        Log.d("TEST", "MyProfile - user.lookPerMonthCount = " + user.lookPerMonthCount);

        ((TextView)root.findViewById(R.id.likes_count)).setText(String.valueOf(user.likedMeCount));
        Log.d("TEST", "MyProfile - user.likedMeCount = " + user.likedMeCount);

        ((TextView)root.findViewById(R.id.mutual_sympathy_count)).setText(String.valueOf(user.matchesLikesCount));
        Log.d("TEST", "MyProfile - user.matchesLikesCount = " + user.matchesLikesCount);

        // 120 dp converted to pixels, used as both the width and the height of the circular
        // avatar.
        int avatarSize = LPApplication.getInstance().convertDPtoPX(120);

        // With no avatar URL, a stub drawable is chosen by name: "random_stub_" plus an index the
        // application derives from the uid, looked up in the package named by a string resource.
        if (TextUtils.isEmpty(user.avatarURL)) {
            userAvatar.setImageResource(
                    LPApplication.getInstance().getResources().getIdentifier(
                            "random_stub_" + LPApplication.getInstance().getStubIconResourceId(user.uid),
                            "drawable",
                            LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources))
            );

        } else {
            final ImageLoaderHelper imageLoaderHelper = ImageLoaderHelper.getInstance();
            imageLoaderHelper.setCircleAvatar(user, userAvatar, true, avatarSize, avatarSize, null, true, 300, user.avatarURL, null);
        }

        // Fallback partner age range around the user's age: age 30 gives 27 to 33. Under 21 the
        // lower bound stays at the age itself, so age 19 gives 19 to 22.
        String age1Stub = user.age >= 21 ? String.valueOf(user.age - 3) : String.valueOf(user.age);
        String age2Stub = String.valueOf(user.age + 3);

        String age1 = age1Stub;
        String age2 = age2Stub;

        // The meet block's m_bage and m_tage values replace the fallback. A missing block or
        // attribute throws, the exception is swallowed, and the fallback stays; a failure on the
        // second read leaves only the lower bound replaced.
        try {
            UserBlock meetBlock = (UserBlock) user.getBlocksMap().get("meet");
            age1 = meetBlock.getAttribut("m_bage").getValue() ;
            age2 = meetBlock.getAttribut("m_tage").getValue() ;

        } catch (Exception e) {
        }

        // The preference wording depends on the app's user type and is then formatted into the
        // sentence together with the two ages.
        String meetWith = getString(LPApplication.getInstance().isUserRomanticType() ? R.string.str_user_meet_with_romantic : R.string.str_user_meet_with_sex);
        meetWith = getString(R.string.str_user_meet_with, age1, age2, meetWith);
        ((TextView) root.findViewById(R.id.look_for)).setText(meetWith);

        // The views count opens the views list. The likes and mutual-sympathy counts open the same
        // sympathy screen, in modes 1 and 2.
        root.findViewById(R.id.view_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    UserHomeActivity.addFragment(new ViewsFragment(), UserHomeActivity.VIEWS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.view_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    UserHomeActivity.addFragment(new ViewsFragment(), UserHomeActivity.VIEWS_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.likes_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    SympathyFragment fragment = new SympathyFragment();
                    fragment.setMode(1);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.SYMP_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        root.findViewById(R.id.mutual_sympathy_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllowItemClick()) {
                    SympathyFragment fragment = new SympathyFragment();
                    fragment.setMode(2);
                    UserHomeActivity.addFragment(fragment, UserHomeActivity.SYMP_TAG, false);
                    setAllowItemClick(false);
                }
            }
        });

        ((TextView)root.findViewById(R.id.wallet_carrots)).setText(user.balance + " " + getString(R.string.str_wallet_units));

        // Wallet refill goes through the same click gate as the other buttons.
        root.findViewById(R.id.refill_wallet).setOnClickListener(v -> {
            if (isAllowItemClick()) {
                LPApplication.getInstance().getAccountService().showRefillWallet();
                setAllowItemClick(false);
            }
        });

        // The header gradient follows the same user-type flag that chose the preference wording
        // above.
        if(LPApplication.getInstance().isUserRomanticType())
            headerContainer.setBackgroundResource(R.drawable.my_profile_romantic_type_gradient);
        else
            headerContainer.setBackgroundResource(R.drawable.my_profile_hunter_type_gradient);
    }

    /**
     * Saves or reloads the profile off the main thread and redraws on success. It does nothing
     * when the fragment has no activity, because the task is built with that activity.
     */
    private void refreshAndUpdateUi() {
        if (getActivity() == null) {
            return;
        }

        new LPAsyncTask<Void, Void, LPResponse>(getActivity()) {
            @Override
            protected void onPreExecute() {
                // Both are set before super.onPreExecute() runs, so the base task already has no
                // dialog and no cancelling when it starts.
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // Starts out as a failure carrying the internet error, so any path that skips
                // initUser ends without a redraw.
                LPResponse response = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");

                // Pending edits are saved first. initUser runs only if the changed flag is clear
                // afterwards, so unsaved local edits are not replaced by a reload here.
                if(LPApplication.getInstance().isProfileChanged())
                    UserHomeActivity.getInstance().saveProfileSync();

                if (! LPApplication.getInstance().isProfileChanged())
                    response = LPApplication.getInstance().getAccountService().initUser();

                return response;
            }

            @Override
            protected void onPostExecute(LPResponse res) {
                super.onPostExecute(res);

                // isAdded keeps the redraw out of a fragment that was detached while the task ran.
                if (res.ok && isAdded()) {
                    setUserInfo();
                }
            }
        }.executeInThreadPool();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an activity the menu is left empty, but the call is still reported as handled.
        if (getActivity() == null) {
            return true;
        }

        LPApplication.getInstance().getAccountService().getUser();

        // Settings gets order 0 and edit gets order 1, so settings comes first of the two
        // always-shown action icons.
        MenuItem settingsMenuItem = menu.add(Menu.NONE, MENU_ID_PROFILE_SETTINGS, 0, "");
        settingsMenuItem.setIcon(R.drawable.icon_settings);
        settingsMenuItem
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem editMenuItem = menu.add(Menu.NONE, MENU_ID_EDIT_MY_PROFILE, 1, "");
        editMenuItem.setIcon(R.drawable.icon_edit);
        editMenuItem
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the gate is closed, the tap is consumed and nothing opens.
        if (! isAllowItemClick()) {
            return true;
        }

        // The gate is closed before the id is matched, so even an unknown item, which returns
        // false, closes it.
        setAllowItemClick(false);
        if (item.getItemId() == MENU_ID_EDIT_MY_PROFILE) {
            // Both screens are added under the tag that onBackEvent compares with
            // previousFragmentTAG, so returning from either one takes the local redraw path.
            UserHomeActivity.addFragment(new MyProfileFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);
            return true;
        }

        if (item.getItemId() == MENU_ID_PROFILE_SETTINGS) {
            UserHomeActivity.addFragment(new ProfileSettingsFragment(), "ru.zendavex.ui.EditMyProfileFragment", false);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    @Override
    public void onBackEvent() {

        // On return from the edit or settings screens with no pending edits, the user is reloaded
        // from the local database. The change flags of the main block and the meet, me and sexpref
        // blocks are then cleared, and a missing block silently stops the clearing. Any other
        // previous screen triggers a full refresh instead.
        if("ru.zendavex.ui.EditMyProfileFragment".equals(previousFragmentTAG)) {

            if (! LPApplication.getInstance().isProfileChanged()) {
                LPApplication.getInstance().getAccountService().refreshUserFormDB();

                String[] blocksList = {"meet", "me", "sexpref"};

                try {
                    user.mainBlockIsChanged = false;

                    for(String block : blocksList) {
                        UserBlock myBlock = (UserBlock) user.getBlocksMap().get(block);
                        myBlock.setChanged(false);
                    }
                } catch(Exception e) {
                }
            }

            setUserInfo();

        } else {
            refreshAndUpdateUi();
        }

        setupActionBar();
    }

    @Override
    public void updateUI() {
        // This UI hook always goes through the background refresh rather than a direct redraw.
        refreshAndUpdateUi();
    }

    /**
     * Makes the action bar transparent with a white title and back arrow. Zero top padding lets
     * the content, gradient header included, sit under the bar. The bottom menu is hidden and the
     * options menu rebuilt, which calls onCreateOptionsMenu again.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_white);
        UserHomeActivity.getInstance().frame.setPadding(0, 0,0,0);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);

        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        LPApplication.switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }

        UserHomeActivity.getInstance().getSupportActionBar().show();

        getActivity().supportInvalidateOptionsMenu();
    }

    public View getRoot() {
        return root;
    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, because getString needs an attached context.
        if (getActivity() == null) {
            return null;
        }

        return getString(R.string.str_user_profile);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void cleanUp() {

    }
}
