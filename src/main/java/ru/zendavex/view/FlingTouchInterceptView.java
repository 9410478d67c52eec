package ru.zendavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chance.dating.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container around the contact lists that lets their rows be swiped. Every touch is first offered
 * to the FlingListItemView of each registered row (a row checks the touch against its own place on
 * screen); while a row takes the gesture the list below gets a cancel and no further events. While
 * a row shows its delete button, a touch outside that button closes it and is not passed on.
 * Layouts put it around the lists (id touch_interceptor).
 */
public class FlingTouchInterceptView extends FrameLayout {

    /**
     * Set while a row shows its delete button.
     */
    public boolean deleteModeIsActive = false;

    /**
     * Rows to drop from the registered ones before the next touch is handled. Lock it while
     * changing it.
     */
    public final Map<ViewGroup, ViewGroup> markToRemove = new HashMap<ViewGroup, ViewGroup>();

    private final Map<ViewGroup, FlingListItemView> listeners = new ConcurrentHashMap<ViewGroup, FlingListItemView>();
    private boolean gestureTaken = false;
    private boolean closingDeleteMode = false;

    public FlingTouchInterceptView(Context context) {
        super(context);
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingTouchInterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Registers a row; rows without a FlingListItemView are ignored.
     */
    public void addTouchListener(ViewGroup row) {
        View flingView = row.findViewById(R.id.fling_msg_list_element_root);
        if (flingView instanceof FlingListItemView) {
            listeners.put(row, (FlingListItemView) flingView);
        }
    }

    public void clearTouchListenerList() {
        listeners.clear();
        deleteModeIsActive = false;
    }

    public Map<ViewGroup, FlingListItemView> getListenersList() {
        return listeners;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        synchronized (markToRemove) {
            for (ViewGroup row : markToRemove.keySet()) {
                listeners.remove(row);
            }
            markToRemove.clear();
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gestureTaken = false;
            closingDeleteMode = closeDeleteModeOutside(event);
        }
        if (closingDeleteMode) {
            // The whole gesture that closed the delete button is swallowed.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                closingDeleteMode = false;
            }
            return true;
        }

        boolean taken = false;
        for (FlingListItemView row : listeners.values()) {
            if (row.getWindowToken() != null && row.onTouchEvent(event)) {
                taken = true;
            }
        }
        if (taken && !gestureTaken) {
            gestureTaken = true;
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (gestureTaken) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * If the touch starts outside the delete button of the row in delete mode, slides that row
     * back and returns true. Also brings deleteModeIsActive up to date.
     */
    private boolean closeDeleteModeOutside(MotionEvent event) {
        for (FlingListItemView row : listeners.values()) {
            if (!row.deleteModeIsActive || row.getWindowToken() == null) {
                continue;
            }
            View deleteButton = row.findViewById(R.id.delete_user_button);
            if (deleteButton != null && isInside(deleteButton, event)) {
                deleteModeIsActive = true;
                return false;
            }
            View container = row.findViewById(R.id.flinge_container);
            if (container != null) {
                row.resetViewState(container, true, false, false);
            }
            deleteModeIsActive = false;
            return true;
        }
        deleteModeIsActive = false;
        return false;
    }

    private static boolean isInside(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
