package ru.zendavex.data.attach;

import org.json.JSONObject;

/**
 * Invitation to a geo chat ("gcinvite"), read from the same keys as a GeoChat: chat_id, title,
 * user_id (the inviter's id in the chat, which picks the stub icon), avaurl (the inviter's chat
 * avatar) and cs, the token that registerInGeoChatAfterInvite sends back.
 */
public class GeoChatInviteAttach extends AbstractAttach {
    private long invitToGeoChatId;
    private String chatTitle;
    private long geoChatUserId;
    private String avatarURL;
    private String cs;

    public GeoChatInviteAttach(JSONObject jsonObject) {
        super(ATTACH_TYPE_GC_INVITE_NAME);
        invitToGeoChatId = jsonObject.optLong("chat_id", 0);
        chatTitle = jsonObject.optString("title", "");
        geoChatUserId = jsonObject.optLong("user_id", -1);
        avatarURL = jsonObject.optString("avaurl", "");
        cs = jsonObject.optString("cs", "");
    }

    public long getInvitToGeoChatId() {
        return invitToGeoChatId;
    }

    public String getChatTitle() {
        return chatTitle;
    }

    public long getGeoChatUserId() {
        return geoChatUserId;
    }

    public String getCs() {
        return cs;
    }

    @Override
    public String getMediaURL() {
        return avatarURL;
    }
}
