/*
 * Copies GeoChatMessage fields between the database and the entity. loadFromCursor reads a query
 * row into the object, fillContentValues builds a ContentValues map for insert or update, and
 * bindStatement binds the same values into a prepared SQLiteStatement through a map from column
 * name to parameter index. Each method first hands the entity to superModelFiller when one is set,
 * so columns owned by a parent model are handled before this class's own. Flags are kept as
 * integers 1 and 0, and parentGeoChat is stored either through ModelHelper's serializer or as the
 * referenced chat's id. The column names used here must match the @Column names on GeoChatMessage.
 */
package ru.zendavex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.internal.ModelHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GeoChatMessage$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Fills a GeoChatMessage from the cursor's current row. Each field is looked up by column name
     * rather than by position, so the query may return its columns in any order.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Column names are copied into a list so that indexOf can turn each name into its position
        // in the row; a name the query did not return gives -1.
        List columnsList = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        GeoChatMessage typedEntity = (GeoChatMessage) entity;

        // SQLite has no boolean type, so flags come back as integers and any nonzero value reads
        // as true: 1 gives true and 0 gives false.
        typedEntity.sendInProgress = cursor.getInt(columnsList.indexOf("sendInProgress")) != 0;
        typedEntity.sent = cursor.getInt(columnsList.indexOf("sent")) != 0;
        typedEntity.attachData = cursor.getString(columnsList.indexOf("attachData"));
        typedEntity.userSubscribed = cursor.getInt(columnsList.indexOf("userSubscribed")) != 0;
        typedEntity.isModerator = cursor.getInt(columnsList.indexOf("isModerator")) != 0;
        typedEntity.user_id_to = cursor.getLong(columnsList.indexOf("user_id_to"));
        typedEntity.type = cursor.getInt(columnsList.indexOf("type"));
        typedEntity.adEnabled = cursor.getInt(columnsList.indexOf("adEnabled")) != 0;
        typedEntity.lastSendingTryTime = cursor.getLong(columnsList.indexOf("lastSendingTryTime"));
        typedEntity.user_id = cursor.getLong(columnsList.indexOf("user_id"));
        typedEntity.timestamp = cursor.getLong(columnsList.indexOf("timestamp"));
        typedEntity.avaurl = cursor.getString(columnsList.indexOf("avaurl"));

        // The same isSerializable check appears in all three methods, so reading and writing agree
        // on whether parentGeoChat is held as a serialized value or as a row id reference.
        if(ModelHelper.isSerializable(GeoChat.class)) {
            typedEntity.parentGeoChat = (GeoChat) ModelHelper.getSerializable(cursor, GeoChat.class, columnsList.indexOf("parentGeoChat"));
        } else {
            typedEntity.parentGeoChat = (GeoChat) ModelHelper.getModel(cursor, GeoChat.class, columnsList.indexOf("parentGeoChat"));
        }

        typedEntity.msg = cursor.getString(columnsList.indexOf("msg"));
        typedEntity.blamed = cursor.getInt(columnsList.indexOf("blamed")) != 0;
        typedEntity.login = cursor.getString(columnsList.indexOf("login"));
        typedEntity.muid = cursor.getLong(columnsList.indexOf("muid"));
        typedEntity.isPhotoComplained = cursor.getInt(columnsList.indexOf("isPhotoComplained")) != 0;


    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {

        if(superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        GeoChatMessage typedEntity = (GeoChatMessage) entity;

                values.put("sendInProgress", typedEntity.sendInProgress);
                values.put("sent", typedEntity.sent);
                // A null string is written as an explicit SQL NULL rather than left out, so an
                // update clears the stored value instead of keeping the old one.
                if (typedEntity.attachData != null) {
                    values.put("attachData", typedEntity.attachData.toString());
                } else {
                    values.putNull("attachData");
                }
                values.put("userSubscribed", typedEntity.userSubscribed);
                values.put("isModerator", typedEntity.isModerator);
                values.put("user_id_to", typedEntity.user_id_to);
                values.put("type", typedEntity.type);
                values.put("adEnabled", typedEntity.adEnabled);
                values.put("lastSendingTryTime", typedEntity.lastSendingTryTime);
                values.put("user_id", typedEntity.user_id);
                values.put("timestamp", typedEntity.timestamp);
                if (typedEntity.avaurl != null) {
                    values.put("avaurl", typedEntity.avaurl.toString());
                } else {
                    values.putNull("avaurl");
                }
                // A null chat writes NULL into the reference column; otherwise the chat is either
                // serialized through ModelHelper or stored as its getId() value.
                if (typedEntity.parentGeoChat != null) {
                    if(ModelHelper.isSerializable(GeoChat.class)) {
                        ModelHelper.setSerializable(values, GeoChat.class, typedEntity.parentGeoChat, "parentGeoChat");
                    } else {
                        values.put("parentGeoChat", typedEntity.parentGeoChat.getId());
                    }
                } else {
                    values.putNull("parentGeoChat");
                }
                if (typedEntity.msg != null) {
                    values.put("msg", typedEntity.msg.toString());
                } else {
                    values.putNull("msg");
                }
                values.put("blamed", typedEntity.blamed);
                if (typedEntity.login != null) {
                    values.put("login", typedEntity.login.toString());
                } else {
                    values.putNull("login");
                }
                values.put("muid", typedEntity.muid);
                values.put("isPhotoComplained", typedEntity.isPhotoComplained);

    }

    /**
     * Binds the entity into a prepared statement. columnsMap must hold a parameter index for every
     * column named below, because each index is unboxed from columnsMap.get and a missing name
     * would fail there.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {

        if(superModelFiller != null) {
            superModelFiller.bindStatement(entity, sqLiteStatement, columnsMap);
        }
        GeoChatMessage typedEntity = (GeoChatMessage) entity;

                // Flags are bound as 1 or 0, which matches how loadFromCursor reads them back.
                sqLiteStatement.bindLong(columnsMap.get("sendInProgress"), typedEntity.sendInProgress ? 1 : 0);
                sqLiteStatement.bindLong(columnsMap.get("sent"), typedEntity.sent ? 1 : 0);
                // Unlike fillContentValues, a null string binds nothing for its parameter here.
                // The same holds for avaurl, msg and login.
                if (typedEntity.attachData != null) {
                    sqLiteStatement.bindString(columnsMap.get("attachData"), typedEntity.attachData.toString());
                }
                sqLiteStatement.bindLong(columnsMap.get("userSubscribed"), typedEntity.userSubscribed ? 1 : 0);
                sqLiteStatement.bindLong(columnsMap.get("isModerator"), typedEntity.isModerator ? 1 : 0);
                sqLiteStatement.bindLong(columnsMap.get("user_id_to"), typedEntity.user_id_to);
                sqLiteStatement.bindLong(columnsMap.get("type"), typedEntity.type);
                sqLiteStatement.bindLong(columnsMap.get("adEnabled"), typedEntity.adEnabled ? 1 : 0);
                sqLiteStatement.bindLong(columnsMap.get("lastSendingTryTime"), typedEntity.lastSendingTryTime);
                sqLiteStatement.bindLong(columnsMap.get("user_id"), typedEntity.user_id);
                sqLiteStatement.bindLong(columnsMap.get("timestamp"), typedEntity.timestamp);
                if (typedEntity.avaurl != null) {
                    sqLiteStatement.bindString(columnsMap.get("avaurl"), typedEntity.avaurl.toString());
                }
                // A null parentGeoChat also skips its parameter. Otherwise the chat's id is bound
                // as a long, or ModelHelper binds its serialized form, using the same check as the
                // other two methods.
                if (typedEntity.parentGeoChat != null) {
                    if(ModelHelper.isSerializable(GeoChat.class)) {
                        ModelHelper.setSerializable(sqLiteStatement, columnsMap, GeoChat.class, typedEntity.parentGeoChat, "parentGeoChat");
                    } else {
                        sqLiteStatement.bindLong(columnsMap.get("parentGeoChat"), typedEntity.parentGeoChat.getId());
                    }
                }
                if (typedEntity.msg != null) {
                    sqLiteStatement.bindString(columnsMap.get("msg"), typedEntity.msg.toString());
                }
                sqLiteStatement.bindLong(columnsMap.get("blamed"), typedEntity.blamed ? 1 : 0);
                if (typedEntity.login != null) {
                    sqLiteStatement.bindString(columnsMap.get("login"), typedEntity.login.toString());
                }
                sqLiteStatement.bindLong(columnsMap.get("muid"), typedEntity.muid);
                sqLiteStatement.bindLong(columnsMap.get("isPhotoComplained"), typedEntity.isPhotoComplained ? 1 : 0);

    }
}
