/*
 * Maps an Album to and from its database row. loadFromCursor reads each column by name into the
 * album's fields, fillContentValues writes them into ContentValues, and bindStatement binds them
 * into a prepared SQLiteStatement using a name-to-index map. Each method first hands the model to
 * superModelFiller when one is set, then handles Album's own columns. The User and OtherUser links
 * are stored in serialized form when ModelHelper reports the class as serializable, and otherwise
 * as the linked object's id.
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

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

public class Album$$ActiveAndroidModelFiller extends ModelFiller
{
    public void loadFromCursor(Model model, Cursor cursor)
    {
        // The parent filler runs first, so inherited columns are filled before Album's own
        // columns.
        if (this.superModelFiller != null) {
            this.superModelFiller.loadFromCursor(model, cursor);
        }
        // The names are copied into a list so indexOf can turn each column name into its cursor
        // position; a column that is not present gives -1.
        List columnNames = new ArrayList(Arrays.asList(cursor.getColumnNames()));
        Album album = (Album) model;
        // The serializable check decides how the column is read, and it must match the branch
        // fillContentValues and bindStatement used to write it: either a serialized value or a
        // reference loaded through getModel.
        if (ModelHelper.isSerializable(User.class)) {
            album.user = ((User) ModelHelper.getSerializable(cursor, User.class, columnNames.indexOf("user")));
        } else {
            album.user = ((User) ModelHelper.getModel(cursor, User.class, columnNames.indexOf("user")));
        }
        if (ModelHelper.isSerializable(OtherUser.class)) {
            album.otherUser = ((OtherUser) ModelHelper.getSerializable(cursor, OtherUser.class, columnNames.indexOf("otherUser")));
        } else {
            album.otherUser = ((OtherUser) ModelHelper.getModel(cursor, OtherUser.class, columnNames.indexOf("otherUser")));
        }
        // Flags are stored as integers and any nonzero value reads as true, so a stored 2 gives
        // isSystem == true.
        album.isSystem = (0 != cursor.getInt(columnNames.indexOf("isSystem")));
        album.id = cursor.getInt(columnNames.indexOf("id"));
        album.locked = cursor.getInt(columnNames.indexOf("locked"));
        album.type = cursor.getInt(columnNames.indexOf("type"));
        album.passCRC = cursor.getString(columnNames.indexOf("passCRC"));
        album.isMain = (0 != cursor.getInt(columnNames.indexOf("isMain")));
        album.name = cursor.getString(columnNames.indexOf("name"));
        album.intim = cursor.getInt(columnNames.indexOf("intim"));
        album.cover = cursor.getString(columnNames.indexOf("cover"));
        album.cover_id = cursor.getInt(columnNames.indexOf("cover_id"));
    }

    /**
     * A null reference or string is written with putNull, so an update clears the column instead
     * of leaving its old value.
     */
    public void fillContentValues(Model model, ContentValues values)
    {
        if (this.superModelFiller != null) {
            this.superModelFiller.fillContentValues(model, values);
        }
        Album album = (Album) model;
        if (album.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(values, User.class, album.user, "user");
            } else {
                // In the non-serialized case only the user's id from getId() is stored, and
                // loadFromCursor resolves that id back through getModel.
                values.put("user", album.user.getId());
            }
        } else {
            values.putNull("user");
        }
        if (album.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(values, OtherUser.class, album.otherUser, "otherUser");
            } else {
                values.put("otherUser", album.otherUser.getId());
            }
        } else {
            values.putNull("otherUser");
        }
        // Booleans go in as Boolean objects and are read back by loadFromCursor's nonzero test.
        values.put("isSystem", Boolean.valueOf(album.isSystem));
        values.put("id", Integer.valueOf(album.id));
        values.put("locked", Integer.valueOf(album.locked));
        values.put("type", Integer.valueOf(album.type));
        if (album.passCRC != null)
        {
            values.put("passCRC", album.passCRC.toString());
        }
        else
        {
            values.putNull("passCRC");
        }
        values.put("isMain", Boolean.valueOf(album.isMain));
        if (album.name != null)
        {
            values.put("name", album.name.toString());
        }
        else
        {
            values.putNull("name");
        }
        values.put("intim", Integer.valueOf(album.intim));
        if (album.cover != null)
        {
            values.put("cover", album.cover.toString());
        }
        else
        {
            values.putNull("cover");
        }
        values.put("cover_id", Integer.valueOf(album.cover_id));
    }

    /**
     * Unlike fillContentValues, a null user, otherUser, passCRC, name or cover is not bound at
     * all. That column takes whatever value the statement already holds at that index.
     */
    public void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columnIndexes)
    {
        if (this.superModelFiller != null) {
            this.superModelFiller.bindStatement(model, statement, columnIndexes);
        }
        Album album = (Album) model;
        if (album.user != null) {
            if (ModelHelper.isSerializable(User.class)) {
                ModelHelper.setSerializable(statement, columnIndexes, User.class, album.user, "user");
            } else {
                // columnIndexes must contain every column name; a missing key makes the Integer
                // unboxing throw NullPointerException.
                statement.bindLong(((Integer) columnIndexes.get("user")).intValue(), album.user.getId());
            }
        }
        if (album.otherUser != null) {
            if (ModelHelper.isSerializable(OtherUser.class)) {
                ModelHelper.setSerializable(statement, columnIndexes, OtherUser.class, album.otherUser, "otherUser");
            } else {
                statement.bindLong(((Integer) columnIndexes.get("otherUser")).intValue(), album.otherUser.getId());
            }
        }
        // Flags are bound as 1L or 0L, which matches the nonzero check in loadFromCursor.
        statement.bindLong(((Integer) columnIndexes.get("isSystem")).intValue(), album.isSystem ? 1L : 0L);
        statement.bindLong(((Integer) columnIndexes.get("id")).intValue(), album.id);
        statement.bindLong(((Integer) columnIndexes.get("locked")).intValue(), album.locked);
        statement.bindLong(((Integer) columnIndexes.get("type")).intValue(), album.type);
        if (album.passCRC != null) {
            statement.bindString(((Integer) columnIndexes.get("passCRC")).intValue(), album.passCRC.toString());
        }
        statement.bindLong(((Integer) columnIndexes.get("isMain")).intValue(), album.isMain ? 1L : 0L);
        if (album.name != null) {
            statement.bindString(((Integer) columnIndexes.get("name")).intValue(), album.name.toString());
        }
        statement.bindLong(((Integer) columnIndexes.get("intim")).intValue(), album.intim);
        if (album.cover != null) {
            statement.bindString(((Integer) columnIndexes.get("cover")).intValue(), album.cover.toString());
        }
        statement.bindLong(((Integer) columnIndexes.get("cover_id")).intValue(), album.cover_id);
    }
}
