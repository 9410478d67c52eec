/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript.
 * ScriptIntrinsicBlur), written from its one caller, ImageLoaderHelper.blur: a Gaussian blur of
 * the input allocation into the output one, by the platform script or, in Java, by a separable
 * Gaussian kernel over each ARGB channel.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur platform;
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur platform) {
        this.platform = platform;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        if (rs.platform != null) {
            return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.platform, element.platform));
        }
        return new ScriptIntrinsicBlur(null);
    }

    /** @throws IllegalArgumentException unless 0 &lt; radius &lt;= 25 */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
        if (platform != null) {
            platform.setRadius(radius);
        }
    }

    public void setInput(Allocation input) {
        this.input = input;
        if (platform != null) {
            platform.setInput(input.platform);
        }
    }

    /** Blurs the input into output, which must have the input's size. */
    public void forEach(Allocation output) {
        if (platform != null) {
            platform.forEach(output.platform);
            return;
        }
        if (input == null) {
            throw new IllegalStateException("Input allocation is not set.");
        }
        if (output.width != input.width || output.height != input.height) {
            throw new IllegalArgumentException("Input and output sizes differ.");
        }
        output.pixels = blur(input.pixels, input.width, input.height, radius);
    }

    /** Frees the script; it is not used after. */
    public void destroy() {
        if (platform != null) {
            platform.destroy();
        }
        input = null;
    }

    private static int[] blur(int[] src, int width, int height, float radius) {
        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] tmp = new int[src.length];
        int[] dst = new int[src.length];
        pass(src, tmp, width, height, kernel, r, true);
        pass(tmp, dst, width, height, kernel, r, false);
        return dst;
    }

    /** One direction of the separable kernel; edge pixels are repeated past the border. */
    private static void pass(int[] in, int[] out, int width, int height, float[] kernel, int r, boolean horizontal) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
                    int c = in[sy * width + sx];
                    float w = kernel[k + r];
                    a += w * (c >>> 24);
                    red += w * ((c >> 16) & 0xff);
                    g += w * ((c >> 8) & 0xff);
                    b += w * (c & 0xff);
                }
                out[y * width + x] = (clamp(a) << 24) | (clamp(red) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
    }

    private static int clamp(float v) {
        return Math.min(255, Math.max(0, Math.round(v)));
    }
}
