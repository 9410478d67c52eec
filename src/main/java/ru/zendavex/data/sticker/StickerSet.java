package ru.zendavex.data.sticker;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;

/**
 * A sticker set from the constants dictionary ("sticks.sets[]"). The row keeps what the user
 * changes (owned, shown on the panel, panel order); the stickers themselves are rebuilt from the
 * dictionary and are not stored.
 */
@Table(name = "sticker_set", id = "_id")
public class StickerSet extends Model {
    public static String img_sticker_url_base = "";
    public static String img_stickerset_url_base = "";
    public static String img_stickerset_panel_icon_url_base = "";

    @Column(name = "stickerSetId")
    public int stickerSetId;
    @Column(name = "stickerSetName")
    public String stickerSetName;
    @Column(name = "cost")
    public int cost;
    @Column(name = "sortPosition")
    public int sortPosition;
    @Column(name = "isNew")
    public boolean isNew;
    @Column(name = "isOwned")
    public boolean isOwned = false;
    @Column(name = "isVisibleOnPanel")
    public boolean isVisibleOnPanel = true;

    /**
     * Stickers of this set by sticker id, in dictionary order.
     */
    public Map<Integer, Sticker> stickerSetMap = new LinkedHashMap<Integer, Sticker>();

    /**
     * No-argument constructor used when rows are created from the database.
     */
    public StickerSet() {
    }

    public StickerSet(int stickerSetId, String stickerSetName, boolean isNew, int cost) {
        this.stickerSetId = stickerSetId;
        this.stickerSetName = stickerSetName;
        this.isNew = isNew;
        this.cost = cost;
    }

    public void addSticker(Sticker sticker) {
        stickerSetMap.put(sticker.stickerId, sticker);
    }

    /**
     * Pixels per sticker size unit: the screen density rounded, at least 1. A 64x64 sticker at
     * density 2 takes 128x128 pixels.
     */
    public static int getDensity() {
        return Math.max(1, Math.round(LPApplication.getInstance().getResources().getDisplayMetrics().density));
    }

    public String getStickerSetImageURL() {
        return img_stickerset_url_base + stickerSetId + ".png";
    }

    public String getStickerSetIconImageURL() {
        return img_stickerset_panel_icon_url_base + stickerSetId + ".png";
    }
}
