/*
 * Stand-in for the AndroidX RenderScript support library (androidx.renderscript.Element), written
 * from its one caller, ImageLoaderHelper.blur: the pixel format of an allocation.
 */
package androidx.renderscript;

public class Element {
    final android.renderscript.Element platform;

    private Element(android.renderscript.Element platform) {
        this.platform = platform;
    }

    /** Four unsigned bytes per pixel (RGBA 8888). */
    public static Element U8_4(RenderScript rs) {
        return new Element(rs.platform != null ? android.renderscript.Element.U8_4(rs.platform) : null);
    }
}
