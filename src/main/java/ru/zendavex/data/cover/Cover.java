package ru.zendavex.data.cover;

/**
 * A system geo-chat cover. Its image is the cover id under the dictionary's cover base URL.
 */
public class Cover {
    public int coverId;
    public int coverSetId;

    public Cover(int coverId, int coverSetId) {
        this.coverId = coverId;
        this.coverSetId = coverSetId;
    }

    public String getCoverImageURL() {
        return CoverSet.img_cover_url_base + coverId + ".jpg";
    }
}
