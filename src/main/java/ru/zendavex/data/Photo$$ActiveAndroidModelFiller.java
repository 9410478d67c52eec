/*
 * Copies Photo fields between the database and the entity. loadFromCursor reads a row by column
 * name, fillContentValues builds insert or update values, and bindStatement binds the same values
 * into a prepared statement through columnsMap's parameter indexes. Each method delegates to
 * superModelFiller first when one is set. The album reference is kept either in ModelHelper's
 * serialized form or as the album's row id. The same isSerializable check chooses between them in
 * all three methods, so reads match writes.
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

public class Photo$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Names become positions through indexOf, so the query's column order does not matter; a
        // name the query did not return gives -1.
        List columnsList = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        Photo typedEntity = (Photo) entity;

        typedEntity.intim = cursor.getInt(columnsList.indexOf("intim"));
        typedEntity.id = cursor.getInt(columnsList.indexOf("id"));
        typedEntity.mUrl = cursor.getString(columnsList.indexOf("mUrl"));

        if(ModelHelper.isSerializable(Album.class)) {
            typedEntity.album = (Album) ModelHelper.getSerializable(cursor, Album.class, columnsList.indexOf("album"));
        } else {
            typedEntity.album = (Album) ModelHelper.getModel(cursor, Album.class, columnsList.indexOf("album"));
        }

        typedEntity.state = cursor.getInt(columnsList.indexOf("state"));
        typedEntity.name = cursor.getString(columnsList.indexOf("name"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {

        if(superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        Photo typedEntity = (Photo) entity;

        values.put("intim", typedEntity.intim);
        values.put("id", typedEntity.id);
        // A null string is written as SQL NULL, so an update clears the old value.
        if (typedEntity.mUrl != null) {
            values.put("mUrl", typedEntity.mUrl.toString());
        } else {
            values.putNull("mUrl");
        }
        // A missing album stores NULL; otherwise the album's getId() value or its serialized form
        // is stored.
        if (typedEntity.album != null) {
            if(ModelHelper.isSerializable(Album.class)) {
                ModelHelper.setSerializable(values, Album.class, typedEntity.album, "album");
            } else {
                values.put("album", typedEntity.album.getId());
            }
        } else {
            values.putNull("album");
        }
        values.put("state", typedEntity.state);
        if (typedEntity.name != null) {
            values.put("name", typedEntity.name.toString());
        } else {
            values.putNull("name");
        }
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {

        if(superModelFiller != null) {
            superModelFiller.bindStatement(entity, sqLiteStatement, columnsMap);
        }
        Photo typedEntity = (Photo) entity;

        sqLiteStatement.bindLong(columnsMap.get("intim"), typedEntity.intim);
        sqLiteStatement.bindLong(columnsMap.get("id"), typedEntity.id);
        // Here a null mUrl, album or name binds nothing, whereas fillContentValues writes an
        // explicit NULL for the same case.
        if (typedEntity.mUrl != null) {
            sqLiteStatement.bindString(columnsMap.get("mUrl"), typedEntity.mUrl.toString());
        }
        if (typedEntity.album != null) {
            if(ModelHelper.isSerializable(Album.class)) {
                ModelHelper.setSerializable(sqLiteStatement, columnsMap, Album.class, typedEntity.album, "album");
            } else {
                sqLiteStatement.bindLong(columnsMap.get("album"), typedEntity.album.getId());
            }
        }
        // state and intim are ints widened to long and are always bound.
        sqLiteStatement.bindLong(columnsMap.get("state"), typedEntity.state);
        if (typedEntity.name != null) {
            sqLiteStatement.bindString(columnsMap.get("name"), typedEntity.name.toString());
        }
    }
}
