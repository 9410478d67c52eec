/*
 * Stand-in for the dating site's API server logic (the "a-<action>" endpoints that
 * ru.zendavex.backend.AccountService calls): the in-memory store of accounts, sessions, photos,
 * likes, views, contacts, messages, geo-chats, meetings, the friend feed, video calls and the
 * long-polling event queues, and the rules of every action. ApiServer feeds it parsed requests.
 */
package standin.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Every action runs under the store's lock; a long poll waits on the same monitor, so any new
 * event wakes it.
 */
public class Store {

    static final int PAGE = 20;
    static final int KARMA_START = 100;
    static final int GC_EDIT_COST = 50;
    static final int GC_AVATAR_COST = 20;
    static final int GC_DATING_COST = 20;
    static final int VIDEO_CALL_COST = 10;
    static final int FREE_MESSAGES = 3;
    static final int NEAR_RADIUS = 50000;
    static final int MAX_MAIN_PHOTOS = 30;
    static final int MAX_NEW_DIALOGS_PER_HOUR = 5;
    static final int LOGIN_TRIES_BEFORE_CAPTCHA = 3;
    static final int ONLINE_SECONDS = 300;
    static final int MAX_EVENTS = 200;

    /** Base URL of the server, ending with "/api/"; photo and image URLs are built from it. */
    String baseUrl = "";
    /** WebSocket URL of the video-call signalling server, handed out in call data. */
    String signalUrl = "";
    boolean maintenance;

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Photo> photos = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Long, GeoChat> chats = new LinkedHashMap<>();
    private final Map<Integer, Meeting> meetings = new LinkedHashMap<>();
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Map<String, String> captchaCodes = new HashMap<>();
    private String lastCaptchaToken;
    private final List<String> complaints = new ArrayList<>();
    private final Random random = new Random();
    private int nextAccountId = 1001;
    private int nextPhotoId = 1;
    private int nextMeetingId = 1;
    private int nextCallId = 1;
    private int nextEventId = 1;
    private long lastMuid;
    private long nextChatId = 1;

    // ---------------------------------------------------------------- model

    static class Account {
        int id;
        long uid;
        String login;
        String password;
        String device;
        String social;
        String name = "";
        /** The nickname in geo-chats; null shows the name. */
        String nick;
        String status = "";
        String email = "";
        int sex = 1;
        int orient = 1;
        int bday, bmonth, byear;
        int country, region, city;
        /** As LPGeoPoint: longitude + 180 and latitude + 90, in millionths of a degree; 0, 0 unknown. */
        long x, y;
        long created, lastSeen;
        boolean deleted, invisible, videoTaboo, trialUsed;
        int karma = KARMA_START;
        long balance;
        int avatar;
        String geoAva = "";
        long geoAvaSetAt;
        String pushToken;
        final List<Integer> photos = new ArrayList<>();
        final Map<String, Map<String, String>> blocks = new LinkedHashMap<>();
        final List<Integer> tags = new ArrayList<>();
        final Map<String, Integer> settings = new LinkedHashMap<>();
        /** Votes this account gave: target id to vote (1 yes, 2 no, 3 maybe) and when. */
        final Map<Integer, Integer> likes = new LinkedHashMap<>();
        final Map<Integer, Long> likedAt = new HashMap<>();
        /** Who viewed this account and when. */
        final Map<Integer, Long> views = new LinkedHashMap<>();
        /** This account's folder for each contact. */
        final Map<Integer, Contact> contacts = new HashMap<>();
        final List<Feed> feed = new ArrayList<>();
        final LinkedList<JSONObject> events = new LinkedList<>();
        final List<Long> newDialogs = new ArrayList<>();
        long seenLooks, seenLikes, seenMutual;
    }

    static class Contact {
        int dir;
        boolean hidden;
    }

    static class Photo {
        int id, owner, albumType;
        byte[] data;
        long time;
        String name;
    }

    static class Message {
        long muid;
        int from, to;
        String text, attach;
        long time;
        boolean read;
    }

    static class GeoChat {
        long id;
        String title;
        int color, cover, coverPhoto, owner;
        long x, y, created;
        boolean active;
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final List<GeoMessage> msgs = new ArrayList<>();
        final Map<Integer, Set<Integer>> blames = new HashMap<>();
        final Set<String> datingRequests = new HashSet<>();
    }

    static class Member {
        boolean subscr = true, moder, banned;
        long readMuid;
    }

    static class GeoMessage {
        long muid;
        int from, to;
        String text, attach;
        long time;
    }

    static class Meeting {
        int id, owner, type, form;
        long created;
        boolean active = true;
        /** Subscriber id to answer status: 1 waiting, 2 agreed, 3 declined. */
        final Map<Integer, Integer> subs = new LinkedHashMap<>();
    }

    static class Feed {
        int type, other, meetingId;
        long time;
        boolean meetingOwner;
    }

    static class Call {
        int id, caller, callee;
        String key;
        long time;
        boolean closed;
    }

    /** A client session, found by its ext_session cookie. */
    public static class Session {
        String id;
        int account;
        boolean apiToken;
        String device;
        String social;
        String socialEmail;
        final Map<String, Integer> failedLogins = new HashMap<>();
    }

    /** One request: its parameters in order (names may repeat or be empty), files and session. */
    public static class Req {
        final List<String[]> params = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        Session session;

        String get(String name) {
            for (String[] p : params) {
                if (p[0].equals(name)) {
                    return p[1];
                }
            }
            return null;
        }

        String get(String name, String def) {
            String v = get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int getInt(String name, int def) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        long getLong(String name, long def) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (Exception e) {
                return def;
            }
        }

        /** The n-th value sent under name (0-based), e.g. the unnamed page and sex parameters. */
        int getInt(String name, int n, int def) {
            for (String[] p : params) {
                if (p[0].equals(name) && n-- == 0) {
                    try {
                        return Integer.parseInt(p[1].trim());
                    } catch (Exception e) {
                        return def;
                    }
                }
            }
            return def;
        }
    }

    // ---------------------------------------------------------------- locations

    private static final Object[][] COUNTRIES = {{3159, "Russia"}, {9887, "Turkey"}, {616, "United Kingdom"}};
    private static final Object[][] REGIONS = {
            {4312, 3159, "Moscow region"}, {4925, 3159, "Leningrad region"},
            {9888, 9887, "Istanbul province"}, {9900, 9887, "Ankara province"},
            {620, 616, "England"}};
    /** City id, region id, country id, name, latitude, longitude. */
    private static final Object[][] CITIES = {
            {4400, 4312, 3159, "Moscow", 55.7558, 37.6173}, {4401, 4312, 3159, "Zelenograd", 55.9825, 37.1814},
            {4962, 4925, 3159, "Saint Petersburg", 59.9343, 30.3351},
            {9889, 9888, 9887, "Istanbul", 41.0082, 28.9784}, {9901, 9900, 9887, "Ankara", 39.9334, 32.8597},
            {621, 620, 616, "London", 51.5074, -0.1278}, {622, 620, 616, "Manchester", 53.4808, -2.2426}};

    private static Object[] row(Object[][] table, int id) {
        for (Object[] r : table) {
            if ((Integer) r[0] == id) {
                return r;
            }
        }
        return null;
    }

    private static String locName(Object[][] table, int id) {
        Object[] r = row(table, id);
        return r == null ? "" : (String) r[table == REGIONS ? 2 : table == CITIES ? 3 : 1];
    }

    // ---------------------------------------------------------------- helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The uid the app derives from a login: CRC32 of the login bytes in a 17-byte buffer. */
    static long uidOf(String login) {
        byte[] buf = new byte[17];
        byte[] b = login.getBytes();
        System.arraycopy(b, 0, buf, 0, Math.min(b.length, 17));
        CRC32 crc = new CRC32();
        crc.update(buf);
        return crc.getValue();
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            put(j, (String) kv[i], kv[i + 1]);
        }
        return j;
    }

    static JSONObject put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static JSONObject ok() {
        return o("errno", 0);
    }

    static JSONObject err(int errno, String text) {
        return o("errno", errno, "error", text);
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br>");
    }

    /** Metres between two points given as LPGeoPoint x and y. */
    private static double distance(long x1, long y1, long x2, long y2) {
        double lat1 = Math.toRadians(y1 / 1e6 - 90), lat2 = Math.toRadians(y2 / 1e6 - 90);
        double dLat = lat2 - lat1, dLon = Math.toRadians((x2 - x1) / 1e6);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long cityX(Object[] city) {
        return Math.round(((Double) city[5] + 180) * 1e6);
    }

    private static long cityY(Object[] city) {
        return Math.round(((Double) city[4] + 90) * 1e6);
    }

    private static boolean hasPos(Account a) {
        return a.x != 0 || a.y != 0;
    }

    String photoUrl(int id) {
        return baseUrl + "img/@" + id + ".jpg";
    }

    private String avatarUrl(Account a) {
        return a.avatar > 0 ? photoUrl(a.avatar) : "";
    }

    private Account byLogin(String login) {
        if (login == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.login.equalsIgnoreCase(login.trim())) {
                return a;
            }
        }
        return null;
    }

    private Account byUid(long uid) {
        for (Account a : accounts.values()) {
            if (a.uid == uid) {
                return a;
            }
        }
        return null;
    }

    private Account live(Account a) {
        return a == null || a.deleted ? null : a;
    }

    private boolean online(Account a) {
        return !a.deleted && !a.invisible && now() - a.lastSeen < ONLINE_SECONDS;
    }

    private int age(Account a) {
        if (a.byear == 0) {
            return 0;
        }
        Calendar c = Calendar.getInstance();
        int age = c.get(Calendar.YEAR) - a.byear;
        int month = c.get(Calendar.MONTH) + 1;
        if (month < a.bmonth || (month == a.bmonth && c.get(Calendar.DAY_OF_MONTH) < a.bday)) {
            age--;
        }
        return age;
    }

    private static int zodiac(int day, int month) {
        int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        int sign = (month + 9) % 12; // Aries = 0 begins in March
        if (day < starts[month - 1]) {
            sign = (sign + 11) % 12;
        }
        return sign + 1;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private String attr(Account a, String block, String key, String def) {
        Map<String, String> b = a.blocks.get(block);
        String v = b == null ? null : b.get(key);
        return v == null || v.isEmpty() ? def : v;
    }

    private void setAttr(Account a, String block, String key, String value) {
        Map<String, String> b = a.blocks.get(block);
        if (b == null) {
            b = new LinkedHashMap<>();
            b.put("disabled", "0");
            a.blocks.put(block, b);
        }
        b.put(key, value);
    }

    private Contact contact(Account owner, Account other) {
        Contact c = owner.contacts.get(other.id);
        if (c == null) {
            c = new Contact();
            owner.contacts.put(other.id, c);
        }
        return c;
    }

    private int dir(Account owner, Account other) {
        Contact c = owner.contacts.get(other.id);
        return c == null ? 0 : c.dir;
    }

    private boolean mutual(Account a, Account b) {
        return Integer.valueOf(1).equals(a.likes.get(b.id)) && Integer.valueOf(1).equals(b.likes.get(a.id));
    }

    private List<Message> dialog(Account a, Account b) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from == a.id && m.to == b.id) || (m.from == b.id && m.to == a.id)) {
                list.add(m);
            }
        }
        return list;
    }

    private int count(List<Message> dialog, Account from) {
        int n = 0;
        for (Message m : dialog) {
            if (m.from == from.id) {
                n++;
            }
        }
        return n;
    }

    /** 1 when other has blocked viewer, 5 when viewer has used up the free messages, else 0. */
    private int blockCode(Account viewer, Account other) {
        if (dir(other, viewer) == 5) {
            return 1;
        }
        List<Message> d = dialog(viewer, other);
        int out = count(d, viewer);
        if (!mutual(viewer, other) && out >= FREE_MESSAGES && d.size() - out >= 1) {
            return 5;
        }
        return 0;
    }

    private boolean contactEstablished(Account a, Account b) {
        List<Message> d = dialog(a, b);
        int out = count(d, a);
        return mutual(a, b) || (out > 0 && d.size() - out > 0);
    }

    /**
     * Message ids grow with time (a million per millisecond), far above the ids the app makes up
     * for messages still being sent.
     */
    private long newMuid() {
        lastMuid = Math.max(lastMuid + 1, System.currentTimeMillis() * 1000000L);
        return lastMuid;
    }

    void event(Account to, JSONObject e) {
        put(e, "id", nextEventId++);
        put(e, "time", now());
        to.events.add(e);
        while (to.events.size() > MAX_EVENTS) {
            to.events.removeFirst();
        }
        notifyAll();
    }

    private void feed(Account owner, int type, Account other, int meetingId, boolean meetingOwner) {
        Feed f = new Feed();
        f.type = type;
        f.other = other.id;
        f.meetingId = meetingId;
        f.meetingOwner = meetingOwner;
        f.time = now();
        owner.feed.add(f);
    }

    private void countersEvent(Account a) {
        event(a, o("type", "counters", "counts", counts(a)));
    }

    private JSONObject newCaptcha() {
        String token = UUID.randomUUID().toString().replace("-", "");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        captchaCodes.put(token, code);
        lastCaptchaToken = token;
        return o("cappic", baseUrl + "captcha/" + token + ".png", "capserv", token);
    }

    /** True when token names a captcha whose code matches; a checked captcha can't be reused. */
    private boolean captchaSolved(Req r, String tokenName, String codeName) {
        String token = r.get(tokenName);
        String code = r.get(codeName);
        if (token == null || code == null) {
            return false;
        }
        String expected = captchaCodes.remove(token);
        return expected != null && expected.equals(code.trim());
    }

    /** The code of a captcha still waiting to be solved (for tests that read the picture). */
    public synchronized String captchaCode(String token) {
        return captchaCodes.get(token);
    }

    /** The token of the captcha handed out last (for tests whose app keeps it out of sight). */
    public synchronized String lastCaptchaToken() {
        return lastCaptchaToken;
    }

    /** The push (FCM) token the account's app registered last, or null (for tests). */
    public synchronized String pushToken(String login) {
        Account a = byLogin(login);
        return a == null ? null : a.pushToken;
    }

    synchronized byte[] photoData(int id) {
        Photo p = photos.get(id);
        return p == null ? null : p.data;
    }

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    synchronized Session newSession() {
        Session s = new Session();
        s.id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.id, s);
        return s;
    }

    // ---------------------------------------------------------------- JSON of users

    private JSONArray photosJson(Account a) {
        JSONArray arr = new JSONArray();
        for (int id : a.photos) {
            Photo p = photos.get(id);
            arr.put(o("id", id, "url", photoUrl(id), "intim", 0, "name", p.name, "state", 1, "time", p.time));
        }
        return arr;
    }

    /** A user as viewer sees them (OtherUser JSON), or the own profile base when viewer is a. */
    private JSONObject userJson(Account viewer, Account a) {
        JSONObject u = o("login", a.login, "uid", a.uid, "foto", avatarUrl(a), "name", a.name, "nick", a.nick != null ? a.nick : a.name,
                "status", a.status, "sex", a.sex, "age", age(a), "client", 2, "elite", 0, "orient", a.orient,
                "karma", a.karma, "avaurl", a.geoAva, "country", a.country, "region", a.region, "city", a.city,
                "country_n", locName(COUNTRIES, a.country), "region_n", locName(REGIONS, a.region),
                "city_n", locName(CITIES, a.city), "photos", photosJson(a), "ava_idx", Math.max(0, a.photos.indexOf(a.avatar)));
        if (a.byear > 0) {
            put(u, "birth", a.bday + "." + a.bmonth + "." + a.byear);
            put(u, "zodiac", zodiac(a.bday, a.bmonth));
        }
        JSONObject blocks = new JSONObject();
        for (Map.Entry<String, Map<String, String>> b : a.blocks.entrySet()) {
            put(blocks, b.getKey(), new JSONObject(b.getValue()));
        }
        put(u, "blocks", blocks);
        JSONArray tags = new JSONArray();
        for (int t : a.tags) {
            tags.put(o("id", t));
        }
        put(u, "ext_interests", o("tags", tags));
        if (a.deleted) {
            put(u, "deleted", 1);
        }
        if (viewer == null || viewer == a) {
            return u;
        }
        put(u, "own_like", viewer.likes.containsKey(a.id) ? viewer.likes.get(a.id) : 0);
        put(u, "usr_like", a.likes.containsKey(viewer.id) ? a.likes.get(viewer.id) : 0);
        if (hasPos(viewer) && hasPos(a)) {
            put(u, "distance", Math.round(distance(viewer.x, viewer.y, a.x, a.y)));
        }
        if (!online(a)) {
            put(u, "lastvisit", a.lastSeen);
        }
        List<Message> d = dialog(viewer, a);
        int in = 0;
        int unread = 0;
        Message last = null;
        for (Message m : d) {
            if (m.from == a.id) {
                in++;
                if (!m.read) {
                    unread++;
                }
            }
            last = m;
        }
        put(u, "inmess", in);
        put(u, "outmess", d.size() - in);
        put(u, "newmess", unread);
        if (last != null) {
            put(u, "message", o("msg", html(last.text), "time", last.time, "type", last.from == viewer.id ? 1 : 0));
        }
        put(u, "fid", dir(viewer, a));
        put(u, "photo", a.photos.size());
        int code = blockCode(viewer, a);
        put(u, "block_code", code);
        if (code == 1) {
            put(u, "block_msg", a.name + " has restricted messages from you");
        } else if (code == 5) {
            put(u, "block_msg", "Premium is required to continue this conversation");
        }
        put(u, "familiar", contactEstablished(viewer, a) ? 1 : 0);
        put(u, "is_video_call", 1);
        put(u, "is_call_offer", 0);
        put(u, "is_disable_income_call", a.videoTaboo ? 1 : 0);
        put(u, "is_allow_video_call", contactEstablished(viewer, a) ? 1 : 0);
        return u;
    }

    private JSONObject counts(Account a) {
        int newmess = 0;
        for (Message m : messages) {
            if (m.to == a.id && !m.read) {
                newmess++;
            }
        }
        int chatmess = 0;
        for (GeoChat c : chats.values()) {
            Member m = c.members.get(a.id);
            if (m != null && c.active) {
                for (GeoMessage g : c.msgs) {
                    if (g.muid > m.readMuid && g.from != a.id) {
                        chatmess++;
                    }
                }
            }
        }
        long t = now();
        int lookNew = 0, lookDay = 0, lookWeek = 0, lookMonth = 0;
        for (long v : a.views.values()) {
            lookNew += v > a.seenLooks ? 1 : 0;
            lookDay += t - v < 86400 ? 1 : 0;
            lookWeek += t - v < 7 * 86400 ? 1 : 0;
            lookMonth += t - v < 30 * 86400 ? 1 : 0;
        }
        int likeSelf = 0, likeMe = 0, likeNew = 0, mutualAll = 0, mutualNew = 0;
        for (Account o : accounts.values()) {
            if (o == a || o.deleted) {
                continue;
            }
            boolean iLike = Integer.valueOf(1).equals(a.likes.get(o.id));
            boolean likesMe = Integer.valueOf(1).equals(o.likes.get(a.id));
            likeSelf += iLike ? 1 : 0;
            if (likesMe) {
                likeMe++;
                likeNew += o.likedAt.get(a.id) > a.seenLikes ? 1 : 0;
            }
            if (iLike && likesMe) {
                mutualAll++;
                mutualNew += Math.max(o.likedAt.get(a.id), a.likedAt.get(o.id)) > a.seenMutual ? 1 : 0;
            }
        }
        return o("newmess", newmess, "chatmess", chatmess, "look_new", lookNew, "look_day", lookDay,
                "look_week", lookWeek, "look_month", lookMonth, "like_new", likeNew, "like_self", likeSelf,
                "like_me", likeMe, "mutual", mutualAll, "mutual_new", mutualNew,
                "pstn_site", new ArrayList<>(accounts.keySet()).indexOf(a.id) + 1, "pstn_city", 0);
    }

    private JSONObject myProfile(Account me) {
        JSONObject u = userJson(me, me);
        put(u, "errno", 0);
        put(u, "map_x", (int) (me.x));
        put(u, "map_y", (int) (me.y));
        put(u, "live", 1);
        put(u, "phone", 0);
        put(u, "invisible", me.invisible ? 1 : 0);
        put(u, "elite_trial", me.trialUsed ? 0 : 1);
        put(u, "ad_enabled", 0);
        put(u, "elite_t", 0);
        put(u, "rank", 0);
        put(u, "free_karma", 0);
        put(u, "avaurl_moder", me.geoAvaSetAt > 0 && now() - me.geoAvaSetAt < 60 ? 1 : 0);
        put(u, "likesblocked", 1);
        put(u, "email", me.email);
        put(u, "counts", counts(me));
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, Integer> s : me.settings.entrySet()) {
            put(settings, s.getKey(), s.getValue());
        }
        put(u, "settings", settings);
        put(u.optJSONObject("blocks"), "balance", o("balance", me.balance));
        put(u, "events", new JSONArray());
        return u;
    }

    // ---------------------------------------------------------------- dispatch

    /** Runs one action for the request and returns the JSON answer. */
    public synchronized JSONObject handle(String action, Req r) {
        if (maintenance && !"mapi_init".equals(action)) {
            return err(1000, "Technical works are running on the server, please wait");
        }
        Account me = live(accounts.get(r.session.account));
        if (me == null) {
            r.session.account = 0;
        } else {
            me.lastSeen = now();
        }
        switch (action) {
            case "mapi_init":
                return o("errno", 0, "time", now());
            case "api_token":
                r.session.apiToken = true;
                r.session.device = r.get("iphonecrc", r.session.device);
                return ok();
            case "login":
                return login(r, me);
            case "register":
                return register(r, me);
            case "oauth_token":
                return oauthToken(r);
            case "social_userinfo":
                return socialInfo(r);
            case "constants":
                return constants();
            case "profile_struct":
                return profileStruct();
            case "locations":
                return locations(r);
            case "stat":
                return ok();
            case "lp":
                return me == null ? err(1, "Authorization required") : longPoll(me, r);
            case "myprofile":
                if (me == null) {
                    JSONObject e = err(1, "Authorization required");
                    put(e, "detail", o("vk", baseUrl + "a-social_web?osys=3", "od", baseUrl + "a-social_web?osys=6",
                            "mr", baseUrl + "a-social_web?osys=5"));
                    return e;
                }
                return myProfile(me);
            default:
                break;
        }
        if (me == null) {
            return err(1, "Authorization required");
        }
        switch (action) {
            case "logout":
                r.session.account = 0;
                return ok();
            case "delete_account":
                me.deleted = true;
                r.session.account = 0;
                for (Meeting m : meetings.values()) {
                    if (m.owner == me.id) {
                        m.active = false;
                    }
                }
                return ok();
            case "profile_edit":
                return profileEdit(me, r);
            case "notify":
                if ("fb_token".equals(r.get("name"))) {
                    me.pushToken = r.get("value");
                }
                return ok();
            case "location":
                me.x = r.getLong("x", me.x);
                me.y = r.getLong("y", me.y);
                return ok();
            case "videocall_status":
                me.videoTaboo = "taboo".equals(r.get("status"));
                return ok();
            case "profile":
                return profile(me, r);
            case "albums":
                return albums(me, r);
            case "photo_upload":
                return photoUpload(me, r);
            case "photo_delete":
                return photoDelete(me, r);
            case "search":
                return search(me, r, false);
            case "dating":
                return search(me, r, true);
            case "meetings_search":
                return meetingsSearch(me, r);
            case "sympathy":
                return sympathy(me, r);
            case "contacts":
                return contacts(me, r);
            case "like":
                return like(me, r);
            case "complain":
                return complain(me, r);
            case "move_dir":
                return moveDir(me, r);
            case "messages":
                return messages(me, r);
            case "messages_read":
                return messagesRead(me, r);
            case "message_send":
                return messageSend(me, r);
            case "gc_list":
                return gcList(me, r);
            case "gc_messages":
                return gcMessages(me, r);
            case "gc_read":
                return gcRead(me, r);
            case "gc_send":
                return gcSend(me, r);
            case "gc_create":
                return gcCreate(me, r);
            case "gc_edit":
                return gcEdit(me, r);
            case "gc_join":
                return gcJoin(me, r);
            case "gc_subscribe":
                return gcSubscribe(me, r);
            case "gc_leave":
                return gcLeave(me, r);
            case "gc_avatar":
                return gcAvatar(me, r);
            case "gc_dating":
                return gcDating(me, r);
            case "gc_block":
                return gcBlock(me, r);
            case "gc_moder":
                return gcModer(me, r);
            case "gc_profile":
                return gcProfile(me, r);
            case "meeting_create":
                return meetingCreate(me, r);
            case "meeting_delete":
                return meetingDelete(me, r);
            case "meeting_my":
                return meetingMy(me);
            case "meeting_subscribed":
                return meetingSubscribed(me);
            case "meeting_user":
                return meetingUser(r);
            case "meeting_status":
                return meetingStatus(me, r);
            case "meeting_subscribe":
                return meetingSubscribe(me, r);
            case "meeting_unsubscribe":
                return meetingUnsubscribe(me, r);
            case "meeting_answer":
                return meetingAnswer(me, r);
            case "feed":
                return feedList(me, r);
            case "videocall":
                return videoCall(me, r);
            case "payment_confirm":
            case "subs_move":
            case "service_approve":
                // No purchase is ever recorded on this server, so none can be confirmed.
                return err(14, "Purchase not found");
            default:
                return err(3, "Unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- account

    private JSONObject login(Req r, Account me) {
        String login = r.get("login");
        String password = r.get("password");
        Account a;
        if (login == null || login.isEmpty()) {
            String device = r.get("iphonecrc");
            a = null;
            for (Account c : accounts.values()) {
                if (!c.deleted && c.device != null && c.device.equals(device)) {
                    a = c;
                }
            }
            if (a == null) {
                return err(2, "No account is registered on this device");
            }
        } else {
            String key = login.trim().toLowerCase(Locale.ROOT);
            int failed = r.session.failedLogins.containsKey(key) ? r.session.failedLogins.get(key) : 0;
            if (failed >= LOGIN_TRIES_BEFORE_CAPTCHA && !captchaSolved(r, "captcha_token", "captcha_code")) {
                JSONObject e = err(16, "Enter the code from the picture");
                put(e, "detail", newCaptcha());
                return e;
            }
            a = byLogin(login);
            if (a == null || a.password == null || !a.password.equals(password)) {
                r.session.failedLogins.put(key, failed + 1);
                return err(1, "Wrong login or password");
            }
            if (a.deleted) {
                return err(2, "This account has been deleted");
            }
            r.session.failedLogins.remove(key);
            if (me == a) {
                return err(4, "You are already signed in");
            }
        }
        r.session.account = a.id;
        a.lastSeen = now();
        return o("errno", 0, "login", a.login, "uid", a.uid);
    }

    private JSONObject register(Req r, Account me) {
        String login = r.get("login");
        String password = r.get("password");
        String name = r.get("name", "").trim();
        String device = r.get("iphonecrc");
        long time = r.getLong("time", 0);
        if (!r.session.apiToken || Math.abs(time - now()) > 86400) {
            return err(24, "The API token is missing or the device time is wrong");
        }
        if (name.length() < 2 || name.length() > 30 || !name.matches("[\\p{L}\\p{M}\\p{Nd} ._'\\-]+")) {
            return err(5, "Bad text in name");
        }
        if (login != null && !login.isEmpty()) {
            if (!login.matches("[A-Za-z0-9_.@-]{3,17}")) {
                return err(3, "Incorrect login");
            }
            if (password == null || password.length() < 6) {
                return err(5, "Bad password: at least 6 characters");
            }
            if (byLogin(login) != null) {
                return err(4, "A user with this login already exists");
            }
        } else {
            if (device == null || device.isEmpty()) {
                return err(3, "Incorrect iphonecrc");
            }
            for (Account c : accounts.values()) {
                if (!c.deleted && device.equals(c.device)) {
                    return err(4, "An account is already registered on this device");
                }
            }
        }
        int[] date = parseDate(r.get("birthday", ""));
        Calendar c = Calendar.getInstance();
        int years = date == null ? 0 : c.get(Calendar.YEAR) - date[2];
        if (date == null || years < 18 || years > 100) {
            return err(3, "Incorrect byear");
        }
        int city = r.getInt("city", 0);
        int region = r.getInt("region", 0);
        int country = r.getInt("country", 0);
        long x = r.getLong("x", 0);
        long y = r.getLong("y", 0);
        if (row(CITIES, city) == null) {
            double best = 300000;
            city = 0;
            if (x != 0 || y != 0) {
                for (Object[] ct : CITIES) {
                    double d = distance(x, y, cityX(ct), cityY(ct));
                    if (d < best) {
                        best = d;
                        city = (Integer) ct[0];
                    }
                }
            }
            if (city == 0) {
                return err(3, "Incorrect city: the location of the user is unknown");
            }
        }
        Object[] ct = row(CITIES, city);
        region = (Integer) ct[1];
        country = (Integer) ct[2];

        Account a = new Account();
        a.id = nextAccountId++;
        if (login == null || login.isEmpty()) {
            do {
                login = "u" + (1000000 + random.nextInt(9000000));
            } while (byLogin(login) != null);
            a.device = device;
        } else {
            a.password = password;
        }
        a.login = login;
        a.uid = uidOf(login);
        a.name = name;
        a.sex = r.getInt("sex", 1) == 2 ? 2 : 1;
        a.orient = Math.max(1, r.getInt("orient", 1));
        a.bday = date[0];
        a.bmonth = date[1];
        a.byear = date[2];
        a.city = city;
        a.region = region;
        a.country = country;
        a.x = x != 0 || y != 0 ? x : cityX(ct);
        a.y = x != 0 || y != 0 ? y : cityY(ct);
        a.created = a.lastSeen = now();
        a.social = r.session.social;
        a.email = r.session.socialEmail == null ? "" : r.session.socialEmail;
        setAttr(a, "main", "name", name);
        setAttr(a, "me", "orient", String.valueOf(a.orient));
        setAttr(a, "meet", "m_pol", String.valueOf(a.sex == 1 ? 2 : 1));
        setAttr(a, "meet", "m_bage", "18");
        setAttr(a, "meet", "m_tage", "80");
        setAttr(a, "meet", "m_purp_new", r.get("purp", "1"));
        String[] flags = {"keeponline", "pushbegin", "pushend", "pushnotify", "pushsound", "emailnotify", "emailscribe"};
        int[] values = {0, 0, 24, 127, 5, 0, 0};
        for (int i = 0; i < flags.length; i++) {
            a.settings.put(flags[i], values[i]);
        }
        accounts.put(a.id, a);
        r.session.account = a.id;
        r.session.social = null;
        return o("errno", 0, "login", a.login, "uid", a.uid);
    }

    /** Accepts "d/m/yyyy" (registration) and "d.m.yyyy" (profile), month 1-based. */
    private static int[] parseDate(String s) {
        String[] p = s.trim().split("[/.]");
        if (p.length != 3) {
            return null;
        }
        try {
            int d = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), y = Integer.parseInt(p[2]);
            return d >= 1 && d <= 31 && m >= 1 && m <= 12 ? new int[]{d, m, y} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject oauthToken(Req r) {
        String osys = r.get("osys");
        String token = r.get("access_token");
        if (osys == null || token == null || token.isEmpty()) {
            return err(3, "Incorrect access_token");
        }
        String id = osys + ":" + r.get("user_id", token);
        for (Account a : accounts.values()) {
            if (!a.deleted && id.equals(a.social)) {
                // the app takes errno 0 (signed in) and 2 (new user) as success
                r.session.account = a.id;
                return o("errno", 0, "sess", r.session.id);
            }
        }
        r.session.account = 0;
        r.session.social = id;
        r.session.socialEmail = r.get("email");
        JSONObject e = err(2, "User not found");
        put(e, "sess", r.session.id);
        return e;
    }

    /** The WebView login page of a social network: the pending identity goes into the session. */
    synchronized String socialWeb(Req r) {
        String osys = r.get("osys", "0");
        r.session.account = 0;
        r.session.social = osys + ":web" + r.session.id.substring(0, 8);
        for (Account a : accounts.values()) {
            if (!a.deleted && r.session.social.equals(a.social)) {
                r.session.account = a.id;
                return baseUrl + "a-social_done#errno=0&sess=" + r.session.id;
            }
        }
        return baseUrl + "a-social_done#errno=2&sess=" + r.session.id;
    }

    private JSONObject socialInfo(Req r) {
        if (r.session.social == null) {
            return err(1, "No social authorization in this session");
        }
        JSONObject j = o("errno", 0, "name", "", "foto", "");
        String email = r.session.socialEmail;
        if (email != null && !email.isEmpty()) {
            put(j, "login", email);
        }
        return j;
    }

    private JSONObject profileEdit(Account me, Req r) {
        String name = r.get("name");
        if (name != null) {
            name = name.trim();
            if (name.length() < 2 || name.length() > 30) {
                return err(5, "Bad text in name");
            }
        }
        String nick = r.get("nick");
        if (nick != null && nick.trim().length() > 30) {
            return err(5, "Bad text in nick");
        }
        String birth = r.get("birth");
        int[] date = null;
        if (birth != null && !birth.isEmpty()) {
            date = parseDate(birth);
            if (date == null || Calendar.getInstance().get(Calendar.YEAR) - date[2] < 18) {
                return err(3, "Incorrect byear");
            }
        }
        int city = r.getInt("city", 0);
        if (city != 0 && row(CITIES, city) == null) {
            return err(3, "Incorrect city");
        }
        int bage = num(r.get("meet.m_bage", attr(me, "meet", "m_bage", "18")), -1);
        int tage = num(r.get("meet.m_tage", attr(me, "meet", "m_tage", "80")), -1);
        if (bage < 18 || tage > 100 || bage > tage) {
            return err(3, "Incorrect m_bage");
        }
        String orient = r.get("me.orient");
        if (orient != null && num(orient, 0) < 1) {
            return err(3, "Incorrect orient");
        }
        if (name != null) {
            me.name = name;
            setAttr(me, "main", "name", name);
        }
        if (nick != null) {
            me.nick = nick.trim();
        }
        if (date != null) {
            me.bday = date[0];
            me.bmonth = date[1];
            me.byear = date[2];
        }
        if (city != 0) {
            Object[] ct = row(CITIES, city);
            me.city = city;
            me.region = (Integer) ct[1];
            me.country = (Integer) ct[2];
        }
        me.status = r.get("status", me.status);
        me.email = r.get("email", me.email);
        me.invisible = r.getInt("invisible", me.invisible ? 1 : 0) != 0;
        String tags = r.get("tags");
        if (tags != null) {
            me.tags.clear();
            for (String t : tags.split(",")) {
                if (num(t, -1) >= 0) {
                    me.tags.add(num(t, -1));
                }
            }
        }
        for (String[] p : r.params) {
            int dot = p[0].indexOf('.');
            if (dot <= 0) {
                continue;
            }
            String block = p[0].substring(0, dot);
            String key = p[0].substring(dot + 1);
            if ("settings".equals(block)) {
                me.settings.put(key, num(p[1], me.settings.containsKey(key) ? me.settings.get(key) : 0));
            } else if (!"balance".equals(block)) {
                setAttr(me, block, key, p[1]);
                if ("me".equals(block) && "orient".equals(key)) {
                    me.orient = num(p[1], me.orient);
                }
            }
        }
        return ok();
    }

    private JSONObject profile(Account me, Req r) {
        Account a = r.get("login") != null ? byLogin(r.get("login")) : byUid(r.getLong("crc", -1));
        if (a == null) {
            return err(2, "User not found");
        }
        if (a != me && !me.invisible && !a.deleted) {
            boolean first = !a.views.containsKey(me.id);
            a.views.remove(me.id);
            a.views.put(me.id, now());
            if (first) {
                feed(a, 14, me, 0, false);
            }
            countersEvent(a);
        }
        return o("errno", 0, "profile", userJson(me, a));
    }

    private JSONObject albums(Account me, Req r) {
        Account a = r.get("login") == null ? me : byLogin(r.get("login"));
        if (a == null) {
            return err(2, "User not found");
        }
        if (r.getInt("main", 0) == 1) {
            return o("errno", 0, "photos", photosJson(a), "ava_idx", Math.max(0, a.photos.indexOf(a.avatar)),
                    "foto", avatarUrl(a));
        }
        // Only the main album exists on this server, and it comes with the profile itself.
        return o("errno", 0, "albums", new JSONArray());
    }

    private JSONObject photoUpload(Account me, Req r) {
        byte[] data = r.files.get("file");
        boolean jpeg = data != null && data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        boolean png = data != null && data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        if (!jpeg && !png) {
            return err(11, "The file is not a picture");
        }
        int type = r.getInt("album_type", 0);
        boolean main = r.getInt("main", 0) == 1;
        if (main && me.photos.size() >= MAX_MAIN_PHOTOS) {
            return err(9, "The album is full");
        }
        Photo p = new Photo();
        p.id = nextPhotoId++;
        p.owner = me.id;
        p.albumType = main ? 0 : type;
        p.data = data;
        p.time = now();
        p.name = r.get("name", "Photo " + p.id);
        photos.put(p.id, p);
        if (main) {
            me.photos.add(p.id);
            if (me.avatar == 0) {
                me.avatar = p.id;
            }
        }
        return o("errno", 0, "id", p.id, "intim", 0, "name", p.name, "url", photoUrl(p.id));
    }

    private JSONObject photoDelete(Account me, Req r) {
        int id = r.getInt("id", 0);
        Photo p = photos.get(id);
        if (p == null || p.owner != me.id) {
            return err(2, "Photo not found");
        }
        photos.remove(id);
        me.photos.remove(Integer.valueOf(id));
        if (me.avatar == id) {
            me.avatar = me.photos.isEmpty() ? 0 : me.photos.get(0);
        }
        return ok();
    }

    // ---------------------------------------------------------------- search and lists

    private boolean matches(Account me, Account a, Req r) {
        if (a == me || a.deleted || dir(me, a) == 5 || dir(a, me) == 5) {
            return false;
        }
        // whom the searcher seeks, by the own sex and orientation (1 Hetero: the other sex; 2 Gay
        // and 3 Lesbian: the same sex; 4 Bi and 5 Other: both); the app's spol is not read
        if ((me.orient == 1 && a.sex == me.sex) || ((me.orient == 2 || me.orient == 3) && a.sex != me.sex)) {
            return false;
        }
        int age = age(a);
        if (age < r.getInt("bage", 0) || age > r.getInt("tage", 200)) {
            return false;
        }
        if (r.getInt("country", 0) > 0 && a.country != r.getInt("country", 0)) {
            return false;
        }
        if (r.getInt("region", 0) > 0 && a.region != r.getInt("region", 0)) {
            return false;
        }
        if (r.getInt("city", 0) > 0 && a.city != r.getInt("city", 0)) {
            return false;
        }
        if (r.getInt("foto", 0) == 1 && a.photos.isEmpty()) {
            return false;
        }
        int purp = r.getInt("purp", 0);
        if (purp > 0 && (num(attr(a, "meet", "m_purp_new", "0"), 0) & purp) == 0) {
            return false;
        }
        if (r.getInt("gmap", 0) == 1 && (!hasPos(me) || !hasPos(a) || distance(me.x, me.y, a.x, a.y) > NEAR_RADIUS)) {
            return false;
        }
        return true;
    }

    private List<Account> sortByDistance(final Account me, List<Account> list) {
        Collections.sort(list, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                double da = hasPos(me) && hasPos(a) ? distance(me.x, me.y, a.x, a.y) : Double.MAX_VALUE;
                double db = hasPos(me) && hasPos(b) ? distance(me.x, me.y, b.x, b.y) : Double.MAX_VALUE;
                return Double.compare(da, db);
            }
        });
        return list;
    }

    private JSONObject page(Account me, List<Account> list, int page, int size) {
        JSONArray data = new JSONArray();
        for (int i = page * size; i < Math.min(list.size(), (page + 1) * size); i++) {
            data.put(userJson(me, list.get(i)));
        }
        return o("errno", 0, "more", (page + 1) * size < list.size() ? 1 : 0, "data", data);
    }

    /** The unnamed first parameter is the page; the dating game skips users already voted on. */
    private JSONObject search(Account me, Req r, boolean game) {
        String skip = r.get("login");
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (matches(me, a, r) && !(game && (me.likes.containsKey(a.id) || a.login.equalsIgnoreCase(skip)))) {
                list.add(a);
            }
        }
        return page(me, sortByDistance(me, list), Math.max(0, r.getInt("", 0, 0)), game ? 10 : PAGE);
    }

    private JSONObject meetingsSearch(Account me, Req r) {
        int type = r.getInt("meeting", 0);
        JSONArray data = new JSONArray();
        List<Meeting> list = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            Account owner = accounts.get(m.owner);
            if (m.active && matches(me, owner, r) && (type == 0 || m.type == type)) {
                list.add(m);
            }
        }
        int page = Math.max(0, r.getInt("", 0, 0));
        for (int i = page * PAGE; i < Math.min(list.size(), (page + 1) * PAGE); i++) {
            Meeting m = list.get(i);
            data.put(o("id", m.id, "", m.id, "type", m.type, "form", m.form, "prof", userJson(me, accounts.get(m.owner))));
        }
        return o("errno", 0, "more", (page + 1) * PAGE < list.size() ? 1 : 0, "data", data);
    }

    /** 3 who viewed me, 4 whom I like, 5 who likes me, 6 mutual; reading a list clears its counter. */
    private JSONObject sympathy(Account me, Req r) {
        int type = r.getInt("type", 6);
        List<Account> list = new ArrayList<>();
        if (type == 3) {
            List<Integer> ids = new ArrayList<>(me.views.keySet());
            Collections.reverse(ids);
            for (int id : ids) {
                list.add(accounts.get(id));
            }
            me.seenLooks = now();
        } else {
            for (Account a : accounts.values()) {
                boolean iLike = Integer.valueOf(1).equals(me.likes.get(a.id));
                boolean likesMe = Integer.valueOf(1).equals(a.likes.get(me.id));
                if ((type == 4 && iLike) || (type == 5 && likesMe) || (type == 6 && iLike && likesMe)) {
                    list.add(a);
                }
            }
            if (type == 5) {
                me.seenLikes = now();
            } else if (type == 6) {
                me.seenMutual = now();
            }
        }
        List<Account> alive = new ArrayList<>();
        for (Account a : list) {
            if (!a.deleted && dir(me, a) != 5) {
                alive.add(a);
            }
        }
        return page(me, alive, Math.max(0, r.getInt("page", 0)), PAGE);
    }

    /** 0 dialogs, 1 online dialogs, 2 dialogs with unread messages, 3 favourites, 5 blocked. */
    private JSONObject contacts(final Account me, Req r) {
        int type = r.getInt("type", 0);
        int offset = Math.max(0, r.getInt("offset", 0));
        int limit = Math.max(1, r.getInt("limit", PAGE));
        final Map<Integer, Long> last = new HashMap<>();
        final Map<Integer, Integer> unread = new HashMap<>();
        for (Message m : messages) {
            int other = m.from == me.id ? m.to : m.to == me.id ? m.from : 0;
            if (other != 0) {
                last.put(other, m.time);
                if (m.to == me.id && !m.read) {
                    unread.put(other, (unread.containsKey(other) ? unread.get(other) : 0) + 1);
                }
            }
        }
        Set<Integer> ids = new HashSet<>(last.keySet());
        ids.addAll(me.contacts.keySet());
        List<Account> list = new ArrayList<>();
        for (int id : ids) {
            Account a = accounts.get(id);
            Contact c = me.contacts.get(id);
            int d = c == null ? 0 : c.dir;
            boolean hidden = c != null && c.hidden;
            boolean take;
            if (type == 3) {
                take = d == 3;
            } else if (type == 5) {
                take = d == 5;
            } else {
                take = last.containsKey(id) && !hidden && d != 5
                        && (type != 1 || online(a)) && (type != 2 || unread.containsKey(id));
            }
            if (take) {
                list.add(a);
            }
        }
        Collections.sort(list, new Comparator<Account>() {
            @Override
            public int compare(Account a, Account b) {
                long la = last.containsKey(a.id) ? last.get(a.id) : 0, lb = last.containsKey(b.id) ? last.get(b.id) : 0;
                return Long.compare(lb, la);
            }
        });
        JSONArray users = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            users.put(userJson(me, list.get(i)));
        }
        return o("errno", 0, "user", users, "has_more", offset + limit < list.size() ? 1 : 0);
    }

    private JSONObject like(Account me, Req r) {
        Account a = live(byLogin(r.get("login")));
        int vote = r.getInt("vote", 0);
        if (a == null) {
            return err(2, "User not found");
        }
        if (a == me || vote < 1 || vote > 3) {
            return err(3, "Incorrect vote");
        }
        boolean wasMutual = mutual(me, a);
        me.likes.put(a.id, vote);
        me.likedAt.put(a.id, now());
        boolean isMutual = mutual(me, a);
        if (isMutual && !wasMutual) {
            feed(a, 16, me, 0, false);
            feed(me, 16, a, 0, false);
            event(a, o("type", "mutual", "login", me.login, "prof", userJson(a, me)));
            countersEvent(me);
        } else if (vote == 1) {
            feed(a, 15, me, 0, false);
        }
        countersEvent(a);
        return o("errno", 0, "own_like", vote, "usr_like", a.likes.containsKey(me.id) ? a.likes.get(me.id) : 0,
                "mutual", isMutual ? 1 : 0);
    }

    private JSONObject complain(Account me, Req r) {
        Account a = live(byLogin(r.get("login")));
        int reason = r.getInt("reason", 0);
        String text = r.get("text", "").trim();
        if (a == null) {
            return err(2, "User not found");
        }
        if (reason < 1 || reason > 8) {
            return err(3, "Incorrect reason");
        }
        if (reason == 8 && text.isEmpty()) {
            return err(5, "Describe the reason of the complaint");
        }
        String key = me.id + ">" + a.id + ":" + reason;
        if (complaints.contains(key)) {
            return err(4, "You have already sent this complaint");
        }
        complaints.add(key);
        return ok();
    }

    /** fav and blk put a contact into that folder, res takes it out, del also hides the dialog. */
    private JSONObject moveDir(Account me, Req r) {
        Account a = byLogin(r.get("login"));
        String dir = r.get("dir", "");
        if (a == null) {
            return err(2, "User not found");
        }
        Contact c = contact(me, a);
        switch (dir) {
            case "fav":
                c.dir = 3;
                break;
            case "blk":
                c.dir = 5;
                event(a, o("type", "restrict", "login", me.login, "block_code", 1));
                break;
            case "res":
            case "del": {
                // the code the other side gets is the one after the unblock
                boolean wasBlocked = c.dir == 5;
                c.dir = 0;
                c.hidden = c.hidden || "del".equals(dir);
                if (wasBlocked) {
                    event(a, o("type", "restrict", "login", me.login, "block_code", blockCode(a, me)));
                }
                break;
            }
            default:
                return err(3, "Incorrect dir");
        }
        return ok();
    }

    // ---------------------------------------------------------------- private messages

    private JSONObject messageJson(Account viewer, Message m) {
        JSONObject j = o("muid", m.muid, "mid", m.muid, "time", m.time, "type", m.from == viewer.id ? 1 : 0,
                "status", m.read ? 0 : 1, "msg", html(m.text));
        if (m.attach != null) {
            try {
                put(j, "attach", new JSONArray(m.attach));
            } catch (JSONException ignored) {
            }
        }
        return j;
    }

    private JSONObject messages(Account me, Req r) {
        Account a = byLogin(r.get("login"));
        if (a == null) {
            return err(2, "User not found");
        }
        List<Message> d = dialog(me, a);
        Collections.reverse(d);
        int offset = Math.max(0, r.getInt("offset", 0));
        int limit = Math.max(1, r.getInt("limit", 50));
        JSONArray arr = new JSONArray();
        for (int i = offset; i < Math.min(d.size(), offset + limit); i++) {
            arr.put(messageJson(me, d.get(i)));
        }
        return o("errno", 0, "messages", arr, "has_more", offset + limit < d.size() ? 1 : 0);
    }

    private JSONObject messagesRead(Account me, Req r) {
        Account a = byLogin(r.get("login"));
        if (a == null) {
            return err(2, "User not found");
        }
        boolean changed = false;
        for (Message m : messages) {
            if (m.from == a.id && m.to == me.id && !m.read) {
                m.read = true;
                changed = true;
            }
        }
        if (changed) {
            event(a, o("type", "read", "login", me.login));
        }
        return ok();
    }

    private JSONObject messageSend(Account me, Req r) {
        Account a = live(byLogin(r.get("login")));
        if (a == null) {
            return err(2, "The user was not found or has been deleted");
        }
        if (a == me) {
            return err(3, "Incorrect login");
        }
        if (dir(a, me) == 5) {
            return err(12, a.name + " has restricted messages from you");
        }
        String text = r.get("msg", "");
        String attach = r.get("attach");
        if (attach != null) {
            try {
                JSONArray items = new JSONArray(attach);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if ("gcinvite".equals(item.optString("type"))) {
                        // an invitation into a chat the sender is in, signed for the recipient
                        GeoChat c = chats.get(item.optLong("chat_id"));
                        if (c == null || !c.active || !c.members.containsKey(me.id)) {
                            return err(2, "The chat was not found");
                        }
                        put(item, "title", c.title);
                        put(item, "user_id", me.id);
                        put(item, "avaurl", me.geoAva);
                        put(item, "cs", inviteSign(c.id, a.login));
                    }
                }
                attach = items.length() == 0 ? null : items.toString();
            } catch (JSONException e) {
                return err(11, "Incorrect attach");
            }
        }
        if (text.trim().isEmpty() && attach == null) {
            return err(5, "The message is empty");
        }
        List<Message> d = dialog(me, a);
        if (d.isEmpty()) {
            long hourAgo = now() - 3600;
            for (Iterator<Long> it = me.newDialogs.iterator(); it.hasNext(); ) {
                if (it.next() < hourAgo) {
                    it.remove();
                }
            }
            if (me.newDialogs.size() >= MAX_NEW_DIALOGS_PER_HOUR) {
                if (!captchaSolved(r, "captcha_token", "captcha_code")) {
                    JSONObject e = err(16, "Enter the code from the picture");
                    put(e, "detail", newCaptcha());
                    return e;
                }
                me.newDialogs.clear();
            }
            me.newDialogs.add(now());
        }
        if (blockCode(me, a) == 5) {
            return err(8, "Get Premium to continue this conversation");
        }
        return deliver(me, a, text, attach);
    }

    private JSONObject deliver(Account me, Account a, String text, String attach) {
        Message m = new Message();
        m.muid = newMuid();
        m.from = me.id;
        m.to = a.id;
        m.text = text;
        m.attach = attach;
        m.time = now();
        messages.add(m);
        contact(me, a).hidden = false;
        contact(a, me).hidden = false;
        JSONObject msg = messageJson(a, m);
        event(a, o("type", "message", "login", me.login, "prof", userJson(a, me), "msg", msg));
        countersEvent(a);
        return o("errno", 0, "mid", m.muid, "muid", m.muid, "time", m.time);
    }

    // ---------------------------------------------------------------- geo-chats

    private JSONObject chatJson(Account me, GeoChat c) {
        Member m = c.members.get(me.id);
        int unread = 0;
        long lastdate = c.created;
        for (GeoMessage g : c.msgs) {
            if (m != null && g.muid > m.readMuid && g.from != me.id) {
                unread++;
            }
            lastdate = g.time;
        }
        int dist = hasPos(me) && (c.x != 0 || c.y != 0) ? (int) Math.round(distance(me.x, me.y, c.x, c.y)) : 0;
        String cover = c.coverPhoto > 0 ? photoUrl(c.coverPhoto) : c.cover > 0 ? baseUrl + "static/cover/@" + c.cover + ".png" : "";
        return o("chat_id", c.id, "title", html(c.title), "msgtotal", c.msgs.size(), "participants", c.members.size(),
                "unread", unread, "color_id", c.color, "cover_url", cover, "background_id", c.cover, "lastdate", lastdate,
                "dist", dist, "user_id", me.id, "subscr", m != null && m.subscr ? 1 : 0,
                "ban", m != null && m.banned ? 1 : 0, "owner_id", c.owner, "is_moder", m != null && m.moder ? 1 : 0,
                "can_pic_post", m != null && !m.banned ? 1 : 0, "avaurl", me.geoAva,
                "avaurl_moder", me.geoAvaSetAt > 0 && now() - me.geoAvaSetAt < 60 ? 1 : 0, "deanon", 0,
                "origin", dist <= NEAR_RADIUS ? 1 : 5);
    }

    private GeoChat chat(Req r) {
        GeoChat c = chats.get(r.getLong("chat_id", -1));
        return c == null || !c.active ? null : c;
    }

    /** 1 the chats I take part in, 2 every chat around me, nearest first. */
    private JSONObject gcList(final Account me, Req r) {
        int type = r.getInt("type", 2);
        List<GeoChat> list = new ArrayList<>();
        for (GeoChat c : chats.values()) {
            if (c.active && (type != 1 || c.members.containsKey(me.id))) {
                list.add(c);
            }
        }
        Collections.sort(list, new Comparator<GeoChat>() {
            @Override
            public int compare(GeoChat a, GeoChat b) {
                return Double.compare(hasPos(me) ? distance(me.x, me.y, a.x, a.y) : 0,
                        hasPos(me) ? distance(me.x, me.y, b.x, b.y) : 0);
            }
        });
        JSONArray arr = new JSONArray();
        for (GeoChat c : list) {
            arr.put(chatJson(me, c));
        }
        return o("errno", 0, "chats", arr, "may_create", 1);
    }

    private JSONObject geoMessageJson(Account viewer, GeoChat c, GeoMessage g) {
        Account from = accounts.get(g.from);
        Member fm = c.members.get(g.from);
        Set<Integer> blamers = c.blames.get(g.from);
        JSONObject j = o("muid", g.muid, "user_id", g.from, "user_id_to", g.to, "msg", html(g.text), "time", g.time,
                "blamed", blamers != null && blamers.contains(viewer.id) ? 1 : 0, "avaurl", from.geoAva, "adv", 0,
                "is_moder", fm != null && fm.moder ? 1 : 0, "subscr", fm != null && fm.subscr ? 1 : 0,
                "name", from.name, "login", from.login);
        if (g.attach != null) {
            try {
                put(j, "attach", new JSONArray(g.attach));
            } catch (JSONException ignored) {
            }
        }
        return j;
    }

    private JSONObject gcMessages(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        int offset = Math.max(0, r.getInt("offset", 0));
        int limit = Math.max(1, r.getInt("limit", 50));
        List<GeoMessage> list = new ArrayList<>(c.msgs);
        Collections.reverse(list);
        JSONArray arr = new JSONArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            arr.put(geoMessageJson(me, c, list.get(i)));
        }
        Member m = c.members.get(me.id);
        return o("errno", 0, "messages", arr, "has_more", offset + limit < list.size() ? 1 : 0,
                "ban", m != null && m.banned ? 1 : 0, "subscr", m != null && m.subscr ? 1 : 0, "user_id", me.id,
                "owner_id", c.owner, "is_moder", m != null && m.moder ? 1 : 0);
    }

    private JSONObject gcRead(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        Member m = c.members.get(me.id);
        if (m != null && !c.msgs.isEmpty()) {
            m.readMuid = c.msgs.get(c.msgs.size() - 1).muid;
        }
        return ok();
    }

    private JSONObject gcSend(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        Member m = c.members.get(me.id);
        if (m != null && m.banned) {
            return err(12, "You are banned in this chat");
        }
        String text = r.get("msg", "");
        String attach = r.get("attach");
        if (text.trim().isEmpty() && (attach == null || attach.equals("[]"))) {
            return err(5, "The message is empty");
        }
        if (m == null) {
            m = new Member();
            c.members.put(me.id, m);
        }
        GeoMessage g = new GeoMessage();
        g.muid = newMuid();
        g.from = me.id;
        g.to = r.getInt("user_id_to", 0);
        g.text = text;
        g.attach = attach == null || attach.equals("[]") ? null : attach;
        g.time = now();
        c.msgs.add(g);
        m.readMuid = g.muid;
        me.karma++;
        for (Map.Entry<Integer, Member> e : c.members.entrySet()) {
            Account a = accounts.get(e.getKey());
            if (a != me && !a.deleted) {
                event(a, o("type", "gcmessage", "chat_id", c.id, "msg", geoMessageJson(a, c, g), "chat", chatJson(a, c)));
            }
        }
        return o("errno", 0, "muid", g.muid, "time", g.time);
    }

    private JSONObject gcCreate(Account me, Req r) {
        String title = r.get("name", "").trim();
        if (title.length() < 3 || title.length() > 40) {
            return err(5, "The chat name must be 3 to 40 characters long");
        }
        for (GeoChat c : chats.values()) {
            if (c.active && c.title.equalsIgnoreCase(title)) {
                return err(4, "A chat with this name already exists");
            }
        }
        int coverPhoto = r.getInt("cover_photo", 0);
        if (coverPhoto > 0) {
            // Own cover pictures are a premium feature; nobody is premium on this server.
            return err(8, "Own cover pictures are available with Premium");
        }
        boolean ownsOne = false;
        for (GeoChat c : chats.values()) {
            ownsOne |= c.active && c.owner == me.id;
        }
        GeoChat c = new GeoChat();
        c.id = nextChatId++;
        c.title = title;
        c.color = Math.min(8, Math.max(1, r.getInt("color", 0) + 1));
        c.cover = Math.max(0, r.getInt("cover", 0));
        c.owner = me.id;
        boolean placed = r.getLong("x", 0) != 0 || r.getLong("y", 0) != 0;
        c.x = placed ? r.getLong("x", 0) : me.x;
        c.y = placed ? r.getLong("y", 0) : me.y;
        c.created = now();
        // A second chat waits for a payment, which never comes on this server.
        c.active = !ownsOne;
        Member m = new Member();
        m.moder = true;
        c.members.put(me.id, m);
        chats.put(c.id, c);
        return o("errno", 0, "chat_id", c.id, "needpay", ownsOne ? 1 : 0);
    }

    private JSONObject gcEdit(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        if (c.owner != me.id) {
            return err(12, "Only the owner can edit the chat");
        }
        String title = r.get("name", "").trim();
        if (title.length() < 3 || title.length() > 40) {
            return err(5, "The chat name must be 3 to 40 characters long");
        }
        if (me.karma < GC_EDIT_COST) {
            return o("errno", 0, "needpay_karma", 1, "karmacost", GC_EDIT_COST);
        }
        int coverPhoto = r.getInt("cover_photo", -1);
        if (coverPhoto > 0) {
            return err(8, "Own cover pictures are available with Premium");
        }
        me.karma -= GC_EDIT_COST;
        c.title = title;
        if (coverPhoto == 0) {
            c.coverPhoto = 0;
        }
        c.cover = r.getInt("cover", c.cover);
        return o("errno", 0, "karma", me.karma);
    }

    private JSONObject gcJoin(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        String cs = r.get("cs", "");
        if (!cs.isEmpty() && !cs.equals(inviteSign(c.id, me.login))) {
            return err(3, "Incorrect invitation");
        }
        Member m = c.members.get(me.id);
        if (m != null) {
            JSONObject e = err(4, "You are already in this chat");
            put(e, "chat", chatJson(me, c));
            return e;
        }
        c.members.put(me.id, new Member());
        return o("errno", 0, "chat", chatJson(me, c));
    }

    /** The signature of an invitation of login into a chat, as carried in a gcinvite attach. */
    static String inviteSign(long chatId, String login) {
        CRC32 crc = new CRC32();
        crc.update((chatId + ":" + login.toLowerCase(Locale.ROOT)).getBytes());
        return Long.toHexString(crc.getValue());
    }

    private JSONObject gcSubscribe(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        Member m = c.members.get(me.id);
        if (m == null) {
            m = new Member();
            c.members.put(me.id, m);
        }
        m.subscr = r.getInt("subscr", 1) == 1;
        return ok();
    }

    private JSONObject gcLeave(Account me, Req r) {
        GeoChat c = chat(r);
        if (c == null) {
            return err(2, "The chat was not found");
        }
        if (c.owner == me.id) {
            return err(12, "The owner can't leave the chat");
        }
        c.members.remove(me.id);
        return ok();
    }

    private JSONObject gcAvatar(Account me, Req r) {
        if (r.getInt("photo_id", 0) == 0) {
            // photo 0 takes the avatar off, for free
            me.geoAva = "";
            return o("errno", 0, "karma", me.karma);
        }
        Photo p = photos.get(r.getInt("photo_id", 0));
        if (p == null || p.owner != me.id) {
            return err(2, "Photo not found");
        }
        if (me.geoAvaSetAt > 0 && now() - me.geoAvaSetAt < 86400) {
            return err(8, "The avatar can be changed once a day without Premium");
        }
        if (me.karma < GC_AVATAR_COST) {
            return o("errno", 0, "needpay_karma", 1, "karmacost", GC_AVATAR_COST);
        }
        me.karma -= GC_AVATAR_COST;
        me.geoAva = photoUrl(p.id);
        me.geoAvaSetAt = now();
        for (GeoChat c : chats.values()) {
            if (c.members.containsKey(me.id)) {
                for (int id : c.members.keySet()) {
                    if (id != me.id) {
                        event(accounts.get(id), o("type", "gcavatar", "chat_id", c.id, "user_id", me.id, "avaurl", me.geoAva));
                    }
                }
            }
        }
        return o("errno", 0, "karma", me.karma);
    }

    private Account member(GeoChat c, Req r) {
        int id = r.getInt("user_id", 0);
        return c.members.containsKey(id) ? live(accounts.get(id)) : null;
    }

    private JSONObject gcDating(Account me, Req r) {
        GeoChat c = chat(r);
        Account a = c == null ? null : member(c, r);
        if (a == null) {
            return err(2, "The user was not found in this chat");
        }
        if (a == me) {
            return err(3, "Incorrect user");
        }
        String key = me.id + ">" + a.id;
        if (c.datingRequests.contains(key)) {
            return err(4, "You have already sent a request to this user");
        }
        if (me.karma < GC_DATING_COST) {
            return o("errno", 0, "needpay_karma", 1, "karmacost", GC_DATING_COST);
        }
        me.karma -= GC_DATING_COST;
        c.datingRequests.add(key);
        deliver(me, a, "", new JSONArray().put(o("type", "hello", "msg_type", 1)).toString());
        return o("errno", 0, "karma", me.karma);
    }

    private JSONObject gcBlock(Account me, Req r) {
        GeoChat c = chat(r);
        Account a = c == null ? null : member(c, r);
        if (a == null) {
            return err(2, "The user was not found in this chat");
        }
        if (a == me) {
            return err(3, "You can't complain about yourself");
        }
        Set<Integer> blamers = c.blames.get(a.id);
        if (blamers == null) {
            blamers = new HashSet<>();
            c.blames.put(a.id, blamers);
        }
        blamers.add(me.id);
        Member mine = c.members.get(me.id);
        if (blamers.size() >= 3 || c.owner == me.id || (mine != null && mine.moder)) {
            c.members.get(a.id).banned = true;
        }
        return ok();
    }

    private JSONObject gcModer(Account me, Req r) {
        GeoChat c = chat(r);
        Account a = c == null ? null : member(c, r);
        if (a == null) {
            return err(2, "The user was not found in this chat");
        }
        if (c.owner != me.id) {
            return err(12, "Only the owner can appoint moderators");
        }
        c.members.get(a.id).moder = r.getInt("moder", 1) == 1;
        return ok();
    }

    private JSONObject gcProfile(Account me, Req r) {
        GeoChat c = chat(r);
        Account a = c == null ? null : live(accounts.get(r.getInt("user_id", 0)));
        if (a == null) {
            return err(2, "The user was not found");
        }
        // familiar once both have asked each other for acquaintance in this chat
        JSONObject profile = userJson(me, a);
        put(profile, "familiar", c.datingRequests.contains(me.id + ">" + a.id) && c.datingRequests.contains(a.id + ">" + me.id) ? 1 : 0);
        return o("errno", 0, "profile", profile);
    }

    // ---------------------------------------------------------------- meetings

    private Meeting myMeeting(Account me) {
        for (Meeting m : meetings.values()) {
            if (m.active && m.owner == me.id) {
                return m;
            }
        }
        return null;
    }

    private JSONObject meetingCreate(Account me, Req r) {
        int type = r.getInt("type", -1);
        int form = r.getInt("form", 0);
        if (type < 0 || type > 5 || form < 1 || form > 2) {
            return err(3, "Incorrect meeting type");
        }
        if (myMeeting(me) != null) {
            return err(4, "You already have a meeting");
        }
        Meeting m = new Meeting();
        m.id = nextMeetingId++;
        m.owner = me.id;
        m.type = type;
        m.form = form;
        m.created = now();
        meetings.put(m.id, m);
        for (Account a : accounts.values()) {
            if (Integer.valueOf(1).equals(a.likes.get(me.id)) && !a.deleted) {
                feed(a, 17, me, m.id, false);
            }
        }
        return o("errno", 0, "id_meet", m.id);
    }

    private JSONObject meetingDelete(Account me, Req r) {
        Meeting m = meetings.get(r.getInt("id", 0));
        if (m == null || !m.active) {
            return err(2, "The meeting was not found");
        }
        if (m.owner != me.id) {
            return err(12, "This is not your meeting");
        }
        m.active = false;
        return ok();
    }

    private JSONObject meetingMy(Account me) {
        Meeting m = myMeeting(me);
        if (m == null) {
            return err(2, "You have no meeting");
        }
        return o("errno", 0, "meetings", new JSONArray().put(o("id", m.id, "type", m.type, "form", m.form)));
    }

    private JSONObject meetingSubscribed(Account me) {
        JSONArray arr = new JSONArray();
        for (Meeting m : meetings.values()) {
            if (m.active && m.subs.containsKey(me.id)) {
                arr.put(o("id", m.id, "type", m.type, "form", m.form, "status", m.subs.get(me.id),
                        "prof", userJson(me, accounts.get(m.owner))));
            }
        }
        return o("errno", 0, "meetings", arr);
    }

    private JSONObject meetingUser(Req r) {
        Account a = live(byLogin(r.get("login")));
        Meeting m = a == null ? null : myMeeting(a);
        if (m == null) {
            return err(2, "The user has no meeting");
        }
        return o("errno", 0, "meetings", new JSONArray().put(o("id", m.id, "type", m.type, "form", m.form)));
    }

    private JSONObject meetingStatus(Account me, Req r) {
        Meeting m = meetings.get(r.getInt("id", 0));
        if (m == null || !m.active) {
            return err(2, "The meeting was not found");
        }
        return o("errno", 0, "status", m.subs.containsKey(me.id) ? m.subs.get(me.id) : 0);
    }

    private JSONObject meetingSubscribe(Account me, Req r) {
        Meeting m = meetings.get(r.getInt("id", 0));
        if (m == null || !m.active) {
            return err(2, "The meeting was not found");
        }
        if (m.owner == me.id) {
            return err(12, "You can't join your own meeting");
        }
        if (m.subs.containsKey(me.id)) {
            return err(4, "You have already asked to join this meeting");
        }
        m.subs.put(me.id, 1);
        Account owner = accounts.get(m.owner);
        feed(owner, 18, me, m.id, true);
        event(owner, o("type", "meeting", "login", me.login, "id", m.id, "status", 1));
        return ok();
    }

    private JSONObject meetingUnsubscribe(Account me, Req r) {
        Meeting m = meetings.get(r.getInt("id", 0));
        if (m == null || m.subs.remove(me.id) == null) {
            return err(2, "You have not joined this meeting");
        }
        return ok();
    }

    private JSONObject meetingAnswer(Account me, Req r) {
        Meeting m = myMeeting(me);
        Account a = byLogin(r.get("login"));
        int status = r.getInt("status", 0);
        if (m == null || a == null || !m.subs.containsKey(a.id)) {
            return err(2, "There is no request from this user to your meeting");
        }
        if (status != 1 && status != 2) {
            return err(3, "Incorrect status");
        }
        m.subs.put(a.id, status == 1 ? 2 : 3);
        if (status == 1) {
            feed(a, 19, me, m.id, false);
        }
        event(a, o("type", "meeting", "login", me.login, "id", m.id, "status", m.subs.get(a.id)));
        return ok();
    }

    private JSONObject feedList(Account me, Req r) {
        int page = Math.max(0, r.getInt("page", 0));
        List<Feed> list = new ArrayList<>(me.feed);
        Collections.reverse(list);
        JSONArray data = new JSONArray();
        int shown = 0;
        int skipped = 0;
        int total = 0;
        for (Feed f : list) {
            Account a = accounts.get(f.other);
            if (a.deleted || dir(me, a) == 5) {
                continue;
            }
            total++;
            if (skipped < page * PAGE) {
                skipped++;
            } else if (shown < PAGE) {
                JSONObject item = o("type", f.type, "time", f.time, "prof", userJson(me, a));
                Meeting m = meetings.get(f.meetingId);
                if (m != null) {
                    put(item, "meeting", o("id", m.id, "type", m.type, "owner", f.meetingOwner ? 1 : 0));
                }
                data.put(item);
                shown++;
            }
        }
        return o("errno", 0, "more", (page + 1) * PAGE < total ? 1 : 0, "data", data);
    }

    // ---------------------------------------------------------------- video calls

    private JSONObject callView(Call c, Account me, String status) {
        boolean caller = c.caller == me.id;
        Account other = accounts.get(caller ? c.callee : c.caller);
        return o("errno", 0, "channel", "call" + c.id, "iceServers", new JSONArray(),
                "output", "call" + c.id + (caller ? "a" : "b"), "input", "call" + c.id + (caller ? "b" : "a"),
                "output_audio", 1, "input_audio", 1, "is_imitation", 0, "key", c.key, "login", other.login,
                "signalUrl", signalUrl, "status", status);
    }

    private JSONObject callProf(Account a) {
        return o("uid", a.uid, "login", a.login, "foto", avatarUrl(a), "name", a.name, "age", age(a), "sex", a.sex, "elite", 0);
    }

    private JSONObject videoCall(Account me, Req r) {
        Account a = live(byLogin(r.get("login")));
        if (a == null) {
            return err(2, "User not found");
        }
        Call open = null;
        for (Call c : calls.values()) {
            if (!c.closed && ((c.caller == me.id && c.callee == a.id) || (c.caller == a.id && c.callee == me.id))) {
                open = c;
            }
        }
        if ("close".equals(r.get("act"))) {
            if (open != null) {
                open.closed = true;
                event(a, o("type", "videocall", "id", open.id, "act", 1, "prof", callProf(me), "attach", callView(open, a, "closed")));
            }
            return ok();
        }
        if (open != null && open.callee == me.id) {
            return callView(open, me, "answer");
        }
        if (open != null) {
            open.closed = true;
        }
        if (a.videoTaboo || dir(a, me) == 5 || !contactEstablished(me, a)) {
            return err(12, "Video calls with this user are not allowed");
        }
        if (!mutual(me, a) && me.balance < VIDEO_CALL_COST) {
            return err(17, "Not enough money on the balance");
        }
        Call c = new Call();
        c.id = nextCallId++;
        c.caller = me.id;
        c.callee = a.id;
        c.key = UUID.randomUUID().toString().replace("-", "");
        c.time = now();
        calls.put(c.id, c);
        event(a, o("type", "videocall", "id", c.id, "act", 0, "prof", callProf(me), "attach", callView(c, a, "incoming")));
        return callView(c, me, "calling");
    }

    // ---------------------------------------------------------------- long polling

    /** Events after ts; waits up to "wait" seconds for one. ts below 0 only returns the last id. */
    private JSONObject longPoll(Account me, Req r) {
        long ts = r.getLong("ts", -1);
        long deadline = System.currentTimeMillis() + Math.min(60, Math.max(0, r.getInt("wait", 25))) * 1000L;
        JSONArray arr = new JSONArray();
        while (true) {
            long last = me.events.isEmpty() ? 0 : me.events.getLast().optLong("id");
            if (ts < 0) {
                return o("errno", 0, "ts", Math.max(last, nextEventId - 1), "events", arr);
            }
            for (JSONObject e : me.events) {
                if (e.optLong("id") > ts) {
                    arr.put(e);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (arr.length() > 0 || left <= 0 || me.deleted) {
                return o("errno", 0, "ts", Math.max(ts, last), "events", arr);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return o("errno", 0, "ts", ts, "events", arr);
            }
        }
    }

    synchronized void wakeAll() {
        notifyAll();
    }

    // ---------------------------------------------------------------- dictionaries

    private JSONObject constants() {
        JSONArray sets = new JSONArray();
        Object[][] defs = {{1, "Smiles", 0, 0}, {8, "Hearts", 0, 0}, {2, "Animals", 1, 80}, {3, "Food", 0, 120}};
        for (Object[] d : defs) {
            int setId = (Integer) d[0];
            JSONArray set = new JSONArray();
            for (int i = 0; i < 8; i++) {
                // x and y: the sticker's width and height in dp (the app sizes its views by them)
                set.put(o("id", setId * 100 + i, "x", 96 + (i % 2) * 32, "y", 96 + (i % 2) * 32));
            }
            sets.put(o("id", setId, "name", d[1], "new", d[2], "cost", d[3], "set", set));
        }
        JSONArray covers = new JSONArray();
        for (int s = 1; s <= 2; s++) {
            JSONArray bg = new JSONArray();
            for (int i = 0; i < 4; i++) {
                // numbered 1..8 across the sets: the app looks covers up by a 1-based index
                bg.put(o("id", (s - 1) * 4 + i + 1));
            }
            covers.put(o("id", s, "background", bg));
        }
        return o("errno", 0,
                "sticks", o("img_stick", baseUrl + "static/stick/", "img_set", baseUrl + "static/set/",
                        "img_setico", baseUrl + "static/setico/", "sets", sets),
                "covers", o("img", baseUrl + "static/cover/", "sets", covers),
                "rulezconst", o("pen_ava_set", GC_AVATAR_COST, "pen_chat_edit", GC_EDIT_COST,
                        "pen_dating", GC_DATING_COST, "karma_start", KARMA_START));
    }

    private static JSONObject entity(String key, String type, String desc, Object... extra) {
        JSONObject e = o("key", key, "type", type, "desc", desc);
        for (int i = 0; i + 1 < extra.length; i += 2) {
            put(e, (String) extra[i], extra[i + 1]);
        }
        return e;
    }

    private static JSONArray fields(String... texts) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < texts.length; i++) {
            a.put(o("value", String.valueOf(i + 1), "text", texts[i]));
        }
        return a;
    }

    /** The profile structure: blocks, their attributes, types and options (see ProfileManager). */
    private JSONObject profileStruct() {
        JSONArray blocks = new JSONArray();
        blocks.put(o("name", "main", "desc", "Main", "icon", "main", "chapter", "", "entities", new JSONArray()
                .put(entity("name", "string", "Name", "min", 2, "max", 30))
                .put(entity("age", "int", "Age", "min", 18, "max", 80))));
        blocks.put(o("name", "me", "desc", "About me", "icon", "me", "chapter", "", "entities", new JSONArray()
                .put(entity("orient", "option_single", "Orientation", "fields", fields("Hetero", "Gay", "Lesbian", "Bi", "Other")))
                .put(entity("appear", "option_single", "Appearance", "fields", fields("Slim", "Athletic", "Average", "Large")))
                .put(entity("sport", "option_single", "Sport", "fields", fields("Never", "Sometimes", "Regularly")))));
        blocks.put(o("name", "meet", "desc", "I am looking for", "icon", "meet", "chapter", "", "entities", new JSONArray()
                .put(entity("m_pol", "option_single", "Gender", "fields", fields("Man", "Woman")))
                .put(entity("m_bage", "int", "Age from", "min", 18, "max", 80))
                .put(entity("m_tage", "int", "Age to", "min", 18, "max", 80))
                .put(entity("m_purp_new", "option_multi", "Purpose", "fields", fields("Friendship", "Romance", "Chat")))));
        return o("errno", 0, "blocks", blocks);
    }

    /** Type 5 finds cities only; any other type finds countries, regions and cities. */
    private JSONObject locations(Req r) {
        String q = r.get("q", "").trim().toLowerCase(Locale.ROOT);
        boolean citiesOnly = r.getInt("type", 9) == 5;
        JSONArray arr = new JSONArray();
        if (!citiesOnly) {
            for (Object[] c : COUNTRIES) {
                if (((String) c[1]).toLowerCase(Locale.ROOT).startsWith(q)) {
                    arr.put(o("code", c[0], "name", c[1]));
                }
            }
            for (Object[] rg : REGIONS) {
                if (((String) rg[2]).toLowerCase(Locale.ROOT).startsWith(q)) {
                    arr.put(o("code_country", rg[1], "code", rg[0], "name_country", locName(COUNTRIES, (Integer) rg[1]),
                            "name", rg[2]));
                }
            }
        }
        for (Object[] ct : CITIES) {
            if (((String) ct[3]).toLowerCase(Locale.ROOT).startsWith(q)) {
                arr.put(o("code_country", ct[2], "code_region", ct[1], "code", ct[0],
                        "name_country", locName(COUNTRIES, (Integer) ct[2]), "name_region", locName(REGIONS, (Integer) ct[1]),
                        "name", ct[3]));
            }
        }
        return o("errno", 0, "", arr);
    }
}
