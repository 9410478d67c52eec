/*
 * Models one geo-chat message as a database row and builds it from server JSON. initMessage and
 * initLongPolGeoChatMessage fill the columns from a message object, and both pass it to getAttach.
 * getAttach keeps the raw "attach" array in attachData and parses it into attachList. A message
 * read back from the database has only attachData, so initORM must be called to rebuild
 * attachList. The static helpers map an author id to an avatar icon number and a tint. isMyMessage
 * and isOwnerMessage compare the author with the parent chat.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;

@Table(name = "geo_chat_message", id = "_id")
public class GeoChatMessage extends Model {
    private static final int chatAuthorColor = -13995849; // color for the chat author

    /**
     * Tint palette indexed by getIconColor. Its 20 entries are used in a cycle, so changing their
     * number changes which tint every existing author id gets.
     */
    private static final int[] messageColors = {
            -48716,
            -35978,
            -27392,
            -407808,
            -6596170,
            -826759,
            -2931170,
            -32720,
            -8962626,
            -16761743,
            -12747318,
            -10777931,
            -12732954,
            -8671532,
            -16738962,
            -11889565,
            -15024996,
            -9715637,
            -13350562,
            -7964555,
    };

    /**
     * Number of avatar icons. getIconResourceId cycles through 1..90, and getIconColor moves to
     * the next tint once per 90 ids, so both helpers must use this same value.
     */
    private static final int TOTAL_ICON_COUNT = 90;
    public static final int MESSAGE_TYPE_IN = 0x00;
    public static final int MESSAGE_TYPE_OUT = 0x01;

    /**
     * Parsed attachments. This is not a column, so the list is empty after a load from the
     * database until initORM runs. The copy-on-write list lets another thread iterate a stable
     * snapshot while initAttach clears and refills it, though such a reader may see it empty or
     * only partly filled.
     */
    public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<AbstractAttach>();

    /**
     * muid, type and parentGeoChat form one unique group with REPLACE. Saving a message with the
     * same muid, type and chat therefore overwrites the stored row instead of adding a duplicate.
     */
    @Column(uniqueGroups = { "geoChat_muid" }, onUniqueConflicts = Column.ConflictAction.REPLACE, name = "muid")
    public long muid = -1;

    @Column(uniqueGroups = { "geoChat_muid" }, onUniqueConflicts = Column.ConflictAction.REPLACE, name = "type")
    public int type = MESSAGE_TYPE_IN;

    /**
     * Indexed reference to the owning chat. Deleting the chat row deletes its messages through the
     * cascade.
     */
    @Column(index = true, name = "parentGeoChat", uniqueGroups = {"geoChat_muid"}, onUniqueConflicts = Column.ConflictAction.REPLACE, onDelete = Column.ForeignKeyAction.CASCADE)
    public GeoChat parentGeoChat;

    @Column(name = "user_id_to")
    public long user_id_to = -1;
    @Column(name = "msg")
    public String msg = "";
    @Column(name = "user_id")
    public long user_id = -1;
    @Column(name = "isModerator")
    public boolean isModerator = false;
    @Column(name = "timestamp")
    public long timestamp = 0;
    @Column(name = "avaurl")
    public String avaurl = "";
    @Column(name = "blamed")
    public boolean blamed; // пожаловался ли я как пользователь на это сообщение
    @Column(name = "adEnabled")
    public boolean adEnabled;
    @Column(name = "isPhotoComplained")
    public boolean isPhotoComplained = false;
    @Column(name = "attachData")
    public String attachData; // JSON array of attachments, e.g. [{"type": "gift","id_gift": 30}]
    @Column(name = "login")
    public String login = "";

    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;
    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    @Column(name = "sent")
    public boolean sent;

    @Column(name = "userSubscribed")
    public boolean userSubscribed; // whether the author is subscribed

    private String streamerName;

    /**
     * Fills the message from a chat-history JSON object and always returns a new successful
     * LPResponse. The opt getters used here fall back to defaults for missing keys instead of
     * throwing.
     */
    public LPResponse initMessage(JSONObject messages, GeoChat geochat) throws JSONException {
        muid = messages.optLong("muid", -1);

        user_id = messages.optLong("user_id", -1);
        user_id_to = messages.optLong("user_id_to", -1);
        msg = messages.optString("msg", "");
        timestamp = messages.optLong("time", 0);

        blamed = messages.optInt("blamed", 0) != 0;
        parentGeoChat = geochat;

        // аватарка: "foto", иначе "avaurl"
        String avaUrl = messages.optString("foto", messages.optString("avaurl", ""));

        // The result is "" when neither "foto" nor "avaurl" is present.
        avaurl = avaUrl;

        adEnabled = messages.optInt("adv", 0) != 0;

        // text may arrive HTML-escaped twice
        final String messageHtml = Html.fromHtml(Html.fromHtml(msg).toString()).toString();
        // There are two unescape passes. For example, "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;"
        // after the first pass and the literal text "<b>" after the second; any real tags are
        // reduced to their text.
        msg = messageHtml;

        // Only a value of exactly 1 marks a moderator, while adv, blamed and subscr accept any
        // nonzero value.
        isModerator = messages.optInt("is_moder", 0) == 1;
        userSubscribed = messages.optInt("subscr", 0) != 0;
        streamerName = messages.optString("name", null);

        login = messages.optString("login", "");
        // Runs last. When the object has no non-empty "attach" array, attachData and attachList
        // are left untouched.
        getAttach(messages);

        return new LPResponse();
    }

    /**
     * Variant for long-poll events. The text is unescaped only once, a missing avaurl keeps the
     * current value, and a missing login becomes null rather than "".
     */
    public LPResponse initLongPolGeoChatMessage(JSONObject cmNode, GeoChat mCurrentChat) throws JSONException {
        muid = cmNode.optLong("muid", -1);

        user_id = cmNode.optLong("user_id", -1);
        user_id_to = cmNode.optLong("user_id_to", -1);

        msg = Html.fromHtml(cmNode.optString("msg", "")).toString();
        timestamp = cmNode.optLong("time", 0);

        blamed = cmNode.optInt("blamed", 0) != 0;

        parentGeoChat = mCurrentChat;

        avaurl = cmNode.optString("avaurl", avaurl);
        adEnabled = cmNode.optInt("adv", 0) != 0;

        isModerator = cmNode.optInt("is_moder", 0) == 1;
        userSubscribed = cmNode.optInt("subscr", 0) != 0;
        streamerName = cmNode.optString("name", null);

        login = cmNode.optString("login", null);

        getAttach(cmNode);

        return new LPResponse();
    }

    /**
     * Keeps the raw array text in attachData so that the database row can rebuild attachList later
     * through initORM. An empty or missing array changes nothing.
     */
    private void getAttach(JSONObject cmNodeJSON) {
        JSONArray attachArray = cmNodeJSON.optJSONArray("attach");
        if (attachArray != null && attachArray.length() > 0) {
            attachData = attachArray.toString();
            initAttach(attachArray);
        }
    }

    /**
     * Rebuilds attachList from the stored attachData after a database load. If the text is not a
     * valid JSON array, the error is printed and attachList is left as it was.
     */
    public void initORM() {
        if (attachData != null && attachData.length() > 0) {
            try {
                initAttach(new JSONArray(attachData));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears attachList and refills it from arr. Items that are not objects, are of an unknown
     * type or lack required data are skipped, so the list can end up shorter than arr.
     */
    public void initAttach(JSONArray arr) {
        attachList.clear();
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it != null) {
                    final String typeStr = it.optString("type");

                    AbstractAttach abstractAttach = null;
                    // gift
                    if (AbstractAttach.detectAttachType(typeStr) == 1) {
                        int giftId = it.optInt("id_gift", -1);
                        String text = it.optString("text");
                        // A gift needs a non-negative id_gift. A missing or non-numeric id gives
                        // -1, and the gift is dropped.
                        if (giftId >= 0) {
                            abstractAttach = new GiftAttach(giftId, text);
                        }
                    }
                    // photo attach
                    else if (AbstractAttach.detectAttachType(typeStr) == 2) {
                        String photoURL = it.optString("url", "");
                        if (photoURL.length() > 0) {
                            // When photoId is present it must be positive. For example,
                            // {"url":"a.jpg","photoId":0} yields no attachment, while the same
                            // object without photoId yields an ImageAttach holding only the url.
                            if (it.has("photoId")) {
                                if (it.optInt("photoId", 0) > 0) {
                                    abstractAttach = new ImageAttach(photoURL, it.optInt("photoId"));
                                }
                            }
                            else {
                                abstractAttach = new ImageAttach(photoURL);
                            }
                        }
                    }
                    // sticker attach
                    else if (AbstractAttach.detectAttachType(typeStr) == 3) {
                        // A sticker only needs the id key to exist; a value that is not a number
                        // becomes 0.
                        if (it.has("id")) {
                            int stickerId = it.optInt("id", 0);
                            abstractAttach = new StickerAttach(stickerId);
                        }
                    }

                    if (abstractAttach != null) {
                        attachList.add(abstractAttach);
                    }
                }
            }
        }
    }

    // all function related to color and icons number
    public static int getIconColor(long authorId) {
        // Author 1 gets the fixed author color. Other ids use index ((id-1)/90) % 20: id 181 gives
        // 180/90 = 2, the third palette entry, and ids 2 through 90 all share the first entry.
        return authorId == 1
                ? chatAuthorColor
                : messageColors[(((int)authorId) - 1) / TOTAL_ICON_COUNT % messageColors.length];
    }

    public static int getIconResourceId(long authorId) {
        // Author 1 gets 0, and ids above 1 cycle through 1..90. For example, id 90 gives 89 % 90 +
        // 1 = 90, and id 91 wraps back to 1, which is also where getIconColor moves to the next
        // tint.
        return authorId == 1
                ? 0
                : (((int)authorId) - 1) % TOTAL_ICON_COUNT + 1;
    }

    /**
     * True only when a parent chat is set and its user_id equals this message's author; with no
     * chat the answer is false.
     */
    public boolean isMyMessage() {
        if (parentGeoChat != null) {
            if (parentGeoChat.user_id == user_id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Сообщение написал владелец чата?
     */
    public boolean isOwnerMessage() {
        // Same rule as isMyMessage, but compared against the chat's owner_id. A message with no
        // parent chat is never counted as the owner's.
        if (parentGeoChat != null) {
            if (parentGeoChat.owner_id == user_id) {
                return true;
            }
        }

        return false;
    }
}
