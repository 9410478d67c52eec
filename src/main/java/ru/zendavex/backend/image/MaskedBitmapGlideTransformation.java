/*
 * Cuts a loaded bitmap to the shape of a mask bitmap, optionally blurring it first, through
 * ImageLoaderHelper.makeCustomMaskedBitmap. The target size uses a positive override in place of
 * Glide's outWidth or outHeight. Set every field before Glide uses the instance, since equals,
 * hashCode and the disk cache key are all derived from them.
 */
package ru.zendavex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that centres the image on the target size, cuts it to the shape of a mask
 * bitmap and optionally blurs it first (ImageLoaderHelper.makeCustomMaskedBitmap). Without an
 * override size the target size is used.
 */
public class MaskedBitmapGlideTransformation extends BitmapTransformation {
    private static final String ID = "ru.zendavex.backend.image.MaskedBitmapGlideTransformation";

    private Bitmap customMaskBitmap;
    private boolean appendBlur;
    private int overrideWidth;
    private int overrideHeight;

    public void setCustomMaskBitmap(Bitmap customMaskBitmap) {
        this.customMaskBitmap = customMaskBitmap;
    }

    public void setAppendBlur(boolean appendBlur) {
        this.appendBlur = appendBlur;
    }

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The two sides are chosen independently: an overrideWidth of 0 with an outWidth of 300,
        // plus an overrideHeight of 150, gives 300 by 150.
        int width = overrideWidth > 0 ? overrideWidth : outWidth;
        int height = overrideHeight > 0 ? overrideHeight : outHeight;
        Bitmap result = ImageLoaderHelper.getInstance().makeCustomMaskedBitmap(toTransform, width, height, customMaskBitmap, appendBlur, pool);
        // When the helper returns null, the unmasked source bitmap is returned instead.
        return result != null ? result : toTransform;
    }

    /**
     * The mask enters the key by identity hash, so separate Bitmap objects count as different even
     * with equal pixels, and no mask adds 0.
     */
    private String key() {
        return ID + ";" + appendBlur + ";" + overrideWidth + ";" + overrideHeight + ";"
                + (customMaskBitmap != null ? System.identityHashCode(customMaskBitmap) : 0);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MaskedBitmapGlideTransformation)) {
            return false;
        }
        MaskedBitmapGlideTransformation other = (MaskedBitmapGlideTransformation) o;
        // The mask is compared by reference so that equality stays consistent with key().
        return appendBlur == other.appendBlur && overrideWidth == other.overrideWidth
                && overrideHeight == other.overrideHeight && customMaskBitmap == other.customMaskBitmap;
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
