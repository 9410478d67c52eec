/*
 * Call attachment that records a call subtype string and a time value; it always reports the
 * "call" kind and has no media URL.
 */
package ru.zendavex.data.attach;

public class CallAttach extends AbstractAttach {
    private long time;
    private String subtype;

    public CallAttach(String subtype, long time) {
        super(ATTACH_TYPE_CALL_NAME);
        this.subtype = subtype;
        this.time = time;
    }

    public String getSubtype() {
        return subtype;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String getMediaURL() {
        return null;
    }
}
