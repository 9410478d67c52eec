/*
 * Scales a loaded bitmap proportionally through ImageLoaderHelper.makeFittedBitmap. Only the two
 * overrides and outWidth are used, never Glide's outHeight. Equality, hashCode and the disk cache
 * key depend only on the two overrides.
 */
package ru.zendavex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Glide transformation that scales the image, keeping its proportions, to the override width (or,
 * without one, the override height); with neither it scales to the target width.
 */
public class FittedBitmapGlideTransformation extends BitmapTransformation {
    private static final String ID = "ru.zendavex.backend.image.FittedBitmapGlideTransformation";

    private int overrideWidth;
    private int overrideHeight;

    public void setOverrideWidth(int overrideWidth) {
        this.overrideWidth = overrideWidth;
    }

    public void setOverrideHeight(int overrideHeight) {
        this.overrideHeight = overrideHeight;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Any positive override switches outWidth off. Overrides of 0 and 300 pass width 0 and
        // height 300. With both at 0, an outWidth of 500 is passed with height 0.
        int width = overrideWidth > 0 || overrideHeight > 0 ? overrideWidth : outWidth;
        Bitmap result = ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform, width, overrideHeight);
        // A null result from the helper keeps the source bitmap.
        return result != null ? result : toTransform;
    }

    private String key() {
        // The key text holds the same fields that equals compares, so equal instances share a hash
        // and a disk cache entry.
        return ID + ";" + overrideWidth + ";" + overrideHeight;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(key().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FittedBitmapGlideTransformation)) {
            return false;
        }
        FittedBitmapGlideTransformation other = (FittedBitmapGlideTransformation) o;
        return overrideWidth == other.overrideWidth && overrideHeight == other.overrideHeight;
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
