package ru.zendavex.ui;

import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens that UserHomeActivity keeps on its fragment stack. UserHomeActivity sets
 * parentFragment when it pushes a screen, sets previousFragmentTAG and calls onBackEvent when the
 * screen above is closed, calls cleanUp when the screen itself is closed, builds the action bar
 * menu through onCreateOptionsMenu(Menu) and shows getActionBarTitle as the title.
 */
public class BaseFragment extends Fragment {

    /**
     * One flag for all screens: a tap that opens another screen clears it, so a second tap on any
     * screen does nothing until a screen resumes or is returned to.
     */
    private static volatile boolean allowItemClick = true;

    /** The inflated view of the screen. */
    public View root;

    /** Top-level screens of the bottom menu; pushing one empties the stack below it. */
    public boolean isRootFragment = false;

    /** The screen that was on top when this one was pushed. */
    public BaseFragment parentFragment;

    /** Tag of the screen that was just closed above this one, set before onBackEvent. */
    public String previousFragmentTAG;

    /** A screen that closes itself once a purchase completes (see LPApplication). */
    public boolean overlapIsForbidden = false;

    public boolean needUpdateAfterResume = false;

    public ViewTreeObserver.OnPreDrawListener preDrawListener;

    public int onDrawSkipFrameCountdown = 0;

    public boolean isAllowItemClick() {
        return allowItemClick;
    }

    public void setAllowItemClick(boolean allow) {
        allowItemClick = allow;
    }

    @Override
    public void onResume() {
        super.onResume();
        setAllowItemClick(true);
    }

    /**
     * Called when the screen is taken off the stack.
     */
    public void cleanUp() {
    }

    /**
     * Title for the action bar; null keeps the current one.
     */
    public String getActionBarTitle() {
        return null;
    }

    /**
     * Called when the screen becomes the top again because the screen above it was closed.
     */
    public void onBackEvent() {
    }

    /**
     * Called once the screen has been pushed and shown.
     */
    public void onInitEvent() {
    }

    /**
     * Called on every screen after the app came back to the foreground and the user was refreshed.
     */
    public void onPostResume() {
    }

    public void updateUI() {
    }

    /**
     * Creates preDrawListener, if the screen needs one.
     */
    protected void addPreDrawListener() {
    }

    /**
     * Adds this screen's items to the action bar menu. The menu is shown when true is returned.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
