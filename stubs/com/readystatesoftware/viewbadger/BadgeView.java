/*
 * Stand-in for android-viewbadger (com.readystatesoftware.viewbadger.BadgeView), which no
 * registry serves, written from the app's callers (ChatUsersListAdapter, GeoChatListAdapter,
 * CurrentChatFragment) and the layouts that name it: a small rounded TextView badge that shows
 * its text, e.g. an unread count.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout attributes win; the badge look only fills in what the layout leaves unset.
        if (getBackground() == null) {
            setBadgeBackgroundColor(DEFAULT_BADGE_COLOR);
        }
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor") == null) {
            setTextColor(Color.WHITE);
        }
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
    }

    /** Gives the badge a rounded background of the given colour. */
    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dip(8));
        background.setColor(color);
        setBackground(background);
    }

    /** Shows the badge. */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    private int dip(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
