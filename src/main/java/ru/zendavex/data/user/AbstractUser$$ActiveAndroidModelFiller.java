/*
 * Copies the persisted columns of AbstractUser between a model object and SQLite in three
 * directions: loadFromCursor reads a query row into the fields, fillContentValues writes the
 * fields into ContentValues, and bindStatement binds them to the parameters of a compiled
 * statement. Each method first hands the same entity to superModelFiller when one is set, so a
 * parent filler's columns are handled before these. The column names here must match the @Column
 * names on AbstractUser; avatarPhotoId is the one field whose column, avatarPhotoIndex, has a
 * different name. Booleans travel as integers: 1 or 0 on write, and any non-zero value reads back
 * as true.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Knows only AbstractUser's own columns and casts every entity it receives to AbstractUser, so it
 * must be given AbstractUser instances or subclasses only.
 */
public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller
{

    @Override
    public void loadFromCursor(Model entity, Cursor cursor)
    {
        // The chained filler covers the parent model's columns; when it is null, only this class's
        // columns are read.
        if (superModelFiller != null)
        {
            superModelFiller.loadFromCursor(entity, cursor);
        }

        // Column positions are looked up by name on every call, so the query may list its columns
        // in any order; the list copy exists only to get indexOf over the cursor's name array.
        List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
        AbstractUser instance = (AbstractUser) entity;
        instance.nick = cursor.getString(columnsOrdered.indexOf("nick"));
        instance.orientId = cursor.getInt(columnsOrdered.indexOf("orientId"));
        instance.geoChatAvatarURL = cursor.getString(columnsOrdered.indexOf("geoChatAvatarURL"));
        instance.countryName = cursor.getString(columnsOrdered.indexOf("countryName"));
        // The field avatarPhotoId is stored under the column name avatarPhotoIndex.
        instance.avatarPhotoId = cursor.getInt(columnsOrdered.indexOf("avatarPhotoIndex"));
        // SQLite has no boolean type, so the flag is read as an integer and every non-zero value
        // becomes true.
        instance.isStar = cursor.getInt(columnsOrdered.indexOf("isStar")) != 0;
        instance.likes = cursor.getInt(columnsOrdered.indexOf("likes"));
        instance.cityId = cursor.getInt(columnsOrdered.indexOf("cityId"));
        instance.age = cursor.getInt(columnsOrdered.indexOf("age"));
        instance.sexId = cursor.getInt(columnsOrdered.indexOf("sexId"));
        instance.name = cursor.getString(columnsOrdered.indexOf("name"));
        // uid is read as a long because updateUserData sets it to a CRC32 value, which can reach
        // 4294967295 and would overflow an int.
        instance.uid = cursor.getLong(columnsOrdered.indexOf("uid"));
        instance.regionId = cursor.getInt(columnsOrdered.indexOf("regionId"));
        instance.map_x = cursor.getInt(columnsOrdered.indexOf("map_x"));
        instance.regionName = cursor.getString(columnsOrdered.indexOf("regionName"));
        instance.intim = cursor.getInt(columnsOrdered.indexOf("intim"));
        instance.map_y = cursor.getInt(columnsOrdered.indexOf("map_y"));
        // distance and lastvisit are long fields too and are read with getLong so they are not
        // truncated.
        instance.distance = cursor.getLong(columnsOrdered.indexOf("distance"));
        instance.birth = cursor.getString(columnsOrdered.indexOf("birth"));
        instance.lastvisit = cursor.getLong(columnsOrdered.indexOf("lastvisit"));
        instance.hasGifts = cursor.getInt(columnsOrdered.indexOf("hasGifts")) != 0;
        instance.countryId = cursor.getInt(columnsOrdered.indexOf("countryId"));
        instance.avatarURL = cursor.getString(columnsOrdered.indexOf("avatarURL"));
        instance.currentAppClientId = cursor.getInt(columnsOrdered.indexOf("currentAppClientId"));
        instance.login = cursor.getString(columnsOrdered.indexOf("login"));
        instance.cityName = cursor.getString(columnsOrdered.indexOf("cityName"));
        instance.status = cursor.getString(columnsOrdered.indexOf("status"));
        instance.zodiac = cursor.getInt(columnsOrdered.indexOf("zodiac"));
        instance.karma = cursor.getInt(columnsOrdered.indexOf("karma"));
    }

    @Override
    public void fillContentValues(Model entity, ContentValues values)
    {
        if (superModelFiller != null)
        {
            superModelFiller.fillContentValues(entity, values);
        }

        AbstractUser instance = (AbstractUser) entity;

        // A null string is written as an explicit SQL NULL rather than left out, so an update
        // through these values clears the stored column instead of keeping its old text.
        if (instance.nick != null)
        {
            values.put("nick", instance.nick.toString());
        } else
        {
            values.putNull("nick");
        }
        values.put("orientId", instance.orientId);

        if (instance.geoChatAvatarURL != null)
        {
            values.put("geoChatAvatarURL", instance.geoChatAvatarURL.toString());
        } else
        {
            values.putNull("geoChatAvatarURL");
        }

        if (instance.countryName != null)
        {
            values.put("countryName", instance.countryName.toString());
        } else
        {
            values.putNull("countryName");
        }
        values.put("avatarPhotoIndex", instance.avatarPhotoId);
        // The boolean goes into ContentValues as is; loadFromCursor reads the stored value back
        // with getInt and compares it with zero.
        values.put("isStar", instance.isStar);
        values.put("likes", instance.likes);
        values.put("cityId", instance.cityId);
        values.put("age", instance.age);
        values.put("sexId", instance.sexId);

        if (instance.name != null)
        {
            values.put("name", instance.name.toString());
        } else
        {
            values.putNull("name");
        }
        values.put("uid", instance.uid);
        values.put("regionId", instance.regionId);
        values.put("map_x", instance.map_x);

        if (instance.regionName != null)
        {
            values.put("regionName", instance.regionName.toString());
        } else
        {
            values.putNull("regionName");
        }
        values.put("intim", instance.intim);
        values.put("map_y", instance.map_y);
        values.put("distance", instance.distance);

        if (instance.birth != null)
        {
            values.put("birth", instance.birth.toString());
        } else
        {
            values.putNull("birth");
        }
        values.put("lastvisit", instance.lastvisit);
        values.put("hasGifts", instance.hasGifts);
        values.put("countryId", instance.countryId);

        if (instance.avatarURL != null)
        {
            values.put("avatarURL", instance.avatarURL.toString());
        } else
        {
            values.putNull("avatarURL");
        }
        values.put("currentAppClientId", instance.currentAppClientId);

        if (instance.login != null)
        {
            values.put("login", instance.login.toString());
        } else
        {
            values.putNull("login");
        }

        if (instance.cityName != null)
        {
            values.put("cityName", instance.cityName.toString());
        } else
        {
            values.putNull("cityName");
        }

        if (instance.status != null)
        {
            values.put("status", instance.status.toString());
        } else
        {
            values.putNull("status");
        }
        values.put("zodiac", instance.zodiac);
        values.put("karma", instance.karma);
    }

    @Override
    public void bindStatement(Model entity, SQLiteStatement stmt, Map<String, Integer> columnsMap)
    {
        // Parent columns are bound first; both levels share one columnsMap, which maps column
        // names to statement parameter positions.
        if (superModelFiller != null)
        {
            superModelFiller.bindStatement(entity, stmt, columnsMap);
        }

        // Every column name looked up below must be present in columnsMap: get returns null for a
        // missing name, and unboxing that null into the int index throws NullPointerException.
        AbstractUser instance = (AbstractUser) entity;

        // Unlike fillContentValues, a null string is not bound at all; SQLite reads a parameter
        // that was never bound as NULL.
        if (instance.nick != null)
        {
            stmt.bindString(columnsMap.get("nick"), instance.nick.toString());
        }
        stmt.bindLong(columnsMap.get("orientId"), instance.orientId);

        if (instance.geoChatAvatarURL != null)
        {
            stmt.bindString(columnsMap.get("geoChatAvatarURL"), instance.geoChatAvatarURL.toString());
        }

        if (instance.countryName != null)
        {
            stmt.bindString(columnsMap.get("countryName"), instance.countryName.toString());
        }
        stmt.bindLong(columnsMap.get("avatarPhotoIndex"), instance.avatarPhotoId);
        // Booleans are bound as 1 or 0, the same integers that loadFromCursor turns back into true
        // and false.
        stmt.bindLong(columnsMap.get("isStar"), instance.isStar ? 1 : 0);
        stmt.bindLong(columnsMap.get("likes"), instance.likes);
        stmt.bindLong(columnsMap.get("cityId"), instance.cityId);
        stmt.bindLong(columnsMap.get("age"), instance.age);
        stmt.bindLong(columnsMap.get("sexId"), instance.sexId);

        if (instance.name != null)
        {
            stmt.bindString(columnsMap.get("name"), instance.name.toString());
        }
        // uid is bound as a full long, so CRC32 values above the int range stay intact.
        stmt.bindLong(columnsMap.get("uid"), instance.uid);
        stmt.bindLong(columnsMap.get("regionId"), instance.regionId);
        stmt.bindLong(columnsMap.get("map_x"), instance.map_x);

        if (instance.regionName != null)
        {
            stmt.bindString(columnsMap.get("regionName"), instance.regionName.toString());
        }
        stmt.bindLong(columnsMap.get("intim"), instance.intim);
        stmt.bindLong(columnsMap.get("map_y"), instance.map_y);
        stmt.bindLong(columnsMap.get("distance"), instance.distance);

        if (instance.birth != null)
        {
            stmt.bindString(columnsMap.get("birth"), instance.birth.toString());
        }
        stmt.bindLong(columnsMap.get("lastvisit"), instance.lastvisit);
        stmt.bindLong(columnsMap.get("hasGifts"), instance.hasGifts ? 1 : 0);
        stmt.bindLong(columnsMap.get("countryId"), instance.countryId);

        if (instance.avatarURL != null)
        {
            stmt.bindString(columnsMap.get("avatarURL"), instance.avatarURL.toString());
        }
        stmt.bindLong(columnsMap.get("currentAppClientId"), instance.currentAppClientId);

        if (instance.login != null)
        {
            stmt.bindString(columnsMap.get("login"), instance.login.toString());
        }

        if (instance.cityName != null)
        {
            stmt.bindString(columnsMap.get("cityName"), instance.cityName.toString());
        }

        if (instance.status != null)
        {
            stmt.bindString(columnsMap.get("status"), instance.status.toString());
        }
        stmt.bindLong(columnsMap.get("zodiac"), instance.zodiac);
        stmt.bindLong(columnsMap.get("karma"), instance.karma);
    }
}
