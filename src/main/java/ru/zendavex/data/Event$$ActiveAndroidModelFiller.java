/*
 * Copies an Event's fields between SQLite and the object. loadFromCursor reads a result row into
 * the entity, fillContentValues turns it into a ContentValues map, and bindStatement binds it to a
 * prepared statement. Each method first passes the entity to superModelFiller when one is set, so
 * parent-model columns are handled before Event's own. The user field is stored either in
 * serialized form or as the referenced User's id, chosen by ModelHelper.isSerializable. All three
 * methods make the same choice, so a written row reads back the same way.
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

import ru.zendavex.data.user.User;

public class Event$$ActiveAndroidModelFiller extends ModelFiller
{
    @Override
    public void loadFromCursor(Model entity, Cursor cursor)
    {
        if(superModelFiller != null)
        {
            superModelFiller.loadFromCursor(entity, cursor);
        }
        // Each column's position is looked up by name in this list of the cursor's column names.
        // The order of columns in the query therefore does not matter.
        List columnsOrderedList = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        Event typedEntity = (Event) entity;
        typedEntity.time = cursor.getLong(columnsOrderedList.indexOf("time"));
        typedEntity.type = cursor.getString(columnsOrderedList.indexOf("type"));
        // The same isSerializable test used when writing decides how the user column is decoded
        // here.
        if(ModelHelper.isSerializable(User.class))
        {
            typedEntity.user = (User) ModelHelper.getSerializable(cursor, User.class, columnsOrderedList.indexOf("user"));
        }
        else
        {
            // In this branch the column holds the id written by fillContentValues, and
            // ModelHelper.getModel resolves that id back to a User.
            typedEntity.user = (User) ModelHelper.getModel(cursor, User.class, columnsOrderedList.indexOf("user"));
        }
        typedEntity.id = cursor.getInt(columnsOrderedList.indexOf("id"));
        typedEntity.attach = cursor.getString(columnsOrderedList.indexOf("attach"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues contentValues)
    {
        if(superModelFiller != null)
        {
            superModelFiller.fillContentValues(entity, contentValues);
        }
        Event typedEntity = (Event) entity;
        contentValues.put("time", typedEntity.time);
        // A null type, user or attach is written as an explicit NULL, so the map always carries
        // every Event column.
        if(typedEntity.type != null)
        {
            contentValues.put("type", typedEntity.type.toString());
        }
        else
        {
            contentValues.putNull("type");
        }
        if(typedEntity.user != null)
        {
            if(ModelHelper.isSerializable(User.class))
            {
                ModelHelper.setSerializable(contentValues, User.class, typedEntity.user, "user");
            }
            else
            {
                // Only the User's id goes into the row. The User itself is not written by this
                // filler.
                contentValues.put("user", typedEntity.user.getId());
            }
        }
        else
        {
            contentValues.putNull("user");
        }
        contentValues.put("id", typedEntity.id);
        if(typedEntity.attach != null)
        {
            contentValues.put("attach", typedEntity.attach.toString());
        }
        else
        {
            contentValues.putNull("attach");
        }
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columns)
    {
        if(superModelFiller != null)
        {
            superModelFiller.bindStatement(entity, statement, columns);
        }
        Event typedEntity = (Event) entity;
        // columns maps each column name to its parameter index and must hold every name used
        // below, because intValue is called on each lookup result.
        statement.bindLong(columns.get("time").intValue(), typedEntity.time);
        // A null type, user or attach is skipped here and left unbound, unlike fillContentValues,
        // which puts NULL.
        if(typedEntity.type != null)
        {
            statement.bindString(columns.get("type").intValue(), typedEntity.type.toString());
        }
        if(typedEntity.user != null)
        {
            if(ModelHelper.isSerializable(User.class))
            {
                ModelHelper.setSerializable(statement, columns, User.class, typedEntity.user, "user");
            }
            else
            {
                statement.bindLong(columns.get("user").intValue(), typedEntity.user.getId());
            }
        }
        statement.bindLong(columns.get("id").intValue(), typedEntity.id);
        if(typedEntity.attach != null)
        {
            statement.bindString(columns.get("attach").intValue(), typedEntity.attach.toString());
        }
    }
}
