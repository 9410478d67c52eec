/*
 * Copies a GeoChat between SQLite and the object, column by column, in three matching forms.
 * loadFromCursor fills the entity from a result row, fillContentValues builds a ContentValues map,
 * and bindStatement binds a prepared statement. Each first defers to superModelFiller when set.
 * Booleans are kept as integer columns: written as 1 or 0 and read back as true for any non-zero
 * value. Two columns are named differently from their fields, isModerator for canModerate and
 * canPstPictures for canPostPictures. Those names must stay identical across all three methods and
 * GeoChat's @Column annotations.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChat$$ActiveAndroidModelFiller extends ModelFiller {
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if (superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }
        // Positions are found by column name, so the cursor's column order does not matter.
        List columnsOrderedList = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        GeoChat typedEntity = (GeoChat) entity;
        typedEntity.coverId = cursor.getInt(columnsOrderedList.indexOf("coverId"));
        typedEntity.title = cursor.getString(columnsOrderedList.indexOf("title"));
        typedEntity.owner_id = cursor.getLong(columnsOrderedList.indexOf("owner_id"));
        // The integer is converted to a boolean by comparing it with 0. For example, a stored 2
        // also reads as true.
        typedEntity.topIsReached = cursor.getInt(columnsOrderedList.indexOf("topIsReached")) != 0;
        typedEntity.lastdate = cursor.getLong(columnsOrderedList.indexOf("lastdate"));
        typedEntity.avaOnModeration = cursor.getInt(columnsOrderedList.indexOf("avaOnModeration")) != 0;
        typedEntity.subscr = cursor.getInt(columnsOrderedList.indexOf("subscr")) != 0;
        typedEntity.user_id = cursor.getLong(columnsOrderedList.indexOf("user_id"));
        // The field canModerate is read from the column named isModerator.
        typedEntity.canModerate = cursor.getInt(columnsOrderedList.indexOf("isModerator")) != 0;
        typedEntity.ban = cursor.getInt(columnsOrderedList.indexOf("ban"));
        typedEntity.color_id = cursor.getInt(columnsOrderedList.indexOf("color_id"));
        typedEntity.isBanned = cursor.getInt(columnsOrderedList.indexOf("isBanned")) != 0;
        typedEntity.coverUrl = cursor.getString(columnsOrderedList.indexOf("coverUrl"));
        typedEntity.unread = cursor.getInt(columnsOrderedList.indexOf("unread"));
        typedEntity.status = cursor.getInt(columnsOrderedList.indexOf("status"));
        // canPostPictures comes from the column canPstPictures, spelled as in GeoChat's @Column.
        typedEntity.canPostPictures = cursor.getInt(columnsOrderedList.indexOf("canPstPictures")) != 0;
        typedEntity.chat_id = cursor.getLong(columnsOrderedList.indexOf("chat_id"));
        typedEntity.isOwn = cursor.getInt(columnsOrderedList.indexOf("isOwn")) != 0;
        typedEntity.avaurl = cursor.getString(columnsOrderedList.indexOf("avaurl"));
        typedEntity.msgtotal = cursor.getInt(columnsOrderedList.indexOf("msgtotal"));
        typedEntity.participants = cursor.getInt(columnsOrderedList.indexOf("participants"));
        typedEntity.distance = cursor.getInt(columnsOrderedList.indexOf("distance"));
        // Every field written by the other two methods is also read back here, so a save followed
        // by a load round-trips all 24 columns.
        typedEntity.deanon = cursor.getInt(columnsOrderedList.indexOf("deanon")) != 0;
    }

    @Override
    public void fillContentValues(Model entity, ContentValues contentValues) {
        if (superModelFiller != null) {
            superModelFiller.fillContentValues(entity, contentValues);
        }
        GeoChat typedEntity = (GeoChat) entity;
        // Each GeoChat column is put under its column name. The three String columns get an
        // explicit NULL when their field is null.
        contentValues.put("coverId", typedEntity.coverId);
        if (typedEntity.title != null) {
            contentValues.put("title", typedEntity.title.toString());
        } else {
            contentValues.putNull("title");
        }
        contentValues.put("owner_id", typedEntity.owner_id);
        // Boolean fields use ContentValues' Boolean overload, while bindStatement below converts
        // them to 1 or 0 itself.
        contentValues.put("topIsReached", typedEntity.topIsReached);
        contentValues.put("lastdate", typedEntity.lastdate);
        contentValues.put("avaOnModeration", typedEntity.avaOnModeration);
        contentValues.put("subscr", typedEntity.subscr);
        contentValues.put("user_id", typedEntity.user_id);
        // Written under isModerator, the same name loadFromCursor reads.
        contentValues.put("isModerator", typedEntity.canModerate);
        contentValues.put("ban", typedEntity.ban);
        contentValues.put("color_id", typedEntity.color_id);
        contentValues.put("isBanned", typedEntity.isBanned);
        if (typedEntity.coverUrl != null) {
            contentValues.put("coverUrl", typedEntity.coverUrl.toString());
        } else {
            contentValues.putNull("coverUrl");
        }
        contentValues.put("unread", typedEntity.unread);
        contentValues.put("status", typedEntity.status);
        // Written under canPstPictures, matching loadFromCursor and bindStatement.
        contentValues.put("canPstPictures", typedEntity.canPostPictures);
        contentValues.put("chat_id", typedEntity.chat_id);
        contentValues.put("isOwn", typedEntity.isOwn);
        if (typedEntity.avaurl != null) {
            contentValues.put("avaurl", typedEntity.avaurl.toString());
        } else {
            contentValues.putNull("avaurl");
        }
        contentValues.put("msgtotal", typedEntity.msgtotal);
        contentValues.put("participants", typedEntity.participants);
        contentValues.put("distance", typedEntity.distance);
        contentValues.put("deanon", typedEntity.deanon);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns) {
        if (superModelFiller != null) {
            superModelFiller.bindStatement(entity, statement, columns);
        }
        GeoChat typedEntity = (GeoChat) entity;
        // columns must map every name used here to a parameter index, because intValue is called
        // on each lookup result.
        statement.bindLong(columns.get("coverId").intValue(), typedEntity.coverId);
        // A null title, coverUrl or avaurl is skipped and its parameter left unbound, unlike
        // fillContentValues, which puts NULL.
        if (typedEntity.title != null) {
            statement.bindString(columns.get("title").intValue(), typedEntity.title.toString());
        }
        statement.bindLong(columns.get("owner_id").intValue(), typedEntity.owner_id);
        // SQLiteStatement has no boolean bind, so each flag is bound as a long, 1 for true and 0
        // for false.
        statement.bindLong(columns.get("topIsReached").intValue(), (long) (typedEntity.topIsReached ? 1 : 0));
        statement.bindLong(columns.get("lastdate").intValue(), typedEntity.lastdate);
        statement.bindLong(columns.get("avaOnModeration").intValue(), (long) (typedEntity.avaOnModeration ? 1 : 0));
        statement.bindLong(columns.get("subscr").intValue(), (long) (typedEntity.subscr ? 1 : 0));
        statement.bindLong(columns.get("user_id").intValue(), typedEntity.user_id);
        statement.bindLong(columns.get("isModerator").intValue(), (long) (typedEntity.canModerate ? 1 : 0));
        statement.bindLong(columns.get("ban").intValue(), typedEntity.ban);
        statement.bindLong(columns.get("color_id").intValue(), typedEntity.color_id);
        statement.bindLong(columns.get("isBanned").intValue(), (long) (typedEntity.isBanned ? 1 : 0));
        if (typedEntity.coverUrl != null) {
            statement.bindString(columns.get("coverUrl").intValue(), typedEntity.coverUrl.toString());
        }
        statement.bindLong(columns.get("unread").intValue(), typedEntity.unread);
        statement.bindLong(columns.get("status").intValue(), typedEntity.status);
        statement.bindLong(columns.get("canPstPictures").intValue(), (long) (typedEntity.canPostPictures ? 1 : 0));
        statement.bindLong(columns.get("chat_id").intValue(), typedEntity.chat_id);
        statement.bindLong(columns.get("isOwn").intValue(), (long) (typedEntity.isOwn ? 1 : 0));
        if (typedEntity.avaurl != null) {
            statement.bindString(columns.get("avaurl").intValue(), typedEntity.avaurl.toString());
        }
        statement.bindLong(columns.get("msgtotal").intValue(), typedEntity.msgtotal);
        statement.bindLong(columns.get("participants").intValue(), typedEntity.participants);
        statement.bindLong(columns.get("distance").intValue(), typedEntity.distance);
        // The same 1-or-0 conversion as the other flags, written with the cast on the 1.
        statement.bindLong(columns.get("deanon").intValue(), typedEntity.deanon ? (long) 1 : 0);
    }
}
