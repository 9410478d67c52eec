/*
 * User is one row of the "user" table, and its annotated fields are the columns that
 * User$$ActiveAndroidModelFiller reads and writes. updateUserData copies a server JSON object into
 * these fields while holding this object's lock. It then marks sticker sets 1 and 8 as owned in
 * the database, merges the incoming "events" array into the stored events text, and finally calls
 * the parent's updateUserData. addEvents and removeTopEvent share the events string and both lock
 * on LPApplication.eventLock, not on this. saveUser writes the row with save() before the parent's
 * save step. initORMData loads the owned sticker sets into a list that is not stored in the table.
 */
package ru.zendavex.data.user;

import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;

@Table(id = "_id", name = "user")
public class User extends AbstractUser {
    /* Поля, которые эл-но пишутся в БД */

    @Column(name = "lookTotalCount")
    public int lookTotalCount;
    @Column(name = "lookPerTodayCount")
    public int lookPerTodayCount;
    @Column(name = "lookPerWeekCount")
    public int lookPerWeekCount;
    @Column(name = "lookPerMonthCount")
    public int lookPerMonthCount;

    @Column(name = "isInvisible")
    public boolean isInvisible = false;

    @Column(name = "newLikesCount")
    public int newLikesCount;
    @Column(name = "iLikeCount")
    public int iLikeCount;
    @Column(name = "likedMeCount")
    public int likedMeCount;
    @Column(name = "matchesLikesCount")
    public int matchesLikesCount;
    @Column(name = "newMatchesLikesCount")
    public int newMatchesLikesCount;

    @Column(name = "mainBlockIsChanged")
    public boolean mainBlockIsChanged = false;

    @Column(name = "settingsBlockIsChanged")
    public boolean settingsBlockIsChanged = false;

    @Column(name = "balance")
    public long balance;

    /**
     * Defaults to true only until updateUserData runs, which reads elite_trial with a default of
     * 0, so a response without that key turns it to false.
     */
    @Column(name = "isTrialSubscribeEnabled")
    public boolean isTrialSubscribeEnabled = true;
    @Column(name = "isAdEnabled")
    public boolean isAdEnabled = true;

    /**
     * updateUserData never assigns this field, so it keeps the stored value or this default.
     */
    @Column(name = "splitAvailablePaymentSystems")
    public int splitAvailablePaymentSystems = AccountService.PAYMENT_SYSTEM_ALL;

    @Column(name = "rank")
    public long rank;
    @Column(name = "isLiveUser")
    public boolean isLiveUser;
    @Column(name = "position_in_city")
    public long positionInCity;
    @Column(name = "campaign")
    public long campaign;
    @Column(name = "emailSubscribeFlags")
    public int emailSubscribeFlags;
    @Column(name = "emailNotifyFlags")
    public int emailNotifyFlags;   // рассылка по email
    @Column(name = "pushNotifyFlags")
    public int pushNotifyFlags;  // уведы
    @Column(name = "cardMasked")
    public String cardMasked;
    /**
     * The unsubscribe* fields start empty and change only when the server response contains a
     * card_subscr object.
     */
    @Column(name = "unsubscribeCardMask")
    public String unsubscribeCardMask = "";
    @Column(name = "unsubscribeStartDate")
    public long unsubscribeStartDate = 0;

    @Column(name = "unsubscribePeriod")
    public String unsubscribePeriod = "";
    @Column(name = "unsubscribeServiceType")
    public String unsubscribeServiceType = "";
    @Column(name = "freeKarmaState")
    public int freeKarmaState;
    //Дата окончания звездного аакаунта
    @Column(name = "eliteExpireTime")
    public long eliteExpireTime;  // "elite_t"
    @Column(name = "keepOnlineInHours")
    public int keepOnlineInHours;
    @Column(name = "pushReceiveStartTime")
    public int pushReceiveStartTime;
    @Column(name = "pushReceiveEndTime")
    public int pushReceiveEndTime;
    @Column(name = "pushSoundFlags")
    public int pushSoundFlags;
    /*Позиция на сайте*/
    @Column(name = "positionOnSite")
    public long positionOnSite;
    /**
     * Holds JSON array text. addEvents and removeTopEvent change it under LPApplication.eventLock,
     * and it is persisted like any other column.
     */
    @Column(name = "events")
    public String events; // строка с json входящего массива
    @Column(name = "email")
    public String email = "";
    @Column(name = "newMessagesCount")
    public int newMessagesCount;
    @Column(name = "newGeoMessagesCount")
    public int newGeoMessagesCount;
    @Column(name = "design_avatar")
    public long design_avatar;
    @Column(name = "hasPhoneNumber")
    public boolean hasPhoneNumber;
    /* поля, которые не пишутся в БД */
    public List<StickerSet> ownedStickerSetList = new ArrayList<>();
    @Column(name = "likesIsBlocked")
    public boolean likesIsBlocked = true;
    @Column(name = "avaOnModeration")
    public boolean avaOnModeration = false;

    public User() {

    }

    public User(String login) {
        this.login = login;
    }

    /**
     * Both coordinates must be strictly positive: (0, 55) or (-3, 55) count as having no position.
     */
    public boolean hasGeoPos() {
        return ((map_x > 0) && (map_y > 0));
    }

    public boolean chatWithoutLiveIsAllow() {
        return true;
    }

    /**
     * Synchronized on this, the same monitor that updateUserData holds, so a save cannot run in
     * the middle of an update. save() writes this row before the parent's saveUser runs.
     */
    @Override
    public synchronized void saveUser() {
        save();
        super.saveUser();
    }

    @Override
    public LPResponse updateUserData(JSONObject jsUser) {
        // The outer and inner blocks lock the same monitor, which is reentrant. The outer one also
        // covers the call to super.updateUserData at the end.
        synchronized (this) {
            Log.v("TEST", "jsUser:" + jsUser);
            synchronized (this) {
                // Flags read as int: any non-zero value means true. "live", "phone" and
                // "likesblocked" default to 1, so a missing key gives true. The other flags
                // default to 0, so a missing key gives false.
                isLiveUser = jsUser.optInt("live", 1) == 0 ? false : true;
                hasPhoneNumber = jsUser.optInt("phone", 1) == 0 ? false : true;
                isInvisible = jsUser.optInt("invisible", 0) == 0 ? false : true;
                isTrialSubscribeEnabled = jsUser.optInt("elite_trial", 0) == 0 ? false : true;
                isAdEnabled = jsUser.optInt("ad_enabled", 0) == 0 ? false : true;
                // elite_t and the counters below are read with optInt, so they are limited to the
                // int range before being widened into long fields.
                eliteExpireTime = jsUser.optInt("elite_t", 0);
                // The server rank is stored inverted: a rank of 30 becomes 70, and a missing rank
                // becomes 100.
                rank = 100 - jsUser.optInt("rank", 0);
                campaign = jsUser.optInt("campaign", 0);
                design_avatar = jsUser.optInt("design_avatar", 0);
                freeKarmaState = jsUser.optInt("free_karma", -1);
                avaOnModeration = jsUser.optInt("avaurl_moder", 0) == 0 ? false : true;
                likesIsBlocked = jsUser.optInt("likesblocked", 1) == 0 ? false : true;
                JSONObject jsCounts = jsUser.optJSONObject("counts");

                email = jsUser.optString("email", "");

                // The counters change only when a "counts" object is present. Otherwise they keep
                // their previous values, and the same rule applies to "settings" and "blocks"
                // below.
                if (jsCounts != null) {
                    newMessagesCount = jsCounts.optInt("newmess", 0);
                    newGeoMessagesCount = jsCounts.optInt("chatmess", 0);
                    lookTotalCount = jsCounts.optInt("look_new", 0);
                    lookPerTodayCount = jsCounts.optInt("look_day", 0);
                    lookPerWeekCount = jsCounts.optInt("look_week", 0);
                    lookPerMonthCount = jsCounts.optInt("look_month", 0);
                    newLikesCount = jsCounts.optInt("like_new", 0);
                    iLikeCount = jsCounts.optInt("like_self", 0);
                    likedMeCount = jsCounts.optInt("like_me", 0);
                    matchesLikesCount = jsCounts.optInt("mutual", 0);
                    newMatchesLikesCount = jsCounts.optInt("mutual_new", 0);
                    positionOnSite = jsCounts.optInt("pstn_site", 0);
                    positionInCity = jsCounts.optInt("pstn_city", 0);
                }

                JSONObject jsSettings = jsUser.optJSONObject("settings");

                if (jsSettings != null) {
                    keepOnlineInHours = jsSettings.optInt("keeponline", 0);
                    pushReceiveStartTime = jsSettings.optInt("pushbegin", 0);
                    pushReceiveEndTime = jsSettings.optInt("pushend", 0);
                    pushNotifyFlags = jsSettings.optInt("pushnotify", 0);
                    pushSoundFlags = jsSettings.optInt("pushsound", 0);
                    emailNotifyFlags = jsSettings.optInt("emailnotify", 0);
                    emailSubscribeFlags = jsSettings.optInt("emailscribe", 0);
                    Log.v("TEST", "keepOnlineInHours:" + keepOnlineInHours
                            + " pushReceiveStartTime:" + pushReceiveStartTime + " pushReceiveEndTime:" + pushReceiveEndTime
                            + " pushNotifyFlags:" + pushNotifyFlags + " pushSoundFlags:" + pushSoundFlags + " emailNotifyFlags:" + emailNotifyFlags);
                }
                // balance is set only from the nested path blocks.balance.balance. If either
                // object is missing, the old balance stays.
                JSONObject jsCheckView = jsUser.optJSONObject("blocks");
                if (jsCheckView != null) {
                    JSONObject jsBalance = jsCheckView.optJSONObject("balance");
                    if (jsBalance != null) {
                        balance = jsBalance.optInt("balance", 0);
                    }
                }
                // cardMasked is always overwritten, with "" when card_mask is absent, so it is
                // never null after an update.
                cardMasked = jsUser.optString("card_mask", "");
                JSONObject jsCardSubscrObject = jsUser.optJSONObject("card_subscr");
                if (jsCardSubscrObject!=null){
                    unsubscribeCardMask = jsCardSubscrObject.optString("card_mask", "");
                    unsubscribePeriod = jsCardSubscrObject.optString("period", "");
                    unsubscribeServiceType = jsCardSubscrObject.optString("srv", "");
                    unsubscribeStartDate = jsCardSubscrObject.optLong("date_create", 0);
                }

                // Ensures that sticker sets 1 and 8 exist and are owned. A set missing from the
                // database is created with sortPosition equal to the current number of owned sets,
                // which places it after them. With 3 owned sets, set 1 gets 3, and after it is
                // saved, set 8 gets 4. Saving each set means a later call finds it and only
                // re-marks it.
                int[] stickerSetsToAdd = new int[]{1, 8};
                for (int stickerSetId : stickerSetsToAdd) {
                    // Стикеры 1 и 8 всегда отмечаются как купленные
                    // Если такого набора стикеров нет в БД, то добавляем его
                    StickerSet stickerSet = new Select()
                            .from(StickerSet.class)
                            .where("stickerSetId = ?", stickerSetId)
                            .executeSingle();
                    if (stickerSet == null) {
                        stickerSet = new StickerSet(stickerSetId, "new", false, 80);
                        stickerSet.sortPosition = new Select().from(StickerSet.class).where("isOwned = ?", true).count();
                        Log.v("TEST", "sortposition:" + stickerSet.sortPosition);
                    }
                    stickerSet.isOwned = true;
                    stickerSet.save();
                }
                // A missing "events" key gives null, and addEvents then leaves the stored events
                // unchanged.
                addEvents(jsUser.optJSONArray("events"));
            }
            // The parent's update runs last, after this class's fields and the sticker sets are
            // set, and its response is what this method returns.
            return super.updateUserData(jsUser);
        }
    }

    @Override
    public void initORMData() {
        super.initORMData();
        ownedStickerSetList = new Select()
                .from(StickerSet.class)
                .where("isOwned = ?", true)
                .execute();
    }

    /**
     * Добавление массива событий
     */
    public JSONArray addEvents(JSONArray jsNewArray) {
        // Locks the application-wide eventLock, shared with removeTopEvent, so the events text is
        // never parsed and rewritten by two threads at once. Returns the input unchanged when it
        // is null, and returns the stored array when there was nothing before. Otherwise it
        // returns the merged array, which is also saved back into events.
        synchronized (LPApplication.eventLock) {
            try {
                Log.v("TEST", "addEvents:" + jsNewArray + " events:" + events);
                if (jsNewArray == null) {
                    return jsNewArray;
                }
                /*1.Если нет текущей строки events, то создаём ее*/
                if (events == null || events.isEmpty()) {
                    events = jsNewArray.toString();
                    Log.v("TEST", "addEvents events :" + events);
                    return jsNewArray;
                }
                /*2.В цикле сравниваем id массивов*/
                JSONArray jsCurrentArray = new JSONArray(events);
                JSONArray jsUpdatedArray = new JSONArray(events);
                Log.v("TEST", "-------------------------------addEvents:currentEvents:" + jsCurrentArray + " -------------------------------");
                for (int i = 0; i < jsNewArray.length(); i++) {
                    JSONObject singleJsonEvent = jsNewArray.getJSONObject(i);
                    // optInt returns 0 for a missing id, so an event without an id is treated as
                    // id 0.
                    int eventId = singleJsonEvent.optInt("id");
                    boolean nonRepeating = true;

                    // The id <= 0 check sits inside this loop, so it applies only when the stored
                    // array has at least one entry. With a stored "[]", every incoming event is
                    // appended.
                    for (int j = 0; j < jsCurrentArray.length(); j++) {
                        if (eventId == jsCurrentArray.getJSONObject(j).optInt("id")) {
                            nonRepeating = false;
                            break;
                        }
                        if(eventId <= 0){ //Если id = 0 или id меньше чем 0
                            nonRepeating = false;
                            break;
                        }
                    }
                    if (nonRepeating) {
                        jsUpdatedArray.put(singleJsonEvent);
                    }
                    Log.v("TEST", "event:" + singleJsonEvent.toString());
                }
                Log.v("TEST", "addEvents:updatedEvents:" + jsUpdatedArray);
                events = jsUpdatedArray.toString();
                return jsUpdatedArray;
            } catch (Exception e) {
                e.printStackTrace();
                return jsNewArray;
            }
        }
    }

    /**
     * Удаляем первый ( верхний ) элемент в events(в json массиве)
     */
    public void removeTopEvent() {
        // Rebuilds the array from index 1 onward: [a, b, c] becomes [b, c], and [] stays []. Null
        // events is left alone, and unparsable text is replaced by "".
        synchronized (LPApplication.eventLock) {
            try {
                if (events != null) {
                    JSONArray jsEventsArray = new JSONArray(events);
                    JSONArray chopedEventsArray = new JSONArray();
                    if (jsEventsArray.length() >= 1) {
                        for (int i = 1; i < jsEventsArray.length(); i++) {
                            chopedEventsArray.put(jsEventsArray.get(i));
                        }
                    }
                    events = chopedEventsArray.toString();
                }
            } catch (Exception e) {
                events = "";
            }
        }
    }

    @Override
    public String toString() {
        return "login: " + login;
    }

    /**
     * Returns "" unless isStar is set and an expiry time is present. Otherwise the seconds value
     * is converted to milliseconds and formatted as a short date in LPApplication.currentLocale. A
     * value of 86400 becomes 86,400,000 ms, one day after the epoch.
     */
    public String getPremiumExpireDate() {
        if (!isStar || (eliteExpireTime <= 0)) {
            return "";
        }
        try {
            Calendar calendar = Calendar.getInstance(LPApplication.currentLocale);
            // eliteExpireTime is a long, so the multiplication by 1000 is done in long arithmetic
            // and does not overflow int.
            calendar.setTimeInMillis(eliteExpireTime * 1000);
            String date = DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.currentLocale).format(calendar.getTime());
            return date;
        } catch (Exception e) {
            return "";
        }
    }
}
