/*
 * Defines the geo_chat table row for one chat and fills it from a JSONObject. initGeoChat sets
 * every column from the JSON, derives isOwn and isBanned from other fields, and rewrites coverUrl.
 * getChatColor turns color_id into one of eight fixed colours. chat_id is unique with REPLACE on
 * conflict, so saving a chat whose chat_id already exists replaces the earlier row.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

@Table(name = "geo_chat", id = "_id")
public class GeoChat extends Model {

    // Состояние чата
    public final static int GEO_CHAT_STATUS_ORIG_TRIVIAL = 1;
    /**
     * Status codes run from 1 to 7. initGeoChat reads them from the origin key and uses TRIVIAL
     * when the key is absent.
     */
    public final static int GEO_CHAT_STATUS_ORIG_NOTIFY = 2;
    public final static int GEO_CHAT_STATUS_ORIG_FLOAT = 3;
    public final static int GEO_CHAT_STATUS_ORIG_SIMILAR = 4;
    public final static int GEO_CHAT_STATUS_ORIG_POPULAR = 5;
    public final static int GEO_CHAT_STATUS_ORIG_SUGGESTED = 6;
    public final static int GEO_CHAT_STATUS_ORIG_UP = 7;

    /**
     * Eight ARGB colours, all with alpha 0xFF. getChatColor indexes this array with color_id minus
     * 1.
     */
    public final static int[] chatColors = new int[]{
            0xFFFF3B30, 0xFFFF9500, 0xFFF9C700,
            0xFF4CD964, 0xFF34AADC, 0xFF5856D6,
            0xFFFF2D55, 0xFF8E8E93};

    @Column(name = "title")
    public String title = "";
    /**
     * Under SQLite's REPLACE conflict resolution, a row with an existing chat_id deletes the
     * stored row before the new one is inserted.
     */
    @Column(name = "chat_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public long chat_id = 0;
    @Column(name = "msgtotal")
    public int msgtotal = 0;
    @Column(name = "participants")
    public int participants = 0;
    @Column(name = "unread")
    public int unread = 0;
    @Column(name = "color_id")
    public int color_id = 0;
    @Column(name = "coverUrl")
    public String coverUrl = null;
    @Column(name = "coverId")
    public int coverId = -1;
    @Column(name = "lastdate")
    public long lastdate = 0;
    @Column(name = "distance")
    public int distance;
    @Column(name = "user_id")
    public long user_id = -1;
    @Column(name = "subscr")
    public boolean subscr;
    @Column(name = "ban")
    public int ban;
    @Column(name = "owner_id")
    public long owner_id = 0;
    @Column(name = "isOwn")
    public boolean isOwn = false;
    @Column(name = "isModerator")
    public boolean canModerate = false;
    @Column(name = "isBanned")
    public boolean isBanned = false;
    @Column(name = "topIsReached")
    public boolean topIsReached = false;
    @Column(name = "avaurl")
    public String avaurl = "";
    @Column(name = "status")
    public int status = GEO_CHAT_STATUS_ORIG_TRIVIAL;
    @Column(name = "canPstPictures")
    public boolean canPostPictures = true;
    @Column(name = "avaOnModeration")
    public boolean avaOnModeration = false;
    @Column(name = "deanon")
    public boolean deanon = false;

    public void initGeoChat(JSONObject jsonObject) {
        // HTML entities are decoded first, then any remaining &quot; is turned into a plain quote.
        // A missing title becomes "--".
        title = Html.fromHtml(jsonObject.optString("title", "--")).toString().replace("&quot;", "\"");
        chat_id = jsonObject.optLong("chat_id", 0);
        msgtotal = jsonObject.optInt("msgtotal", 0);
        // Unlike the other counters, participants falls back to its current value when the key is
        // absent. Re-initialising an existing object therefore keeps its previous count.
        participants = jsonObject.optInt("participants", participants);
        unread = jsonObject.optInt("unread", 0);
        // The default of 1 selects the first entry of chatColors.
        color_id = jsonObject.optInt("color_id", 1);
        coverUrl = jsonObject.optString("cover_url", null);
        coverId = jsonObject.optInt("background_id", -1);
        // A missing lastdate becomes the current time in milliseconds, not 0.
        lastdate = jsonObject.optLong("lastdate", System.currentTimeMillis());
        distance = jsonObject.optInt("dist", 0);
        user_id = jsonObject.optLong("user_id", -1);
        subscr = jsonObject.optInt("subscr", 0) != 0;
        ban = jsonObject.optInt("ban", 0);
        owner_id = jsonObject.optLong("owner_id", 0);
        // is_moder and can_pic_post count only when exactly 1. subscr, avaurl_moder and deanon
        // accept any non-zero value.
        canModerate = jsonObject.optInt("is_moder", 0) == 1;
        canPostPictures = jsonObject.optInt("can_pic_post", 0) == 1;
        avaurl = jsonObject.optString("avaurl", "");
        avaOnModeration = jsonObject.optInt("avaurl_moder", 0) != 0;
        deanon = jsonObject.optInt("deanon", 0) != 0;


        // When neither id is present, the defaults owner_id 0 and user_id -1 differ, so isOwn ends
        // up false.
        if (owner_id == user_id) {
            isOwn = true;
        } else {
            isOwn = false;
        }

        // isBanned is true only when ban is exactly 1. Any other value, such as 2, leaves it
        // false, while ban keeps the raw number.
        if (ban == 1) {
            isBanned = true;
        } else {
            isBanned = false;
        }

        // A missing or empty cover_url ends as null. Any other value is passed through
        // LPApplication.replaceFromEnd with "@" and "b_".
        coverUrl = (coverUrl != null && !coverUrl.isEmpty()) ? LPApplication.replaceFromEnd(coverUrl, "@", "b_") : null;

        status = jsonObject.optInt("origin", GEO_CHAT_STATUS_ORIG_TRIVIAL);
    }

    public int getChatColor() {
        // color_id is 1-based: 1 gives chatColors[0] and 8 gives chatColors[7]. Values of 0, below
        // 0, or 9 and above fall back to chatColors[0].
        if (color_id > 0 && color_id - 1 < chatColors.length) {
            return chatColors[color_id - 1];
        }
        return chatColors[0];

    }
}
