/*
 * Collects the nickname and age for one registration step, shows one of two form variants chosen
 * by the "m_purp" extra, and passes nick, birthday and that value on to CreateUserMasterActivity2.
 * Age limits and the nickname's minimum and maximum length come from the "main" profile block when
 * that lookup works, with the field defaults otherwise. A shared text watcher re-runs
 * checkCreateIsEnabled on every edit to gate the next button. A result of 1 from the started child
 * is passed back up so this step closes too. showCaptchaPopup builds a full-screen popup that
 * loads a captcha image with Glide and hands control back through a caller-supplied retry
 * listener.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.chance.dating.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileAttrString;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.LPPopupWindow;
import ru.zendavex.utill.ValidationHelper;

public class CreateUserMasterActivity3 extends BaseActivity {

    private static final String TAG = "CreateUserMasterActivity3";
    /**
     * Request code for the CreateUserMasterActivity2 launch; onActivityResult reacts only to
     * results carrying it.
     */
    private final static int CHILD = 1;

    // 2 selects the "romantic" variant of the form
    private int currentTypeSelected = 2;
    /**
     * Built by the create listener as day/month/year from the chosen age, and sent to the next
     * step as the "birthday" extra.
     */
    private String userBirthday;
    /**
     * Defaults for the age range, replaced from the "age" attribute when the profile lookup
     * succeeds. The seek bar counts from 0, so its progress is read as an offset from minAgeValue
     * everywhere below.
     */
    private int minAgeValue = 18;
    private int maxAgeValue = 80;
    /**
     * Smallest nickname length that enables the next button; overwritten from the "name"
     * attribute's min.
     */
    private int minNameLength = 1;
    private String captchaToken;

    private TextView seekValue;
    private AppCompatSeekBar seekBar;

    private TextInputLayout userNickLayout;
    private TextInputEditText userNickTv;
    private TextInputEditText userLoginTv;
    private TextInputEditText userPasswordTv;

    private Button createButton;
    private OnClickListener createListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LPApplication.sendFireBaseEvent("scr_reg_2_show", null);
        LPApplication.sendGoogleAnalyticsScreenView("signup");

        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);

        setContentView(R.layout.activity_create_account_master_3);

        // Stays canceled unless a child step later reports 1 through onActivityResult.
        setResult(Activity.RESULT_CANCELED);

        Bundle bundle = getIntent().getExtras();
        // getExtras must not be null here, since it is read without a check. The value replaces
        // the field default and decides the form variant, the tint and what is forwarded.
        currentTypeSelected = bundle.getInt("m_purp");

        seekBar = (AppCompatSeekBar) findViewById(R.id.view_user_profile_seek_bar);

        // Any failure in the lookup or casts, such as a missing block, a missing attribute or the
        // wrong type, is printed and leaves the defaults of 18 and 80. A max of 0 or less counts
        // as unset, so only the lower bound is taken then.
        try {
            ProfileAttrInt attrAge = (ProfileAttrInt) ((ProfileBlock) ProfileManager.getBlocks().get("main")).getElements().get("age");
            minAgeValue = ((ProfileAttrInt) attrAge).min;
            if (((ProfileAttrInt) attrAge).max > 0)
                maxAgeValue = ((ProfileAttrInt) attrAge).max;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bar's range is max minus min, so 18 to 80 gives 0..62. Progress is then reset to 0,
        // so the thumb starts at the minimum age and matches the label set below.
        seekBar.setProgress(minAgeValue);
        seekBar.setMax(maxAgeValue - minAgeValue);
        seekBar.setProgress(0);
        int color;
        // The tint depends only on whether the variant is 2; every other value uses the second
        // colour.
        if (currentTypeSelected == 2) {
            color = 0xFF49A4FF;
        } else {
            color = 0xFFE44363;
        }
        seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        // getThumb is only called on Jelly Bean and later; older versions keep the default thumb
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        seekValue = (TextView) findViewById(R.id.age_value);
        seekValue.setText(String.valueOf(minAgeValue));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LPApplication.sendFireBaseEvent("deviceid_age", null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LPApplication.hideSoftKeyboard(CreateUserMasterActivity3.this, 0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the offset back to years: progress 7 with a minimum of 18 shows 25.
                int pro = progress + minAgeValue;
                seekValue.setText(String.valueOf(pro));
            }
        });

        // Both variants expose the same four fields under different ids. The rest of the class
        // works only through the four references bound here.
        if (currentTypeSelected == 2) {
            findViewById(R.id.romantic_container).setVisibility(View.VISIBLE);
            userNickLayout = (TextInputLayout) findViewById(R.id.user_name_romantic_layout);
            userNickTv = (TextInputEditText) findViewById(R.id.user_name_romantic);
            userLoginTv = (TextInputEditText) findViewById(R.id.user_login_romantic);
            userPasswordTv = (TextInputEditText) findViewById(R.id.user_password_romantic);
        } else {
            findViewById(R.id.hunter_container).setVisibility(View.VISIBLE);
            userNickLayout = (TextInputLayout) findViewById(R.id.user_name_hunter_layout);
            userNickTv = (TextInputEditText) findViewById(R.id.user_name_hunter);
            userLoginTv = (TextInputEditText) findViewById(R.id.user_login_hunter);
            userPasswordTv = (TextInputEditText) findViewById(R.id.user_password_hunter);
        }

        // Same lookup pattern as for age: on any exception minNameLength stays 1 and no length
        // filter is added. A positive max caps typing through an InputFilter, not through
        // validation.
        try {
            ProfileAttrString attrName = (ProfileAttrString) ((ProfileBlock) ProfileManager.getBlocks().get("main")).getElements().get("name");
            minNameLength = ((ProfileAttrString) attrName).min;
            if (attrName.max > 0)
                userNickTv.setFilters(new InputFilter[]{new InputFilter.LengthFilter(attrName.max)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        createListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first to block double taps. It is re-enabled on the empty-nick path, or
                // 500 ms after the next step is launched.
                createButton.setEnabled(false);

                LPApplication.sendFireBaseEvent("deviceid_reg_2_next", null);

                String userLogin = userLoginTv.getText().toString().trim();
                String userNick = userNickTv.getText().toString().trim();
                String userPassword = userPasswordTv.getText().toString().trim();

                // Same offset arithmetic as the seek label.
                int age = seekBar.getProgress() + minAgeValue;

                // The birthday is today's UTC date moved back by age years, so the day and month
                // stay the same and only the year changes.
                Calendar userBirthdayDate = Calendar.getInstance(java.util.TimeZone.getTimeZone("Etc/UTC"));
                userBirthdayDate.add(Calendar.YEAR, -age);
                int y = userBirthdayDate.get(Calendar.YEAR);
                int m = userBirthdayDate.get(Calendar.MONTH);
                int d = userBirthdayDate.get(Calendar.DAY_OF_MONTH);

                // MONTH is zero-based, hence the +1, and nothing is zero-padded: day 5 in month
                // index 2 gives "5/3/" followed by the year.
                userBirthday = d + "/" + (m + 1) + "/" + y;

                LPApplication.sendFireBaseEvent("deviceid_name", null);

                // trim() turns a name made only of spaces into an empty string. That case is
                // rejected here with a toast and the button comes back at once.
                if (userNick == null || userNick.length() == 0) {
                    LPApplication.getInstance().showToast(getString(R.string.err_registration_name_not_specified), Toast.LENGTH_LONG);
                    createButton.setEnabled(true);
                    return;
                }

                Intent intent = new Intent(CreateUserMasterActivity3.this, CreateUserMasterActivity2.class);
                intent.putExtra("m_purp", currentTypeSelected);
                intent.putExtra("nick", userNick);
                intent.putExtra("birthday", userBirthday);
                // Started for a result so that a 1 from the next step can close this one as well.
                startActivityForResult(intent, CHILD);
                // The Handler is bound to the main thread that runs this click. It restores the
                // button after 500 ms whether or not the user has come back.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createButton.setEnabled(true);
                        createButton.setAlpha(1f);
                    }
                }, 500);
            }
        };

        // The watcher is attached to all three fields, but checkCreateIsEnabled inspects only the
        // nickname. Edits to login or password just re-run the same check.
        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                checkCreateIsEnabled();
            }
        };

        userNickTv.addTextChangedListener(watcher);
        userLoginTv.addTextChangedListener(watcher);
        userPasswordTv.addTextChangedListener(watcher);

        // The keyboard is hidden both when the bar gains focus and when a drag starts, so either
        // path clears it.
        seekBar.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    LPApplication.hideSoftKeyboard(CreateUserMasterActivity3.this, 0);
            }
        });

        findViewById(R.id.main_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LPApplication.hideSoftKeyboard(CreateUserMasterActivity3.this, 0);
            }
        });

        // The button keeps its layout state until the first edit calls checkCreateIsEnabled.
        createButton = (Button) findViewById(R.id.go_step4_btn);
        createButton.setOnClickListener(createListener);
    }

    /**
     * The error is cleared on each call and set again only for invalid characters. A nickname that
     * is merely too short disables the button with no message: with minNameLength 2, one valid
     * letter leaves the button at alpha 0.5 and shows no error.
     */
    private void checkCreateIsEnabled() {
        userNickLayout.setError(null);

        if (
                userNickTv.length() >= minNameLength &&
                        ValidationHelper.isValidName(userNickTv.getText().toString())
        ) {
            createButton.setEnabled(true);
            createButton.setAlpha(1f);
        } else {
            createButton.setEnabled(false);
            createButton.setAlpha(0.5f);
            if (!ValidationHelper.isValidName(userNickTv.getText().toString())) {
                userNickLayout.setError(getString(R.string.str_invalid_symbols));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 1 from the child counts; RESULT_OK (-1) or a cancel leave this step open for
        // editing.
        if (requestCode == CHILD && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reverse slide pair mirrors the pair set in onCreate.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Holds the last captcha code submitted from the popup; the send handler writes it.
     */
    private  String enteredCode;

    /**
     * All popup work goes through runOnUiThread, which posts it when the caller is on another
     * thread. retryListener is invoked with a null view both when a code is sent and when the
     * loaded image is tapped, and the popup is dismissed right after each time.
     */
    public void showCaptchaPopup(final String captchaURLIn, final OnClickListener retryListener) {
        runOnUiThread(new Runnable() {
            // Copied into the runnable for loadCaptcha. updateCaptcha is filled in once the popup
            // views are wired.
            String captchaURL = captchaURLIn;
            View.OnClickListener updateCaptcha = null;

            @Override
            public void run() {
                // Dismissal needs no extra work here; the listener body is empty.
                PopupWindow.OnDismissListener dl = new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                };
                final LPPopupWindow window = LPApplication.showFullScreenPopup(
                        CreateUserMasterActivity3.this,
                        R.id.captcha_layout,
                        R.layout.popup_captcha,
                        null,
                        dl
                );
                window.setAnimStyle(android.R.style.Animation);

                // View lookup, handler wiring and the image load all live in this callback. They
                // are redone each time it fires, including a fresh captcha download.
                window.addOnConfigurationChangedListener(new LPPopupWindow.onConfigurationChanged() {
                    @Override
                    public void onConfigurationChanged() {
                        // do actions on configuration changed
                        View contentView = window.getContentView();
                        final EditText captchaCode = (EditText) contentView.findViewById(R.id.activity_captcha_code);
                        final Button btnSendCaptchaCode = (Button) contentView.findViewById(R.id.activity_captcha_btn_ok);
                        final ImageView captchaImage = (ImageView) contentView.findViewById(R.id.activity_captcha_picture);

                        btnSendCaptchaCode.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String code = captchaCode.getText().toString().trim();
                                // An empty code is refused with a toast and the popup stays open.
                                // Otherwise the code is stored, retryListener runs and the popup
                                // closes.
                                if (code.length() == 0) {
                                    LPApplication.getInstance().showToast(R.string.err_missed_code, Toast.LENGTH_LONG);
                                    return;
                                }
                                enteredCode = code;
                                retryListener.onClick(null);
                                window.dismiss();
                            }
                        });

                        captchaCode.addTextChangedListener(new TextWatcher() {
                                                               @Override
                                                               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                                               }

                                                               @Override
                                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                                   // The send button is enabled only at exactly four
                                                                   // characters; 3 or 5 leave it disabled.
                                                                   if (s.length() == 4) {
                                                                       btnSendCaptchaCode.setEnabled(true);
                                                                       btnSendCaptchaCode.setAlpha(1f);
                                                                   } else {
                                                                       btnSendCaptchaCode.setEnabled(false);
                                                                       btnSendCaptchaCode.setAlpha(0.5f);
                                                                   }
                                                               }

                                                               @Override
                                                               public void afterTextChanged(Editable s) {
                                                               }
                                                           }
                        );

                        // Tapping the image takes the retry path without storing a code, and
                        // closes this popup.
                        updateCaptcha = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                retryListener.onClick(null);
                                window.dismiss();
                            }
                        };
                        loadCaptcha(window, captchaImage, captchaURL, updateCaptcha);
                    }
                });

                window.show();
            }

            // All view changes are posted to the main looper. The popup first shows the loader,
            // hides the image, and locks and clears the input; Glide then fetches captchaURL as a
            // bitmap.
            private void loadCaptcha(final LPPopupWindow captchaPopup, final ImageView image, final String captchaURL, final View.OnClickListener updateCaptcha) {
                final ProgressBar captchaLoader = (ProgressBar) captchaPopup.getContentView().findViewById(R.id.captcha_image_loader_progress);
                final EditText captchaCode = (EditText) captchaPopup.getContentView().findViewById(R.id.activity_captcha_code);
                final Button btnSendCaptchaCode = (Button) captchaPopup.getContentView().findViewById(R.id.activity_captcha_btn_ok);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        captchaLoader.setVisibility(View.VISIBLE);
                        image.setVisibility(View.INVISIBLE);
                        captchaCode.setEnabled(false);
                        btnSendCaptchaCode.setEnabled(false);
                        btnSendCaptchaCode.setAlpha(0.5f);
                        captchaCode.setText("");
                        LPApplication.showSoftKeyboard(CreateUserMasterActivity3.this, InputMethodManager.SHOW_FORCED, 2);
                        Glide
                            .with(CreateUserMasterActivity3.this.getBaseContext())
                            .asBitmap()
                            .load(captchaURL)
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // A failed load closes the popup; returning false keeps
                                    // Glide's normal failure handling.
                                    captchaPopup.dismiss();
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false lets the bitmap reach the target below.
                                    return false;
                                }
                            })
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap loadedImage, @Nullable Transition<? super Bitmap> transition) {
                                    // The image becomes tappable only after a successful load. The
                                    // send button is enabled while the field is still empty after
                                    // the clear; the click handler's empty check still rejects a
                                    // blank code until the watcher runs again.
                                    image.setImageBitmap(loadedImage);
                                    image.setOnClickListener(updateCaptcha);
                                    captchaLoader.setVisibility(View.INVISIBLE);
                                    image.setVisibility(View.VISIBLE);
                                    captchaCode.setEnabled(true);
                                    btnSendCaptchaCode.setEnabled(true);
                                    LPApplication.showSoftKeyboard(CreateUserMasterActivity3.this, InputMethodManager.SHOW_FORCED, 2);
                                }
                            });
                    }
                });
            }
        });
    }

}
