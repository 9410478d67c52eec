package ru.zendavex.data.sticker;

/**
 * Receives the sticker picked in the sticker panel.
 */
public interface IStickerSend {
    void onStickerSend(int stickerId);
}
