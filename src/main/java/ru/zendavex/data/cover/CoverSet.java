package ru.zendavex.data.cover;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of system geo-chat covers from the constants dictionary ("covers.sets"). The image base
 * URL ("covers.img") is shared by all covers.
 */
public class CoverSet {
    public static String img_cover_url_base = "";

    public int coverSetId;
    public List<Cover> covers = new ArrayList<Cover>();

    public CoverSet(int coverSetId) {
        this.coverSetId = coverSetId;
    }

    public void addCover(Cover cover) {
        covers.add(cover);
    }
}
