/*
 * Gift attachment carrying an optional comment and a Gift whose image supplies the media URL; it
 * reports the "gift" kind.
 */
package ru.zendavex.data.attach;

import ru.zendavex.data.gift.Gift;

public class GiftAttach extends AbstractAttach {
    private String imageURL;
    private String giftComment;
    private Gift gift;

    public GiftAttach(int giftIdx) {
        super(ATTACH_TYPE_GIFT_NAME);
    }

    public GiftAttach(int giftIdx, String comment) {
        this(giftIdx);
        giftComment = comment;
    }

    public String getMediaURL() {
        // Uses size index 2 by default.
        return getMediaURL(2);
    }

    public String getMediaURL(int sizeIdx) {
        if (gift != null) {
            return gift.getGiftImageURL(sizeIdx);
        }

        // Returns an empty string rather than null when no Gift is set.
        return "";
    }

    public Gift getGift() {
        return gift;
    }

    public String getGiftComment() {
        return giftComment;
    }
}
