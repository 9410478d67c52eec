/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript.Allocation),
 * written from its one caller, ImageLoaderHelper.blur: the pixels a script reads or writes. Under
 * the Java blur it holds the bitmap's ARGB pixels.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final android.renderscript.Allocation platform;
    final int width;
    final int height;
    int[] pixels;

    private Allocation(android.renderscript.Allocation platform, int width, int height, int[] pixels) {
        this.platform = platform;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        if (rs.platform != null) {
            return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.platform, bitmap),
                    bitmap.getWidth(), bitmap.getHeight(), null);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Allocation(null, width, height, pixels);
    }

    /** Writes the allocation's pixels into the (mutable) bitmap. */
    public void copyTo(Bitmap bitmap) {
        if (platform != null) {
            platform.copyTo(bitmap);
        } else {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /** Frees the allocation's memory; it is not used after. */
    public void destroy() {
        if (platform != null) {
            platform.destroy();
        }
        pixels = null;
    }
}
