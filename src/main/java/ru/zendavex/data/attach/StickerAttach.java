package ru.zendavex.data.attach;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.sticker.Sticker;

/**
 * Sticker attachment ("stick"). The picture comes from the sticker dictionary; a sticker missing
 * from it has no URL (empty string).
 */
public class StickerAttach extends AbstractAttach {
    private int stickerID;

    public StickerAttach(int stickerID) {
        super(ATTACH_TYPE_STICKER_NAME);
        this.stickerID = stickerID;
    }

    public int getStickerID() {
        return stickerID;
    }

    @Override
    public String getMediaURL() {
        Sticker sticker = LPApplication.stickerMap.get(stickerID);
        return sticker != null ? sticker.getStickerImageURL() : "";
    }
}
