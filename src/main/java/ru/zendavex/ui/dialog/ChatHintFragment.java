/*
 * Shows a full-screen hint dialog that closes on a tap on its root or on any of three views inside
 * its layout. The inflated root is also stored in the static UserHomeActivity.currentInflatedRoot,
 * overwriting whatever root was stored there before. When the dialog pauses, the soft keyboard is
 * hidden, and onInitEvent does the same through the activity's static instance. The action-bar
 * helper hides the home, title, bottom menu and one toolbar, clears padding and background, and
 * then asks the activity to rebuild its options menu.
 */
package ru.zendavex.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.chance.dating.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.ui.UserHomeActivity;

public class ChatHintFragment extends DialogFragment {
    private final static String TAG = "ChatHintFragment";

    /**
     * DialogFragment builds its dialog with the theme returned here, so the full-screen style
     * applies each time the dialog is created.
     */
    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With a null parent the root's own layout_ attributes are ignored, and the dialog window
        // decides the size.
        View v = inflater.inflate(R.layout.fragment_chat_hint, null);
        UserHomeActivity.currentInflatedRoot = v;

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each lookup needs the id to exist in the layout; a missing view makes findViewById
        // return null and setOnClickListener throw.
        View focusView = v.findViewById(R.id.focusView);
        focusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View leftView = v.findViewById(R.id.leftView);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        View globalView = v.findViewById(R.id.globalView);
        globalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hiding the keyboard on pause keeps it from staying open once the dialog leaves the
        // foreground.
        LPApplication.hideSoftKeyboard(getActivity(), 0);
    }

    /**
     * Returns quietly when UserHomeActivity.getInstance() yields null, so it can be called when no
     * activity instance is registered.
     */
    public void onInitEvent() {
        UserHomeActivity activity = UserHomeActivity.getInstance();
        if (activity == null) {
            return;
        }
        LPApplication.hideSoftKeyboard(activity, 0);
    }

    /**
     * Null means this dialog supplies no action-bar title.
     */
    public String getActionBarTitle() {
        return null;
    }

    public void onBackEvent() {

    }

    /**
     * Each line fetches UserHomeActivity.getInstance() again and needs it non-null, along with its
     * action bar, frame and toolbar fields; only bottomMenuView is checked for null.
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
        // Invalidating makes the activity rebuild its options menu, and this runs after all the
        // bar changes above.
        getActivity().supportInvalidateOptionsMenu();
    }
}
