/*
 * Base for message attachments: each subclass stores an integer kind code, and the class converts
 * between those codes and their short wire names such as "stick" or "geocoord". The string
 * constructor and detectAttachType both map a name to a code, while getAttachType maps the stored
 * code back to its name, so a code set from a known name round-trips to the same string.
 * Subclasses supply getMediaURL.
 */
package ru.zendavex.data.attach;

public abstract class AbstractAttach {
    /**
     * Holds one of the codes 1 to 9 declared below, or 0 when no known name was given; each code
     * and name pair must be kept the same in all three mapping methods.
     */
    public int attachType;
    public static final int ATTACH_TYPE_GIFT = 1;
    public static final int ATTACH_TYPE_IMAGE = 2;
    public static final int ATTACH_TYPE_STICKER = 3;
    public static final int ATTACH_TYPE_GC_INVITE = 4;
    public static final int ATTACH_TYPE_STREAM_GIFT = 5;
    public static final int ATTACH_TYPE_CALL = 6;
    public static final int ATTACH_TYPE_GEO = 7;
    public static final int ATTACH_TYPE_MEETING = 8;
    public static final int ATTACH_TYPE_HELLO = 9;

    protected static final String ATTACH_TYPE_GIFT_NAME = "gift";
    protected static final String ATTACH_TYPE_IMAGE_NAME = "image";
    protected static final String ATTACH_TYPE_STICKER_NAME = "stick";
    protected static final String ATTACH_TYPE_GC_INVITE_NAME = "gcinvite";
    protected static final String ATTACH_TYPE_STREAM_GIFT_NAME = "anim";
    protected static final String ATTACH_TYPE_CALL_NAME = "call";
    protected static final String ATTACH_TYPE_GEO_NAME = "geocoord";
    protected static final String ATTACH_TYPE_MEETING_NAME = "meeting";
    protected static final String ATTACH_TYPE_HELLO_NAME = "hello";

    AbstractAttach() {}

    /**
     * Matches the name case-sensitively against each known name; an unknown or null name sets
     * nothing, so attachType keeps its default 0.
     */
    AbstractAttach(String attachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_GIFT;
        } else if (ATTACH_TYPE_IMAGE_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_IMAGE;
        } else if (ATTACH_TYPE_STICKER_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_STICKER;
        } else if (ATTACH_TYPE_GC_INVITE_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_GC_INVITE;
        } else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_STREAM_GIFT;
        } else if (ATTACH_TYPE_CALL_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_CALL;
        } else if (ATTACH_TYPE_GEO_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_GEO;
        } else if (ATTACH_TYPE_MEETING_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_MEETING;
        } else if (ATTACH_TYPE_HELLO_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_HELLO;
        }
    }

    /**
     * Same name-to-code lookup as the constructor but without an instance, returning -1 instead of
     * 0 for unknown or null names, e.g. "anim" gives 5 while "Anim" gives -1.
     */
    public static int detectAttachType(String attachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(attachType)) {
            return ATTACH_TYPE_GIFT;
        } else if (ATTACH_TYPE_IMAGE_NAME.equals(attachType)) {
            return ATTACH_TYPE_IMAGE;
        } else if (ATTACH_TYPE_STICKER_NAME.equals(attachType)) {
            return ATTACH_TYPE_STICKER;
        } else if (ATTACH_TYPE_GC_INVITE_NAME.equals(attachType)) {
            return ATTACH_TYPE_GC_INVITE;
        } else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(attachType)) {
            return ATTACH_TYPE_STREAM_GIFT;
        } else if (ATTACH_TYPE_CALL_NAME.equals(attachType)) {
            return ATTACH_TYPE_CALL;
        } else if (ATTACH_TYPE_GEO_NAME.equals(attachType)) {
            return ATTACH_TYPE_GEO;
        } else if (ATTACH_TYPE_MEETING_NAME.equals(attachType)) {
            return ATTACH_TYPE_MEETING;
        } else if (ATTACH_TYPE_HELLO_NAME.equals(attachType)) {
            return ATTACH_TYPE_HELLO;
        } else {
            return -1;
        }
    }

    /**
     * Each subclass decides what this returns; the call and hello attachments return null.
     */
    public abstract String getMediaURL();

    /**
     * Reverse lookup of the stored code, e.g. 3 gives "stick"; any code outside 1 to 9, including
     * the 0 left by the no-argument constructor, yields null, so callers must handle a null name.
     */
    public String getAttachType() {
        if (attachType == ATTACH_TYPE_GIFT) {
            return ATTACH_TYPE_GIFT_NAME;
        } else if (attachType == ATTACH_TYPE_IMAGE) {
            return ATTACH_TYPE_IMAGE_NAME;
        } else if (attachType == ATTACH_TYPE_STICKER) {
            return ATTACH_TYPE_STICKER_NAME;
        } else if (attachType == ATTACH_TYPE_GC_INVITE) {
            return ATTACH_TYPE_GC_INVITE_NAME;
        } else if (attachType == ATTACH_TYPE_STREAM_GIFT) {
            return ATTACH_TYPE_STREAM_GIFT_NAME;
        } else if (attachType == ATTACH_TYPE_CALL) {
            return ATTACH_TYPE_CALL_NAME;
        } else if (attachType == ATTACH_TYPE_GEO) {
            return ATTACH_TYPE_GEO_NAME;
        } else if (attachType == ATTACH_TYPE_MEETING) {
            return ATTACH_TYPE_MEETING_NAME;
        } else if (attachType == ATTACH_TYPE_HELLO) {
            return ATTACH_TYPE_HELLO_NAME;
        }
        return null;
    }
}
