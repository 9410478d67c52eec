/*
 * Merges an incoming chat or geo chat message into a map keyed by its muid. When no message with
 * that muid is present, the incoming object itself is stored and true is returned. Otherwise the
 * stored object is updated in place, its attachments are rebuilt from attachData, it is saved, and
 * false is returned. For ordinary chat messages that carry a meeting attachment, a second map also
 * records the highest status seen for each meeting id.
 */
package ru.zendavex.utill;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.attach.MeetingAttach;

public class ChatMessageHelper {
    public ChatMessageHelper() {
    }

    /**
     * meetaMap is updated before the muid lookup, so the meeting status is tracked even when the
     * message is already present.
     */
    public static boolean putChatMessageToMap(HashMap<Long, ChatMessage> map, ChatMessage typedChatMessage, HashMap<Integer, Integer> meetaMap) {

        if (typedChatMessage.isMeetMessage()) {
            MeetingAttach typedMeetingAttach = typedChatMessage.getMeetAttach();
            int mid = typedMeetingAttach.getId();
            // -1 means no status is recorded yet. Example: stored 1 with incoming 2 gives 2, while
            // incoming 0 keeps 1, so the stored value never decreases.
            int meetStatus = -1;
            Integer meetaStatusInt = meetaMap.get(mid);
            if (meetaStatusInt != null) {
                meetStatus = meetaStatusInt.intValue();
            }
            if (meetStatus < typedMeetingAttach.getStatus()) {
                meetaMap.put(mid, typedMeetingAttach.getStatus());
            }
        }

        ChatMessage cm = map.get(typedChatMessage.muid);
        if (cm != null) {
            cm.timestamp = typedChatMessage.timestamp;
            cm.mid = typedChatMessage.mid;
            cm.isRead = typedChatMessage.isRead;
            cm.sent = typedChatMessage.sent;
            // attachData is replaced only by a non-empty incoming value; otherwise the stored
            // value is kept and parsed again.
            if (typedChatMessage.attachData != null && !typedChatMessage.attachData.isEmpty()) {
                cm.attachData = new String(typedChatMessage.attachData);
            }
            // Attachments are cleared before parsing, so a parse failure is swallowed and leaves
            // the list empty.
            cm.attachList = new CopyOnWriteArrayList<>();
            try {
                JSONArray attachArray = new JSONArray(cm.attachData);
                cm.initAttach(attachArray);
            } catch (Exception e) {
            }
            cm.adSupported = typedChatMessage.adSupported;
            cm.showRestrictions = typedChatMessage.showRestrictions;
            // Saved after all fields are copied; timestamp, mid, read and sent state always take
            // the incoming values.
            cm.save();
            return false;
        } else {
            // The map keeps the incoming object itself, so later changes to that object show
            // through the map.
            map.put(typedChatMessage.muid, typedChatMessage);
            return true;
        }
    }

    public static boolean putGeoChatMessageToMap(HashMap<Long, GeoChatMessage> map, GeoChatMessage typedChatMessage) {
        // The same merge as above without meeting tracking; it also copies the text, moderator
        // flag, avatar url and blamed state.
        GeoChatMessage cm = map.get(typedChatMessage.muid);
        if (cm != null) {
            cm.timestamp = typedChatMessage.timestamp;
            cm.sent = typedChatMessage.sent;
            cm.msg = typedChatMessage.msg;
            cm.isModerator = typedChatMessage.isModerator;
            cm.avaurl = typedChatMessage.avaurl;
            cm.blamed = typedChatMessage.blamed;
            if (typedChatMessage.attachData != null && !typedChatMessage.attachData.isEmpty()) {
                cm.attachData = new String(typedChatMessage.attachData);
            }
            // As above, a parse failure leaves the attachment list empty and is swallowed.
            cm.attachList = new CopyOnWriteArrayList<>();
            try {
                JSONArray attachArray = new JSONArray(cm.attachData);
                cm.initAttach(attachArray);
            } catch (Exception e) {
            }
            cm.save();
            return false;
        } else {
            map.put(typedChatMessage.muid, typedChatMessage);
            return true;
        }
    }
}
