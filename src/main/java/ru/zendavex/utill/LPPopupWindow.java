package ru.zendavex.utill;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

import ru.zendavex.app.LPApplication;

/**
 * Full-window popup built from a layout. The content is inflated when the popup is shown and
 * inflated again after every configuration change (rotation), so the layout for the new
 * configuration is used. Each time, the click listeners given to addViewListener are set and then
 * the onConfigurationChanged listeners are called, which is where callers wire their views.
 */
public class LPPopupWindow extends PopupWindow {

    /**
     * Called after the content view has been (re)built: on show() and on each configuration
     * change.
     */
    public interface onConfigurationChanged {
        void onConfigurationChanged();
    }

    private final Activity activity;
    private final int layoutResId;
    private final SparseArray<View.OnClickListener> viewListeners = new SparseArray<View.OnClickListener>();
    private final ArrayList<onConfigurationChanged> configurationListeners = new ArrayList<onConfigurationChanged>();
    private final FrameLayout container;
    private boolean reduceWindowSize;

    private final ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (isShowing()) {
                buildContent();
                update(0, 0, getWidth(), getWindowHeight());
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * @param rootViewId  id of the root view inside the layout; the whole layout is shown
     * @param layoutResId layout of the popup content
     * @param animStyle   window animation style, 0 for the default one
     * @param listener    called when the popup is dismissed
     */
    public LPPopupWindow(Activity activity, int rootViewId, int layoutResId, int animStyle, OnDismissListener listener) {
        super(activity);
        this.activity = activity;
        this.layoutResId = layoutResId;
        container = new FrameLayout(activity);
        setContentView(container);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        if (animStyle != 0) {
            setAnimationStyle(animStyle);
        }
        setOnDismissListener(listener);
    }

    public void setAnimStyle(int animStyle) {
        setAnimationStyle(animStyle);
    }

    /**
     * With reduce set, the popup leaves the status bar uncovered.
     */
    public void setReduceWindowSize(boolean reduce) {
        reduceWindowSize = reduce;
    }

    /**
     * The listener is set on the view with this id every time the content is built.
     */
    public void addViewListener(int viewId, View.OnClickListener listener) {
        viewListeners.put(viewId, listener);
        View view = container.findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void addOnConfigurationChangedListener(onConfigurationChanged listener) {
        configurationListeners.add(listener);
    }

    /**
     * Builds the content, calls the listeners and shows the popup over the activity window.
     */
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        buildContent();
        setHeight(getWindowHeight());
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        activity.registerComponentCallbacks(componentCallbacks);
    }

    /**
     * Dismisses the popup; with hideKeyboard set the soft keyboard opened for its fields is hidden
     * first.
     */
    public void dismiss(boolean hideKeyboard) {
        if (hideKeyboard) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(container.getWindowToken(), 0);
            }
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        activity.unregisterComponentCallbacks(componentCallbacks);
        super.dismiss();
    }

    private void buildContent() {
        // A shown PopupWindow keeps its content view, so the layout is swapped inside the
        // container.
        container.removeAllViews();
        View content = LayoutInflater.from(activity).inflate(layoutResId, container, true);
        for (int i = 0; i < viewListeners.size(); i++) {
            View view = content.findViewById(viewListeners.keyAt(i));
            if (view != null) {
                view.setOnClickListener(viewListeners.valueAt(i));
            }
        }
        for (onConfigurationChanged listener : new ArrayList<onConfigurationChanged>(configurationListeners)) {
            listener.onConfigurationChanged();
        }
    }

    private int getWindowHeight() {
        if (!reduceWindowSize) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return activity.getResources().getDisplayMetrics().heightPixels - LPApplication.getStatusBarHeight(activity);
    }
}
