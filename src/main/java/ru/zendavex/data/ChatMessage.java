/*
 * Represents one chat message, stored as a row of chat_message through ActiveAndroid and filled
 * from a server JSON object by initMessage or from a long-poll event by initLongPolMessage.
 * Attachments are kept in two forms: attachData holds the raw JSON array as a column, and
 * attachList holds the parsed objects, which initAttach rebuilds. After a database load, initORM
 * must run to rebuild attachList from attachData. The other methods query attachList by attachment
 * type code, compare or copy messages, and turn the epoch seconds stored in time into a relative
 * label.
 */
package ru.zendavex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.chance.dating.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.CallAttach;
import ru.zendavex.data.attach.GeoAttach;
import ru.zendavex.data.attach.GeoChatInviteAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.HelloAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.MeetingAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.user.OtherUser;

@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model {
    public static final int MESSAGE_TYPE_IN = 0;
    public static final int MESSAGE_TYPE_OUT = 1;
    public static final int MESSAGE_TYPE_SYSTEM = 2;
    public static final int MESSAGE_TYPE_IN_WITH_RESTRICTION = 2;
    public static final int MESSAGE_TYPE_OUT_WITH_RESTRICTION = 3;
    public static final int MESSAGE_READ_STATUS_READED = 0;
    public static final int MESSAGE_READ_STATUS_NOT_READED = 1;
    /**
     * muid, mid, type and otherUser form the unique group otherUser_muid. Saving a row whose four
     * values match an existing row replaces that row instead of failing.
     */
    @Column(onUniqueConflicts = Column.ConflictAction.REPLACE, name = "muid", uniqueGroups = "otherUser_muid")
    public long muid = -1;
    @Column(onUniqueConflicts = Column.ConflictAction.REPLACE, name = "mid", uniqueGroups = "otherUser_muid")
    public long mid = -1;
    @Column(name = "timestamp")
    public long timestamp = -1;
    @Column(onUniqueConflicts = Column.ConflictAction.REPLACE, name = "type", uniqueGroups = "otherUser_muid")
    public int type = -1;
    @Column(name = "isRead")
    public int isRead = MESSAGE_READ_STATUS_NOT_READED;
    /**
     * Holds the raw time string from JSON until initMessage converts it to epoch seconds.
     * getRelativeTime parses it with Long.valueOf, which throws on this empty default.
     */
    @Column(name = "time")
    public String time = "";
    @Column(name = "date")
    public String date = "";
    @Column(name = "message")
    public String message = "";
    @Column(name = "sent")
    public boolean sent;
    @Column(name = "sendInProgress")
    public boolean sendInProgress;
    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;
    /**
     * Deleting the referenced OtherUser row also deletes its messages through the cascade. The
     * index speeds up lookups of one user's messages.
     */
    @Column(name = "otherUser", onUniqueConflicts = Column.ConflictAction.REPLACE, uniqueGroups = "otherUser_muid", onDelete = Column
            .ForeignKeyAction.CASCADE, index = true)
    public OtherUser otherUser;
    /**
     * Not a column: initAttach rebuilds it from attachData. Copy-on-write lets the query methods
     * iterate without ConcurrentModificationException while the list is being cleared or filled.
     */
    public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<>();
    @Column(name = "attachData")
    public String attachData;
    @Column(name = "showRestrictions")
    public boolean showRestrictions = false;
    public String restrictionsText = null;
    @Column(name = "adSupported")
    public boolean adSupported = false;

    /**
     * Scratch calendar that getRelativeTime overwrites on every call.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Every construction, including instantiation by the ORM, reads these labels from the
     * application's resources, so LPApplication.getInstance() must return a live instance first.
     */
    private String today = LPApplication.getInstance().getString(R.string.str_today);
    private String yesterday = LPApplication.getInstance().getString(R.string.str_yesterday);


    public LPResponse initMessage(JSONObject jsonObject) throws JSONException {
        muid = jsonObject.optLong("muid", -1);
        mid = jsonObject.optLong("mid", -1);
        // The time key is read twice: as a long into timestamp (-1 when absent or not a number)
        // and as the raw string into time.
        timestamp =jsonObject.optLong("time", -1);
        type = jsonObject.optInt("type", 0);
        isRead = jsonObject.optInt("status", MESSAGE_READ_STATUS_NOT_READED);
        time = jsonObject.optString("time");
        date = jsonObject.optString("date");
        // Html.fromHtml strips the markup and decodes entities, so message holds plain text.
        message = Html.fromHtml(jsonObject.optString("msg")).toString();
        restrictionsText = null;

        // When a date is present, time is replaced by epoch seconds built from date and time;
        // otherwise time keeps the raw string.
        if (date.length() > 1) {

            SimpleDateFormat s = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
            // Only ParseException is caught. A date shorter than eight characters or a non-numeric
            // year throws out of the method, while a parse failure leaves time as the raw string.
            try {
                // date comes as dd.MM.yy, expand the year to four digits
                String finTime = date.substring(0, 6) +
                        (Integer.parseInt(date.substring(6, 8)) + 2000) + "-" + time;
                Calendar c = Calendar.getInstance();
                // For date 05.03.24 and time 14:30, the parsed text is 05.03.2024-14:30, read in
                // the device's default time zone.
                Date d = s.parse(finTime);
                c.setTime(d);

                TimeZone timeZone = c.getTimeZone();
                // The zone offset at that instant is added before dividing by 1000, so in a zone
                // at +3 h the stored seconds exceed the parsed instant by 10800.
                int offset = timeZone.getOffset(c.getTimeInMillis());
                long res = (c.getTimeInMillis() + offset) / 1000;
                time = String.valueOf(res);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        getAttach(jsonObject);
        return new LPResponse();
    }

    /**
     * Long-poll messages are always typed incoming, and sms marks them as already read. mid is not
     * set here, so a fresh instance keeps -1.
     */
    public LPResponse initLongPolMessage(JSONObject jsonObject, boolean sms) throws JSONException {
        muid = jsonObject.optLong("muid", -1);
        type = MESSAGE_TYPE_IN;
        if (sms) {
            isRead = MESSAGE_READ_STATUS_READED;
        } else {
            isRead = MESSAGE_READ_STATUS_NOT_READED;
        }
        time = jsonObject.optString("time");
        date = jsonObject.optString("date");
        message = Html.fromHtml(jsonObject.optString("msg")).toString();
        timestamp =jsonObject.optLong("time", -1);

        getAttach(jsonObject);

        return new LPResponse();
    }

    /**
     * An absent or empty attach array leaves both attachData and attachList unchanged.
     */
    private void getAttach(JSONObject jsonObject) {
        JSONArray attach = jsonObject.optJSONArray("attach");
        if (attach != null && attach.length() > 0) {
            attachData = attach.toString();
            initAttach(attach);
        }
    }

    /**
     * Compares the Model base plus the scalar and string fields. otherUser, attachData and
     * attachList play no part, and hashCode hashes the same set, which keeps the two methods
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChatMessage that = (ChatMessage) o;
        return muid == that.muid && mid == that.mid && timestamp == that.timestamp && type == that.type && isRead == that.isRead
                && sent == that.sent && sendInProgress == that.sendInProgress && lastSendingTryTime == that.lastSendingTryTime &&
                showRestrictions == that.showRestrictions && adSupported == that.adSupported && Objects.equals(time, that.time) &&
                Objects.equals(date, that.date) && Objects.equals(message, that.message) && Objects.equals(restrictionsText, that.restrictionsText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), muid, mid, timestamp, type, isRead, time,
                date, message, sent, sendInProgress, lastSendingTryTime, showRestrictions,
                restrictionsText, adSupported);
    }

    /**
     * Copies exactly the fields equals compares. The copy starts with an empty attachList and with
     * null attachData and otherUser.
     */
    public ChatMessage copy() {
        ChatMessage copy = new ChatMessage();
        copy.muid = this.muid ;
        copy.mid = this.mid ;
        copy.timestamp = this.timestamp;
        copy.type = this.type ;
        copy.isRead = this.isRead ;
        copy.time = this.time;
        copy.date = this.date ;
        copy.message = this.message;
        copy.sent = this.sent ;
        copy.sendInProgress = this.sendInProgress ;
        copy.lastSendingTryTime = this.lastSendingTryTime ;
        copy.showRestrictions = this.showRestrictions ;
        copy.restrictionsText = this.restrictionsText ;
        copy.adSupported = this.adSupported ;
        return copy;
    }

    /**
     * Call this after a database load, because the filler restores only attachData. An exception
     * while parsing or building is printed and swallowed; if the array itself fails to parse,
     * attachList stays as it was.
     */
    public void initORM() {

        if (attachData != null && attachData.length() > 0) {
            try {
                JSONArray attach = new JSONArray(attachData);
                initAttach(attach);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always clears attachList first, then adds one attachment for each element that is a JSON
     * object with a handled type code and acceptable fields. Everything else is skipped, so the
     * list can be shorter than the array.
     */
    public void initAttach(JSONArray attach) {
        this.attachList.clear();
        if (attach != null && attach.length() > 0) {
            AbstractAttach abstractAttach;
            for (int i = 0; i < attach.length(); i++) {
                abstractAttach = null;
                JSONObject jsonObject = attach.optJSONObject(i);
                if (jsonObject != null) {
                    String type = jsonObject.optString("type");
                    // Code 2 builds an ImageAttach only from a non-empty url. If photoId is
                    // present it must be positive or the element is dropped; if it is absent, the
                    // image is built without one.
                    if (AbstractAttach.detectAttachType(type) == 2) {
                        String url = jsonObject.optString("url", "");
                        int photoId = 0;
                        if (url.length() > 0) {
                            if (jsonObject.has("photoId")) {
                                photoId = jsonObject.optInt("photoId", 0);
                                if (photoId > 0) {
                                    abstractAttach = new ImageAttach(url, jsonObject.optInt("photoId"));
                                }
                            } else {
                                abstractAttach = new ImageAttach(url);
                            }
                        }

                    } else if (AbstractAttach.detectAttachType(type) == 3) {
                        // A sticker needs an id key; its value falls back to 0 if it is not an
                        // int.
                        if (jsonObject.has("id")) {
                            int identifier = jsonObject.optInt("id", 0);
                            abstractAttach = new StickerAttach(identifier);
                        }
                    } else if (AbstractAttach.detectAttachType(type) == 6) {
                        // Call attachments are always built; a missing time becomes 0 and a
                        // missing subtype an empty string.
                        long time = 0;
                        if (jsonObject.has("time")) {
                            time = jsonObject.optLong("time", 0);
                        }
                        String subtype = "";
                        if (jsonObject.has("subtype")) {
                            subtype = jsonObject.optString("subtype", "");
                        }
                        abstractAttach = new CallAttach(subtype, time);
                    } else if (AbstractAttach.detectAttachType(type) == 9) {
                        int msg_type = 0;

                        if (jsonObject.has("msg_type")) {
                            msg_type = jsonObject.optInt("msg_type", 0);
                        }
                        abstractAttach = new HelloAttach(msg_type);

                    } else if (AbstractAttach.detectAttachType(type) == 7) {
                        // Missing coordinates default to 0, so an element with neither key yields
                        // the point 0,0.
                        double latitude = 0;
                        if (jsonObject.has("latitude")) {
                            latitude = jsonObject.optDouble("latitude", 0);
                        }
                        double longitude = 0;
                        if (jsonObject.has("longitude")) {
                            longitude = jsonObject.optDouble("longitude", 0);
                        }

                        abstractAttach = new GeoAttach(latitude, longitude);
                    } else if (AbstractAttach.detectAttachType(type) == 8) {
                        int status = 0;
                        if (jsonObject.has("status")) {
                            status = jsonObject.optInt("status", 0);
                        }
                        int id = 0;
                        if (jsonObject.has("id")) {
                            id = jsonObject.optInt("id", 0);
                        }

                        abstractAttach = new MeetingAttach(status, id);
                    } else if (AbstractAttach.detectAttachType(type) == 4) {
                        // The whole element is passed on for GeoChatInviteAttach to read.
                        abstractAttach = new GeoChatInviteAttach(jsonObject);
                    } else if (AbstractAttach.detectAttachType(type) == 1) {
                        // A gift and its comment, read as in geo-chat messages; the chat shows
                        // and quotes the comment.
                        if (jsonObject.optInt("id_gift", -1) >= 0) {
                            // Reached only when id_gift is present and 0 or more, since optInt
                            // falls back to -1 when the key is absent.
                            abstractAttach = new GiftAttach(jsonObject.optInt("id_gift"), jsonObject.optString("text"));
                        }
                    }

                    if (abstractAttach != null) {
                        this.attachList.add(abstractAttach);
                    }

                }

            }

        }

    }

    /**
     * Returns the largest time among call attachments, or 0 when there are none; for example,
     * times 30 and 95 give 95.
     */
    public long getCallLength() {
        long callLength = 0;
        if (attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 6) {
                    CallAttach callAttach = (CallAttach) abstractAttach;
                    callLength = Math.max(callLength, callAttach.getTime());
                }
            }
        }
        return callLength;
    }

    /**
     * True when any attachment has code 6. Once set, the flag stays true, so later elements cannot
     * clear it.
     */
    public boolean isCallMessage() {
        boolean isCall = false;
        if (attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (isCall || AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 6) {
                    isCall = true;
                }
            }
        }
        return isCall;
    }

    /**
     * Same scan as isCallMessage, for code 9.
     */
    public boolean isHelloMessage() {
        boolean isHello = false;
        if (attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (isHello || AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 9) {
                    isHello = true;
                }
            }
        }
        return isHello;
    }

    /**
     * Same scan as isCallMessage, for code 8.
     */
    public boolean isMeetMessage() {
        boolean isMeet = false;
        if (this.attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (isMeet || AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 8) {
                    isMeet = true;
                }
            }
        }
        return isMeet;
    }

    /**
     * The loop does not stop at a match, so the last meeting attachment in the list is returned,
     * or null when there is none.
     */
    public MeetingAttach getMeetAttach() {
        MeetingAttach meeting = null;
        if (this.attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 8) {
                    meeting = (MeetingAttach) abstractAttach;
                }
            }
        }
        return meeting;
    }

    /**
     * Like getMeetAttach, this returns the last code-9 attachment, or null.
     */
    public HelloAttach getHelloAttach() {
        HelloAttach hello = null;
        if (this.attachList != null) {
            for (AbstractAttach abstractAttach : attachList) {
                if (AbstractAttach.detectAttachType(abstractAttach.getAttachType()) == 9) {
                    hello = (HelloAttach) abstractAttach;
                }
            }
        }
        return hello;
    }

    /**
     * Expects time to hold epoch seconds; any other text makes Long.valueOf throw
     * NumberFormatException.
     */
    public String getRelativeTime(Context context) {
        long curr = Long.valueOf(time) * 1000;

        calendar.setTimeInMillis(curr);

        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        String date = "";

        long currTmp = System.currentTimeMillis();
        // The calendar is reused for the current time only after the message's fields have been
        // read out of it.
        calendar.setTimeInMillis(currTmp);
        int currDay = calendar.get(Calendar.DAY_OF_YEAR);
        int currYear = calendar.get(Calendar.YEAR);

        // The same calendar day gets the today label. Otherwise, anything under 24 hours old gets
        // the yesterday label; for example, a message at 23:50 read at 08:00 is 8 h 10 min old.
        // Older messages show day and month, plus the year when it differs from the current year.
        if ((currYear == year) && (currDay == day)) {
            date = String.format("%s, %02d:%02d", today, hour, minute);
        } else {
            if (currTmp - curr < 24 * 60 * 60 * 1000) {
                date = String.format("%s, %02d:%02d", yesterday, hour, minute);
            } else {
                if (currYear == year) {
                    date = String.format("%02d.%02d, %02d:%02d", dayOfMonth, month, hour, minute);
                } else {
                    date = String.format("%02d.%02d.%d, %02d:%02d", dayOfMonth, month, year, hour, minute);
                }
            }
        }
        return date;
    }
}
