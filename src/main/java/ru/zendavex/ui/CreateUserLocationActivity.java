/*
 * Final registration step: it collects the user's location through an autocomplete field, then
 * creates and signs in the account. Registration data from the earlier steps arrives as intent
 * extras, and the screen closes at once if there are none. Choosing a suggestion fills the city,
 * region and country fields. The OK button accepts them only when all three ids are non-zero. A
 * background task clears the cookie session, creates the user and then authenticates. On success
 * the task logs analytics, saves the login, opens the user home screen and returns result 1. On
 * failure it maps server error codes to toasts.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.chance.dating.R;

import java.util.HashMap;
import java.util.Map;

import ru.zendavex.adapter.LocationAutoCompleteAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPCookieManager;
import ru.zendavex.utill.Settings;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class CreateUserLocationActivity extends BaseActivity {
	private Activity context;

	private String birthday;
	private String nick;
	private String login;
	private String password;
	private int userOrientation;
	private int userPurpose;
	private DelayAutoCompleteTextView  locationView;
	private TextView termAndPolicy;

	private Country country = null;
	private Region region = null;
	private City city = null;
	private boolean isSocialAuth = false;
	private String socialNetworkName = "";
	private String captchaToken;
	private String enteredCode;
	// The sex that createNewUser below registers (always 1); the analytics events report it.
	private String sex = String.valueOf(1);

	@Override
	protected void onCreate(final Bundle args) {
		super.onCreate(args);
		setContentView(R.layout.activity_login_enter_location);

		context = this;

		// 0 equals RESULT_CANCELED, so every exit before a successful registration reports
		// cancellation to the caller.
		setResult(0);

		final Bundle extras = getIntent().getExtras();
		if (extras == null){
			finish();
			return;
		}
		birthday = extras.getString("birthday");
		nick = extras.getString("nick");
		login = extras.getString("login");
		password = extras.getString("pwd");
		userOrientation = extras.getInt("sexpref");
		userPurpose = extras.getInt("m_purp");

		// Placeholders with id 0 keep the OK check failing until a real suggestion is picked.
		city = new City(0, "");
		region = new Region(0, "");
		country = new Country(0, "");

		locationView = (DelayAutoCompleteTextView) findViewById(R.id.location);
		final LocationAutoCompleteAdapter adapter = new LocationAutoCompleteAdapter(context, 5);
		locationView.setAdapter(adapter);
		locationView.setLoadingIndicator((ProgressBar) findViewById(R.id.progress_bar));

		termAndPolicy = (TextView) findViewById(R.id.term_and_policy);
		termAndPolicy.setMovementMethod(LinkMovementMethod.getInstance());

		locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Location location = (Location) adapterView.getItemAtPosition(position);
				city = location.getCity();
				region = location.getRegion();
				country = location.getCountry();
				// Moving focus to the main layout makes the field lose focus, and the focus
				// listener then rewrites its text from the chosen location.
				locationView.performCompletion();

				LPApplication.getInstance().hideSoftKeyboard(context, 0);
				findViewById(R.id.mainLayout).requestFocus();
			}
		});
		locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus the text is replaced by the chosen location's string. On gaining
				// focus the text is cleared for a new query, while the chosen city, region and
				// country stay as they were.
				if (hasFocus == false){
					final Location location = new Location(country, region , city);
					locationView.setText(location.toString());
				}
				else {
					locationView.setText("");
				}
			}
		});

		locationView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		final View.OnClickListener btnHandler = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled right away to block double submits. Both the validation-failure branch
				// and onPostExecute turn it back on.
				v.setEnabled(false);
				// Every id must be non-zero, which happens only once a suggestion has been
				// selected.
				if (country != null && region != null && city != null &&
						city.id != 0 && region.id != 0 && country.id != 0){
					final Location location = new Location(country, region , city);
					locationView.setText(location.toString());

					new LPAsyncTask<Void, Void, LPResponse>(context) {
						@Override
						protected  LPResponse doInBackground(Void... args) {
							LPResponse result = new LPResponse(-1, getResources().getString(R.string.err_unknown), "");
							// Resets the cookie manager's session fields, so the new user is not
							// tied to any earlier session.
							LPCookieManager.getInstance().prevSession = null;
							LPCookieManager.getInstance().currSession = null;
							LPCookieManager.getInstance().lastSessionUpdate = 0;

							double lo = 0;
							double la = 0;

							if (LPApplication.getInstance().getGeoLocation().getLastKnownLocation() != null) {
								lo = LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLongitude();
							}

							if (LPApplication.getInstance().getGeoLocation().getLastKnownLocation() != null) {
								la = LPApplication.getInstance().getGeoLocation().getLastKnownLocation().getLatitude();
							}

							// The default error result is replaced by the create call. Sex is
							// passed as "1" for both of the two sex arguments.
							result = LPApplication.getInstance().getAccountService().createNewUser(login, password,nick,
									birthday,String.valueOf(1), String.valueOf(1),country,region,city,
									false, String.valueOf(userPurpose),
									LPApplication.getInstance().getGeoLocation().getLastX(), LPApplication.getInstance().getGeoLocation().getLastY(),
									captchaToken, enteredCode, userOrientation
							);

							// After a successful create on non-social sign-in, the auth result
							// replaces the create result, so the outcome shown is that of the
							// login. In any other case the local profile and user are initialised
							// instead.
							if (result.ok && !isSocialAuth){
								result = LPApplication.getInstance().getAccountService().authUser(login, password, true, false, false, null, null);
							}
							else{
								ProfileManager.initProfileStructure();
								LPApplication.getInstance().getAccountService().initUser();
							}


							return result;
						}

						@Override
						protected void onPostExecute(final LPResponse result) {
							super.onPostExecute(result);
							if (result.ok){
								// Analytics run only for a user with a positive uid, and any
								// exception is swallowed so that navigation below still happens.
								try {
									if (LPApplication.getInstance().getAccountService().getUser().uid > 0) {
										LPApplication.getInstance().setUserDataForAnalytics();
										Map<String, Object> eventValue = new HashMap<String, Object>();
										eventValue.put("af_registration_method", (isSocialAuth) ? socialNetworkName : "LP");

										//данные для аналитики
										eventValue.put("af_param_1", LPApplication.currentLocale.toString());
										// With sex "1", this reports "male", and the third event
										// below is "registration_male".
										eventValue.put("af_param_2", (Integer.valueOf(sex) == 1) ?  "male" : "female");
										eventValue.put("af_param_3", Build.BRAND);
										eventValue.put("af_param_4", Build.DEVICE);
										eventValue.put("af_param_5", android.os.Build.VERSION.RELEASE);
										eventValue.put("af_param_6", android.os.Build.FINGERPRINT);

										// With isSocialAuth false, the event name is
										// "Registration_LP".
										AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "Registration_" + ((isSocialAuth) ? socialNetworkName : "LP"), eventValue);
										AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "registration_all", null);
										AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "registration_" + ((Integer.valueOf(sex) == 1) ?  "male" : "female"), null);

										LPApplication.sendFireBaseEvent("registration_send", null);

									}
								} catch (Exception exc) {}

								LPApplication.justRegistered = true;

								// Stores the login and password in Settings for later use.
								Settings.setLastUserLogin(login);
								Settings.setLastUserLogin2(password);

								LPApplication.getInstance().setApplicationStatus(2);
								Intent intent = LPApplication.getInstance().getUserHomeIntent();
								startActivity(intent);

								// Result 1 tells the caller that registration finished; this
								// screen then closes.
								setResult(1);
								finish();
							}
							else{
								v.setEnabled(true);
								// Checks run in order and the first match wins. For example, errno
								// 5 with text containing both "name" and "password" shows only the
								// name message. Any unmatched error shows strErr.
								if (result.errno == 3 && result.strServerResponse.indexOf("byear") != -1){
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), Toast.LENGTH_SHORT);
								}
								else if (result.errno == 3 && result.strServerResponse.indexOf("iphonecrc") != -1){
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), Toast.LENGTH_SHORT);
								}
								else if (result.errno == 5 && result.strServerResponse.indexOf("name") != -1){
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), Toast.LENGTH_SHORT);
								}
								else if (result.errno == 5 && result.strServerResponse.indexOf("password") != -1){
									LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), Toast.LENGTH_SHORT);
								}
								else{
									LPApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_SHORT);
								}

								// Logged once for every failed attempt, whatever the cause.
								LPApplication.sendFireBaseEvent("registration_try", null);
							}
							v.setEnabled(true);
						}
					}.executeInThreadPool();
				}
				else{
					// Reached when no suggestion has been chosen; the button is re-enabled so the
					// user can retry.
					LPApplication.getInstance().showToast(getString(R.string.err_registration_location_not_specified), Toast.LENGTH_SHORT);
					v.setEnabled(true);
				}

			}
		};

		findViewById(R.id.login_enter_location_btn_ok).setOnClickListener(btnHandler);

		// The 100 ms delay gives the layout time to settle before the field takes focus and the
		// keyboard opens.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locationView.requestFocus();
				LPApplication.getInstance().showSoftKeyboard(context, 1, 0);
			}
		}, 100);
	}
}
