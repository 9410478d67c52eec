/*
 * Runs the first sign-up step, where the user picks one of two goals with a pair of toggle buttons
 * that behave as a mutually exclusive choice. Each toggle's listener unchecks the other toggle,
 * restyles itself, logs an analytics event and stores its goal value in currentTypeSelected, which
 * also decides whether the next button is enabled. The next button passes that value to the
 * following step as the EXP_M_PURP extra. A result of 1 coming back from that step is forwarded to
 * this screen's caller before the screen closes.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import androidx.core.graphics.drawable.DrawableCompat;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;

public class CreateUserMasterActivity1 extends BaseActivity {

    /**
     * Request code for the next step, matched in onActivityResult.
     */
    private static final int CHILD = 1;
    /**
     * Goal values sent as EXP_M_PURP. Both must stay non-zero, because 0 in currentTypeSelected
     * means no goal is selected and keeps the next button disabled.
     */
    public static final int TYPE_HUNTER_VALUE = 4096;
    public static final int TYPE_ROMANTIC_VALUE = 1 << 1;
    private final Activity mContext = this;
    private Button createButton;
    private ToggleButton hunterToggle;
    private ToggleButton romanticToggle;
    /**
     * Set while one listener unchecks the other toggle, so the nested callback does not try to
     * uncheck back.
     */
    private boolean inSwitchState;
    /**
     * Starts at 0 and holds the goal value of whichever toggle was checked last.
     */
    private int currentTypeSelected;
    private Activity mActivity;
    private View.OnClickListener createListener;
    private static final String TAG = CreateUserMasterActivity1.class.getSimpleName();

    public final static String SOCIAL_AUTH = "social_auth";
    public final static String SOCIAL_NAME = "social_name";
    public final static String EXP_BIRTHDAY = "birthday";
    public final static String EXP_SOCIAL_ID = "social_id";
    public final static String EXP_PASSWORD = "pwd";
    public final static String EXP_NICK = "nick";
    public final static String EXP_LOGIN = "login";
    public final static String EXP_GENDER = "sex";
    public final static String EXP_SEX_PREF = "sexpref";
    public final static String EXP_PHOTO_URL = "photourl";
    public final static String EXP_M_PURP = "m_purp";

    public final static int SEARCH_SEX_IGNORE = 0;
    public final static int SEARCH_SEX_MALE = 1;
    public final static int SEARCH_SEX_FEMALE = 2;
    public final static int SEARCH_SEX_BOTH = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LPApplication.sendFireBaseEvent("scr_reg_1_show", null);
        LPApplication.sendGoogleAnalyticsScreenView("signup");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_create_account_master_1);

        LPApplication.getInstance().getGeoLocation().startLocationUpdates();
        mActivity = this;
        // Default result is 0, so the caller sees 0 unless the next step returns 1.
        setResult(0);

        createListener =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LPApplication.sendFireBaseEvent("deviceid_reg_1_next", null);
                        // Disabled so repeated taps do not launch several copies of the next step.
                        // It is enabled again 500 ms later.
                        createButton.setEnabled(false);
                        Intent i = new Intent(CreateUserMasterActivity1.this, CreateUserMasterActivity3.class);
                        i.putExtra(EXP_M_PURP, currentTypeSelected);
                        startActivityForResult(i, CHILD);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                createButton.setEnabled(true);
                                createButton.setAlpha(1.0f);
                            }
                        }, 500);
                    }
                };

        hunterToggle = findViewById(R.id.radio_hunter_type);
        romanticToggle = findViewById(R.id.radio_romantic_type);

        romanticToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean duckOnChecked) {

                // Example: with hunter checked, tapping romantic sets the flag and unchecks
                // hunter. Hunter's listener runs inside this call, skips its guard block,
                // restyles, clears the flag, writes 0 and disables the button. Control then
                // returns here, and the assignment below writes 2 and enables the button again, so
                // the outer listener's value wins.
                if (!inSwitchState) {
                    inSwitchState = true;
                    hunterToggle.setChecked(false);
                }

                LPApplication.sendFireBaseEvent("deviceid_goal_romance", null);
                changeTypeButtonState(romanticToggle);
                inSwitchState = false;

                currentTypeSelected = duckOnChecked ? TYPE_ROMANTIC_VALUE : 0;
                createButton.setEnabled(currentTypeSelected != 0);
            }
        });

        hunterToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOnChecked) {

                // Mirrors the romantic listener; setChecked(false) on a toggle that is already
                // unchecked fires no nested callback.
                if (!inSwitchState) {
                    inSwitchState = true;
                    romanticToggle.setChecked(false);
                }

                LPApplication.sendFireBaseEvent("deviceid_goal_sex", null);
                changeTypeButtonState(hunterToggle);
                inSwitchState = false;

                currentTypeSelected = isOnChecked ? TYPE_HUNTER_VALUE : 0;
                createButton.setEnabled(currentTypeSelected != 0);
            }
        });

        // Styles both toggles to match their inflated checked state, because attaching the
        // listeners does not fire them.
        changeTypeButtonState(romanticToggle);
        changeTypeButtonState(hunterToggle);

        createButton = findViewById(R.id.go_step2_btn);
        createButton.setOnClickListener(createListener);
    }

    /**
     * Recolors the text and the right-hand compound drawable (index 2 of left, top, right,
     * bottom): opaque white when checked, semi-transparent grey otherwise. Wrapping through
     * DrawableCompat lets the tint apply on older API levels. The toggle must have a right-hand
     * drawable.
     */
    private void changeTypeButtonState(ToggleButton hunterToggle) {
        Drawable buttonDrawable = hunterToggle.getCompoundDrawables()[2];
        buttonDrawable = DrawableCompat.wrap(buttonDrawable);

        hunterToggle.setTextColor(hunterToggle.isChecked() ? 0xFFFFFFFF : 0x89878787);
        DrawableCompat.setTint(buttonDrawable, hunterToggle.isChecked() ? 0xFFFFFFFF : 0x89878787);
        hunterToggle.invalidate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);

        switch (requestCode) {
            case CHILD:
                // Any other result code keeps this screen open, so the user can pick a goal again.
                if (resultCode == 1) {
                    setResult(1);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed, so it plays the same exit animation.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the transition applies to this activity's finish, reversing the
        // slide used on entry.
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}
