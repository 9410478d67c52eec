/*
 * Copies Meeting's three integer columns between the database and the entity. loadFromCursor reads
 * a row by column name, fillContentValues builds insert or update values, and bindStatement binds
 * them into a prepared statement using the parameter indexes in columnsMap. Each method first
 * delegates to superModelFiller when one is set, so parent-class columns are handled before form,
 * meetingId and type. The names must match Meeting's @Column names.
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

public class Meeting$$ActiveAndroidModelFiller extends ModelFiller {

    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        if(superModelFiller != null) {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Looking columns up by name lets the query return them in any order; a name the query did
        // not return gives index -1.
        List columnsList = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        Meeting typedEntity = (Meeting) entity;

        typedEntity.form = cursor.getInt(columnsList.indexOf("form"));
        typedEntity.meetingId = cursor.getInt(columnsList.indexOf("meetingId"));
        typedEntity.type = cursor.getInt(columnsList.indexOf("type"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values) {

        if(superModelFiller != null) {
            superModelFiller.fillContentValues(entity, values);
        }
        Meeting typedEntity = (Meeting) entity;

        values.put("form", typedEntity.form);
        values.put("meetingId", typedEntity.meetingId);
        values.put("type", typedEntity.type);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {

        if(superModelFiller != null) {
            superModelFiller.bindStatement(entity, sqLiteStatement, columnsMap);
        }
        Meeting typedEntity = (Meeting) entity;

        // Every value is an int widened to long and none can be null, so unlike string columns
        // nothing is ever skipped.
        sqLiteStatement.bindLong(columnsMap.get("form"), typedEntity.form);
        sqLiteStatement.bindLong(columnsMap.get("meetingId"), typedEntity.meetingId);
        sqLiteStatement.bindLong(columnsMap.get("type"), typedEntity.type);
    }
}
