/*
 * Shows a centred hint dialog whose continue button writes to the private preferences file data
 * that the meeting hint is no longer to be shown, then closes the dialog. Only the button path
 * writes that flag; closing the dialog any other way leaves the preference untouched. On every
 * resume the window is sized to the screen width minus 60 dp, with its height following the
 * content. The keyboard hiding, null title, empty back handler and action-bar helper follow the
 * same pattern as the chat hint dialog.
 */
package ru.zendavex.ui.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class MeetingHintFragment extends DialogFragment {
    private final static String TAG = "MeetingHintFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null parent the root's layout_ attributes are ignored, and the window size is set
        // later in onResume.
        View v = inflater.inflate(R.layout.fragment_meeting_hint, null);
        UserHomeActivity.currentInflatedRoot = v;

        View btnContinue = v.findViewById(R.id.btn_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing false under show_hint_meeting is the only persisted effect of this
                // dialog.
                SharedPreferences prefs = LPApplication.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
                SharedPreferences.Editor edtr = prefs.edit();
                edtr.putBoolean("show_hint_meeting", false);
                // commit writes synchronously and returns whether the write succeeded; the dialog
                // closes whatever the result.
                edtr.commit();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics display = getResources().getDisplayMetrics();
        // Example: on a 1080 px screen where 60 dp converts to 180 px, the window is 900 px wide.
        int width = display.widthPixels - LPApplication.getInstance().convertDPtoPX(60);
        Window window = getDialog().getWindow();
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open after the dialog leaves the foreground.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    /**
     * Returns early when UserHomeActivity.getInstance() yields null.
     */
    public void onInitEvent() {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            return;
        }
        LPApplication.hideSoftKeyboard(activity, 0);
    }

    /**
     * Null means no action-bar title is supplied.
     */
    public String getActionBarTitle() {
        return null;
    }

    public void onBackEvent() {

    }

    /**
     * Each call needs UserHomeActivity.getInstance() to be non-null, together with its action bar,
     * frame and toolbar fields; only bottomMenuView is null-checked.
     */
    private void setupActionBar() {
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowHomeEnabled(false);
        UserHomeActivity.getInstance().getSupportActionBar().setDisplayShowTitleEnabled(false);
        UserHomeActivity.getInstance().frame.setPadding(0, 0, 0, 0 );
        UserHomeActivity.getInstance().getSupportActionBar().setBackgroundDrawable(null);
        UserHomeActivity.getInstance().toolbarChance.setVisibility(View.GONE);
        UserHomeActivity.getInstance().toolbar.setTitleTextColor (getResources().getColor(R.color.black));
        LPApplication.getInstance().switchTitleBar(getActivity(), false);

        if (UserHomeActivity.getInstance().bottomMenuView != null) {
            UserHomeActivity.getInstance().bottomMenuView.setVisibility(View.GONE);
        }
        // Asks the activity to rebuild its options menu after all the bar changes above.
        getActivity().supportInvalidateOptionsMenu();
    }
}
