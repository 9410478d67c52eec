/*
 * Groups compile-time constants in one place: string keys, integer request codes, and small
 * integer codes for friend feed types, geo chat tabs, feed categories, event action outcomes and
 * client roles. Java inlines static final primitives and Strings into the code that uses them. A
 * changed value therefore only takes effect in that code once it is recompiled too.
 */
package ru.zendavex.data;

public class Constants {
    /**
     * Every string key in this class has a different text. Two keys sharing one text would collide
     * wherever they are used as keys in the same store or map.
     */
    public static final String PREF_DATA_NAME = "data";
    public static final String PREF_USER_LOGIN = "user_login";
    public static final String PREF_USER_CREDITCARD_EMAIL = "creditCardNotificationEmail";
    public static final String PREF_USER_PHONE_NUMBER = "phoneNumber";
    public static final String PREF_LOCATION = "location";
    public static final String PREF_LOCATION_X = "location_x";
    public static final String PREF_LOCATION_Y = "location_y";
    public static final String PREF_NEW_USER = "new_user";
    public static final String PREF_NEW_USER_CREATED = "new_user_created";
    public static final String PREF_TRIAL_ADDITIONAL_POPUP_SHOW = "additional_popup_show";
    public static final String PREF_SHOW_HINT_MEETING = "show_hint_meeting";
    public static final String PREF_LAST_NOTIFICATION_TIMESTAMP = "lastNotificationTimestamp";
    public static final String PREF_SHOW_HINT_VIDEOCALL = "show_hint_videocall";
    public static final String PREF_NOTIFICATION_VIDEOCALL = "videocall_allowed";
    public static final String PREF_NOTIFICATIONS = "notificationsstore";
    // User search settings
    public static final String PREF_SEARCH_NAME = "searchData";
    /**
     * The search keys are kept exactly as written, including spellings such as citiID, citiName,
     * bage and tage. Only the text has to match whatever reads or writes under it; the constant
     * names can change freely.
     */
    public static final String PREF_SEARCH_WHO = "searchWho";
    public static final String PREF_SEARCH_NEAR = "searchNear";
    public static final String PREF_SEARCH_PURP = "searchPurp";
    public static final String PREF_SEARCH_REGION_NAME = "regionName";
    public static final String PREF_SEARCH_COUNTRY_NAME = "countryName";
    public static final String PREF_SEARCH_CITY_ID = "citiID";
    public static final String PREF_SEARCH_COUNTRY_ID = "countryID";
    public static final String PREF_SEARCH_REGION_ID = "regionID";
    public static final String PREF_SEARCH_CITY_NAME = "citiName";
    public static final String PREF_SEARCH_GMAP_TITLE = "gmapTitle";
    public static final String PREF_SEARCH_GMAP_ID = "gmapID";
    public static final String PREF_SEARCH_START_AGE = "bage";
    public static final String PREF_SEARCH_FINISH_AGE = "tage";
    public static final String PREF_SEARCH_ONLINE = "searchOnline";
    public static final String PREF_SEARCH_LOCATION_DEFINED = "location_defined";
    public static final String PREF_SEARCH_WORLDWIDE = "searchWorldwide";
    public static final String PREF_SEARCH_HAS_MEETING = "meeting";
    public static final String PREF_SEARCH_MEETING_TYPE = "meetingType";
    public static final String PREF_PUSH_STATISTICS_QUEUE = "push_statistics_queue";
    public static final String PREF_MEETING_ID = "meeting_id";

    /**
     * Request codes. Every value in this group differs from the others and from
     * BASE_VALUE_PERMISSION. A returned code can therefore be matched to its request by a plain
     * equality check.
     */
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_COARSE_LOCATION = 8002;
    public static final int PERMISSION_REQ_ID_WRITE_ACCESS_FINE_LOCATION = 8001;
    public static final int PERMISSION_REQ_ID_RECORD_AUDIO = 2;
    public static final int PERMISSION_REQ_ID_CAMERA = 3;
    public static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = 4;
    public static final int PERMISSION_REQ_ID_READ_PHONE_STATE = 5;
    public static final int BASE_VALUE_PERMISSION = 1;

    // Friend feed types
    public static final int FRIEND_FEED_STATUS = 1;
    /**
     * Feed type codes run from 1 to 20 without gaps. FriendFeed declares a subset of the same
     * numbers, for example STATUS 1, LIKE 15 and MEETING_APPROVE 19, so the two sets have to be
     * edited together.
     */
    public static final int FRIEND_FEED_REGISTER = 2;
    public static final int FRIEND_FEED_PHOTO = 3;
    public static final int FRIEND_FEED_ALBUM = 4;
    public static final int FRIEND_FEED_LJ = 5;
    public static final int FRIEND_FEED_PHOTO_CMM = 6;
    public static final int FRIEND_FEED_ALBUM_CMM = 7;
    public static final int FRIEND_FEED_LJ_CMM = 8;
    public static final int FRIEND_FEED_NOTIFY = 9;        // Иное
    public static final int FRIEND_FEED_PHOTO_RATING = 10; // Обновился рейтинг фотографии.
    public static final int FRIEND_FEED_GIFT = 11;         // Подарил подарок
    public static final int FRIEND_FEED_PROFILE = 12;      // Поднял анкету
    public static final int FRIEND_FEED_MESSAGE = 13;      // Написал сообщение
    public static final int FRIEND_FEED_LOOK = 14;         // Посетил профиль
    public static final int FRIEND_FEED_LIKE = 15;         // Добавил в избранное
    public static final int FRIEND_FEED_DBL_LIKE = 16;     // Взаимно добавил в избранное
    public static final int FRIEND_FEED_MEETING_CREATE = 17;  // Создал встречу
    public static final int FRIEND_FEED_MEETING_REQUEST = 18; // Хочет пойти на встречу
    public static final int FRIEND_FEED_MEETING_APPROVE = 19; // Одобрил заявку на встречу
    public static final int FRIEND_FEED_OWN_LIKE = 20; // Некто оценил вашу анкету

    /**
     * String keys, separate from the PREF_ group but sharing its rule that the text itself is what
     * must match.
     */
    public static final String FIREBASE_TOKEN = "firebase_token";
    public static final String FIREBASE_REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Tab codes are consecutive and start at 0: popular 0, near 1, own 2.
     */
    public static final int GEO_CHAT_TAB_POPULAR = 0;
    public static final int GEO_CHAT_TAB_NEAR = 1;
    public static final int GEO_CHAT_TAB_OWN = 2;

    /**
     * Feed category codes run from 1 to 5 with no value for 0.
     */
    public static final int FEED_TRIAL = 1;
    public static final int FEED_RAISE_PROFILE = 2;
    public static final int FEED_MUTUAL_SYMPATHY = 3;
    public static final int FEED_PREMIUM_ACCESS = 4;
    public static final int FEED_MEETINGS = 5;

    /**
     * Action type codes run from 0 to 4. Code 4, UP_SUCESS, is spelled as it stands and has no
     * note of its own.
     */
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_TRY = 0;  // Нажал на кнопку или открыл окно и т.п.
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_SUCCESS = 1; // Например, что-то подарил или лайкнул.
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_FAILED = 2; // Например, не хватило денег на платный лайк.
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_REFUSAL = 3; // Пользователь отказался от действия (напр., не купил подарок).
    public static final int FIRE_BASE_EVENT_ACTION_TYPE_UP_SUCESS = 4;

    public static final int DISPLAYED_SYMPATHIES_COUNT = 2;

    /**
     * Role codes start at 1, so 0 matches neither role.
     */
    public static final int CLIENT_ROLE_AUDIENCE = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 2;
    public static final int DEFAULT_USER_AVATAR_SIZE = 40;
}
