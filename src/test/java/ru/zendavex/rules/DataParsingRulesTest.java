/*
 * Tests the data layer's parsing against hand-built JSON, inside the app test environment. They
 * feed the JSON to User, OtherUser, ChatMessage, GeoChatMessage and GeoChat, or load the profile
 * structure and the constants dictionary from the server. They then check the parsed fields, the
 * texts derived from them, and the rows stored through ActiveAndroid and read back with Select.
 * Value texts need ProfileManager.initProfileStructure first, so the tests that check them call
 * it. The dictionary test clears the cover map before init so that its wait sees new data.
 */
package ru.zendavex.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.sebbia.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.CallAttach;
import ru.zendavex.data.attach.GeoAttach;
import ru.zendavex.data.attach.GeoChatInviteAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.HelloAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.MeetingAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.cover.CoverSet;
import ru.zendavex.data.profile.EProfileType;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileAttrDate;
import ru.zendavex.data.profile.ProfileAttrInt;
import ru.zendavex.data.profile.ProfileAttrOptionFields;
import ru.zendavex.data.profile.ProfileAttrOptionSingle;
import ru.zendavex.data.profile.ProfileAttrOptionsMulti;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.data.sticker.StickerSet;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlockAttr;
import ru.zendavex.testing.AppTest;
import ru.zendavex.utill.Settings;

/**
 * The parsing rules of the data layer as the app runs them: users from the server's JSON, chat
 * attachments, the profile structure and its value texts, the constants dictionary, and albums
 * and profile blocks stored and read back.
 */
public class DataParsingRulesTest extends AppTest {

    /**
     * Reads my own user from a profile answer, updates it with a second answer, stores it, and
     * checks a failed answer.
     */
    @Test
    public void ownUserTakesPremiumBalanceCountersAndEventsFromTheProfile() throws Exception {
        User user = new User();
        // The balance is nested as blocks.balance.balance, and the counters sit under counts and
        // the push settings under settings.
        JSONObject profile = new JSONObject()
                .put("login", "parseown").put("uid", 12345).put("name", "Own").put("sex", 2)
                .put("elite", 1).put("elite_t", 2000000000).put("rank", 30)
                .put("blocks", new JSONObject().put("balance", new JSONObject().put("balance", 250)))
                .put("counts", new JSONObject().put("newmess", 4).put("like_new", 2).put("mutual", 1))
                .put("settings", new JSONObject().put("pushnotify", 5).put("pushsound", 3))
                .put("events", new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2)));
        assertTrue(user.updateUserData(profile).ok);

        // elite 1 makes the user premium with a non-empty expiry date. Later, elite 0 clears both.
        assertTrue(user.isStar);
        assertFalse(user.getPremiumExpireDate().isEmpty());
        assertEquals(250, user.balance);
        assertEquals(4, user.newMessagesCount);
        assertEquals(2, user.newLikesCount);
        assertEquals(5, user.pushNotifyFlags);
        // A rank of 30 from the server is read as 70.
        assertEquals(70, user.rank);
        // keys that are missing: no trial, likes stay blocked
        assertFalse(user.isTrialSubscribeEnabled);
        assertTrue(user.likesIsBlocked);
        // the uid is the checksum of the login, whatever the server sends
        assertNotEquals(12345, user.uid);
        User sameLogin = new User();
        // A second user with the same login but another server uid gets the same uid, so the uid
        // comes from the login alone.
        sameLogin.updateUserData(new JSONObject().put("login", "parseown").put("uid", 777));
        assertEquals(user.uid, sameLogin.uid);
        // sticker sets 1 and 8 are always owned
        assertEquals(2, new Select().from(StickerSet.class).where("isOwned = ?", true).count());

        // a later answer without balance keeps it; events are merged by id, ids <= 0 dropped
        JSONObject later = new JSONObject().put("login", "parseown").put("elite", 0)
                .put("events", new JSONArray().put(new JSONObject().put("id", 2))
                        .put(new JSONObject().put("id", 3)).put(new JSONObject().put("id", 0)));
        // Events merge by id: 1 and 2 are kept, 2 is not doubled, 3 is appended and 0 is dropped,
        // which leaves 3 events with id 3 last.
        assertTrue(user.updateUserData(later).ok);
        assertFalse(user.isStar);
        assertEquals("", user.getPremiumExpireDate());
        assertEquals(250, user.balance);
        JSONArray events = new JSONArray(user.events);
        assertEquals(3, events.length());
        assertEquals(3, events.getJSONObject(2).getInt("id"));
        // removeTopEvent drops the first event, so id 2 comes first.
        user.removeTopEvent();
        assertEquals(2, new JSONArray(user.events).getJSONObject(0).getInt("id"));

        // stored and read back as AccountService.getUser does
        user.saveUser();
        // The row read back keeps the balance, the derived uid and the events text unchanged.
        User stored = new Select().from(User.class).where("login = ?", "parseown").executeSingle();
        assertEquals(250, stored.balance);
        assertEquals(user.uid, stored.uid);
        assertEquals(user.events, stored.events);

        // An answer with errno is not ok, and its error text is kept in strErr.
        LPResponse failed = new User().updateUserData(new JSONObject().put("errno", 1).put("error", "Sign in"));
        assertFalse(failed.ok);
        assertEquals("Sign in", failed.strErr.toString());
    }

    /**
     * Presence, fake marks, last message and the chat restriction of other users.
     */
    @Test
    public void otherUserPresenceFakeMarksLastMessageAndChatRestriction() throws Exception {
        // This user has no lastvisit and is read as online. The next user has one and is not.
        OtherUser online = otherUser(new JSONObject().put("login", "u1").put("sex", 1)
                .put("message", new JSONObject().put("msg", "hi there").put("time", 1700000000).put("type", 1))
                .put("block_code", 1).put("block_msg", "restricted").put("fake", 3));
        assertTrue(online.online);
        assertEquals("hi there", online.lastMessage);
        assertEquals(1700000000, online.lastMessageTime);
        assertEquals(1, online.lastMessageType);
        // fake 3 marks a fake user of type 3. block_code 1 without mutual likes forbids the chat
        // and keeps blockMsg.
        assertTrue(online.isFakeUser);
        assertEquals(3, online.fakeType);
        assertFalse(online.chatIsAllow());
        assertEquals("restricted", online.blockMsg);

        OtherUser offline = otherUser(new JSONObject().put("login", "u2").put("lastvisit", 1600000000)
                .put("winked", 0).put("fake", 2).put("own_like", 1).put("usr_like", 1).put("block_code", 1)
                .put("deleted", 1));
        assertFalse(offline.online);
        assertEquals(1600000000, offline.lastvisit);
        // the presence of "winked" picks the winked type
        assertEquals(OtherUser.WINKED_USER_TYPE, offline.fakeType);
        // mutual likes open the chat whatever the block code
        assertTrue(offline.chatIsAllow());
        // deleted 1 marks the user as deleted.
        assertTrue(offline.isDeleted());

        // block_code 5 allows the chat. A missing fake key leaves the user not fake, and a missing
        // distance reads as -1.
        OtherUser plain = otherUser(new JSONObject().put("login", "u3").put("block_code", 5));
        assertFalse(plain.isFakeUser);
        assertTrue(plain.chatIsAllow());
        assertEquals(-1, plain.distance);
    }

    /**
     * Attachment parsing of a chat message, its rebuild from stored data, and gifts in geo-chat
     * messages.
     */
    @Test
    public void chatMessageAttachmentsOfEveryKind() throws Exception {
        // 13 entries. The last is a plain string, and "sticker" is not one of the accepted type
        // names.
        JSONArray attach = new JSONArray()
                .put(new JSONObject().put("type", "image").put("url", "http://img/1@.jpg").put("photoId", 12))
                .put(new JSONObject().put("type", "image").put("url", "http://img/2.jpg").put("photoId", 0))
                .put(new JSONObject().put("type", "image"))
                .put(new JSONObject().put("type", "image").put("url", "http://img/3.jpg"))
                .put(new JSONObject().put("type", "stick").put("id", 205))
                .put(new JSONObject().put("type", "stick"))
                .put(new JSONObject().put("type", "geocoord").put("latitude", 55.75).put("longitude", 37.62))
                .put(new JSONObject().put("type", "meeting").put("status", 2).put("id", 31))
                .put(new JSONObject().put("type", "gcinvite").put("chat_id", 77).put("title", "Park")
                        .put("user_id", 5).put("avaurl", "http://ava").put("cs", "token"))
                .put(new JSONObject().put("type", "call").put("subtype", "video").put("time", 95))
                .put(new JSONObject().put("type", "hello").put("msg_type", 2))
                .put(new JSONObject().put("type", "sticker").put("id", 1))
                .put("not an object");
        ChatMessage message = new ChatMessage();
        message.initMessage(new JSONObject().put("muid", 9).put("mid", 8).put("msg", "a &amp; b")
                .put("date", "05.03.21").put("time", "14:30").put("attach", attach));

        assertEquals(ChatMessage.MESSAGE_TYPE_IN, message.type);
        // The message text is HTML-unescaped: "a &amp; b" becomes "a & b".
        assertEquals("a & b", message.message);
        // dd.MM.yy and HH:mm become the wall-clock time read as UTC, in seconds
        assertEquals(String.valueOf(LocalDateTime.of(2021, 3, 5, 14, 30).toEpochSecond(ZoneOffset.UTC)), message.time);

        List<AbstractAttach> list = new ArrayList<>(message.attachList);
        // dropped: an image with photoId 0 or without url, a sticker without id, unknown types
        assertEquals(8, list.size());
        // The url is kept as given, @ included. An image without photoId is kept with id 0, while
        // an explicit photoId 0 is dropped.
        assertEquals("http://img/1@.jpg", list.get(0).getMediaURL());
        assertEquals(12, ((ImageAttach) list.get(0)).getUploadedPhotoId());
        assertEquals("http://img/3.jpg", list.get(1).getMediaURL());
        assertEquals(0, ((ImageAttach) list.get(1)).getUploadedPhotoId());
        assertEquals(205, ((StickerAttach) list.get(2)).getStickerID());
        assertEquals(55.75, ((GeoAttach) list.get(3)).getLat(), 0);
        assertEquals(37.62, ((GeoAttach) list.get(3)).getLon(), 0);
        // The geo media url holds both coordinates with six decimals: 55.75 gives 55.750000.
        assertTrue(list.get(3).getMediaURL().contains("55.750000,37.620000"));
        assertEquals(31, ((MeetingAttach) list.get(4)).getId());
        assertEquals(2, ((MeetingAttach) list.get(4)).getStatus());
        GeoChatInviteAttach invite = (GeoChatInviteAttach) list.get(5);
        assertEquals(77, invite.getInvitToGeoChatId());
        assertEquals("Park", invite.getChatTitle());
        assertEquals("token", invite.getCs());
        assertEquals("gcinvite", invite.getAttachType());
        // The call length is the call attachment's time of 95.
        assertEquals(95, message.getCallLength());
        assertEquals("video", ((CallAttach) list.get(6)).getSubtype());
        assertEquals(2, message.getHelloAttach().getMsgType());
        // A message with call, meeting and hello attachments counts as each of the three kinds.
        assertTrue(message.isCallMessage() && message.isMeetMessage() && message.isHelloMessage());

        // what is stored is the raw array: a message read back rebuilds the same list
        ChatMessage copy = new ChatMessage();
        // Only attachData is copied. initORM parses it again into the same 8 attachments, with
        // hello last.
        copy.attachData = message.attachData;
        copy.initORM();
        assertEquals(8, copy.attachList.size());
        assertTrue(copy.attachList.get(7) instanceof HelloAttach);

        // gifts come in geo-chat messages: the comment is kept, a missing id drops the gift
        GeoChatMessage geo = new GeoChatMessage();
        geo.initAttach(new JSONArray()
                .put(new JSONObject().put("type", "gift").put("id_gift", 30).put("text", "for you"))
                .put(new JSONObject().put("type", "gift").put("text", "no id")));
        // The gift without id_gift is dropped, so one gift is left, with its comment.
        assertEquals(1, geo.attachList.size());
        assertEquals("for you", ((GiftAttach) geo.attachList.get(0)).getGiftComment());
    }

    /**
     * Builds the profile structure from server and asset, then turns user values into texts.
     */
    @Test
    public void profileStructureMergesServerAndAssetAndNamesTheValues() throws Exception {
        // The server response text is the failure message if the load is not ok.
        LPResponse response = ProfileManager.initProfileStructure();
        assertTrue(response.strServerResponse, response.ok);

        List<String> blockNames = new ArrayList<>(ProfileManager.getBlocks().keySet());
        // server blocks first, in the server's order; the asset adds to them and wins on a key
        assertEquals("main", blockNames.get(0));
        assertTrue(blockNames.containsAll(List.of("me", "meet")));
        ProfileBlock main = ProfileManager.getBlocks().get("main");
        assertEquals(EProfileType.STRING, main.getElements().get("name").getType());
        // The age attribute is an int limited to 18 through 80.
        ProfileAttrInt age = (ProfileAttrInt) main.getElements().get("age");
        assertEquals(18, age.min);
        assertEquals(80, age.max);
        ProfileBlock me = ProfileManager.getBlocks().get("me");
        assertEquals(EProfileType.OPTION_SINGLE_GENDER, me.getElements().get("orient").getType());
        assertTrue(me.getElements().containsKey("identity"));
        List<ProfileAttrAbstract> meAttrs = new ArrayList<>(me.getElements().values());
        // Only the last attribute of a block is marked last in its group.
        assertTrue(meAttrs.get(meAttrs.size() - 1).isLastInGroup);
        assertFalse(meAttrs.get(0).isLastInGroup);
        ProfileBlock meet = ProfileManager.getBlocks().get("meet");
        assertEquals(EProfileType.OPTION_MULTI, meet.getElements().get("m_pol").getType());
        assertEquals(EProfileType.OPTION_SINGLE, meet.getElements().get("m_purp_new").getType());

        // the texts a profile shows for a user's values
        JSONObject blocks = new JSONObject()
                .put("me", new JSONObject().put("orient", "3").put("disabled", "0"))
                .put("meet", new JSONObject().put("m_pol", "3").put("m_purp_new", "2").put("m_bage", "25"));
        // The same blocks for a woman and for a man: the orient value "3" gives a text that
        // depends on the user's sex.
        OtherUser woman = otherUser(new JSONObject().put("login", "w1").put("sex", 2).put("blocks", blocks));
        OtherUser man = otherUser(new JSONObject().put("login", "m1").put("sex", 1).put("blocks", blocks));
        assertEquals("Lesbian", woman.getAttStringValue("me", "orient"));
        assertEquals("Gay", man.getAttStringValue("me", "orient"));
        // Multi values are bit sets. m_pol "3" sets the first two bits and gives "Men, Women".
        assertEquals("Men, Women", woman.getAttStringValue("meet", "m_pol"));
        assertEquals("A romantic relationship", woman.getAttStringValue("meet", "m_purp_new"));
        assertEquals("25", woman.getAttStringValue("meet", "m_bage"));
        String notSet = LPApplication.getInstance().getString(com.chance.dating.R.string.str_not_set_value);
        // A missing attribute or a missing block both give the not-set string.
        assertEquals(notSet, woman.getAttStringValue("me", "sport"));
        assertEquals(notSet, woman.getAttStringValue("nosuchblock", "x"));
        // The block is enabled, with "disabled" set to "0".
        assertTrue(woman.getBlocksMap().get("me").isEnable());

        // with "other" the value is {"value":…,"other":"…"}
        ProfileAttrOptionFields[] fields = {new ProfileAttrOptionFields("1", "Chess"),
                new ProfileAttrOptionFields("2", "Go"), new ProfileAttrOptionFields("3", "Poker")};
        ProfileAttrOptionSingle single = new ProfileAttrOptionSingle("me", "game", "Game", "", null);
        single.putElements(fields);
        single.setOther(1);
        // The single option maps "2" to Go and ignores an empty other. Value "0" falls back to the
        // other text, trimmed from " Bridge " to "Bridge".
        assertEquals("Go", single.convertValueToString(woman, new UserBlockAttr("game", "{\"value\":\"2\",\"other\":\"\"}")));
        assertEquals("Bridge", single.convertValueToString(woman, new UserBlockAttr("game", "{\"value\":\"0\",\"other\":\" Bridge \"}")));
        ProfileAttrOptionsMulti multi = new ProfileAttrOptionsMulti("me", "games", "Games", "", null);
        multi.putElements(fields);
        multi.setOther(1);
        // The multi value 5 is binary 101, which selects the first and third options, Chess and
        // Poker, followed by the other text.
        assertEquals("Chess, Poker, Bridge", multi.convertValueToString(woman, new UserBlockAttr("games", "{\"value\":5,\"other\":\"Bridge\"}")));
        ProfileAttrDate date = new ProfileAttrDate("main", "birth", "Birthday", "", null);
        // A date value is shown as stored. A null attribute gives an empty text.
        assertEquals("5.3.1990", date.convertValueToString(woman, new UserBlockAttr("birth", "5.3.1990")));
        assertEquals("", date.convertValueToString(woman, null));
    }

    /**
     * Reads the constants dictionary from the server, then reads a changed dictionary over the
     * stored sticker sets.
     */
    @Test
    public void constantsDictionaryBuildsStickerSetsAndCovers() throws Exception {
        // a first start: nothing is cached, init asks the server
        LPApplication app = LPApplication.getInstance();
        // Clearing the covers makes the wait below depend on a fresh read. setNeedReinit makes
        // init ask the server instead of a cache.
        LPApplication.coverSetMap.clear();
        app.setNeedReinit();
        app.init();
        // covers are read after the stickers, and set 2 is the last one
        waitFor("the dictionary from the server", () -> LPApplication.coverSetMap.containsKey(2));
        assertTrue(Settings.getConstDictionary().contains("sticks"));
        // The dictionary gives 32 stickers in sets 1, 2, 3 and 8, in that order. Set 3 costs 120
        // and holds 8 stickers.
        assertEquals(32, LPApplication.stickerMap.size());
        assertEquals(List.of(1, 2, 3, 8), new ArrayList<>(LPApplication.stickerSetMap.keySet()));
        assertTrue(LPApplication.stickerSetMap.get(2).isNew);
        assertEquals(120, LPApplication.stickerSetMap.get(3).cost);
        assertEquals(8, LPApplication.stickerSetMap.get(3).stickerSetMap.size());
        // A sticker url is the base plus the id plus ".png". An id missing from the map gives "".
        assertEquals(StickerSet.img_sticker_url_base + "301.png", new StickerAttach(301).getMediaURL());
        assertEquals("", new StickerAttach(999).getMediaURL());
        // 8 covers, four of them in set 2, with urls on the cover base.
        assertEquals(8, LPApplication.coverMap.size());
        assertEquals(4, LPApplication.coverSetMap.get(2).covers.size());
        assertTrue(LPApplication.coverMap.get(8).getCoverImageURL().startsWith(CoverSet.img_cover_url_base));

        // the user's choices stay on the stored set when the dictionary is read again; ids < 0
        // are skipped
        StickerSet food = new Select().from(StickerSet.class).where("stickerSetId = ?", 3).executeSingle();
        // The owned flag is set on the stored row, as a purchase would set it.
        food.isOwned = true;
        food.save();
        // The new dictionary holds set 3 with stickers 300 and -4, and a set -1. The negative ids
        // are skipped.
        LPApplication.constantDictionary = new JSONObject().put("sticks", new JSONObject()
                .put("img_stick", "http://s/").put("sets", new JSONArray()
                        .put(new JSONObject().put("id", 3).put("name", "Food 2").put("cost", 90)
                                .put("set", new JSONArray().put(new JSONObject().put("id", 300))
                                        .put(new JSONObject().put("id", -4))))
                        .put(new JSONObject().put("id", -1).put("name", "bad"))));
        LPApplication.getInstance().getStickerData();
        // Only sticker 300 is left in the map, and its url now uses the new img_stick base.
        assertEquals(1, LPApplication.stickerMap.size());
        assertEquals("http://s/300.png", new StickerAttach(300).getMediaURL());
        // Set 3 is updated in place: one row with the new name and cost, still owned.
        assertEquals(1, new Select().from(StickerSet.class).where("stickerSetId = ?", 3).count());
        StickerSet stored = new Select().from(StickerSet.class).where("stickerSetId = ?", 3).executeSingle();
        assertEquals("Food 2", stored.stickerSetName);
        assertEquals(90, stored.cost);
        assertTrue(stored.isOwned);
    }

    /**
     * Stores a user with photos, an album and profile blocks, then stores an update and reads both
     * back.
     */
    @Test
    public void albumsPhotosAndBlocksAreRebuiltOnSave() throws Exception {
        // The structure is needed for the "Regularly" text at the end.
        ProfileManager.initProfileStructure();
        // ava_idx counts from 0, so index 1 of photos 11, 12 and 13 makes photo 12 the avatar.
        OtherUser user = otherUser(new JSONObject().put("login", "albums1").put("ava_idx", 1)
                .put("photos", photos(11, 12, 13))
                .put("blocks", new JSONObject().put("me", new JSONObject().put("sport", "2").put("appear", "1"))));
        // the avatar is the photo at ava_idx
        assertEquals(12, user.avatarPhotoId);
        assertEquals("http://p/@12.jpg", user.avatarURL);
        assertEquals("http://p/m_12.jpg", user.getAvatar());
        user.initAllAlbums(new JSONObject().put("albums", new JSONArray()
                .put(new JSONObject().put("id", 5).put("name", "Trips").put("foto", photos(21, 22)))));
        user.saveUser();

        OtherUser stored = reload("albums1");
        assertEquals(List.of(11, 12, 13), photoIds(stored.mainAlbum));
        assertEquals(1, stored.albums.size());
        assertEquals("Trips", stored.albums.get(0).name);
        assertEquals(List.of(21, 22), photoIds(stored.albums.get(0)));
        // Block values come back from the stored row: appear is "1".
        assertEquals("1", stored.getBlocksMap().get("me").getAttribut("appear").getValue());

        // the next answer drops photo 12 and the album, and changes a value
        Photo kept = user.mainAlbum.getPhotoById(13);
        // The row id of photo 13 is kept to show that a photo still present reuses its row.
        Long keptRow = kept.getId();
        // The update keeps photos 13 and 11, drops 12 and the Trips album, and sets sport from 2
        // to 3.
        user.updateUserData(new JSONObject().put("login", "albums1").put("photos", photos(13, 11))
                .put("blocks", new JSONObject().put("me", new JSONObject().put("sport", "3").put("appear", "1"))));
        user.initAllAlbums(new JSONObject().put("albums", new JSONArray()));
        user.saveUser();
        assertEquals(keptRow, user.mainAlbum.getPhotoById(13).getId());

        stored = reload("albums1");
        // Two photos are left without 12. The album list and the Trips row are both gone.
        assertEquals(2, stored.mainAlbum.photos.size());
        assertNull(stored.mainAlbum.getPhotoById(12));
        assertTrue(stored.albums.isEmpty());
        assertEquals(0, new Select().from(Album.class).where("name = ?", "Trips").count());
        assertEquals("3", stored.getBlocksMap().get("me").getAttribut("sport").getValue());
        // sport "3" reads as "Regularly".
        assertEquals("Regularly", stored.getAttStringValue("me", "sport"));
    }

    /**
     * A user with a login of more than 17 characters is still read, and a profile shows the new
     * age on the birthday, not a day before or after it.
     */
    @Test
    public void longLoginIsReadAndTheAgeTurnsOnTheBirthday() throws Exception {
        // the uid covers the first 17 characters of the login, as the server's does
        OtherUser longLogin = otherUser(new JSONObject().put("login", "anastasia_ivanova_90"));
        // "anastasia_ivanova_90" and its first 17 characters, "anastasia_ivanova", give the same
        // uid.
        assertEquals(otherUser(new JSONObject().put("login", "anastasia_ivanova")).uid, longLogin.uid);

        // from March on, the days of the year of a leap and a common year differ by one: the
        // birthday today, born in a leap year, and the birthday tomorrow, born in a common one
        LocalDate today = LocalDate.now();
        // Both dates are built from today's day and month in another year, so the expected age of
        // each follows from Period.
        for (LocalDate birth : List.of(today.withYear(1992), today.plusDays(1).withYear(1991))) {
            OtherUser user = otherUser(new JSONObject().put("login", "birth" + birth.getYear())
                    .put("birth", birth.getDayOfMonth() + "." + birth.getMonthValue() + "." + birth.getYear()));
            int age = Period.between(birth, today).getYears();
            assertEquals(age, user.getAgeValue());
            assertEquals(String.valueOf(age), user.getAge());
        }
    }

    /** A user whose last message comes as null or as plain text is still read, with what follows it. */
    @Test
    public void otherUserWithoutALastMessageObjectIsStillRead() throws Exception {
        // Neither a JSON null nor a string as "message" yields a last message, and the keys after
        // it (inmess 3, block_code 1) are still read.
        for (Object message : new Object[] {JSONObject.NULL, "hi there"}) {
            OtherUser user = otherUser(new JSONObject().put("login", "nomsg").put("message", message)
                    .put("inmess", 3).put("block_code", 1));
            assertEquals("", user.lastMessage);
            assertEquals(3, user.inMessageCount);
            assertFalse(user.chatIsAllow());
        }
    }

    /**
     * A user id beyond the int range is kept: the owner of a geo-chat finds it their own, and an
     * invite to it keeps the inviter's id.
     */
    @Test
    public void geoChatUserIdsBeyondTheIntRangeAreKept() throws Exception {
        // 3000000000 does not fit an int. The id is kept as a long, and the owner equal to the
        // user makes the chat the user's own.
        GeoChat chat = new GeoChat();
        chat.initGeoChat(new JSONObject().put("chat_id", 41).put("title", "Park")
                .put("user_id", 3000000000L).put("owner_id", 3000000000L));
        assertEquals(3000000000L, chat.user_id);
        assertTrue(chat.isOwn);

        ChatMessage message = new ChatMessage();
        // The invite carries the same out-of-range user_id, which must survive the attachment
        // parsing.
        message.initMessage(new JSONObject().put("muid", 9).put("mid", 8).put("msg", "").put("attach", new JSONArray()
                .put(new JSONObject().put("type", "gcinvite").put("chat_id", 41).put("title", "Park").put("user_id", 3000000000L))));
        assertEquals(3000000000L, ((GeoChatInviteAttach) message.attachList.get(0)).getGeoChatUserId());
    }

    /**
     * Fails the test when the JSON is not read as ok, so callers get only parsed users.
     */
    private static OtherUser otherUser(JSONObject json) {
        OtherUser user = new OtherUser();
        assertTrue(user.updateUserData(json).ok);
        return user;
    }

    /**
     * Reads the stored row by login. initORMData then rebuilds the albums and blocks from the
     * stored columns.
     */
    private static OtherUser reload(String login) {
        OtherUser stored = new Select().from(OtherUser.class).where("login = ?", login).executeSingle();
        stored.initORMData();
        return stored;
    }

    /**
     * Builds photo entries whose urls hold "@" and the id, the form that getAvatar rewrites.
     */
    private static JSONArray photos(int... ids) throws Exception {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            array.put(new JSONObject().put("id", id).put("url", "http://p/@" + id + ".jpg"));
        }
        return array;
    }

    /**
     * Photo ids in the album's list order, for comparing with List.of.
     */
    private static List<Integer> photoIds(Album album) {
        List<Integer> ids = new ArrayList<>();
        for (Photo photo : album.photos) {
            ids.add(photo.id);
        }
        return ids;
    }
}
