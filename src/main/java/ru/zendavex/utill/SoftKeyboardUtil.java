package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard. The keyboard height is the part of the
 * window hidden below the visible frame; it counts as shown above 15% of the window height.
 */
public class SoftKeyboardUtil {

    public interface OnSoftKeyBoardHideListener {
        void onSoftKeyBoardVisibilityChanged(boolean visible, int height);
    }

    private static final float SHOWN_RATIO = 0.15f;

    /**
     * Calls the listener on every layout pass in which the keyboard's state or height differs
     * from the last one reported. The listener stays registered as long as the window's view
     * tree.
     */
    public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect frame = new Rect();
            private boolean lastVisible = false;
            private int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(frame);
                int windowHeight = decorView.getRootView().getHeight();
                int height = Math.max(0, windowHeight - frame.bottom);
                boolean visible = height > windowHeight * SHOWN_RATIO;
                if (visible != lastVisible || height != lastHeight) {
                    lastVisible = visible;
                    lastHeight = height;
                    listener.onSoftKeyBoardVisibilityChanged(visible, height);
                }
            }
        });
    }
}
