/*
 * Builds the screen for editing the signed-in user's own profile and sends the edits back through
 * the account service. The work in onCreateView is posted to a Handler, so it runs after the root
 * view has been returned: it reads age and name limits from ProfileManager, then wires the photo
 * grid, birthday picker, location autocomplete, partner age range bar, name and status fields, and
 * the save and preview buttons. Most edits are written straight into the shared User object and
 * flagged with mainBlockIsChanged or setChanged. updateUser reloads the user in the background,
 * and refreshAndUpdateUi then redraws photos, user info and the collapsible profile groups built
 * by setProfileBlocks.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chance.dating.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

import ru.zendavex.adapter.ExpGroupListAdapter;
import ru.zendavex.adapter.LocationAutoCompleteAdapter;
import ru.zendavex.adapter.UserPhotoGridAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrOptionSingleGender;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.profile.ProfileAttrString;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.ValidationHelper;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.RangeSeekBar;

/**
 * Relies on fields inherited from BaseUploadPhotoFragment (root, context, albumToUpload,
 * inUploadingState, currentUploadingTask, preSelectedAlbumToUpload), which the upload callbacks
 * and refresh logic read and reset.
 */
public class MyProfileFragment extends BaseUploadPhotoFragment {

    public static final int MENU_ID_USER_PROFILE_HEADER = 1;

    private TextView datePickerField;
    /**
     * Created lazily on the first tap of the birthday field and reused afterwards, so its bounds
     * reflect minAgeValue and maxAgeValue as they were at that moment.
     */
    private DatePickerDialog dpd;
    /**
     * Currently selected birth date. mMonth counts from 1, matching user.birth, and is shifted to
     * the picker's 0-based month only where the dialog is created.
     */
    private int mYear, mMonth, mDay;
    private DelayAutoCompleteTextView locationView;
    /**
     * Lower end of the wanted partner age range, mirrored into the "meet" block attribute m_bage.
     */
    private int bage;
    /**
     * Upper end of the wanted partner age range, mirrored into the "meet" block attribute m_tage.
     */
    private int tage;
    private final int NOTICE_MESSAGES_MASK = 1;
    private final int NOTICE_SYMPATHY_MASK = 2;
    private boolean inSwitchState;
    private int purpose;
    private User user;
    private View header;
    public int curMinHeight = 0;
    private View datepickerTitle;
    /**
     * The location currently shown in locationView; it replaces the user's stored ids and names
     * only when a suggestion is picked.
     */
    private City city = null;
    private Country country = null;
    private Region region = null;
    private RecyclerView photosGridView;
    private UserPhotoGridAdapter photoAdapter;
    /**
     * Defaults that are replaced by the min and max of the "age" attribute of the main profile
     * block when it can be read; they bound the birthday picker and the age range bar.
     */
    private int minAgeValue = 18;
    private int maxAgeValue = 80;
    public int loadingPhotoComplete = 1;
    /**
     * Smallest accepted name length, replaced by the "name" attribute's min once onCreateView has
     * read it; the name watcher compares against it on each edit.
     */
    private int minNameLength = 1;
    private String userBirthday;
    private String userBirthdayString;
    /**
     * Stays null until setProfileBlocks has run after a successful background load; the save
     * button does nothing while it is null.
     */
    private ChipGroup chipGroup;
    /**
     * Becomes true at the end of the deferred setup, so onResume only starts a reload once the
     * views it touches exist.
     */
    private boolean initReady = false;
    private WeakReference<Fragment> currentFragment;

    {
        // Instance initializer; it runs before any constructor body, so the reference to this
        // fragment exists from construction on.
        currentFragment = new WeakReference<Fragment>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Creates the view first and defers the wiring to a posted Runnable; the returned root is
        // therefore still unpopulated when the caller gets it.
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.sendGoogleAnalyticsScreenView("Profile");
        root = inflater.inflate(R.layout.fragment_my_profile, null);
        context = getActivity();
        // Published through a static field on UserHomeActivity so other code can reach this
        // fragment's layout.
        UserHomeActivity.currentInflatedRoot = root;
        user = LPApplication.getInstance().getAccountService().getUser();
        // Posting puts the setup on the current thread's message queue, so every findViewById
        // below runs after onCreateView has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // If the main block or its "age" attribute is missing or of another type, the
                // exception is printed and the defaults 18 and 80 stay in force.
                try {
                    ProfileBlock mainBlock = ProfileManager.getBlocks().get("main");
                    LinkedHashMap<String, ProfileAttrAbstract> mainElementsMap = mainBlock.getElements();

                    ProfileAttrInt age = (ProfileAttrInt)mainElementsMap.get("age");
                    minAgeValue = age.min;
                    // A max of zero or below means no upper limit is configured, so the default
                    // stays.
                    if(age.max > 0){
                        maxAgeValue = age.max;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                photosGridView = (RecyclerView) getRoot().findViewById(R.id.gridview);
                photoAdapter = new UserPhotoGridAdapter(user, MyProfileFragment.this);
                photosGridView.setAdapter(photoAdapter);

                final StaggeredGridLayoutManager layoutManger = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                photosGridView.setLayoutManager(layoutManger);
                photosGridView.setItemAnimator(null);
                // Starting height fits three rows of items plus padding, before any photos are
                // known; updatePhotoUI later resizes it to the real row count.
                photosGridView.getLayoutParams().height = photoAdapter.getItemSize() * 3 + photoAdapter.oneSidePadding + photoAdapter.outerPadding;

                // The photo refresh is delayed by 1500 ms, so the grid first appears with the
                // starting height set above.
                updatePhotoUIPost();

                setUserInfo();

                datePickerField = (TextView) root.findViewById(R.id.userBirthday);
                // Default picker date is today minus minAgeValue years; for example with
                // minAgeValue 18 and today in 2024 it starts at the same day in 2006.
                Calendar minCal = Calendar.getInstance();
                minCal.add(Calendar.YEAR, -minAgeValue);
                mYear = minCal.get(Calendar.YEAR);
                mMonth = minCal.get(Calendar.MONTH) + 1;
                mDay = minCal.get(Calendar.DAY_OF_MONTH);


                // user.birth holds "day.month.year" with the month from 1; only a string with
                // exactly three dot-separated parts replaces the default, and each part must parse
                // as an integer.
                if(user.birth != null && !user.birth.isEmpty()){
                    String[] dateSplit = user.birth.split("\\.");
                    if(dateSplit.length == 3){
                        mYear = Integer.parseInt(dateSplit[2]);
                        mMonth = Integer.parseInt(dateSplit[1]);
                        mDay = Integer.parseInt(dateSplit[0]);

                        DateFormat presentationFormat = DateFormat.getDateInstance(
                                DateFormat.SHORT, Locale.getDefault()
                        );
                        // The short-format text set here is replaced straight after by the long
                        // format from updateDateFields.
                        String dateString = presentationFormat.format(new Date(mYear - 1900, mMonth - 1, mDay));
                        datePickerField.setText(dateString);
                        // This form is year/month/day, while updateDateFields writes
                        // day/month/year into the same field.
                        userBirthdayString = mYear + "/" + mMonth + "/" + mDay;
                    }
                }

                updateDateFields(mYear, mMonth, mDay);
                datePickerField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is built only once, on the first tap.
                        if(dpd == null){
                            createDatePickerDialog();
                        }

                        // A second tap while the dialog is open does nothing. Otherwise the field
                        // is redrawn from the stored date 300 ms after opening, which drops any
                        // text left from a rejected pick.
                        if(dpd.getDialog() == null || !dpd.getDialog().isShowing()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    updateDateFields(mYear, mMonth, mDay);
                                }
                            }, 300);
                            dpd.show(requireActivity().getFragmentManager(), dpd.toString());
                        }
                    }
                });

                // Snapshot of the stored location; the focus listener uses these three objects to
                // restore the field's text.
                city = new City(user.cityId, user.cityName);
                region = new Region(user.regionId, user.regionName);
                country = new Country(user.countryId, user.countryName);

                locationView = root.findViewById(R.id.location);
                Location myLocation = new Location(country, region, city);
                locationView.setText(myLocation.toString());
                // Suggestions come from LocationAutoCompleteAdapter, created with the value 5; the
                // progress bar is handed over as its loading indicator.
                locationView.setAdapter(new LocationAutoCompleteAdapter(getActivity(), 5));
                locationView.setLoadingIndicator((ProgressBar) root.findViewById(R.id.progress_bar));
                // Picking a suggestion is the only way the location changes. Ids and names are
                // copied into the user, the main block is marked changed, and focus moves to root
                // so the focus listener below rewrites the text.
                locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Location loc = (Location) adapterView.getItemAtPosition(position);
                        city = loc.getCity();
                        region = loc.getRegion();
                        country = loc.getCountry();
                        locationView.performCompletion();
                        LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);

                        user.cityId = city.id;
                        user.regionId = region.id;
                        user.countryId = country.id;
                        user.cityName = city.getName();
                        user.regionName = region.getName();
                        user.countryName = country.getName();
                        user.mainBlockIsChanged = true;
                        root.requestFocus();
                    }
                });
                // Gaining focus clears the field so a fresh query can be typed; losing focus puts
                // back the text of the current city, region and country, so an unfinished query
                // that was never picked is thrown away.
                locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            Location loc = new Location(country, region, city);
                            locationView.setText(loc.toString());
                        } else {
                            locationView.setText("");
                        }
                    }
                });

                // Partner age range from the "meet" block, falling back to the user's own age
                bage = Integer.parseInt(user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("m_bage") != null && user.getBlocksMap().get("meet").getAttribut("m_bage").getValue().length() != 0 ?
                        user.getBlocksMap().get("meet").getAttribut("m_bage").getValue() : String.valueOf(user.age));

                // Example: with no "meet" values and user.age 25, the range starts at 25 to 28. A
                // stored value that is not numeric makes parseInt throw here.
                tage = Integer.parseInt(user.getBlocksMap().get("meet") != null && user.getBlocksMap().get("meet").getAttribut("m_tage") != null && user.getBlocksMap().get("meet").getAttribut("m_tage").getValue().length() != 0 ?
                        user.getBlocksMap().get("meet").getAttribut("m_tage").getValue() : String.valueOf(user.age + 3));

                final RelativeLayout ageLayout = (RelativeLayout) root.findViewById(R.id.age_pickers_layout);
                final TextView ageFromText = (TextView) root.findViewById(R.id.txt_age_from_value);
                final TextView ageToText = (TextView) root.findViewById(R.id.txt_age_to_value);
                ageFromText.setText(String.valueOf(bage));
                ageToText.setText(String.valueOf(tage));


                // The bar spans minAgeValue to maxAgeValue, for example 18 to 80 with the
                // defaults, and is added to ageLayout in code rather than declared in the layout.
                RangeSeekBar seekBar = new RangeSeekBar(minAgeValue, maxAgeValue, getActivity(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);

                // Set the range
                seekBar.setMinimumHeight(12);
                seekBar.setSelectedMinValue(bage);
                seekBar.setSelectedMaxValue(tage);
                // Tinted with the application's user-type color; invalidate redraws it with that
                // tint.
                seekBar.tintColor = LPApplication.getInstance().getUserTypeColor();
                seekBar.invalidate();

                // Set Change listener for SeekBar
                seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    // The text labels always follow the bar; the "meet" block is updated only when
                    // it and both attributes exist, and any exception from a missing one is
                    // swallowed.
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                        bage = minValue;
                        tage = maxValue;
                        ageFromText.setText(String.valueOf(bage));
                        ageToText.setText(String.valueOf(tage));

                        try {
                            UserBlock userInfo = user.getBlocksMap().get("meet");
                            userInfo.getAttribut("m_bage").setValue(String.valueOf(bage));
                            userInfo.getAttribut("m_tage").setValue(String.valueOf(tage));
                            userInfo.setChanged(true);
                        } catch (Exception e) {

                        }
                    }
                });

                ageLayout.addView(seekBar);

                final Button saveButton = root.findViewById(R.id.save_user_btn);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored while item clicks are blocked, for example after the preview
                        // button was tapped.
                        if (!isAllowItemClick())
                            return;
                        if (chipGroup == null)
                            return;

                        // Order matters: the profile is flagged as changed and saveUser runs
                        // before the tags and profile are sent through UserHomeActivity, and only
                        // then is the screen closed with onBackPressed.
                        LPApplication.getInstance().setProfileIsChanged(true);
                        user.saveUser();

                        ArrayList<Integer> positions = new ArrayList<>();

                        // positions collects the tag of each checked chip, which is its id from
                        // profile_preferences_ids, not its index in the group.
                        for(int ci = 0; ci < chipGroup.getChildCount(); ci++){
                            View chipView = chipGroup.getChildAt(ci);
                            if(chipView instanceof Chip){
                                Chip chip = (Chip)chipView;
                                if(chip.isChecked()){
                                    positions.add((Integer) chipView.getTag());
                                }
                            }
                        }
                        int[] tags = MyProfileFragment.this.getResources().getIntArray(R.array.profile_preferences_ids);
                        UserHomeActivity.getInstance().saveTags(tags, positions);
                        UserHomeActivity.getInstance().saveProfile(true);
                        UserHomeActivity.getInstance().onBackPressed();
                    }
                });

                View previewUserBtn = root.findViewById(R.id.preview_user_btn);
                previewUserBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isAllowItemClick())
                            return;
                        // Clicks are blocked before the preview fragment is added, so a fast
                        // second tap cannot open it twice.
                        setAllowItemClick(false);
                        OtherUserProfileFragment fragment = new OtherUserProfileFragment();
                        // Mode 6 is handed to OtherUserProfileFragment together with this user
                        // object, so the preview shows the unsaved edits.
                        fragment.setMode(6);
                        fragment.setUser(user);
                        UserHomeActivity.addFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                    }
                });

                final TextInputLayout nameLayout = root.findViewById(R.id.user_name_layout);
                final EditText name = (EditText) root.findViewById(R.id.user_name);
                // Every key event flags the main block as changed. Enter also copies the text into
                // the user, clears focus, hides the keyboard, and returns true so no newline is
                // inserted.
                name.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            user.setName(((EditText) v).getText().toString());
                            user.mainBlockIsChanged = true;
                            v.clearFocus();
                            LPApplication.getInstance().hideSoftKeyboard(getActivity(), 0);
                            return true;
                        }
                        user.mainBlockIsChanged = true;
                        return false;
                    }
                });

                name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The error is cleared on each edit. Save is disabled for a name that is
                        // too short or has invalid characters, but only invalid characters show an
                        // error text. The user's name is updated only while the text is valid.
                        nameLayout.setError(null);
                        if(name.length() < minNameLength || !ValidationHelper.isValidName(name.getText().toString())){
                            saveButton.setEnabled(false);
                            saveButton.setAlpha(0.5f);
                            if(!ValidationHelper.isValidName(name.getText().toString())){
                                nameLayout.setError(getString(R.string.str_invalid_symbols));
                            }
                        } else {
                            saveButton.setEnabled(true);
                            saveButton.setAlpha(1f);
                            user.setName(s.toString());
                            user.mainBlockIsChanged = true;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Reads the name limits after the listeners are attached. A positive max installs
                // a length filter, and any missing or mistyped attribute leaves minNameLength at 1
                // with no filter.
                try {
                    ProfileBlock mainBlock = ProfileManager.getBlocks().get("main");
                    LinkedHashMap<String, ProfileAttrAbstract> mainElementsMap = mainBlock.getElements();

                    ProfileAttrString userName = (ProfileAttrString)mainElementsMap.get("name");
                    minNameLength = userName.min;
                    if(userName.max > 0){
                        name.setFilters(new InputFilter[] {
                                new InputFilter.LengthFilter(userName.max)
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // From here on onResume may call updateUser. The delayed refresh and the immediate
                // reload both end in refreshAndUpdateUi.
                initReady = true;
                refreshAndUpdateUiPost();
                updateUser();

            }
        });

        return root;
    }

    private void createDatePickerDialog() {
        // The custom title view is inflated here but is not attached to the dialog in this method.
        datepickerTitle = getActivity().getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null);
        // c is the latest allowed birth date (today minus minAgeValue years) and max the earliest
        // (today minus maxAgeValue years); they become the picker's max and min dates below.
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -minAgeValue);

        Calendar max = Calendar.getInstance();
        max.add(Calendar.YEAR, -maxAgeValue);
        dpd = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                        // Guards against a callback after the field was cleared.
                        if(datePickerField == null){
                            return;
                        }
                        Log.v("TEST", "1 mYear:"+mYear+" mMonth:"+mMonth+" mDay:"+mDay + " c:"+c);
                        // The library gives a 0-based month, so it is compared with mMonth minus
                        // the offset; picking the date already stored does nothing.
                        if(mYear != year || mMonth != (month + 1) || mDay != day) {
                            // This check always uses 18 years, independent of minAgeValue, and
                            // compares the picked date at the current hour and minute against the
                            // moment exactly 18 years ago.
                            final Calendar minAge = Calendar.getInstance();
                            minAge.add(Calendar.YEAR, -18);
                            GregorianCalendar userAge = new GregorianCalendar(year, month, day, minAge.get(Calendar.HOUR), minAge.get(Calendar.MINUTE));
                            // From here on the month counts from 1, as user.birth holds it.
                            month = month + 1;
                            if(datePickerField != null) {
                                // The picked date is shown at once, even if the age check below
                                // rejects it.
                                updateDateFields(year, month, day);
                            }
                            Log.v("TEST", "user.birth:"+user.birth);
                            // Too young: fall back to the previously stored date
                            if (userAge.getTimeInMillis() > minAge.getTimeInMillis()) {
                                // Each ternary yields the stored value whichever branch is taken.
                                // Example: stored 5.3.1990, picked 1.6.2010 → setYear 1990,
                                // setMonth 3, setDay 5.
                                final int setYear = (mYear != year) ? mYear : year;
                                final int setMonth = (mMonth != month) ? mMonth : month;
                                final int setDay = (mDay != day) ? mDay : day;
                                year = setYear;
                                month = setMonth;
                                day = setDay;

                                // After 1500 ms the field is redrawn with the stored date and
                                // user.birth and user.age are written again from it, so a rejected
                                // pick shows briefly and then reverts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (datePickerField != null) {
                                            updateDateFields(setYear, setMonth, setDay);
                                        }
                                        mYear = setYear;
                                        mMonth = setMonth;
                                        mDay = setDay;
                                        user.birth = mDay + "." + mMonth + "." + mYear;
                                        user.age = user.getAgeValue();
                                        user.mainBlockIsChanged = true;
                                    }
                                }, 1500);

                            }
                            // After a rejected pick year, month and day already equal the stored
                            // values, so these lines and user.birth keep the old date; after an
                            // accepted pick they store the new one.
                            mYear = year;
                            mMonth = month;
                            mDay = day;
                            // Birth is stored as day.month.year with the month from 1. For example
                            // 5 March 1990 gives "5.3.1990".
                            user.birth = mDay + "." + mMonth + "." + mYear;
                            // user.age is recomputed from the new birth string by getAgeValue.
                            user.age = user.getAgeValue();
                            user.mainBlockIsChanged = true;
                        }
                    }
                },
                mYear, mMonth - 1, mDay
        );
        dpd.setMaxDate(c);
        dpd.setMinDate(max);
        dpd.setThemeDark(false);
        dpd.showYearPickerFirst(false);
        dpd.setTitle("");
        // Accent color is fixed here rather than taken from the theme or the user-type color.
        dpd.setAccentColor(Color.parseColor("#0072BA"));
    }

    /**
     * Delays the full refresh by 1500 ms on the thread that created the Handler.
     */
    private void refreshAndUpdateUiPost() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAndUpdateUi();
            }
        }, 1500);

    }

    /**
     * Same 1500 ms delay, used for the first draw of the grid and after a configuration change.
     */
    private void updatePhotoUIPost() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePhotoUI();
            }
        }, 1500);
    }

    /**
     * Draws the photos already held at once, then reloads in the background. Returns early when
     * detached, since getActivity and the views would be unusable.
     */
    private void refreshAndUpdateUi() {
        if(getActivity() == null){
            return;
        }
        // The quick redraw happens only when the main album or the album list is non-empty.
        if(user != null && (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePhotoUI();
                }
            });
        }

        new LPAsyncTask<Void, Void, LPResponse>(context){
            @Override
            protected void onPreExecute() {
                // No progress dialog is shown and the task cannot be cancelled.
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                // The reload runs only when no album is waiting for an upload; during an upload a
                // default LPResponse is returned instead.
                if(albumToUpload == null) {
                    // rs starts as a failure carrying the internet error text. If the profile is
                    // still marked as changed after saveProfileSync, initUser is skipped, rs stays
                    // a failure and onPostExecute stops early.
                    LPResponse rs = new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                    if(LPApplication.getInstance().isProfileChanged()) {
                        UserHomeActivity.getInstance().saveProfileSync();
                    }
                    if(!LPApplication.getInstance().isProfileChanged()) {
                        rs = LPApplication.getInstance().getAccountService().initUser();
                    }
                    // The main album is loaded only after initUser succeeded, and its result
                    // becomes the task's result.
                    if(rs.ok) {
                        rs = LPApplication.getInstance().getAccountService().loadUserMainAlbum();
                    }
                    return rs;
                }
                return new LPResponse();
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // Views are touched only when the load succeeded and the fragment is still
                // attached.
                if(!result.ok || !isAdded()){
                    return;
                }

                updatePhotoUI();
                setUserInfo();
                // Rebuilding the profile groups also creates chipGroup, which enables the save
                // button.
                setProfileBlocks();
            }
        }.executeInThreadPool();
    }

    private void setUserInfo() {
        // A null name is replaced by a fixed placeholder text; other names are trimmed before
        // display.
        String name = user.getName() == null ? "имя неизвестно" : user.getName().trim();
        ((EditText) root.findViewById(R.id.user_name)).setText(name);

        final EditText status = (EditText) root.findViewById(R.id.status);
        status.setText(user.getStatus());
        status.clearFocus();
        status.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Focus loss copies the trimmed text into user.status only when it differs;
                // user.status must not be null here.
                if (!b) {
                    if (!user.status.equals(status.getText().toString().trim())) {
                        user.status = status.getText().toString().trim();
                    }
                }
            }
        });

        View statusLayout = root.findViewById(R.id.status_container);
        // Tapping anywhere in the container focuses the status field, opens the keyboard and logs
        // a Firebase event.
        statusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                status.requestFocus();
                LPApplication.getInstance().showSoftKeyboard(getActivity(), 1, 0);
                LPApplication.sendFireBaseEvent("myprofile_show_status", null);
            }
        });
    }

    private void updateDateFields(int year, int month, int day) {
        DateFormat presentationFormat = DateFormat.getDateInstance(
                DateFormat.LONG, Locale.getDefault()
        );

        // The month counts from 1, as in user.birth; the Date constructor takes years since 1900
        // and a 0-based month. For example (1990, 3, 5) formats as 5 March 1990, and
        // userBirthdayString becomes "5/3/1990".
        String dateString = presentationFormat.format(new Date(year - 1900, month - 1, day));
        datePickerField.setText(dateString);
        // This overwrites the year/month/day form set in onCreateView.
        userBirthdayString = day + "/" + month + "/" + year;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null || newConfig == null)
            return;
        // The grid's height depends on the items per row, so it is recomputed after a rotation or
        // similar change.
        updatePhotoUIPost();
    }

    /**
     * Synchronized on the fragment, so overlapping calls from the posted and background paths run
     * one after another. Photos are listed main album first, then each album in list order.
     */
    public synchronized void updatePhotoUI() {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        photos.addAll(user.mainAlbum.photos);
        for(Album a : user.albums){
            photos.addAll(a.photos);
        }
        photoAdapter.setPhotos(photos);
        // Height is whole rows times item size plus padding; for example 7 photos at 3 per row
        // give ceil(7/3.0) = 3 rows.
        photosGridView.getLayoutParams().height = ((int)Math.ceil(photoAdapter.getItemCount() / (double)photoAdapter.currentNumbersInRow)) * photoAdapter.getItemSize() + photoAdapter.oneSidePadding + photoAdapter.outerPadding;
        photoAdapter.notifyDataSetChanged();
    }

    public void deletePhoto(final Photo toDelete) {
        // The flag is set and the adapter redrawn before the request starts, so the grid can show
        // the busy state at once.
        inUploadingState = true;
        photoAdapter.notifyDataSetChanged();
        new LPAsyncTask<Void, Void, LPResponse>(getActivity()){
            @Override
            protected void onPreExecute() {
                showDialog = false;
                setCancelable(false);
                super.onPreExecute();
            }

            @Override
            protected LPResponse doInBackground(Void... params) {
                LPResponse rs = new LPResponse(-1, "", null);
                // Deletes from the main album only; the failure response built first is replaced
                // by this call's result.
                rs = LPApplication.getInstance().getAccountService().deletePhotoFromAlbum(user.mainAlbum, toDelete);
                return rs;
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                // The busy state and the pending delete index are reset whether the request failed
                // or not; a reload follows only on success while attached.
                inUploadingState = false;
                photoAdapter.toDeletePhotoIndex = -1;
                if(isAdded() && result.ok) {
                    updateUser();
                }
            }
        }.executeInThreadPool();
    }

    public void cancelPhotoUpload() {
        // Cancellation is posted to the Handler rather than run inline, and the toast appears only
        // when a cancelable task exists. The busy state and click blocking are cleared in every
        // case.
        if (currentUploadingTask != null && currentUploadingTask.isCancelable()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    currentUploadingTask.lpCancel();
                }
            });
            LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
        }
        inUploadingState = false;
        setAllowItemClick(true);
        updatePhotoUI();
    }

    public void showUploadPhotoMenu(View view) {

        android.widget.PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.message_attach_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // New photos always target the main album, whichever menu item was chosen; items
                // other than the two handled ones do nothing further.
                preSelectedAlbumToUpload = user.mainAlbum;
                switch (item.getItemId()) {
                    case R.id.attach_select_from_gallery:
                        openGallery();
                        break;
                    case R.id.attach_take_camera_shot:
                        openCamera();
                }
                return true;
            }

        });
        popup.show();
    }

    /**
     * Reloads the user with initUser in the background, passing no context to LPAsyncTask, and
     * redraws only when the load succeeds.
     */
    private void updateUser(){
        new LPAsyncTask<Void, Void, LPResponse>(null){
            @Override
            protected LPResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getAccountService().initUser();
            }

            @Override
            protected void onPostExecute(LPResponse result) {
                super.onPostExecute(result);
                if(result.ok){
                    refreshAndUpdateUi();
                }
            }
        }.executeInThreadPool();
    }

    public View getRoot() {
        return root;
    }

    /**
     * Returning to this fragment restores the toolbar look that other screens may have changed.
     */
    @Override
    public void onBackEvent() {
        setupActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
        // Reloads on every resume after the first setup, so changes made elsewhere, such as
        // through the preview, are picked up.
        if(initReady) {
            updateUser();
        }
    }

    @Override
    public void onPhotoUploadFinished(Photo resultPhoto) {
        super.onPhotoUploadFinished(resultPhoto);
        refreshAndUpdateUi();
        // The user is saved again after a finished upload, taken afresh from the account service.
        LPApplication.getInstance().getAccountService().getUser().saveUser();
    }

    @Override
    public void onPhotoUploadFailed() {
        super.onPhotoUploadFailed();
        refreshAndUpdateUi();
    }

    @Override
    public void onPhotoUploadStarted() {
        super.onPhotoUploadStarted();
        refreshAndUpdateUi();
    }

    /**
     * Rebuilds the profile groups and preference chips from scratch each time; removeAllViews
     * keeps repeated refreshes from stacking copies.
     */
    private void setProfileBlocks() {
        ViewGroup profileRootLinearLayout;
        profileRootLinearLayout = (ViewGroup) root.findViewById(R.id.profile_blocks_container);
        profileRootLinearLayout.removeAllViews();
        LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements = new LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>>();

        // Groups appear in this call order because profileElements is a LinkedHashMap; attributes
        // missing from the "me" block add no group.
        fillGroup("me", "orient", profileElements, false);
        fillGroup("me", "sexrole", profileElements, false);
        fillGroup("me", "appear", profileElements, false);
        fillGroup("me", "identity", profileElements, false);

        chipGroup = (ChipGroup) root.findViewById(R.id.preferences_items);
        chipGroup.removeAllViews();
        final String[] preferencesItems = getResources().getStringArray(R.array.profile_preferences);
        final int[] preferencesIDs = getResources().getIntArray(R.array.profile_preferences_ids);
        // Chips follow the order of the profile_preferences array; each one's tag is the id at the
        // same index in profile_preferences_ids, and it starts checked when that id is in
        // user.tags.
        for(int pi = 0; pi < preferencesItems.length; pi++){
            // The chip's context is wrapped in a MaterialComponents theme, which Chip needs in
            // order to inflate.
            Chip chip1 = new Chip(new ContextThemeWrapper(getActivity(), com.lokalise.sdk.R.style.Base_Theme_MaterialComponents_Light));
            int tagID = preferencesIDs[pi];

            chip1.setText(preferencesItems[pi]);
            chip1.setTag(tagID);
            chip1.setCheckable(true);
            chip1.setCheckedIconEnabled(false);
            chipGroup.addView(chip1);

            if(user.tags.indexOf(tagID) > -1){
                chip1.setChecked(true);
            }
        }

        final ExpGroupListAdapter profileAdapter = new ExpGroupListAdapter(getActivity(), profileElements, this);

        profileAdapter.notifyDataSetChanged();
        // Groups and children are added straight into the container instead of through a list
        // view, with every child hidden at first and registered with the adapter.
        for (int i = 0; i < profileAdapter.getGroupCount(); i++) {
            final View group = profileAdapter.getGroupView(i, false, null, profileRootLinearLayout);
            final ArrayList<View> childs = new ArrayList<View>();
            profileRootLinearLayout.addView(group);

            int childSize = profileAdapter.getChildrenCount(i);
            if (childSize > 0) {
                for (int e = 0; e < profileAdapter.getChildrenCount(i); e++) {
                    final View child = profileAdapter.getChildView(i, e, e == childSize - 1, null, profileRootLinearLayout);
                    child.setVisibility(View.GONE);
                    profileRootLinearLayout.addView(child);
                    profileAdapter.addChildView(child);
                    childs.add(child);
                }

                // Only groups that have children get a click handler. The first child's visibility
                // tells whether the group is closed; collapseGroups runs first, then this group's
                // children are shown and its indicator set when it had been closed.
                group.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ImageView groupIndicator = ((ImageView) group.findViewById(R.id.group_indicator));
                        boolean groupStatus = false;
                        if (childs.size() > 0 && groupIndicator != null) {
                            if (childs.get(0).getVisibility() == View.GONE) {
                                groupStatus = true;
                            } else {
                                groupStatus = false;
                            }
                            profileAdapter.collapseGroups(profileRootLinearLayout);
                            groupIndicator.setImageResource(groupStatus ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
                            for (View child : childs) {
                                child.setVisibility(groupStatus ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            profileAdapter.collapseGroups(profileRootLinearLayout);
                        }

                    }
                });
            }
        }
    }

    /**
     * With isBlock true a header entry for the whole block is added; otherwise only the attribute
     * named attrName is added, with its definition taken from ProfileManager under the same block
     * and attribute names.
     */
    private void fillGroup(String blockName, String attrName, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements, boolean isBlock) {
        UserBlock block = user.getBlocksMap().get(blockName);
        if (block == null) {
            return;
        }
        if(isBlock) {
            String descr = ProfileManager.getBlocks().get(block.name).getDescription();
            addGroupName(blockName, descr, profileElements);
        } else {
            for (UserBlockAttr attr : block.getListAttr()) {
                if (!attrName.equals(attr.name)) continue;
                Log.d("TEST", "blockName = " + blockName + " / attrName = " + attr.name + " / attrValue = " + attr.mValue);
                ProfileAttrAbstract profileAttr = ProfileManager.getBlocks().get(block.name).getElements().get(attr.name);

                // Attribute types not listed here add no group.
                switch (profileAttr.getType()) {
                    case STRING:
                        addSimpleGroup(attr, profileAttr, 1, profileElements);
                        break;
                    case INT:
                        addSimpleGroup(attr, profileAttr, 2, profileElements);
                        break;
                    case OPTION_SINGLE:
                        ProfileAttrOptionSingle profileAttrSingle = (ProfileAttrOptionSingle) profileAttr;
                        ProfileAttrOptionFields[] profileAttrFields = profileAttrSingle.getElements();
                        addSingleChoiceGroup(attr, profileAttrSingle, profileAttrFields, profileAttrSingle.isOther(), profileElements);
                        break;
                    case OPTION_SINGLE_GENDER:
                        ProfileAttrOptionSingleGender profileAttrSingleGender = (ProfileAttrOptionSingleGender) profileAttr;
                        // The male or female option list is chosen by the user's sexId, where 1
                        // picks getFieldsM.
                        ProfileAttrOptionFields[] profileAttrGenderFields = LPApplication.getInstance().getAccountService().getUser().sexId == 1 ? profileAttrSingleGender.getFieldsM() : profileAttrSingleGender.getFieldsW();
                        addSingleChoiceGroup(attr, profileAttrSingleGender, profileAttrGenderFields, profileAttrSingleGender.isOther(), profileElements);
                        break;
                    case OPTION_MULTI:
                        ProfileAttrOptionsMulti profileAttrOptionsMulti = (ProfileAttrOptionsMulti) profileAttr;
                        addMultiChoiceGroup(attr, profileAttrOptionsMulti, profileElements);
                        break;
                }
            }
        }
    }

    public void hideInput() {
        // Resets curMinHeight to 0 when the view exists and a height is set.
        if (root != null && curMinHeight > 0) {
            curMinHeight = 0;
        }
    }

    private void addMultiChoiceGroup(UserBlockAttr attr, ProfileAttrOptionsMulti profileAttrMulti, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements) {
        ProfileAttrOptionFields[] profileAttrFields = profileAttrMulti.getFieldsAttr();
        ArrayList<Pair<String, Boolean>> elementsCount = new ArrayList<Pair<String, Boolean>>(profileAttrFields.length);
        boolean[] valueState = new boolean[profileAttrFields.length];
        boolean isOther = profileAttrMulti.isOther();
        int attrValueInt = 0;

        // An empty value leaves every option unchecked. With isOther the value is a JSON object
        // whose "value" holds the bit mask; a parse failure is printed and also leaves the mask at
        // 0.
        if (attr.getValue().length() > 0) {
            try {
                if(isOther){
                    JSONObject jsonOther = new JSONObject(attr.getValue());
                    attrValueInt = jsonOther.getInt("value");
                    jsonOther.get("other").toString().trim();
                } else {
                    attrValueInt = Integer.parseInt(attr.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each option key is a 1-based bit position in the stored value
        for (int i = 0; i < profileAttrFields.length; i++) {
            ProfileAttrOptionFields sField = profileAttrFields[i];
            Integer optionInt = Integer.valueOf(Integer.parseInt(sField.key));
            Integer optionBitValue = Integer.valueOf(optionInt.intValue() - 1);
            // Example: stored value 5 (binary 101) with keys "1", "2", "3" checks keys 1 and 3,
            // since key 3 tests 1 << 2 = 4.
            valueState[i] = ((1 << optionBitValue.intValue()) & attrValueInt) != 0;
            Pair<String, Boolean> pair = new Pair<String, Boolean>(sField.value, Boolean.valueOf(valueState[i]));
            elementsCount.add(pair);
        }
        profileElements.put(profileAttrMulti, elementsCount);
    }

    private void addSingleChoiceGroup(UserBlockAttr attr, ProfileAttrAbstract profileAttr, ProfileAttrOptionFields[] profileAttrFields, boolean isOther,
                                      LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements) {
        try {
            ArrayList<Pair<String, Boolean>> elementsCount = new ArrayList<Pair<String, Boolean>>(profileAttrFields.length);
            boolean[] valueState = new boolean[profileAttrFields.length];
            String attrValue = attr.getValue();
            // With isOther the stored value is a JSON object and only its "value" string is
            // compared. An empty value becomes "0", so only an option whose key is "0" can be
            // selected then; any failure skips the whole group.
            if(isOther && attrValue.length() > 0){
                JSONObject jsonOther = new JSONObject(attrValue);
                attrValue = jsonOther.optString("value").toString();
            }
            if (attrValue.length() == 0) {
                attrValue = "0";
            }

            for (int i = 0; i < profileAttrFields.length; i++) {
                valueState[i] = false;
                if (profileAttrFields[i].key.equals(attrValue)) {
                    valueState[i] = true;
                }
                Pair<String, Boolean> pair = new Pair<String, Boolean>(profileAttrFields[i].value, Boolean.valueOf(valueState[i]));
                elementsCount.add(pair);
            }
            profileElements.put(profileAttr, elementsCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void addSimpleGroup(UserBlockAttr attr, ProfileAttrAbstract profileAttr, int type, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements) {
        ArrayList<Pair<String, Boolean>> elementsCount = new ArrayList<Pair<String, Boolean>>();
        // Holds the raw stored value as the only entry, never marked as selected.
        Pair<String, Boolean> pair = new Pair<String, Boolean>(attr.getValue(), false);
        elementsCount.add(pair);
        profileElements.put(profileAttr, elementsCount);
    }

    private void addGroupName(String blockName, String blockDescription, LinkedHashMap<ProfileAttrAbstract, ArrayList<Pair<String, Boolean>>> profileElements) {
        ArrayList<Pair<String, Boolean>> elementsCount = new ArrayList<Pair<String, Boolean>>();
        Pair<String, Boolean> pair = new Pair<String, Boolean>(blockName, false);
        elementsCount.add(pair);
        // A ProfileAttrString with type "block" and the block description is created as the map
        // key, so the adapter can treat it as a header row.
        profileElements.put(new ProfileAttrString(blockName, "block", blockDescription, null, null), elementsCount);
    }

    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(true);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(true);


        UserHomeActivity.getInstance().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // The frame is pushed down by the action bar height, plus the status bar height on KitKat
        // and later, so content starts below the toolbar.
        UserHomeActivity.getInstance().frame.setPadding(0, LPApplication.getInstance().getActionBarHeight() + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? LPApplication.getStatusBarHeight(UserHomeActivity.getInstance()) : 0), 0, 0);

        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);

        UserHomeActivity.getInstance().toolbar.setTitleTextColor(getResources().getColor(R.color.black));

        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if(UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        UserHomeActivity.getInstance().getSupportActionBar().show();
        // Invalidating the options menu makes the activity rebuild its menu for this screen.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public String getActionBarTitle() {
        // Returns null when detached, since getString needs an attached context.
        if (getActivity() != null)
            return getString(R.string.str_my_profile_edit);
        return null;
    }

    private void changeTypeButtonState(ToggleButton typeButton) {
        // The text is white when the button is checked and the fixed ARGB color otherwise;
        // invalidate redraws it.
        typeButton.setTextColor(typeButton.isChecked() ? Color.WHITE : 0x89878787);
        typeButton.invalidate();
    }

    @Override
    public void cleanUp() {

    }

}
