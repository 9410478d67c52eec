/*
 * Hello attachment that stores an integer message type, reports the "hello" kind and has no media
 * URL.
 */
package ru.zendavex.data.attach;

public class HelloAttach extends AbstractAttach {
    private int msgType;

    public HelloAttach(int msgType) {
        super(ATTACH_TYPE_HELLO_NAME);
        this.msgType = msgType;
    }

    public int getMsgType() {
        return msgType;
    }

    @Override
    public String getMediaURL() {
        return null;
    }
}
