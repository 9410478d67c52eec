package ru.zendavex.data.gift;

/**
 * A gift picture. Its image exists in several sizes; the size index picks the folder under the
 * gift base URL.
 */
public class Gift {
    public static String img_gift_url_base = "";

    public int giftId;

    public Gift(int giftId) {
        this.giftId = giftId;
    }

    public String getGiftImageURL(int sizeIdx) {
        return img_gift_url_base + sizeIdx + "/" + giftId + ".png";
    }
}
