package ru.zendavex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable photo of the full-screen photo pager. A single tap on the photo hides the panels given
 * to setViews, and the next one shows them again.
 */
public class LPImageViewTouch extends ImageViewTouch {

    private View[] panels = new View[0];

    public LPImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LPImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The panels shown over the photo; null entries are skipped.
     */
    public void setViews(View actionBarView, View buttonsView, View bottomPanel, View topPanel) {
        panels = new View[] { actionBarView, buttonsView, bottomPanel, topPanel };
        setSingleTapListener(new OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                togglePanels();
            }
        });
    }

    private void togglePanels() {
        // The first present panel decides: visible panels are all hidden, hidden ones all shown.
        Boolean show = null;
        for (View panel : panels) {
            if (panel == null) {
                continue;
            }
            if (show == null) {
                show = panel.getVisibility() != View.VISIBLE;
            }
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setMinScale(float value) {
        super.setMinScale(value);
    }

    @Override
    public void setMaxScale(float value) {
        super.setMaxScale(value);
    }
}
