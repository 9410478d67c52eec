package ru.zendavex.data.sticker;

/**
 * A sticker from the constants dictionary ("sticks.sets[].set[]": id, x, y). width and height are
 * its size in dp (x and y), drawn at StickerSet.getDensity() pixels per unit.
 */
public class Sticker {
    public int stickerId;
    public int stickerSetId;
    public int width;
    public int height;

    public Sticker(int stickerId, int stickerSetId, int width, int height) {
        this.stickerId = stickerId;
        this.stickerSetId = stickerSetId;
        this.width = width;
        this.height = height;
    }

    public String getStickerImageURL() {
        return StickerSet.img_sticker_url_base + stickerId + ".png";
    }
}
