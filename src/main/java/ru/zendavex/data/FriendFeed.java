/*
 * Holds one friend feed entry: its type code, its time, the other user involved, a meeting id, a
 * character value, and whether the meeting belongs to the current user. The type constants reuse
 * the numbers in Constants.FRIEND_FEED_*, for example PROFILE 12 and DBL_LIKE 16, so values from
 * either set compare equal.
 */
package ru.zendavex.data;

import ru.zendavex.data.user.OtherUser;

public class FriendFeed {
    public static final int STATUS = 1;
    public static final int PHOTO = 3;
    public static final int ALBUM = 4;
    public static final int LIKE = 15;
    public static final int DBL_LIKE = 16;
    public static final int MESSAGE = 13;
    public static final int MEETING_CREATE = 17;  // Создал встречу
    public static final int MEETING_REQUEST = 18; // Хочет пойти на встречу
    public static final int MEETING_APPROVE = 19; // Одобрил заявку на встречу
    public static final int PROFILE = 12;     // Поднял анкету
    public static final int LOOK = 14;
    public static final int NOTIFY = 9;

    /**
     * The fields are public as well as reachable through the accessors below. meetingId has no
     * accessor, and isMeetingOwner has only a setter.
     */
    public int type;
    public long time;
    public OtherUser otherUser;
    public int meetingId;
    public int character;
    public boolean isMeetingOwner;

    /**
     * The parameter order differs from the field order: meetingId and character come before
     * otherUser.
     */
    public FriendFeed(int type, long time, int meetingId, int character, OtherUser otherUser, boolean isMeetingOwner) {
        this.type = type;
        this.time = time;
        this.meetingId = meetingId;
        this.otherUser = otherUser;
        this.character = character;
        this.isMeetingOwner = isMeetingOwner;
    }

    public int getCharacter() {
        return character;
    }

    public void setCharacter(int character) {
        this.character = character;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public OtherUser getOtherUser() {
        return otherUser;
    }

    public void setOtherUser(OtherUser otherUser) {
        this.otherUser = otherUser;
    }

    public void setMeetingOwner(boolean val) {
        this.isMeetingOwner = val;
    }
}
