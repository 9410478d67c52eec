/*
 * Crops a loaded bitmap to a circle through ImageLoaderHelper.makeCircleBitmap, with a border, an
 * overlay and a target size in which a positive override replaces Glide's outWidth or outHeight.
 * Set every field before Glide gets the instance, because equals, hashCode and the disk cache key
 * are all built from the current field values.
 */
package ru.zendavex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that crops the image to a circle (ImageLoaderHelper.makeCircleBitmap),
 * with an optional border and an overlay drawn over it. Without an override size the target size
 * is used.
 */
public class CircledBitmapGlideTransformation extends BitmapTransformation {
    private static final String ID = "ru.zendavex.backend.image.CircledBitmapGlideTransformation";

    private Integer borderColor;
    private int borderWidth;
    private Bitmap overlayBitmap;
    private int overrideWidth;
    private int overrideHeight;

    public void setBorderColor(Integer borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Each side is chosen on its own: an override of 0 with an outWidth of 200 gives 200,
        // while an override of 120 gives 120 whatever Glide asked for.
        int width = overrideWidth > 0 ? overrideWidth : outWidth;
        int height = overrideHeight > 0 ? overrideHeight : outHeight;
        Bitmap result = ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor, width, height, overlayBitmap, pool);
        // When the helper returns null, the source bitmap is kept unchanged and the load does not
        // fail.
        return result != null ? result : toTransform;
    }

    /**
     * The overlay enters the key by identity hash, so two different Bitmap objects with the same
     * pixels give different keys, and a null overlay adds 0.
     */
    private String key() {
        return ID + ";" + borderColor + ";" + borderWidth + ";" + overrideWidth + ";" + overrideHeight + ";"
                + (overlayBitmap != null ? System.identityHashCode(overlayBitmap) : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircledBitmapGlideTransformation)) {
            return false;
        }
        CircledBitmapGlideTransformation other = (CircledBitmapGlideTransformation) o;
        // The overlay is compared by reference to match its identity hash in key(), and
        // borderColor may be null on either side.
        return borderWidth == other.borderWidth && overrideWidth == other.overrideWidth
                && overrideHeight == other.overrideHeight && overlayBitmap == other.overlayBitmap
                && (borderColor == null ? other.borderColor == null : borderColor.equals(other.borderColor));
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
