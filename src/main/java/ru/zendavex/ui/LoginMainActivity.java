/*
 * Runs the login screen: it refills the saved login fields, checks them and submits them to the
 * account service off the main thread. On a successful result it records analytics, tries to move
 * a stored renewable subscription to the signed-in user, opens the splash screen and finishes.
 * When the server answers with errno 16 it opens a full-screen captcha popup. The credentials,
 * captcha token and captcha URL sit in fields shared by send, showCaptchaPopup and the popup's
 * callbacks, so a captcha resubmission reuses the values from the last send. Keyboard height
 * reports are filtered and then stored application-wide.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.chance.dating.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.LPResponse;
import ru.zendavex.utill.LPAsyncTask;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.Settings;
import ru.zendavex.utill.SoftKeyboardUtil;

public class LoginMainActivity extends BaseActivity implements SoftKeyboardUtil.OnSoftKeyBoardHideListener{

	private static final String TAG = "LoginMainActivity";
	private Button loginBtn;
	private View.OnClickListener sendListener;
    /**
     * Guards showCaptchaPopup against stacking popups. It is set true right after show and reset
     * only by the popup's dismiss listener.
     */
    private boolean isCaptchaIsShowingNow = false;
    private String userLogin;
    private String userPassword;
	/**
	 * Captcha token from the last errno 16 response. send passes it to authUser, so after a
	 * captcha has been shown, a plain retry from the login button still carries it.
	 */
	private String captchaToken;
    private String captchaURL;
    /**
     * Refresh handler for the captcha image. It is assigned inside the popup's configuration
     * callback and read later by async callbacks, so it holds whatever listener was built most
     * recently.
     */
    private View.OnClickListener updateCaptcha;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		// Defaults the result to cancelled. Only the success path in send switches it to RESULT_OK
		// before finishing.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_login);

        // Registers this activity for keyboard visibility callbacks, which land in
        // onSoftKeyBoardVisibilityChanged.
        SoftKeyboardUtil.observeSoftKeyBoard(this, this);

        EditText etLogin = (EditText) findViewById(R.id.user_login);
        EditText etPassword = (EditText) findViewById(R.id.user_password);
        etLogin.setText(Settings.getLastUserLogin());
        etLogin.setSelection(etLogin.length());
        etPassword.setText(Settings.getLastUserLogin2());

        // The login button and the keyboard's Done action both end in send(), so both paths share
        // the same validation.
        sendListener = view -> { send(); };
		etPassword.setOnEditorActionListener((view, id, keyEvent) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                send();
            }
            // Returning false lets the default editor action handling run as well, even after
            // send() was triggered.
            return false;
        });
		loginBtn = findViewById(R.id.login_auth_btn_ok);
		loginBtn.setOnClickListener(sendListener);

        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
    }

	/**
	 * Reads both fields, validates them and runs authUser in the background. The outcome then
	 * either navigates away, shows the error, or opens the captcha popup for errno 16.
	 */
	private void send() {
		EditText etLogin = findViewById(R.id.user_login);
		EditText etPassword = findViewById(R.id.user_password);		
		// Values are trimmed, so input made only of spaces becomes empty and is rejected below.
		userLogin = etLogin.getText().toString().trim();
		userPassword = etPassword.getText().toString().trim();
		// The login is saved before validation, so onCreate refills the field even when this
		// attempt fails.
		Settings.setLastUserLogin(userLogin);
		Settings.setLastUserLogin2(userPassword);
		// getText().toString() does not return null, so in practice only the length checks can
		// reject input here.
		if (userLogin == null || userLogin.length() == 0 || userPassword == null || userPassword.length() == 0) {
			Toast.makeText(LPApplication.getInstance(), R.string.err_username_password_null, Toast.LENGTH_LONG).show();
			return;
		}
		
		LPApplication.hideSoftKeyboard(this, 0);
		
		new LPAsyncTask<String, Void, LPResponse>(this) {
			@Override
			protected LPResponse doInBackground(String... params) {
				// Clears local data before every attempt, including attempts that end in an error.
				LPApplication.clearDBandMaps();
				if (params[0] != null && params[1] != null) {
					try {
						// The three false flags and the null captcha code are passed unchanged.
						// captchaToken is whatever the last captcha response left, or null if no
						// captcha was shown.
						return LPApplication.getInstance().getAccountService().authUser(params[0], params[1], false, false, false, captchaToken, null);
					} catch (Exception e) {
						Log.e(TAG, "", e);
						LPApplication.sendFireBaseEvent("start_login_error_login_password", null);
						return new LPResponse(-1, getString(R.string.err_username_password_null), null);
					}
				} else {
					LPApplication.sendFireBaseEvent("start_login_error_login_password", null);
					return new LPResponse(-1, getString(R.string.err_username_password_null), null);
				}
			}

			@Override
			protected void onPostExecute(LPResponse result) {
				super.onPostExecute(result);

				// errno 4 is handled exactly like ok, so it also navigates to the splash screen
				// and finishes.
				if (result.ok || result.errno == 4) {
                    LPApplication.getInstance().setUserDataForAnalytics();
                    Settings.setMasterIsPassed();
					Intent i = LPApplication.getInstance().getSplashIntent();
					startActivity(i);
					setResult(RESULT_OK);


					// Tries to move a stored renewable subscription to this account. The analytics
					// event records whether it was restored, failed, or not found.
					if (LPApplication.getInstance().renewableSubscription != null) {
						LPResponse resultRestore = LPApplication.getInstance().getAccountService().moveSubsToAnotherUser(LPApplication.getInstance().renewableSubscription.getSku(), LPApplication.getInstance().renewableSubscription.getPurchaseToken());
						// errno 15 is not treated as a failure. It falls through to the success
						// event, along with ok.
						if (!resultRestore.ok && resultRestore.errno != 15) {
							// When the move fails, the same SKU and purchase token are sent to
							// approveService under "elite" before the error event is logged.
							LPApplication.getInstance().getAccountService().approveService("elite", LPApplication.getInstance().renewableSubscription.getSku(), LPApplication.getInstance().renewableSubscription.getPurchaseToken(), null);
							Bundle params = new Bundle();
							params.putString("paysource", "Automatic_subscription_renewal");
							params.putInt("code_error", resultRestore.errno);
							params.putString("description_error", (String) resultRestore.strErr);
							LPApplication.sendFireBaseEvent("subscription_restore_error", params);
							Log.d("TEST", "renewableSubscription subscription_restore_error - " + params.toString());
						} else {
							Bundle params = new Bundle();
							params.putString("paysource", "Automatic_subscription_renewal");
							params.putString("product", LPApplication.getInstance().renewableSubscription.getSku());
							LPApplication.sendFireBaseEvent("subscription_restore_success", params);
							Log.d("TEST", "renewableSubscription subscription_restore_success - " + params.toString());
						}
					} else {
						Bundle params = new Bundle();
						params.putString("paysource", "Automatic_subscription_renewal");
						LPApplication.sendFireBaseEvent("subscription_restore_not_found", params);
						Log.d("TEST", "renewableSubscription subscription_restore_not_found - " + params.toString());
					}

                    Bundle params = new Bundle();
                    // The login errno is logged under the key "deviceid_other_error", so a success
                    // reached through errno 4 can be told apart from a plain ok (errno as
                    // returned).
                    params.putInt("deviceid_other_error", result.errno);
                    LPApplication.sendFireBaseEvent("login_success", params);
					Handler handler = new Handler();
					// This runnable fires 5000 ms later, after finish() has already run, and sends
					// the "elite_trial" payment request tagged origin promotrial and event
					// purchase.
					handler.postDelayed(new Runnable() {
						public void run() {
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("origin", "promotrial"));
							params.add(new BasicNameValuePair("event", "purchase"));
							LPApplication.getInstance().getAccountService().makePaymentServiceRequest(null, "elite_trial", params);
						}
					}, 5000);
					finish();
				} else {
                    Bundle params = new Bundle();
                    params.putInt("deviceid_other_error", result.errno);
                    LPApplication.sendFireBaseEvent("start_login_error_other", params);
                    // The server's error text is shown as a long toast. For errno 16 this toast
                    // appears together with the captcha popup opened below.
                    LPApplication.getInstance().showToast(result.strErr.toString(),  Toast.LENGTH_LONG);
                }

                // errno 16 asks for a captcha. The payload sits under "detail" when present,
                // otherwise it is the top-level object. If the JSON fails to parse, jsonObject
                // stays null and no popup opens.
                if (result.errno == 16) {
                    JSONObject jsonObject = null;
                    try {
                        JSONObject jsonResponse = new JSONObject(result.strServerResponse);
                        if (jsonResponse.has("detail")) {
                            jsonObject = jsonResponse.getJSONObject("detail");
                        } else{
                            jsonObject = jsonResponse;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (jsonObject != null) {
                        // optString yields "" for missing keys, so the popup can open with an
                        // empty URL or token.
                        String captchaPicLocal = jsonObject.optString("cappic");
                        String captchaTokenLocal = jsonObject.optString("capserv");
                        showCaptchaPopup(captchaPicLocal, captchaTokenLocal);
                    }
                }
			}
		}.executeInThreadPool(userLogin, userPassword);

	}

    /**
     * Always stores the new token and URL. If a popup is already showing, it only updates these
     * fields and builds nothing else.
     */
    public void showCaptchaPopup(String captchaURLIn, String captchaTokenIn){
        captchaToken = captchaTokenIn;
        captchaURL = captchaURLIn;
        Log.v("TEST", "showCaptchaPopup:" + captchaURLIn + " captchaTokenIn:" + captchaToken);

        if (!isCaptchaIsShowingNow){
            // Orientation is locked to portrait while the popup is up, and the dismiss listener
            // restores full-sensor rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            LPPopupWindow captchaPopup = LPApplication.showFullScreenPopup(
                    this,
                    R.id.captcha_layout,
                    R.layout.popup_captcha,
                    null,
                    new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            isCaptchaIsShowingNow = false;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    });
			captchaPopup.setAnimStyle(android.R.style.Animation);
            // All widget binding and the first captcha load happen in this callback, so the
            // popup's controls are wired only when LPPopupWindow invokes it.
            captchaPopup.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                @Override
                public void onConfigurationChanged() {
                    captchaPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    View popupView = captchaPopup.getContentView();

                    EditText captchaCode = (EditText) popupView.findViewById(R.id.activity_captcha_code);
                    Button btnSendCaptchaCode = (Button) popupView.findViewById(R.id.activity_captcha_btn_ok);
                    ImageView captchaContainer = (ImageView) popupView.findViewById(R.id.activity_captcha_picture);

                    ImageView btnBack = (ImageView) popupView.findViewById(R.id.btn_back);
                    btnBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            captchaPopup.dismiss(true);
                        }
                    });

                    btnSendCaptchaCode.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty code shows a toast and stops here. Any non-empty code is
                            // sent as it is.
                            final String code = captchaCode.getText().toString().trim();
                            if (code.length() == 0) {
                                LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
                                return;
                            }

                            // A watcher is added on each non-empty submit. Afterwards the button
                            // is enabled and fully opaque only while the field holds exactly four
                            // characters, for example "ab3d", and is dimmed to 0.5 otherwise.
                            captchaCode.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if (s.length() == 4){
                                        btnSendCaptchaCode.setEnabled(true);
                                        btnSendCaptchaCode.setAlpha(1f);
                                    }else{
                                        btnSendCaptchaCode.setEnabled(false);
                                        btnSendCaptchaCode.setAlpha(0.5f);
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                }
                            });

                            new LPAsyncTask<Object, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(Object... params) {
                                    // Resends the saved credentials with the current token and the
                                    // typed code.
                                    return LPApplication.getInstance().getAccountService().authUser(userLogin, userPassword, false, false, false, captchaToken, code);
                                }

                                @Override
                                protected void onPostExecute(LPResponse result) {
                                    super.onPostExecute(result);
                                    // errno 16 means a new captcha is needed. Fresh "detail"
                                    // values replace the URL and token; if detail is absent, the
                                    // old ones are reused for the reload.
                                    if (result.errno == 16) {
                                        JSONObject jsDetail = result.jsResponse.optJSONObject("detail");
                                        if (jsDetail != null) {
                                            captchaURL = jsDetail.optString("cappic");
                                            captchaToken = jsDetail.optString("capserv");
                                        }
                                        loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
                                    } else {
										// Any other result, including success, only dismisses the
										// popup. It does not navigate to the splash screen or
										// finish the activity.
										captchaPopup.dismiss();
									}
                                }
                            }.executeInThreadPool();
                        }
                    });

                    updateCaptcha = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LPAsyncTask<Object, Void, LPResponse>(null) {
                                @Override
                                protected LPResponse doInBackground(Object... params) {
                                    // Calls authUser with no token or code to obtain a fresh
                                    // captcha. It is handled like a submit: errno 16 reloads the
                                    // image, and anything else dismisses the popup.
                                    return LPApplication.getInstance().getAccountService().authUser(userLogin, userPassword, false, false, false, null, null);
                                }

                                @Override
                                protected void onPostExecute(LPResponse result) {
                                    super.onPostExecute(result);
                                    if (result.errno == 16) {
                                        JSONObject jsDetail = result.jsResponse.optJSONObject("detail");
                                        if (jsDetail != null) {
                                            captchaURL = jsDetail.optString("cappic");
                                            captchaToken = jsDetail.optString("capserv");
                                        }
                                        loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
                                    } else {
										captchaPopup.dismiss();
									}
                                }
                            }.executeInThreadPool();
                        }
                    };

                    // Loads the first image with the URL stored by showCaptchaPopup.
                    loadCaptcha(captchaPopup, captchaContainer, captchaURL, updateCaptcha);
                }
            });

            captchaPopup.show();
            isCaptchaIsShowingNow = true;
        }
    }

    /**
     * The captchaURL parameter shadows the field of the same name, so callers decide which URL to
     * load. The work is posted to the main looper, so callers on any thread reach the views
     * safely.
     */
    private void loadCaptcha(LPPopupWindow captchaPopup, ImageView captchaContainer, String captchaURL, View.OnClickListener onRefreshClick){
        ProgressBar captchaImageLoaderProgress = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
        EditText captchaCode = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
        Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Load captcha code
                captchaImageLoaderProgress.setVisibility(View.VISIBLE);
                // While loading, the image is hidden and the input is disabled and cleared, so a
                // stale code cannot be submitted against a new image.
                captchaContainer.setVisibility(View.INVISIBLE);
                captchaCode.setEnabled(false);
                btnSendCaptchaCode.setEnabled(false);
                btnSendCaptchaCode.setAlpha(0.5f);
                captchaCode.setText("");
                LPApplication.showSoftKeyboard(
                        LoginMainActivity.this,
                        2,
                        2);
                Glide.with(getBaseContext())
                        .asBitmap()
                        .load(captchaURL)
                        .listener(new RequestListener<Bitmap>() {
                            // A failed image load dismisses the whole popup rather than offering a
                            // retry.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // Ошибка
                                captchaPopup.dismiss();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide deliver the bitmap to the target
                                // below.
                                return false;
                            }
                        })
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                captchaContainer.setImageBitmap(resource);
                                // The loaded image becomes the refresh control: tapping it runs
                                // onRefreshClick.
                                captchaContainer.setOnClickListener(onRefreshClick);
                                captchaImageLoaderProgress.setVisibility(View.INVISIBLE);
                                captchaContainer.setVisibility(View.VISIBLE);
                                captchaCode.setEnabled(true);
                                // The button is enabled again but its alpha is left at 0.5 here.
                                // Only the text watcher restores it to full opacity.
                                btnSendCaptchaCode.setEnabled(true);
                                LPApplication.showSoftKeyboard(
                                        LoginMainActivity.this,
                                        2,
                                        2);
                            }
                        });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSoftKeyBoardVisibilityChanged(boolean visible, int height) {
        // A new height is stored only if it differs from the current one and is above one fifth of
        // the screen height. On a 2000 px screen the threshold is 400, so 350 is ignored and 800
        // is stored.
        if (LPApplication.getInstance().getCurrentKeyboardHeight() != height) {

            if (height > (getResources().getDisplayMetrics().heightPixels / 5)){
                LPApplication.getInstance().setCurrentKeyboardHeight(height);
            }
        }
    }
}
