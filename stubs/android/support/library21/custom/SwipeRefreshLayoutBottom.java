/*
 * The project's own SwipeRefreshLayoutBottom (package android.support.library21.custom), a
 * pull-from-bottom variant of the support library's SwipeRefreshLayout, missing from the first
 * commit and not served in any form. Written from its caller, CurrentChatFragment, and the layout
 * that holds the chat list in it.
 */
package android.support.library21.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child (the chat list). When the child cannot scroll further down and the
 * user drags up past a threshold, the list follows the finger part of the way, a spinner shows
 * at the bottom, and on release {@link OnRefreshListener#onRefresh()} is called; the spinner
 * stays until {@link #setRefreshing(boolean) setRefreshing(false)}.
 */
public class SwipeRefreshLayoutBottom extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int TRIGGER_DISTANCE_DP = 64;

    private final ProgressBar progress;
    private final int touchSlop;
    private final float triggerDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialDownY;
    private float overscroll;

    public SwipeRefreshLayoutBottom(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TRIGGER_DISTANCE_DP,
                getResources().getDisplayMetrics());
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refresh spinner; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        resetTarget();
        progress.setAlpha(1f);
        progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (refreshing) {
            progress.bringToFront();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** The scrolling child: the first one that is not the spinner. */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != progress) {
                return child;
            }
        }
        return null;
    }

    private boolean canChildScrollDown(View target) {
        if (target instanceof AbsListView) {
            return ((AbsListView) target).canScrollList(1);
        }
        return target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (!isEnabled() || refreshing || target == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
            default:
                trackDragStart(ev, target);
                break;
        }
        return beingDragged;
    }

    /** A down starts watching; a move up past the slop while the list is at its end starts the pull. */
    private void trackDragStart(MotionEvent ev, View target) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialDownY = ev.getY();
            beingDragged = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !beingDragged && !canChildScrollDown(target)
                && initialDownY - ev.getY() > touchSlop) {
            beingDragged = true;
            initialDownY -= touchSlop;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = getTarget();
        if (!isEnabled() || refreshing || target == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackDragStart(ev, target);
                break;
            case MotionEvent.ACTION_MOVE:
                trackDragStart(ev, target);
                if (beingDragged) {
                    overscroll = Math.max(0, (initialDownY - ev.getY()) * DRAG_RATE);
                    target.setTranslationY(-Math.min(overscroll, triggerDistance));
                    progress.setVisibility(View.VISIBLE);
                    progress.setAlpha(Math.min(1f, overscroll / triggerDistance));
                    progress.bringToFront();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (beingDragged) {
                    beingDragged = false;
                    if (overscroll > triggerDistance) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                setRefreshing(false);
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * A list asks its parent not to intercept as soon as it scrolls; that would keep the pull
     * from ever starting, so the request is not passed on for a list child.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        if (getTarget() instanceof AbsListView) {
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    private void resetTarget() {
        overscroll = 0;
        View target = getTarget();
        if (target != null) {
            target.setTranslationY(0);
        }
    }
}
