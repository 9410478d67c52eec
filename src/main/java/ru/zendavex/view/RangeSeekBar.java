/*
 * Draws a gray track inset by half a thumb width at each end, covers the selected span with
 * tintColor and draws two thumbs over it. The selected values live only as the fractions
 * normalizedMinValue and normalizedMaxValue, which the setters and touch tracking keep within 0 to
 * 1 with min not above max. A touch down picks a thumb with nearestThumb, and each later move goes
 * through trackTouch. trackTouch reports both values to the listener, turned back into the limits'
 * type, whenever a fraction changes. The setters only redraw and do not call the listener. Screen
 * positions are worked out from getWidth at each call, so they follow the current size.
 */
package ru.zendavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum, such as an
 * age range. The selected part of the bar is drawn in tintColor. Values are kept as fractions of
 * the absolute range and turned back into the type of the limits (Integer, Long, ...) when
 * reported.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Called only from trackTouch, that is on a drag by the user, and never when the setters
     * change the values.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Width in pixels, used only when the parent leaves the width unspecified.
     */
    private static final int DEFAULT_WIDTH = 200;
    private static final int LINE_HEIGHT_DP = 2;
    /**
     * Multiplied by the display density, this gives the half size of a thumb whose drawable has no
     * size of its own, and the radius of a drawn circle thumb.
     */
    private static final int THUMB_RADIUS_DP = 12;

    /**
     * Colour of the selected part of the bar.
     */
    public int tintColor = Color.rgb(51, 181, 229);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    /**
     * Kept only for its runtime type, which normalizedToValue uses to pick the type of the
     * reported values.
     */
    private T absoluteMinValue;
    private double absoluteMin;
    private double absoluteMax;
    /**
     * Fraction of the absolute range; 0 is the absolute minimum and 1 the absolute maximum.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private Drawable thumbImage;
    private Drawable thumbPressedImage;
    /**
     * Also the inset of the track at both ends, so the usable track width is getWidth minus twice
     * this value.
     */
    private float thumbHalfWidth;
    private float thumbHalfHeight;
    private int pressedThumb = 0; // 0 none, 1 min, 2 max
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int thumbNormalRes, int thumbPressedRes) {
        super(context);
        init(absoluteMinValue, absoluteMaxValue, thumbNormalRes, thumbPressedRes);
    }

    /**
     * For layouts: a range of 0 to 100 with round thumbs.
     */
    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context) {
        super(context);
        // The limits are Integer values, so normalizedToValue falls through to its Integer branch.
        init((T) Integer.valueOf(0), (T) Integer.valueOf(100), 0, 0);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((T) Integer.valueOf(0), (T) Integer.valueOf(100), 0, 0);
    }

    /**
     * A resource id of 0 leaves that drawable null; with no normal image the thumbs are drawn as
     * circles.
     */
    private void init(T min, T max, int thumbNormalRes, int thumbPressedRes) {
        absoluteMinValue = min;
        absoluteMin = min.doubleValue();
        absoluteMax = max.doubleValue();
        if (thumbNormalRes != 0) {
            thumbImage = getContext().getDrawable(thumbNormalRes);
        }
        if (thumbPressedRes != 0) {
            thumbPressedImage = getContext().getDrawable(thumbPressedRes);
        }
        // Drawables without a size of their own (shapes) get the default thumb size.
        float defaultHalfSize = THUMB_RADIUS_DP * getResources().getDisplayMetrics().density;
        // For example, a 48 px wide drawable gives a half width of 24; with no drawable at density
        // 2 the default half size of 12 dp also gives 24.
        thumbHalfWidth = thumbImage != null && thumbImage.getIntrinsicWidth() > 0 ? thumbImage.getIntrinsicWidth() / 2f : defaultHalfSize;
        thumbHalfHeight = thumbImage != null && thumbImage.getIntrinsicHeight() > 0 ? thumbImage.getIntrinsicHeight() / 2f : defaultHalfSize;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Kept between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // The value is first capped by the current max and then clamped to 0..1. With limits
        // 18..80 and the max at fraction 0.5, the value 70 gives 0.839, which is pinned to 0.5. To
        // move the whole range up, set the max before the min.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(valueToNormalized(value), normalizedMaxValue)));
        invalidate();
    }

    /**
     * Kept between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(T value) {
        // The value is floored at the current min, so to move the whole range down, set the min
        // before the max.
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue)));
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = DEFAULT_WIDTH;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The thumb's full height, or the suggested minimum if that is larger; in both other modes
        // the spec size only caps it, so a larger exact height still gives this height.
        int height = Math.max(getSuggestedMinimumHeight(), (int) Math.ceil(thumbHalfHeight * 2));
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is 2 dp thick and centred vertically.
        float lineHalfHeight = LINE_HEIGHT_DP * getResources().getDisplayMetrics().density / 2f;
        float centerY = getHeight() / 2f;

        // The gray track runs from the centre of a thumb at fraction 0 to the centre of a thumb at
        // fraction 1.
        lineRect.set(thumbHalfWidth, centerY - lineHalfHeight, getWidth() - thumbHalfWidth, centerY + lineHalfHeight);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(lineRect, paint);

        // The rect keeps its top and bottom; only its ends move, to the two thumbs.
        lineRect.left = normalizedToScreen(normalizedMinValue);
        lineRect.right = normalizedToScreen(normalizedMaxValue);
        paint.setColor(tintColor);
        canvas.drawRect(lineRect, paint);

        // The thumbs are drawn after the lines so they cover them; the max thumb comes last and is
        // on top where the two overlap.
        drawThumb(canvas, normalizedToScreen(normalizedMinValue), centerY, pressedThumb == 1);
        drawThumb(canvas, normalizedToScreen(normalizedMaxValue), centerY, pressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float x, float centerY, boolean pressed) {
        // A pressed thumb falls back to the normal image when no pressed image was given.
        Drawable image = pressed && thumbPressedImage != null ? thumbPressedImage : thumbImage;
        if (image != null) {
            image.setBounds((int) (x - thumbHalfWidth), (int) (centerY - thumbHalfHeight), (int) (x + thumbHalfWidth), (int) (centerY + thumbHalfHeight));
            image.draw(canvas);
        } else {
            paint.setColor(tintColor);
            // At density 2 a pressed circle has a radius of 24 px and a released one 19.2 px.
            canvas.drawCircle(x, centerY, pressed ? thumbHalfWidth : thumbHalfWidth * 0.8f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume the event.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(x);
                if (pressedThumb == 0) {
                    // A down that misses both thumbs gets the default View handling and selects
                    // nothing.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // This keeps a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the finger, at most half a thumb width away.
                trackTouch(x);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    trackTouch(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both thumbs go back to their normal look.
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * The thumb under the touch (the max thumb when both overlap near the right end), or 0.
     */
    private int nearestThumb(float x) {
        // Only the horizontal distance counts; the touch's y is not checked.
        boolean onMin = Math.abs(x - normalizedToScreen(normalizedMinValue)) <= thumbHalfWidth;
        boolean onMax = Math.abs(x - normalizedToScreen(normalizedMaxValue)) <= thumbHalfWidth;
        if (onMin && onMax) {
            // When the thumbs overlap, a touch on the right half of the view takes the min thumb
            // and one on the left half takes the max thumb. For example, at width 400 a touch at x
            // 300 gives 0.75, so the min thumb is taken.
            return x / getWidth() > 0.5f ? 1 : 2;
        }
        return onMin ? 1 : (onMax ? 2 : 0);
    }

    private void trackTouch(float x) {
        double oldMin = normalizedMinValue;
        double oldMax = normalizedMaxValue;
        // Already clamped to 0..1, so no thumb can be dragged past the ends of the track.
        double value = screenToNormalized(x);
        if (pressedThumb == 1) {
            // A thumb dragged past the other one stops at it.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        // Moves held at a clamp change nothing and so do not report the same values again.
        if (oldMin != normalizedMinValue || oldMax != normalizedMaxValue) {
            invalidate();
            if (listener != null) {
                listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue), normalizedToValue(normalizedMaxValue));
            }
        }
    }

    private double valueToNormalized(T value) {
        // A zero-width range would divide by zero, so every value maps to 0.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        // This result is not clamped; the setters clamp it. With limits 18..80 the value 49 gives
        // 0.5.
        return (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    /**
     * Turns a fraction back into a value of the limits' type, rounding whole-number types.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // With limits 18..80 the fraction 0.25 gives 33.5, which the Integer branch rounds to 34.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Double) {
            return (T) Double.valueOf(v);
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        } else if (absoluteMinValue instanceof Short) {
            return (T) Short.valueOf((short) Math.round(v));
        } else if (absoluteMinValue instanceof Byte) {
            return (T) Byte.valueOf((byte) Math.round(v));
        }
        // Integer and any Number type not matched above end up as Integer.
        return (T) Integer.valueOf((int) Math.round(v));
    }

    private float normalizedToScreen(double normalized) {
        // With width 400 and a half width of 24, fraction 0 maps to 24, 1 maps to 376 and 0.5 maps
        // to 200.
        return (float) (thumbHalfWidth + normalized * (getWidth() - 2 * thumbHalfWidth));
    }

    private double screenToNormalized(float screenX) {
        int width = getWidth();
        // A view no wider than two half thumbs has no track, so every x maps to 0 rather than
        // dividing by zero or a negative width.
        if (width <= 2 * thumbHalfWidth) {
            return 0d;
        }
        double result = (screenX - thumbHalfWidth) / (width - 2 * thumbHalfWidth);
        // This is the inverse of normalizedToScreen, clamped: x 112 at width 400 and half width 24
        // gives 88 / 352 = 0.25.
        return Math.min(1d, Math.max(0d, result));
    }
}
