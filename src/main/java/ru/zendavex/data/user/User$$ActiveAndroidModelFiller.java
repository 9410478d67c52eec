/*
 * Copies the persisted fields of User between the database and the model for the ActiveAndroid
 * (sebbia) ORM, in three directions: from a query cursor into the object, from the object into a
 * ContentValues map, and from the object into a prepared SQLiteStatement. Each method first hands
 * the same arguments to superModelFiller when one is set, so columns of the parent class are
 * handled before this class's own. It then casts the model to User and handles each column by its
 * name. Booleans travel as integers 0 and 1, and strings get null checks. The names here must
 * match the @Column names in User.
 */
package ru.zendavex.data.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class User$$ActiveAndroidModelFiller extends com.activeandroid.sebbia.internal.ModelFiller {

    /**
     * Fills the User from the cursor's current row, without moving the cursor. Each column's
     * position is found by name rather than by a fixed index, so the order of columns in the query
     * does not matter. A column missing from the cursor makes indexOf return -1, and that -1 goes
     * straight to the getter.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void loadFromCursor(com.activeandroid.sebbia.Model model, android.database.Cursor cursor) {
        // The parent filler runs first, so inherited columns are set before the User-specific ones
        // below.
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(model, cursor);
        }
        // The column names are copied once into a list so indexOf can be used. Each lookup is a
        // linear scan of all names in the row.
        List<String> columnsList = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        // The cast throws ClassCastException if this filler is given a model that is not a User.
        User entity = (User) model;

        // Integer columns are read with getInt into int fields. The long fields further down
        // (balance, rank, times, positions) use getLong, so values beyond the int range are not
        // cut off.
        entity.newMessagesCount = cursor.getInt(columnsList.indexOf("newMessagesCount"));
        // A boolean is stored as an integer, and any non-zero value reads back as true: 1 or 2
        // give true, 0 gives false. This matches bindStatement, which writes 1L or 0L.
        entity.avaOnModeration = cursor.getInt(columnsList.indexOf("avaOnModeration")) != 0;
        // String columns go into fields that may legitimately be null, and fillContentValues and
        // bindStatement both check for null before writing.
        entity.cardMasked = cursor.getString(columnsList.indexOf("cardMasked"));
        entity.unsubscribeCardMask = cursor.getString(columnsList.indexOf("unsubscribeCardMask"));
        entity.matchesLikesCount = cursor.getInt(columnsList.indexOf("matchesLikesCount"));
        entity.emailNotifyFlags = cursor.getInt(columnsList.indexOf("emailNotifyFlags"));
        entity.iLikeCount = cursor.getInt(columnsList.indexOf("iLikeCount"));
        entity.balance = cursor.getLong(columnsList.indexOf("balance"));
        entity.isAdEnabled = cursor.getInt(columnsList.indexOf("isAdEnabled")) != 0;
        entity.rank = cursor.getLong(columnsList.indexOf("rank"));
        entity.lookTotalCount = cursor.getInt(columnsList.indexOf("lookTotalCount"));
        // events holds a whole JSON array as text. It is read back verbatim here and parsed only
        // later by User.addEvents and User.removeTopEvent.
        entity.events = cursor.getString(columnsList.indexOf("events"));
        entity.pushNotifyFlags = cursor.getInt(columnsList.indexOf("pushNotifyFlags"));
        entity.splitAvailablePaymentSystems = cursor.getInt(columnsList.indexOf("splitAvailablePaymentSystems"));
        // The column is named position_in_city, while the field is positionInCity. This is the one
        // column whose name differs from its field, so renaming either side means changing all
        // three methods here and the @Column in User.
        entity.positionInCity = cursor.getLong(columnsList.indexOf("position_in_city"));
        entity.design_avatar = cursor.getLong(columnsList.indexOf("design_avatar"));
        entity.pushReceiveStartTime = cursor.getInt(columnsList.indexOf("pushReceiveStartTime"));
        entity.settingsBlockIsChanged = cursor.getInt(columnsList.indexOf("settingsBlockIsChanged")) != 0;
        entity.isLiveUser = cursor.getInt(columnsList.indexOf("isLiveUser")) != 0;
        entity.unsubscribeServiceType = cursor.getString(columnsList.indexOf("unsubscribeServiceType"));
        entity.positionOnSite = cursor.getLong(columnsList.indexOf("positionOnSite"));
        entity.newMatchesLikesCount = cursor.getInt(columnsList.indexOf("newMatchesLikesCount"));
        entity.hasPhoneNumber = cursor.getInt(columnsList.indexOf("hasPhoneNumber")) != 0;
        entity.mainBlockIsChanged = cursor.getInt(columnsList.indexOf("mainBlockIsChanged")) != 0;
        entity.lookPerTodayCount = cursor.getInt(columnsList.indexOf("lookPerTodayCount"));
        entity.lookPerMonthCount = cursor.getInt(columnsList.indexOf("lookPerMonthCount"));
        entity.unsubscribeStartDate = cursor.getLong(columnsList.indexOf("unsubscribeStartDate"));
        entity.newLikesCount = cursor.getInt(columnsList.indexOf("newLikesCount"));
        entity.likesIsBlocked = cursor.getInt(columnsList.indexOf("likesIsBlocked")) != 0;
        entity.emailSubscribeFlags = cursor.getInt(columnsList.indexOf("emailSubscribeFlags"));
        entity.likedMeCount = cursor.getInt(columnsList.indexOf("likedMeCount"));
        entity.keepOnlineInHours = cursor.getInt(columnsList.indexOf("keepOnlineInHours"));
        entity.pushReceiveEndTime = cursor.getInt(columnsList.indexOf("pushReceiveEndTime"));
        entity.campaign = cursor.getLong(columnsList.indexOf("campaign"));
        entity.isTrialSubscribeEnabled = cursor.getInt(columnsList.indexOf("isTrialSubscribeEnabled")) != 0;
        entity.freeKarmaState = cursor.getInt(columnsList.indexOf("freeKarmaState"));
        entity.eliteExpireTime = cursor.getLong(columnsList.indexOf("eliteExpireTime"));
        entity.pushSoundFlags = cursor.getInt(columnsList.indexOf("pushSoundFlags"));
        entity.isInvisible = cursor.getInt(columnsList.indexOf("isInvisible")) != 0;
        entity.email = cursor.getString(columnsList.indexOf("email"));
        entity.lookPerWeekCount = cursor.getInt(columnsList.indexOf("lookPerWeekCount"));
        entity.unsubscribePeriod = cursor.getString(columnsList.indexOf("unsubscribePeriod"));
        entity.newGeoMessagesCount = cursor.getInt(columnsList.indexOf("newGeoMessagesCount"));

    }

    /**
     * Puts every User column into contentValues under its column name, after the parent filler has
     * added its own columns. Primitive fields are put directly. Boolean fields are put as Boolean
     * values, and int and long fields keep their width.
     */
    @Override
    public void fillContentValues(com.activeandroid.sebbia.Model model, android.content.ContentValues contentValues) {
        // The parent filler writes first. A column name used by both would end up with this
        // class's value, because ContentValues.put replaces an existing key.
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(model, contentValues);
        }
        // As in loadFromCursor, the cast fails with ClassCastException for a model that is not a
        // User.
        User entity = (User) model;

        contentValues.put("newMessagesCount", entity.newMessagesCount);
        contentValues.put("avaOnModeration", entity.avaOnModeration);
        // A null string is written as an explicit putNull rather than left out, so an update sets
        // the column to NULL instead of keeping the old value. Calling toString on a String
        // returns the same text.
        if (entity.cardMasked != null) {
            contentValues.put("cardMasked", entity.cardMasked.toString());
        } else {
            contentValues.putNull("cardMasked");
        }
        if (entity.unsubscribeCardMask != null) {
            contentValues.put("unsubscribeCardMask", entity.unsubscribeCardMask.toString());
        } else {
            contentValues.putNull("unsubscribeCardMask");
        }
        contentValues.put("matchesLikesCount", entity.matchesLikesCount);
        contentValues.put("emailNotifyFlags", entity.emailNotifyFlags);
        contentValues.put("iLikeCount", entity.iLikeCount);
        contentValues.put("balance", entity.balance);
        contentValues.put("isAdEnabled", entity.isAdEnabled);
        contentValues.put("rank", entity.rank);
        contentValues.put("lookTotalCount", entity.lookTotalCount);
        // events can be null on a fresh User because it has no initial value, so this branch is
        // what stores NULL for it. A User whose events was cleared by removeTopEvent's error path
        // stores an empty string instead.
        if (entity.events != null) {
            contentValues.put("events", entity.events.toString());
        } else {
            contentValues.putNull("events");
        }
        contentValues.put("pushNotifyFlags", entity.pushNotifyFlags);
        contentValues.put("splitAvailablePaymentSystems", entity.splitAvailablePaymentSystems);
        // The column name is position_in_city, not the field name, as in loadFromCursor.
        contentValues.put("position_in_city", entity.positionInCity);
        contentValues.put("design_avatar", entity.design_avatar);
        contentValues.put("pushReceiveStartTime", entity.pushReceiveStartTime);
        contentValues.put("settingsBlockIsChanged", entity.settingsBlockIsChanged);
        contentValues.put("isLiveUser", entity.isLiveUser);
        if (entity.unsubscribeServiceType != null) {
            contentValues.put("unsubscribeServiceType", entity.unsubscribeServiceType.toString());
        } else {
            contentValues.putNull("unsubscribeServiceType");
        }
        contentValues.put("positionOnSite", entity.positionOnSite);
        contentValues.put("newMatchesLikesCount", entity.newMatchesLikesCount);
        contentValues.put("hasPhoneNumber", entity.hasPhoneNumber);
        contentValues.put("mainBlockIsChanged", entity.mainBlockIsChanged);
        contentValues.put("lookPerTodayCount", entity.lookPerTodayCount);
        contentValues.put("lookPerMonthCount", entity.lookPerMonthCount);
        contentValues.put("unsubscribeStartDate", entity.unsubscribeStartDate);
        contentValues.put("newLikesCount", entity.newLikesCount);
        contentValues.put("likesIsBlocked", entity.likesIsBlocked);
        contentValues.put("emailSubscribeFlags", entity.emailSubscribeFlags);
        contentValues.put("likedMeCount", entity.likedMeCount);
        contentValues.put("keepOnlineInHours", entity.keepOnlineInHours);
        contentValues.put("pushReceiveEndTime", entity.pushReceiveEndTime);
        contentValues.put("campaign", entity.campaign);
        contentValues.put("isTrialSubscribeEnabled", entity.isTrialSubscribeEnabled);
        contentValues.put("freeKarmaState", entity.freeKarmaState);
        contentValues.put("eliteExpireTime", entity.eliteExpireTime);
        contentValues.put("pushSoundFlags", entity.pushSoundFlags);
        contentValues.put("isInvisible", entity.isInvisible);
        // email starts as "" and updateUserData sets it with a default of "", so NULL reaches this
        // column only if some other code sets the field to null.
        if (entity.email != null) {
            contentValues.put("email", entity.email.toString());
        } else {
            contentValues.putNull("email");
        }
        contentValues.put("lookPerWeekCount", entity.lookPerWeekCount);
        if (entity.unsubscribePeriod != null) {
            contentValues.put("unsubscribePeriod", entity.unsubscribePeriod.toString());
        } else {
            contentValues.putNull("unsubscribePeriod");
        }
        contentValues.put("newGeoMessagesCount", entity.newGeoMessagesCount);

    }

    /**
     * Binds each User column to a parameter of a prepared statement. The parameter's position
     * comes from indexMap, keyed by column name. indexMap.get returns an Integer that is unboxed
     * for the bind call, so a column name missing from the map throws NullPointerException.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void bindStatement(com.activeandroid.sebbia.Model model, android.database.sqlite.SQLiteStatement statement, Map<String, Integer> indexMap) {
        // The parent filler binds its own columns first into the same statement, using the same
        // indexMap.
        if (superModelFiller != null) {
            superModelFiller.bindStatement(model, statement, indexMap);
        }
        User entity = (User) model;

        // int fields are widened to long by bindLong, and long fields are bound as they are.
        statement.bindLong(indexMap.get("newMessagesCount"), entity.newMessagesCount);
        // A boolean is bound as 1L or 0L, the integers that loadFromCursor turns back into true or
        // false with != 0.
        statement.bindLong(indexMap.get("avaOnModeration"), entity.avaOnModeration ? 1L : 0L);
        // Unlike fillContentValues, a null string is not bound here at all. No bindNull call is
        // made, so this method leaves that parameter as it is.
        if (entity.cardMasked != null) {
            statement.bindString(indexMap.get("cardMasked"), entity.cardMasked.toString());
        }
        if (entity.unsubscribeCardMask != null) {
            statement.bindString(indexMap.get("unsubscribeCardMask"), entity.unsubscribeCardMask.toString());
        }
        statement.bindLong(indexMap.get("matchesLikesCount"), entity.matchesLikesCount);
        statement.bindLong(indexMap.get("emailNotifyFlags"), entity.emailNotifyFlags);
        statement.bindLong(indexMap.get("iLikeCount"), entity.iLikeCount);
        statement.bindLong(indexMap.get("balance"), entity.balance);
        statement.bindLong(indexMap.get("isAdEnabled"), entity.isAdEnabled ? 1L : 0L);
        statement.bindLong(indexMap.get("rank"), entity.rank);
        statement.bindLong(indexMap.get("lookTotalCount"), entity.lookTotalCount);
        if (entity.events != null) {
            statement.bindString(indexMap.get("events"), entity.events.toString());
        }
        statement.bindLong(indexMap.get("pushNotifyFlags"), entity.pushNotifyFlags);
        statement.bindLong(indexMap.get("splitAvailablePaymentSystems"), entity.splitAvailablePaymentSystems);
        // The key is position_in_city, the column name, not the field name.
        statement.bindLong(indexMap.get("position_in_city"), entity.positionInCity);
        statement.bindLong(indexMap.get("design_avatar"), entity.design_avatar);
        statement.bindLong(indexMap.get("pushReceiveStartTime"), entity.pushReceiveStartTime);
        statement.bindLong(indexMap.get("settingsBlockIsChanged"), entity.settingsBlockIsChanged ? 1L : 0L);
        statement.bindLong(indexMap.get("isLiveUser"), entity.isLiveUser ? 1L : 0L);
        if (entity.unsubscribeServiceType != null) {
            statement.bindString(indexMap.get("unsubscribeServiceType"), entity.unsubscribeServiceType.toString());
        }
        statement.bindLong(indexMap.get("positionOnSite"), entity.positionOnSite);
        statement.bindLong(indexMap.get("newMatchesLikesCount"), entity.newMatchesLikesCount);
        statement.bindLong(indexMap.get("hasPhoneNumber"), entity.hasPhoneNumber ? 1L : 0L);
        statement.bindLong(indexMap.get("mainBlockIsChanged"), entity.mainBlockIsChanged ? 1L : 0L);
        statement.bindLong(indexMap.get("lookPerTodayCount"), entity.lookPerTodayCount);
        statement.bindLong(indexMap.get("lookPerMonthCount"), entity.lookPerMonthCount);
        statement.bindLong(indexMap.get("unsubscribeStartDate"), entity.unsubscribeStartDate);
        statement.bindLong(indexMap.get("newLikesCount"), entity.newLikesCount);
        statement.bindLong(indexMap.get("likesIsBlocked"), entity.likesIsBlocked ? 1L : 0L);
        statement.bindLong(indexMap.get("emailSubscribeFlags"), entity.emailSubscribeFlags);
        statement.bindLong(indexMap.get("likedMeCount"), entity.likedMeCount);
        statement.bindLong(indexMap.get("keepOnlineInHours"), entity.keepOnlineInHours);
        statement.bindLong(indexMap.get("pushReceiveEndTime"), entity.pushReceiveEndTime);
        statement.bindLong(indexMap.get("campaign"), entity.campaign);
        statement.bindLong(indexMap.get("isTrialSubscribeEnabled"), entity.isTrialSubscribeEnabled ? 1L : 0L);
        statement.bindLong(indexMap.get("freeKarmaState"), entity.freeKarmaState);
        statement.bindLong(indexMap.get("eliteExpireTime"), entity.eliteExpireTime);
        statement.bindLong(indexMap.get("pushSoundFlags"), entity.pushSoundFlags);
        statement.bindLong(indexMap.get("isInvisible"), entity.isInvisible ? 1L : 0L);
        // The same null rule applies to email and to the other string columns: a value is bound
        // only when the field is non-null.
        if (entity.email != null) {
            statement.bindString(indexMap.get("email"), entity.email.toString());
        }
        statement.bindLong(indexMap.get("lookPerWeekCount"), entity.lookPerWeekCount);
        if (entity.unsubscribePeriod != null) {
            statement.bindString(indexMap.get("unsubscribePeriod"), entity.unsubscribePeriod.toString());
        }
        statement.bindLong(indexMap.get("newGeoMessagesCount"), entity.newGeoMessagesCount);

    }
}
