/*
 * Shows and edits a user's search filter: the age range, the search purpose, a meeting type, and
 * where to search (near me, worldwide, or a chosen city). onCreateView first loads saved values
 * into fields through initSearchPreferences from the "searchData" preferences, where each key is
 * the user's login plus a suffix. It then builds the widgets from those fields and wires listeners
 * that update the same fields. Apply and onSaveInstanceState both call saveSearchPreferences,
 * which writes fields and widget states back under the same keys, copies the ages into the user's
 * "meet" block and asks an attached SearchManager to reload. Controls that need isStar are blocked
 * for other users, and their taps send an "elite" payment request instead.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chance.dating.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.adapter.LocationAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.manager.search.SearchManager;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.RangeSeekBar;

/**
 * Most state lives in fields shared by the listeners in onCreateView. Widget fields are only
 * non-null once onCreateView has reached them, and saveSearchPreferences relies on that.
 */
public class SearchSettingsFragment extends BaseFragment {

    /**
     * Account read at the start of onCreateView. Its login prefixes every preference key, and its
     * isStar flag decides which controls work.
     */
    private User user;
    /**
     * Private "searchData" preference file. It stays null until onCreateView, so
     * initSearchPreferences and saveSearchPreferences cannot run before that.
     */
    private SharedPreferences preference;
    /**
     * ***** constants for search settings **********
     */
    public static final int SEARCH_SEX_IGNORE = 0;
    public static final int SEARCH_SEX_MALE = 1;
    public static final int SEARCH_SEX_FEMALE = 2;
    public static final int SEARCH_SEX_BOTH = 3;
    /**
     * Loaded from preferences or from the meet block defaults, then overwritten by the range bar
     * listener.
     */
    private int bage; //search age From
    private int tage; //search age To
    private int whoISearch; // not used anymore
    /**
     * 0 when no purpose is chosen, 2 when the romantic button is selected, 4096 for the hunter
     * button. Saved as _searchPurp.
     */
    private int purpose; //purpose search
    /**
     * Only used to preset the switch. Saving reads readyToMeetToggle instead.
     */
    public boolean hasMeeting = false; // checkbox search meeting
    /**
     * -1 means none. Otherwise it holds a meeting id as the adapter uses it (0 to 3, or 5). It is
     * copied once into the adapter's currentSelected when the adapter is built.
     */
    public int meetingType = -1; // search meeting type
    /**
     * Like worldwide, this is only the loaded value used to preset its switch. Saving reads the
     * switches themselves.
     */
    private boolean nearMe;   //setting location search
    private boolean worldwide; //setting location search
    /**
     * Set true when a suggestion is picked or the field already has text, and set false whenever
     * the near switch changes. Saved as _location_defined.
     */
    private boolean  locationDefined = false; //setting location search
    // true if user selected location from city/country list and
    // must search by his city
    private boolean isSpecificLocationSelected = false;
    /**
     * Current location choice, built from saved ids and names in initSearchPreferences and
     * replaced when a suggestion is picked. A null part is saved as id 0 with an empty name.
     */
    private City city = null;
    private Country country = null;
    private Region region = null;
    /**
     * Seek bar bounds. They are replaced by the "age" attribute of the "main" profile block when
     * that can be read.
     */
    private int minAgeValue = 18;
    private int maxAgeValue = 80;

    private ToggleButton hunterButton;
    private ToggleButton romanticButton;

    /**
     * Its currentSelected holds the chosen meeting id, which saving reads.
     */
    private MeetingsListAdapter meetingTypeListAdapter;

    private DelayAutoCompleteTextView locationView;
    /**
     * Receives focus in place of the location field for non-star users, so that field cannot be
     * edited.
     */
    private EditText fakeEditText;
    private SwitchCompat readyToMeetToggle;
    private SwitchCompat nearToggle;
    private SwitchCompat worldwideToggle;
    private CompoundButton.OnCheckedChangeListener toggleListener;
    /**
     * When set through setParentFragment, onCreateView hides the meeting settings block.
     */
    private Fragment parent=null;



    private static final String TAG = "SearchSettingsFragment";
    /**
     * Optional. When present, Apply raises SearchManager.isSearchSettingsUpdated, and saving asks
     * it to reload its preferences.
     */
    private SearchManager searchManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Fetched first because initSearchPreferences and most listeners read it.
        user = LPApplication.getInstance().getAccountService().getUser();

        root = inflater.inflate(R.layout.fragment_search_settings, null);




        // Analytics event sent on every view creation.
        LPApplication.sendFireBaseEvent("scr_dates_filter",null);

        // Nearly all setup sits in one try. Any exception is printed and the partly wired root is
        // still returned, so widgets after the failing step keep no listeners.
        try {
            // Published statically so UserHomeActivity can rebuild its menu indicator against this
            // view.
            UserHomeActivity.currentInflatedRoot = root;
            UserHomeActivity.getInstance().recreateMenuIndicator();

            preference = LPApplication.getInstance().getSharedPreferences("searchData", Context.MODE_PRIVATE);

            // Must run before the adapter is built, because the adapter copies meetingType into
            // currentSelected at construction. The widgets below also read bage, tage, purpose and
            // the location fields set here.
            initSearchPreferences();

            RecyclerView meetingsList = (RecyclerView) root.findViewById(R.id.meetings_list);
            root.findViewById(R.id.meetings_list_purpose);


            // Horizontal row of meeting-type buttons. See MeetingsListAdapter.
            meetingsList.setAdapter(meetingTypeListAdapter = new MeetingsListAdapter(toggleListener));
            meetingsList.setHasFixedSize(true);
            meetingsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

            Button applyButton = (Button) root.findViewById(R.id.btn_apply);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preferences are written before the update flag is raised and the screen is
                    // left.
                    saveSearchPreferences();
                    if (searchManager != null) {
                        // Static flag, only raised when a SearchManager was attached.
                        SearchManager.isSearchSettingsUpdated = true;
                        LPApplication.sendFireBaseEvent("search_change_send",null);
                    }
                    // Leaves the screen through the activity's back handling.
                    getActivity().onBackPressed();
                }
            });


            locationView = (DelayAutoCompleteTextView) root.findViewById(R.id.location);
            fakeEditText = (EditText) root.findViewById(R.id.fakeEditText);
            locationView.setAdapter(new LocationAutoCompleteAdapter(getActivity(), 9));
            locationView.setLoadingIndicator((android.widget.ProgressBar) root.findViewById(R.id.progress_bar));
            // Text already present in the field counts as a defined location.
            if (locationView.length() > 0) locationDefined = true;

            // Non-star users get a field that accepts no typing.
            if (!user.isStar) {
                locationView.setInputType(InputType.TYPE_NULL);
                locationView.clearFocus();
                isSpecificLocationSelected = false;
            }

            // Star users see the loaded location as the field text.
            if ((country != null) && (region != null) && (city != null) && user.isStar) {
                Location location = new Location(country, region, city);
                locationView.setText(location.toString());
            }

            locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Clearing the switches first matters. If the near switch was on, its listener
                    // sets locationDefined to false, and the assignment below must come after it
                    // to win.
                    nearToggle.setChecked(false);
                    worldwideToggle.setChecked(false);
                    Location locationSelect = (Location) adapterView.getItemAtPosition(position);
                    city = locationSelect.getCity();
                    region = locationSelect.getRegion();
                    country = locationSelect.getCountry();

                    locationView.performCompletion();

                    Bundle bParams = new Bundle();
                    bParams.putString("type", "geo");
                    LPApplication.sendFireBaseEvent("dates_special_filter_try",bParams);

                    // Hides the keyboard, then moves focus to root. That fires the lost-focus
                    // branch below, which rewrites the text from the city, region and country just
                    // set.
                    LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                    locationDefined = true;
                    root.requestFocus();
                }
            });

            locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // On losing focus, a star user's text is reset to the stored location, so
                    // typed text not picked from the list is dropped.
                    if (!hasFocus) {
                        if (user.isStar) {
                            //same location that was preset
                            Location location = new Location(country, region, city);
                            locationView.setText(location.toString());
                        }
                    } else {
                        // Focusing the field means a specific city is wanted, so both location
                        // switches are turned off.
                        if (user.isStar) {
                            isSpecificLocationSelected = true;
                            nearToggle.setChecked(false);
                            worldwideToggle.setChecked(false);
                        } else {
                            // Non-star users are pushed out of the field. An elite payment request
                            // and a block event are sent, and item clicks are disabled with
                            // setAllowItemClick(false).
                            locationView.setInputType(InputType.TYPE_NULL);
                            fakeEditText.requestFocus();
                            isSpecificLocationSelected = false;
                            List<NameValuePair> params = new ArrayList<>();
                            LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                    null, "elite", params);
                            LPApplication.sendFireBaseEvent("search_settings_block",null);
                            setAllowItemClick(false);
                        }
                    }
                }
            });

            TextView ageFrom = (TextView) root.findViewById(R.id.txt_age_from_value);
            ageFrom.setText(String.valueOf(bage));
            TextView ageTo = (TextView) root.findViewById(R.id.txt_age_to_value);
            ageTo.setText(String.valueOf(tage));


            readyToMeetToggle = (SwitchCompat) root.findViewById(R.id.ready_to_meet_toggle);


            // Set before the listener is attached, so this initial state causes no payment request
            // and clears no selection.
            readyToMeetToggle.setChecked(hasMeeting);
            // Non-star users always start with the switch off and no meeting type highlighted.
            if (!user.isStar) {
                readyToMeetToggle.setChecked(false);
                meetingTypeListAdapter.currentSelected = -1;
                meetingTypeListAdapter.notifyDataSetChanged();
            }
            // Listener for the ready-to-meet switch. Any turn-off clears the meeting selection in
            // the adapter. For non-star users the switch is forced back off, and an elite payment
            // request and a block event are sent.
            toggleListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!b){
                        meetingTypeListAdapter.currentSelected = -1;
                        meetingTypeListAdapter.notifyDataSetChanged();
                    }

                    if (user.isStar) {
                        if (readyToMeetToggle.isChecked()) {
                            readyToMeetToggle.setChecked(true);
                        } else {
                            readyToMeetToggle.setChecked(false);
                        }
                    } else {
                        readyToMeetToggle.setChecked(false);
                        List<NameValuePair> params = new ArrayList<>();
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                null, "elite", params);
                        LPApplication.sendFireBaseEvent("search_settings_block",null);
                    }
                }
            };
            readyToMeetToggle.setOnCheckedChangeListener(toggleListener);


            nearToggle = (SwitchCompat) root.findViewById(R.id.toggle_nearme);
            worldwideToggle = (SwitchCompat) root.findViewById(R.id.worldwide_toggle);


            romanticButton = (ToggleButton) root.findViewById(R.id.radio_romantic);
            hunterButton = (ToggleButton) root.findViewById(R.id.radio_hunter);


            // Switch tints and button backgrounds follow the user's type: blue drawables and code
            // 2 for the romantic type, red drawables and 4096 otherwise.
            if (LPApplication.getInstance().isUserRomanticType()) {
                LPApplication.getInstance().setUserTypeTintForSwitch(readyToMeetToggle, 2);
                LPApplication.getInstance().setUserTypeTintForSwitch(nearToggle, 2);
                LPApplication.getInstance().setUserTypeTintForSwitch(worldwideToggle, 2);

                romanticButton.setBackgroundResource(R.drawable.rounded_blue_button_with_shadow_transparent_checked);
                hunterButton.setBackgroundResource(R.drawable.rounded_blue_button_with_shadow_transparent_checked);
                worldwideToggle.invalidate();
                readyToMeetToggle.invalidate();
                nearToggle.invalidate();
            } else {
                LPApplication.getInstance().setUserTypeTintForSwitch(readyToMeetToggle, 4096);
                LPApplication.getInstance().setUserTypeTintForSwitch(nearToggle, 4096);
                LPApplication.getInstance().setUserTypeTintForSwitch(worldwideToggle, 4096);

                romanticButton.setBackgroundResource(R.drawable.rounded_red_button_with_shadow_transparent_checked);
                hunterButton.setBackgroundResource(R.drawable.rounded_red_button_with_shadow_transparent_checked);
                worldwideToggle.invalidate();
                readyToMeetToggle.invalidate();
                nearToggle.invalidate();
            }

            // Preselects the saved purpose. Any other value, such as 0, leaves both buttons
            // unchecked.
            if (purpose == 2) {
                romanticButton.setChecked(true);
            } else if (purpose == 4096) {
                hunterButton.setChecked(true);
            }
            // Sets the text colours to match the preset checked states.
            changeTypeButtonState(romanticButton);
            changeTypeButtonState(hunterButton);


            // a second click within 250 ms clears the selected purpose
            romanticButton.setOnClickListener(view -> {
                // clickOnPurposeTime is shared by both buttons and starts at 0, so the first click
                // always selects. For example, a romantic click at time T sets purpose 2, and a
                // hunter click at T+200 ms falls under 250 and clears purpose to 0 instead of
                // selecting hunter.
                if ((System.currentTimeMillis() - clickOnPurposeTime) < 250){
                    romanticButton.setChecked(false);
                    hunterButton.setChecked(false);
                    purpose = 0;
                }else {
                    romanticButton.setChecked(true);
                    hunterButton.setChecked(false);
                    purpose = 2;
                }
                // Stamped after the check, so the next click on either button is timed from this
                // one.
                clickOnPurposeTime = System.currentTimeMillis();
                changeTypeButtonState(romanticButton);
                changeTypeButtonState(hunterButton);
            });

            // Same rules as the romantic button, but a single click selects purpose 4096.
            hunterButton.setOnClickListener(view -> {
                if ((System.currentTimeMillis() - clickOnPurposeTime) < 250){
                    romanticButton.setChecked(false);
                    hunterButton.setChecked(false);
                    purpose = 0;
                }else {
                    romanticButton.setChecked(false);
                    hunterButton.setChecked(true);
                    purpose = 4096;
                }
                clickOnPurposeTime = System.currentTimeMillis();
                changeTypeButtonState(romanticButton);
                changeTypeButtonState(hunterButton);
            });


            // Container the range seek bar is added to.
            final RelativeLayout rangeSeekLayout = (RelativeLayout) root.findViewById(R.id.age_pickers_layout);

            final TextView ageFromText = (TextView) root.findViewById(R.id.txt_age_from_value);
            final TextView ageToText = (TextView) root.findViewById(R.id.txt_age_to_value);

            ageFromText.setText(String.valueOf(bage));
            ageToText.setText(String.valueOf(tage));




            // Any failure reading the profile's age bounds keeps 18 and 80.
            try {
                ProfileBlock profileBlock = ProfileManager.getBlocks().get("main");
                ProfileAttrInt profileAttrInt = (ProfileAttrInt) profileBlock.getElements().get("age");
                minAgeValue = profileAttrInt.min;
                // A max of 0 or less is treated as unset, so 80 stays. The min is taken as it is.
                if (profileAttrInt.max > 0) {
                    maxAgeValue = profileAttrInt.max;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }




            // Seek bar spans minAgeValue to maxAgeValue, with the saved bage and tage preselected.
            RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(minAgeValue, maxAgeValue, getActivity(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
            seekBar.setMinimumHeight(12);
            seekBar.setSelectedMinValue(bage);
            seekBar.setSelectedMaxValue(tage);
            seekBar.tintColor = LPApplication.getInstance().getUserTypeColor();
            seekBar.invalidate();
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    // Each change updates the fields and labels only. Nothing is stored until
                    // saveSearchPreferences.
                    bage = minValue.intValue();
                    tage = maxValue.intValue();

                    ageFromText.setText(String.valueOf(bage));
                    ageToText.setText(String.valueOf(tage));
                }
            });


            // Add to layout
            rangeSeekLayout.addView(seekBar);


            // Applied before the listeners below are attached, so loaded values are shown as they
            // are, even both on or both off.
            if (nearMe) nearToggle.setChecked(true);
            if (worldwide) worldwideToggle.setChecked(true);


            worldwideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Until a specific location is chosen, the two switches are kept opposite:
                    // turning one on turns the other off, and turning one off turns the other on.
                    // The nested change fires the other listener once, which sets this switch to
                    // the state it already has, so it stops there.
                    if (!isSpecificLocationSelected) {
                        if (b)
                            nearToggle.setChecked(false);
                        else
                            nearToggle.setChecked(true);
                    }
                }
            });

            nearToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Log.v("TEST", " LPApplication.getInstance().getGeoLocation().isLocationServicesEnabled():" + LPApplication.getInstance().getGeoLocation().isGeoLocationServiceEnabled());
                    if (!isSpecificLocationSelected) {
                        if (b)
                            worldwideToggle.setChecked(false);
                        else
                            worldwideToggle.setChecked(true);
                    }
                    // Any change of the near switch drops the defined-location flag.
                    locationDefined = false;
                    // Without the geolocation service, the switch is turned back off and a toast
                    // is shown. That turn-off re-enters this listener, which then turns worldwide
                    // on when no specific location is selected.
                    if (!LPApplication.getInstance().getGeoLocation().isGeoLocationServiceEnabled()) {
                        compoundButton.setChecked(false);
                        LPApplication.getInstance().showToast(R.string.str_gps_location_disabled, Toast.LENGTH_SHORT);
                    }

                }
            });
            // Only non-star users get a working buy button. Star users have it hidden.
            if (!user.isStar) {
                root.findViewById(R.id.buy_premium_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The request is sent only while isAllowItemClick() returns true,
                                // and setAllowItemClick(false) is called right after it, with
                                // paysource 133 in the parameters.
                                if (isAllowItemClick()) {
                                    List<NameValuePair> params = new ArrayList<>();
                                    params.add(new BasicNameValuePair("paysource", "133"));
                                    LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                            null, "elite", params);
                                    LPApplication.sendFireBaseEvent("search_settings_block",null);
                                    setAllowItemClick(false);
                                }
                            }
                        }
                );
            }
            else{
                root.findViewById(R.id.buy_premium_btn).setVisibility(View.GONE);
            }
            LPApplication.sendFireBaseEvent("search_change",null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs outside the try, so an embedding parent hides meeting settings even when setup
        // above threw.
        if (parent != null){
            root.findViewById(R.id.meeting_settings_container).setVisibility(View.GONE);
        }

        return root;
    }






    /**
     * Checked buttons get opaque white text and unchecked ones a translucent grey. The meeting
     * list is refreshed too, so meetingTypeListAdapter must already exist.
     */
    private void changeTypeButtonState(ToggleButton button){
        button.setTextColor(button.isChecked() ? 0xFFFFFFFF : 0x89878787);
        button.invalidate();
        meetingTypeListAdapter.notifyDataSetChanged();
    }

    /**
     * Time of the last click on either purpose button, used for the 250 ms double-click check.
     */
    private long clickOnPurposeTime = 0;


    /**
     * Fills the location, age, purpose, meeting and near/worldwide fields from preferences, each
     * key being user.login plus a suffix. user and preference must be set first.
     */
    public void initSearchPreferences() {
        // Stored ids default to the account's own city, region and country ids.
        int cityId = preference.getInt(user.login+"_citiID", user.cityId);
        int regionId = preference.getInt(user.login+"_regionID", user.regionId);
        int countryId = preference.getInt(user.login+"_countryID", user.countryId);
        String cityName = preference.getString(user.login+"_citiName", "");
        String regionName = preference.getString(user.login+"_regionName", "");
        String countryName = preference.getString(user.login+"_countryName", "");



        // When no name was ever stored, all three names come from the account.
        if (cityName.isEmpty() && regionName.isEmpty() && countryName.isEmpty()) {
            cityName = user.cityName;
            regionName = user.regionName;
            countryName = user.countryName;

            if (cityId == user.cityId) cityName = user.cityName;
            else if (regionId == user.regionId) regionName = user.regionName;
            else if (countryId == user.countryId) countryName = user.countryName;
        }

        // The objects are always created, even with id 0 or empty names, so the three fields are
        // non-null afterwards.
        city = new City(cityId, cityName);
        region = new Region(regionId, regionName);
        country = new Country(countryId, countryName);


        Log.v("TEST",
                "countryId:" + countryId + " regionId:" + regionId +
                        " cityId:" + cityId + "countryName:" + countryName +
                        " regionName:" + regionName + " cityName:" + cityName);

        // Age From default is the meet block's m_bage when present and non-empty, otherwise the
        // user's age.
        String bageDefault =
                (user.getBlocksMap().get("meet") != null &&
                        (user.getBlocksMap().get("meet")).getAttribut("m_bage") != null &&
                        ((user.getBlocksMap().get("meet")).getAttribut("m_bage").getValue().length() != 0)) ?
                        (user.getBlocksMap().get("meet")).getAttribut("m_bage").getValue() :
                        String.valueOf(user.age);

        // Age To default is m_tage, otherwise the age plus 3. For example, age 25 with no meet
        // attributes gives defaults 25 and 28, used only when _bage and _tage were never saved.
        String tageDefault =
                (user.getBlocksMap().get("meet") != null &&
                        (user.getBlocksMap().get("meet")).getAttribut("m_tage") != null &&
                        ((user.getBlocksMap().get("meet")).getAttribut("m_tage").getValue().length() != 0)) ?
                        (user.getBlocksMap().get("meet")).getAttribut("m_tage").getValue() :
                        String.valueOf(user.age + 3);

        String purpsDefault =
                ((user.getBlocksMap().get("meet") != null && (user.getBlocksMap().get("meet")).getAttribut("m_purp_new") != null && ((user.getBlocksMap().get("meet"))).getAttribut("m_purp_new").getValue().length() != 0)) ?
                        (user.getBlocksMap().get("meet")).getAttribut("m_purp_new").getValue() :
                        String.valueOf(0);

        if (purpsDefault != null) {
            if (Integer.parseInt(purpsDefault) == 1) {
            }
        }

        String whoDefault = String.valueOf(1);

        // Stored values win over the defaults. The defaults are parsed before getInt is called, so
        // they must be numeric even when a stored value exists.
        this.bage = this.preference.getInt(user.login+"_bage", Integer.parseInt(bageDefault));
        this.tage = this.preference.getInt(user.login+"_tage", Integer.parseInt(tageDefault));
        this.whoISearch = this.preference.getInt(user.login+"_searchWho", Integer.parseInt(whoDefault));
        this.purpose = this.preference.getInt(user.login+"_searchPurp", 0);
        this.hasMeeting = this.preference.getBoolean(user.login+"_meeting", false);
        this.meetingType = this.preference.getInt(user.login+"_meetingType", -1);
        this.nearMe = this.preference.getBoolean(user.login+"_searchNear", false);  // by standard - NOT near me
        // Worldwide defaults to on, so a login with nothing saved starts with worldwide on and
        // near off.
        this.worldwide = this.preference.getBoolean(user.login+"_searchWorldwide", true);
    }


    /**
     * Writes the fields plus the current switch and adapter states under the same keys
     * initSearchPreferences reads. readyToMeetToggle, nearToggle, worldwideToggle and
     * meetingTypeListAdapter must be non-null.
     */
    public void saveSearchPreferences() {
        SharedPreferences.Editor editor = preference.edit();


        // A null location part is stored as id 0 and, below, as an empty name.
        int cityId = (city != null) ? city.id : 0;
        editor.putInt(user.login+"_citiID", cityId);
        int regionId = (region != null) ? region.id : 0;
        editor.putInt(user.login+"_regionID", regionId);
        int countryId = (country != null) ? country.id : 0;
        editor.putInt(user.login+"_countryID", countryId);
        editor.putBoolean(user.login+"_location_defined", locationDefined);
        String name = city != null ? city.getName() : "";
        editor.putString(user.login+"_citiName", name);
        name = region != null ? region.getName() : "";
        editor.putString(user.login+"_regionName", name);
        name = country != null ? country.getName() : "";
        editor.putString(user.login+"_countryName", name);

        editor.putInt(user.login+"_bage", bage);
        editor.putInt(user.login+"_tage", tage);
        editor.putInt(user.login+"_searchPurp", purpose);
        // The meeting and location switch states come from the widgets, not from hasMeeting,
        // nearMe or worldwide.
        editor.putBoolean(user.login+"_meeting", readyToMeetToggle.isChecked());
        editor.putInt(user.login+"_meetingType", meetingTypeListAdapter.currentSelected);
        editor.putBoolean(user.login+"_searchNear", nearToggle.isChecked());
        editor.putBoolean(user.login+"_searchWorldwide", worldwideToggle.isChecked());
        // _searchWho is always written as 1.
        editor.putInt(user.login+"_searchWho", 1);

        // apply() commits the edits in one batch without waiting for the disk write.
        editor.apply();

        // Fill m_bage,m_tage fields of user Block "meet"
        try {
            // A missing block or attribute makes one of these calls fail on null. That is ignored,
            // so the preferences above stay saved but the profile is not marked changed.
            UserBlock block = user.getBlocksMap().get("meet");
            block.getAttribut("m_bage").setValue(String.valueOf(bage));
            block.getAttribut("m_tage").setValue(String.valueOf(tage));
            (user.getBlocksMap().get("meet")).setChanged(true);
            LPApplication.getInstance().setProfileIsChanged(true);
        } catch (Exception ignored) {
        }

        // Lets the attached SearchManager reload from the values just written.
        if (searchManager != null) {
            searchManager.initSearchPreferences(false);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Settings are also persisted when the state is saved with the views set up, not only
        // when Apply is pressed.
        if (preference != null && readyToMeetToggle != null && nearToggle != null
                && worldwideToggle != null && meetingTypeListAdapter != null) {
            saveSearchPreferences();
        }
    }

    /**
     * Must be set before Apply is pressed for the update flag and reload to happen.
     */
    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public String getActionBarTitle() {
        // getString needs an attached fragment, so null is returned when detached.
        if (getActivity() != null) {
            return getString(R.string.str_search_settings);
        }
        return null;
    }

    /**
     * Meeting-type buttons. currentSelected holds the selected meeting id, not the row position,
     * or -1. The fragment reads it when saving and clears it when the ready switch turns off.
     */
    private class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.ViewHolder> {
        private final LayoutInflater mInflater;
        /**
         * Labels used only when no str_meeting_type string resource is found.
         */
        private String[] meetingTypeList = getResources().getStringArray(R.array.meeting_data);
        private CompoundButton.OnCheckedChangeListener toggleListener;

        /**
         * Initialised from meetingType when the adapter is constructed.
         */
        public int currentSelected = meetingType;



        public MeetingsListAdapter(CompoundButton.OnCheckedChangeListener listener){
            toggleListener = listener;
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }
        public String[] getItems() {
            return meetingTypeList;
        }

        public String getItem(int position) {
            // Returns null when the index is past the end of the array.
            return getItemCount() == 0 ? null : position < meetingTypeList.length ? meetingTypeList[position] : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = mInflater.inflate(R.layout.view_row_search_settings_meeting_item, parent, false);


            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // the fifth row shows meeting type 5
            int idInt = position;
            if (idInt==4)idInt=5;

            // Icon and label are looked up by name. For example, row 4 becomes id 5 and uses
            // meeting_icon_5 and str_meeting_type_5 in the package given by
            // package_name_for_resources.
            holder.icon.setImageResource(getActivity().getResources().getIdentifier("meeting_icon_" + idInt, "drawable", getActivity().getResources().getString(R.string.package_name_for_resources)));
            int strId = getActivity().getResources().getIdentifier("str_meeting_type_" + idInt, "string", getActivity().getResources().getString(R.string.package_name_for_resources));
            // The array entry at the id is the fallback label. For id 5 it is null if the array
            // has fewer than six entries.
            String s = getItem(idInt);
            if (strId > 0) {
                s = getActivity().getString(strId);
            }
            holder.label.setText(s);

            // Only the row whose id equals currentSelected gets the filled background, in the
            // user-type colour.
            if (currentSelected != -1) {
                holder.btn.setBackgroundResource(idInt == currentSelected ? (LPApplication.getInstance().isUserRomanticType() ? R.drawable.circle_blue_background_with_shadow : R.drawable.circle_red_background_with_shadow) : R.drawable.circle_white_background_with_stroke);
            }else{
                holder.btn.setBackgroundResource(R.drawable.circle_white_background_with_stroke);
            }
            final int finalPosition = idInt;
            holder.btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                  Bundle bParams = new Bundle();
                  bParams.putString("type",getMeetTypeParam(finalPosition));
                  LPApplication.sendFireBaseEvent("dates_special_filter_try",bParams);

                    if (user.isStar) {
                        // clickOnMeetTypeTime is shared by all rows. A click on any row within 250
                        // ms of the previous one clears the selection and turns the ready switch
                        // off instead of selecting.
                        if ((System.currentTimeMillis() - clickOnMeetTypeTime) < 250){
                            readyToMeetToggle.setChecked(false);
                            currentSelected = -1;
                        }else {
                            // Turning the switch on goes through toggleListener, which clears
                            // nothing when checked, so the selection set next stays.
                            readyToMeetToggle.setChecked(true);
                            currentSelected = finalPosition;
                        }
                        clickOnMeetTypeTime = System.currentTimeMillis();
                        notifyDataSetChanged();
                    } else {
                        // Non-star users cannot select. The selection is cleared, and an elite
                        // payment request and a block event are sent.
                        readyToMeetToggle.setChecked(false);
                        currentSelected = -1;
                        notifyDataSetChanged();
                        List<NameValuePair> params = new ArrayList<>();
                        LPApplication.getInstance().getAccountService().makePaymentServiceRequest(
                                null, "elite", params);
                        LPApplication.sendFireBaseEvent("search_settings_block",null);
                    }
                }
            });
        }

        private long clickOnMeetTypeTime= 0;

        private void setSelectedMeeting(View view, int position) {
            view.setBackgroundResource(LPApplication.getInstance().isUserRomanticType() ? R.drawable.circle_blue_background_with_shadow : R.drawable.circle_red_background_with_shadow);
            currentSelected = position;

        }

        /**
         * Analytics name for a meeting id. Ids outside 0 to 5 give an empty string.
         */
        private String getMeetTypeParam(int position){
            String meetType = "";
            switch (position){
                case 0: meetType = "ride"; break;
                case 1: meetType = "drink"; break;
                case 2: meetType = "dinner"; break;
                case 3: meetType = "coffee"; break;
                case 4: meetType = "cinema"; break;
                case 5: meetType = "privat"; break;
            }
            return meetType;
        }

        @Override
        public int getItemCount() {
            // Always five rows, whatever the array length.
            return 5;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the clickable circle, its icon and its label for one row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View btn;
            ImageView icon;
            TextView label;

            public ViewHolder(View itemView) {
                super(itemView);
                btn = itemView.findViewById(R.id.meeting_btn);
                icon = (ImageView) itemView.findViewById(R.id.meeting_icon);
                label = (TextView) itemView.findViewById(R.id.meeting_label);

            }
        }
    }


    /**
     * Action bar setup runs on every resume, so it is restored after coming back from another
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    /**
     * Shows a white action bar with a back arrow and title, hides toolbarChance and the bottom
     * menu, then rebuilds the options menu. All of it goes through the static UserHomeActivity
     * instance.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().show();
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        LPApplication.getInstance().switchTitleBar(getActivity(), false);
        if(UserHomeActivity.getInstance().bottomMenuView!=null) UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        getActivity().supportInvalidateOptionsMenu();
    }


    /**
     * Only checked in onCreateView, so it must be called before the view is created to hide the
     * meeting settings.
     */
    public void setParentFragment(Fragment parentFragment){
        parent=parentFragment;
    }
}
