package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;
import com.activeandroid.sebbia.query.Update;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.Meeting;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.testing.AppTest;

/**
 * The ActiveAndroid stand-in as the first commit's models and their generated fillers use it:
 * tables built from @Table/@Column (unique columns and groups, foreign keys), save, load, the
 * queries the app runs, and delete.
 */
public class ActiveAndroidRulesTest extends AppTest {

    @Test
    public void meetingIdIsUniqueAndWhereFindsAndDeleteRemovesIt() {
        new Meeting(7, 1, 2).save();
        // the same meetingId again: the unique group replaces the row
        Meeting again = new Meeting(7, 3, 4);
        again.save();
        new Meeting(8, 1, 1).save();

        assertEquals(2, new Select().from(Meeting.class).execute().size());
        assertEquals(1, new Select().from(Meeting.class).where("meetingId = ?", 7).count());
        Meeting stored = new Select().from(Meeting.class).where("meetingId = ?", 7).executeSingle();
        assertEquals(again.getId(), stored.getId());
        assertEquals(3, stored.type);
        assertEquals(4, stored.form);

        new Delete().from(Meeting.class).where("meetingId = ?", 7).execute();
        assertNull(new Select().from(Meeting.class).where("meetingId = ?", 7).executeSingle());
        assertNull(Model.load(Meeting.class, stored.getId()));
        assertEquals(1, new Select().from(Meeting.class).count());
    }

    @Test
    public void chatMessageKeepsItsOtherUserAndGoesWithIt() throws Exception {
        OtherUser user = otherUser("ormpeer", "Peer");
        user.saveUser();

        ChatMessage first = message(user, 501, 10);
        first.attachData = "[{\"type\":\"meeting\",\"status\":1,\"id\":44}]";
        first.save();
        message(user, 502, 20).save();
        // muid, mid, type and otherUser form a unique group that replaces the stored row
        ChatMessage resent = message(user, 502, 30);
        resent.message = "edited";
        resent.save();

        List<ChatMessage> stored = new Select().from(ChatMessage.class)
                .where("otherUser = ?", user.getId()).limit(50).orderBy("timestamp DESC").execute();
        assertEquals(2, stored.size());
        ChatMessage newest = stored.get(0);
        assertEquals("edited", newest.message);
        assertEquals(30, newest.timestamp);
        // the foreign key is read back as the stored OtherUser, through both fillers of its chain
        assertEquals(user.getId(), newest.otherUser.getId());
        assertEquals("ormpeer", newest.otherUser.login);
        assertEquals("Peer", newest.otherUser.getName());
        assertEquals(3, newest.otherUser.photoNum);
        assertTrue(newest.otherUser.online);

        // the attachments are not a column: initORM rebuilds them from attachData
        ChatMessage withAttach = stored.get(1);
        assertTrue(withAttach.attachList.isEmpty());
        withAttach.initORM();
        assertTrue(withAttach.isMeetMessage());
        assertEquals(44, withAttach.getMeetAttach().getId());

        // deleting the user deletes its messages (ON DELETE CASCADE)
        OtherUser loaded = Model.load(OtherUser.class, user.getId());
        loaded.delete();
        assertNull(new Select().from(OtherUser.class).where("login = ?", "ormpeer").executeSingle());
        assertEquals(0, new Select().from(ChatMessage.class).count());
    }

    @Test
    public void updateCountOrderAndLimitAsTheStickerPanelAndGeoChatListAskThem() throws Exception {
        for (int id = 1; id <= 4; id++) {
            StickerSet set = new StickerSet(id, "set" + id, false, 10 * id);
            set.sortPosition = 4 - id;
            set.isOwned = id != 2;
            set.save();
        }
        new Update(StickerSet.class).set("isVisibleOnPanel = ?", false).where("stickerSetId = ?", 3).execute();

        assertEquals(2, new Select().from(StickerSet.class).where("isOwned = ? and isVisibleOnPanel = ?", true, true).count());
        List<StickerSet> panel = new Select().from(StickerSet.class)
                .where("isOwned = ? and isVisibleOnPanel = ?", true, true).orderBy("sortPosition ASC").execute();
        assertEquals(4, panel.get(0).stickerSetId);
        assertEquals(1, panel.get(1).stickerSetId);
        StickerSet third = new Select().from(StickerSet.class).where("stickerSetId = ?", 3).executeSingle();
        assertFalse(third.isVisibleOnPanel);
        assertEquals(30, Model.load(StickerSet.class, third.getId()).cost);
        assertEquals(2, new Select().from(StickerSet.class).orderBy("cost DESC").limit(2).execute().size());

        // GeoChatListManager and LongPollingObservable find a chat by its long chat_id
        GeoChat chat = new GeoChat();
        chat.initGeoChat(new JSONObject().put("chat_id", 9000000001L).put("title", "Park &amp; river"));
        chat.save();
        GeoChat found = new Select().from(GeoChat.class).where("chat_id = ?", 9000000001L).executeSingle();
        assertEquals("Park & river", found.title);
        // saving a fresh object with the same chat_id replaces the row
        GeoChat fresh = new GeoChat();
        fresh.initGeoChat(new JSONObject().put("chat_id", 9000000001L).put("title", "Renamed"));
        fresh.save();
        assertEquals(1, new Select().from(GeoChat.class).count());
        GeoChat replaced = new Select().from(GeoChat.class).executeSingle();
        assertEquals("Renamed", replaced.title);
    }

    private static OtherUser otherUser(String login, String name) throws Exception {
        OtherUser user = new OtherUser();
        user.updateUserData(new JSONObject().put("login", login).put("name", name).put("photo", 3));
        return user;
    }

    private static ChatMessage message(OtherUser user, long muid, long timestamp) {
        ChatMessage m = new ChatMessage();
        m.otherUser = user;
        m.muid = muid;
        m.mid = muid;
        m.type = ChatMessage.MESSAGE_TYPE_IN;
        m.timestamp = timestamp;
        m.time = String.valueOf(timestamp);
        m.message = "text " + muid;
        return m;
    }
}
