/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript.RenderScript,
 * AGP's renderscriptSupportMode jar, which no Maven registry serves), written from its one
 * caller, ImageLoaderHelper.blur. Where the platform's android.renderscript really computes it
 * hands the work on to it; where it does not (Robolectric runs its native calls as no-ops) the
 * blur is done in Java on the bitmap's pixels.
 */
package androidx.renderscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class RenderScript {
    private static Boolean platformComputes;

    /** The platform context, or null when the Java blur is used. */
    final android.renderscript.RenderScript platform;

    private RenderScript(android.renderscript.RenderScript platform) {
        this.platform = platform;
    }

    public static RenderScript create(Context context) {
        if (platformComputes(context)) {
            return new RenderScript(android.renderscript.RenderScript.create(context));
        }
        return new RenderScript(null);
    }

    /** Frees the context; neither it nor what was made with it is used after. */
    public void destroy() {
        if (platform != null) {
            platform.destroy();
        }
    }

    /**
     * Blurs a one-pixel dot once through android.renderscript and checks that its neighbour
     * changed: only then does the platform really run scripts.
     */
    private static synchronized boolean platformComputes(Context context) {
        if (platformComputes == null) {
            boolean computes = false;
            try {
                Bitmap probe = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
                probe.setPixel(2, 0, Color.WHITE);
                Bitmap out = Bitmap.createBitmap(5, 1, Bitmap.Config.ARGB_8888);
                android.renderscript.RenderScript rs = android.renderscript.RenderScript.create(context);
                android.renderscript.Allocation in = android.renderscript.Allocation.createFromBitmap(rs, probe);
                android.renderscript.Allocation result = android.renderscript.Allocation.createFromBitmap(rs, out);
                android.renderscript.ScriptIntrinsicBlur blur =
                        android.renderscript.ScriptIntrinsicBlur.create(rs, android.renderscript.Element.U8_4(rs));
                blur.setRadius(1f);
                blur.setInput(in);
                blur.forEach(result);
                result.copyTo(out);
                computes = out.getPixel(1, 0) != 0;
                blur.destroy();
                in.destroy();
                result.destroy();
                rs.destroy();
            } catch (Throwable e) {
                computes = false;
            }
            platformComputes = computes;
        }
        return platformComputes;
    }
}
