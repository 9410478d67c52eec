/*
 * Runs the registration step where the user picks one of five toggle options and the account is
 * then created on the server. The nickname, birthday and m_purp values arrive as intent extras.
 * The toggles behave as a single-choice group that sets currentSexPrefSelected and enables the
 * create button. The create click starts a background task that clears local data and the session,
 * calls createNewUser (falling back to authUser on errno 4), moves any renewable subscription,
 * sets the default age range, and then opens step 4 on the UI thread. Failures are handled in
 * onPostExecute, which may send the user to the location screen; a CHILD result from there
 * finishes this screen with result 1.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appsflyer.AppsFlyerLib;
import com.chance.dating.R;

import java.util.HashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;

public class CreateUserMasterActivity2 extends BaseActivity {
   private static final String TAG = CreateUserMasterActivity2.class.getSimpleName();

    /**
     * CHILD is used as the request code for the location screen. It is also the result code checked
     * in onActivityResult, and is sent as a parameter string to createNewUser. Changing it changes
     * all of these.
     */
    private static final int CHILD = 1;

    /**
     * Both are read from the launching intent and passed unchanged to createNewUser and, on a
     * location error, to the location screen.
     */
    private String userNickname;
    private String userBirthday;
    private Button createButton;
    /**
     * Overwritten in onCreate from the "m_purp" extra, where Bundle.getInt gives 0 if the key is
     * absent. It is sent as a string to createNewUser, and the value 2 selects the blue toggle
     * background instead of the red one.
     */
    private int currentTypeSelected = 2;
    /**
     * The codes do not follow toggle order; changeSexButtonState maps toggle0..toggle4 to 1, 4, 5,
     * 2, 3, so checking toggle1 sends 4.
     */
    public static final int SEX_TYPE_0 = 1;
    public static final int SEX_TYPE_1 = 4;
    public static final int SEX_TYPE_2 = 5;
    public static final int SEX_TYPE_3 = 2;
    public static final int SEX_TYPE_4 = 3;
    /**
     * Holds 0 when no toggle is checked. Each toggle change enables the create button only when
     * this value is nonzero.
     */
    private int currentSexPrefSelected =0;

    private ToggleButton setTypeToggle0;
    private ToggleButton setTypeToggle1;
    private ToggleButton setTypeToggle2;
    private ToggleButton setTypeToggle3;
    private ToggleButton setTypeToggle4;
    /**
     * Set while switchButtons unchecks the other toggles. Each setChecked(false) on a checked
     * toggle re-enters the same listener, and this flag stops that nested call from running
     * switchButtons again.
     */
    private boolean inSwitchState;
    private View.OnClickListener createListener;
    private String captchaToken;
    private String enteredCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the screen view before the layout is set.
        LPApplication.sendFireBaseEvent("scr_reg_3_show", null);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account_master_2);
        // The caller receives 0 unless step 4 or the location screen returns CHILD, which turns
        // it into 1.
        setResult(0);

        // The launching intent must carry extras, because the three reads below dereference the
        // bundle directly.
        Bundle extras = getIntent().getExtras();

        currentTypeSelected = extras.getInt("m_purp");
        userNickname = extras.getString("nick");
        userBirthday = extras.getString("birthday");


        TextView terms= (TextView) findViewById(R.id.terms_and_conditions);
        // LinkMovementMethod makes the links in the terms text clickable. The click listener below
        // only logs two analytics events.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LPApplication.sendFireBaseEvent("deviceid_terms_show", null);
                LPApplication.sendFireBaseEvent("terms_show", null);
            }
        });
        LPApplication.getInstance().setupGoogleVending();

        createListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first to block repeated taps. It is re-enabled by the empty-name branch
                // below or by the failure branch of onPostExecute; on success the activity
                // finishes.
                createButton.setEnabled(false);

                // The item-click flag is cleared right after the task is queued and set again on
                // failure, so a click while a request is running is ignored.
                if (isAllowItemClick()) {


                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceid_orientation_val", currentTypeSelected);
                    LPApplication.sendFireBaseEvent("deviceid_orientation", bundle);


                    // A null or empty nickname never reaches the server; it gets a toast instead.
                    if (userNickname != null && userNickname.length() != 0) {
                        new LPAsyncTask<String, Void, LPResponse>(CreateUserMasterActivity2.this) {

                            @Override
                            protected void onPreExecute() {
                                // Set before super.onPreExecute() so the base class sees these
                                // values when it runs.
                                showDialog = true;
                                setCancelable(false);
                                super.onPreExecute();
                            }

                            @Override
                            protected LPResponse doInBackground(String... params) {

                                // Wipes local data and resets the stored session fields, including
                                // lastSessionUpdate set to 0, so the create request starts without
                                // the previous user's session.
                                LPApplication.clearDBandMaps();
                                LPCookieManager.getInstance().prevSession = null;
                                LPCookieManager.getInstance().currSession = null;
                                LPCookieManager.getInstance().lastSessionUpdate = 0;

                                // CHILD and 1 are sent as strings, followed by the m_purp value,
                                // the last known coordinates and the toggle code. For example,
                                // with toggle2 checked the final argument is 5.
                                LPResponse response = LPApplication.getInstance().getAccountService().createNewUser(null, null, userNickname, userBirthday, String.valueOf(CHILD), String.valueOf(1), null, null, null, false, String.valueOf(currentTypeSelected),
                                        LPApplication.getInstance().getGeoLocation().getLastX(), LPApplication.getInstance().getGeoLocation().getLastY(), captchaToken, enteredCode, currentSexPrefSelected);
                                // Location updates stop after the coordinates are used, whatever
                                // the outcome.
                                LPApplication.getInstance().getGeoLocation().stopLocationUpdates();

                                // errno 4: the user already exists, so sign in with the device session instead
                                if(response.errno == 4){
                                    // Cookies are cleared so authUser authenticates from scratch
                                    // instead of reusing state from the failed create call.
                                    LPCookieManager.getInstance().clearCookiesFromClientsAndPref();
                                    response = LPApplication.getInstance().getAccountService().authUser(null, null, false, false, false, null, null);
                                }

                                // Everything in this block needs a successful create or fallback
                                // auth. Otherwise the failed response is returned as is and
                                // handled in onPostExecute.
                                if (response.ok) {
                                    LPApplication.sendFireBaseEvent("deviceid_registration_try", null);
                                    LPApplication.sendFireBaseEvent("registration_try", null);
                                    // Must run before ProfileManager.getBlocks() is read for the
                                    // age limits below.
                                    ProfileManager.initProfileStructure();

                                    if (response.ok || (!response.ok && response.errno == 4)) {

                                        // If the app holds a renewable subscription, it is moved
                                        // to the new account; ok or errno 15 counts as restored.
                                        // On any other error, approveService is called with the
                                        // same sku and token and an error event is logged. With no
                                        // subscription, only a not-found event is logged.
                                        if (LPApplication.getInstance().renewableSubscription != null) {
                                            LPResponse resp = LPApplication.getInstance().getAccountService().moveSubsToAnotherUser(LPApplication.getInstance().renewableSubscription.getSku(), LPApplication.getInstance().renewableSubscription.getPurchaseToken());
                                            if (resp.ok || resp.errno == 15) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("paysource", "Automatic_subscription_renewal");
                                                bundle.putString("product", LPApplication.getInstance().renewableSubscription.getSku());
                                                LPApplication.sendFireBaseEvent("subscription_restore_success", bundle);
                                                Log.d("TEST", "renewableSubscription subscription_restore_success - " + bundle.toString());
                                            } else {
                                                LPApplication.getInstance().getAccountService().approveService("elite", LPApplication.getInstance().renewableSubscription.getSku(), LPApplication.getInstance().renewableSubscription.getPurchaseToken(), null);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("paysource", "Automatic_subscription_renewal");
                                                bundle.putInt("code_error", resp.errno);
                                                bundle.putString("description_error", (String) resp.strErr);
                                                LPApplication.sendFireBaseEvent("subscription_restore_error", bundle);
                                                Log.d("TEST", "renewableSubscription subscription_restore_error - " + bundle.toString());
                                            }
                                        } else {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("paysource", "Automatic_subscription_renewal");
                                            LPApplication.sendFireBaseEvent("subscription_restore_not_found", bundle);
                                            Log.d("TEST", "renewableSubscription subscription_restore_not_found - " + bundle.toString());
                                        }

                                        // Replaces response, so both isOk and the value returned
                                        // to onPostExecute come from initUser from here on.
                                        response = LPApplication.getInstance().getAccountService().initUser();
                                        // The defaults apply when the profile has no usable
                                        // limits. min is always taken from the age attribute, and
                                        // max only when it is positive. For example, min 18 with
                                        // max 0 gives the range 18..80.
                                        int minAge = 0;
                                        int maxAge = 80;
                                        try {

                                            ProfileAttrInt age = (ProfileAttrInt) ((ProfileBlock) ProfileManager.getBlocks().get("main")).getElements().get("age");
                                            minAge = age.min;
                                            if (age.max > 0) {
                                                maxAge = age.max;
                                            }
                                            // The two lines below repeat the lookup of the "meet"
                                            // block to set m_bage and m_tage, and editBlock(b)
                                            // then sends it. Any exception before editBlock, such
                                            // as a missing block or a failed cast, is caught, and
                                            // no edit is sent.
                                            UserBlock b = (UserBlock) (LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("meet"));
                                            ((UserBlock) LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("meet")).getAttribut("m_bage").setValue("" + (minAge));
                                            ((UserBlock) LPApplication.getInstance().getAccountService().getUser().getBlocksMap().get("meet")).getAttribut("m_tage").setValue("" + (maxAge));
                                            LPApplication.getInstance().getAccountService().editBlock(b);
                                        } catch (Exception ex) {

                                            ex.printStackTrace();
                                        }

                                    }

                                    // Kept final so the Runnable can capture it. errno 4 counts as
                                    // success here as well.
                                    final boolean isOk = response.ok || (!response.ok && response.errno == 4);

                                    // Posted to the UI thread while doInBackground goes on to
                                    // return. onPostExecute then receives the same response.
                                    CreateUserMasterActivity2.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isOk) {

                                                try {
                                                    // Analytics run only for a positive uid, and any
                                                    // exception in them is swallowed, so the navigation
                                                    // below still happens.
                                                    if (LPApplication.getInstance().getAccountService().getUser().uid > 0) {
                                                        LPApplication.getInstance().setUserDataForAnalytics();
                                                        Map<String, Object> eventValues = new HashMap<String, Object>();
                                                        eventValues.put("af_registration_method", "LP");
                                                        eventValues.put("af_param_1", LPApplication.currentLocale.toString());
                                                        eventValues.put("af_param_2", "male");
                                                        eventValues.put("af_param_3", Build.BRAND);
                                                        eventValues.put("af_param_4", Build.DEVICE);
                                                        eventValues.put("af_param_5", Build.VERSION.RELEASE);
                                                        eventValues.put("af_param_6", Build.FINGERPRINT);


                                                        // Three AppsFlyer events are sent: one with the
                                                        // device and locale parameters, and two with none.
                                                        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "Registration_LP", eventValues);
                                                        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "registration_all", null);
                                                        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "registration_male", null);

                                                        LPApplication.sendFireBaseEvent("registration_send", null);
                                                    }
                                                } catch (Exception ex) {

                                                }

                                                // Records that registration is done: the master
                                                // flag, plus new_user_created in the "new_user"
                                                // preferences. apply() writes it asynchronously.
                                                Settings.setMasterIsPassed();
                                                SharedPreferences settings = LPApplication.getInstance().getSharedPreferences("new_user", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putBoolean("new_user_created", true);
                                                editor.apply();

                                                Intent upIntent = new Intent(CreateUserMasterActivity2.this, CreateUserMasterActivity4.class);
                                                // This activity finishes right after starting step
                                                // 4, so Back from there does not return to this
                                                // form. Step 4's result goes to this screen's
                                                // caller.
                                                upIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                                startActivity(upIntent);
                                                LPApplication.hideSoftKeyboard(CreateUserMasterActivity2.this, 0);
                                                CreateUserMasterActivity2.this.finish();
                                            }
                                            else {
                                                // Reached when initUser fails. onPostExecute gets
                                                // the same failed response and also runs its error
                                                // branch.
                                                LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_auth_failed), Toast.LENGTH_SHORT);
                                            }
                                        }
                                    });


                                }
                                // Returns the failed create or auth response, or the initUser
                                // response after the success path.
                                return response;
                            }

                            @Override
                            protected void onPostExecute(LPResponse r) {
                                super.onPostExecute(r);

                                // On failure the button and click flag are restored, and the errno
                                // and raw server text are logged before the user sees a message.
                                if (!r.ok) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("code", String.valueOf(r.errno));
                                    bundle.putString("server_answer", r.strServerResponse);
                                    LPApplication.sendFireBaseEvent("deviceid_other_error", bundle);
                                    LPApplication.sendFireBaseEvent("registration_try", null);
                                    createButton.setEnabled(true);
                                    setAllowItemClick(true);

                                    // The checks are substring matches on the server text, tried
                                    // in order, so the first matching keyword decides. For
                                    // example, text containing both "city" and "name" opens the
                                    // location screen.
                                    if (r.errno == 3 && (r.strServerResponse.indexOf("region") != -1 || r.strServerResponse.indexOf("city") != -1 || r.strServerResponse.indexOf("country") != -1)) {
                                        Intent upIntent = new Intent(CreateUserMasterActivity2.this, CreateUserLocationActivity.class);

                                        upIntent.putExtra("nick", userNickname);
                                        upIntent.putExtra("birthday", userBirthday);
                                        upIntent.putExtra("sexpref", currentSexPrefSelected);
                                        upIntent.putExtra("m_purp", currentTypeSelected);


                                        // The result arrives in onActivityResult with request code
                                        // CHILD.
                                        startActivityForResult(upIntent, CHILD);
                                    } else if (r.errno == 3 && (r.strServerResponse.indexOf("byear") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_year), Toast.LENGTH_LONG);
                                    } else if (r.errno == 3 && (r.strServerResponse.indexOf("iphonecrc") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_LONG);
                                    } else if (r.errno == 3 && (r.strServerResponse.indexOf("login") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_login), Toast.LENGTH_LONG);
                                    } else if (r.errno == 3 && (r.strServerResponse.indexOf("name") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_name), Toast.LENGTH_LONG);
                                    } else if (r.errno == 3 && (r.strServerResponse.indexOf("password") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_pass), Toast.LENGTH_LONG);
                                    } else if (r.errno == 24 && (r.strServerResponse.indexOf("time") != -1)) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_wrong_time), Toast.LENGTH_LONG);
                                    } else if(r.errno == 4) {
                                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_user_exists), Toast.LENGTH_SHORT);
                                    } else {
                                        // Any other error shows the server's error text as it is.
                                        LPApplication.getInstance().showToast(r.strErr.toString(), Toast.LENGTH_LONG);
                                    }
                                } else {
                                    LPApplication.sendFireBaseEvent("registration_send_deviceid", null);
                                }
                            }
                        }.executeInThreadPool();
                        // Runs on the UI thread right after the task is queued, before any result.
                        setAllowItemClick(false);

                    } else {
                        LPApplication.getInstance().showToast(CreateUserMasterActivity2.this.getString(R.string.err_registration_name_not_specified), Toast.LENGTH_LONG);
                        createButton.setEnabled(true);
                    }
                }


            }
        }



        ;



        setTypeToggle0 = (ToggleButton) findViewById(R.id.radio_sex_type_0);
        setTypeToggle1 = (ToggleButton) findViewById(R.id.radio_sex_type_1);
        setTypeToggle2 = (ToggleButton) findViewById(R.id.radio_sex_type_2);
        setTypeToggle3 = (ToggleButton) findViewById(R.id.radio_sex_type_3);
        setTypeToggle4 = (ToggleButton) findViewById(R.id.radio_sex_type_4);



        // A user tap arrives with inSwitchState false, so the other toggles are unchecked first.
        // The nested callbacks set the value to 0, and the outer call then sets the tapped
        // toggle's code. For example, with toggle0 checked, tapping toggle2 ends with 5 and an
        // enabled button. Tapping the checked toggle itself leaves 0 and disables the button.
        ToggleButton.OnCheckedChangeListener typeCheckListener = new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!inSwitchState){
                    inSwitchState = true;
                    switchButtons((ToggleButton) buttonView);

                }
                changeSexButtonState((ToggleButton) buttonView);
                inSwitchState = false;
                createButton.setEnabled(currentSexPrefSelected != 0);
            }
        };

        setUpToggleButton(setTypeToggle0, typeCheckListener);
        setUpToggleButton(setTypeToggle1, typeCheckListener);
        setUpToggleButton(setTypeToggle2, typeCheckListener);
        setUpToggleButton(setTypeToggle3, typeCheckListener);
        setUpToggleButton(setTypeToggle4, typeCheckListener);

        // These calls only set text colours and the stored code from the layout's initial checked
        // state. Each call overwrites currentSexPrefSelected, so afterwards it holds toggle4's
        // code if toggle4 is checked, and 0 otherwise.
        changeSexButtonState(setTypeToggle1);
        changeSexButtonState(setTypeToggle1);
        changeSexButtonState(setTypeToggle2);
        changeSexButtonState(setTypeToggle3);
        changeSexButtonState(setTypeToggle4);

        // Assigned only after the toggle listeners are attached. The listener dereferences
        // createButton, so no toggle may change state before this line.
        createButton = (Button) findViewById(R.id.go_step3_btn);
        createButton.setOnClickListener(createListener);
    }

    /**
     * Must run after m_purp is read, because currentTypeSelected picks the background.
     */
    private void setUpToggleButton(ToggleButton toggle, ToggleButton.OnCheckedChangeListener typeCheckListener) {
        toggle.setOnCheckedChangeListener(typeCheckListener);
        toggle.setBackgroundDrawable(getResources().getDrawable(currentTypeSelected == 2 ? R.drawable.rounded_blue_button_with_shadow : R.drawable.rounded_red_button_with_shadow));
    }

    /**
     * Unchecks every toggle except tb. CompoundButton fires the listener only on a real change, so
     * in practice only the previously checked toggle calls back.
     */
    private void switchButtons(ToggleButton tb) {

        if(tb != setTypeToggle0){
            setTypeToggle0.setChecked(false);
        }

        if(tb != setTypeToggle1){
            setTypeToggle1.setChecked(false);
        }


        if(tb != setTypeToggle2 ){
            setTypeToggle2.setChecked(false);
        }


        if(tb != setTypeToggle3){
            setTypeToggle3.setChecked(false);
        }

        if(tb != setTypeToggle4){
            setTypeToggle4.setChecked(false);
        }

    }

    /**
     * Checked toggles get white text and unchecked ones semi-transparent grey. A toggle outside
     * the five maps to 0. Calling this on an unchecked toggle sets the stored code to 0, even if
     * another toggle is checked.
     */
    private void changeSexButtonState(ToggleButton tb) {
        tb.setTextColor(tb.isChecked() ? 0xFFFFFFFF : 0x89878787);
        tb.invalidate();
        int sexType = tb == setTypeToggle0 ?
                      SEX_TYPE_0 : (tb == setTypeToggle1 ?
                          SEX_TYPE_1 : (tb == setTypeToggle2 ?
                                        SEX_TYPE_2 : (tb == setTypeToggle3 ?
                                                      SEX_TYPE_3:  (tb == setTypeToggle4 ?
                                                                    SEX_TYPE_4 :0
                                 ))));
        currentSexPrefSelected = tb.isChecked() ? sexType : 0;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a CHILD result from the CHILD request ends this screen. Any other result leaves the
        // form open for another try.
        if (requestCode == CHILD && resultCode == CHILD) {
            setResult(1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the reverse slide animation applies to the closing transition.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back, including the animation, and reports the event as handled.
        onBackPressed();
        return true;
    }
}
