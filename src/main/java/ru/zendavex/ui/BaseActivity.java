package ru.zendavex.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import ru.zendavex.app.LPApplication;

/**
 * Base of every activity of the app. It guards item clicks against double taps and tells
 * LPApplication when the app comes to the foreground or leaves it, so the signed-in session is
 * refreshed on resume (LPApplication.setResumed).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Cleared by a click that starts something, so a second tap does nothing until the click is
     * allowed again: by setAllowItemClick(true), after the delay of setAllowItemClick(boolean,
     * int), or when the activity resumes.
     */
    private boolean allowItemClick = true;

    private final Handler itemClickHandler = new Handler(Looper.getMainLooper());

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allowItemClick) {
        // A newer call replaces a pending delayed reset.
        itemClickHandler.removeCallbacksAndMessages(null);
        this.allowItemClick = allowItemClick;
    }

    /**
     * Sets the flag now and turns it back after delay ms. For example (false, 500) ignores taps
     * for half a second.
     */
    public void setAllowItemClick(final boolean allowItemClick, int delay) {
        setAllowItemClick(allowItemClick);
        itemClickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseActivity.this.allowItemClick = !allowItemClick;
            }
        }, delay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAllowItemClick(true);
        LPApplication.getInstance().setResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LPApplication.getInstance().setResumed(false);
    }

    @Override
    protected void onDestroy() {
        itemClickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
