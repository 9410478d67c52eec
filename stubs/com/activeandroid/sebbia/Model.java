/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.sebbia.query.Delete;
import com.activeandroid.sebbia.query.Select;

import java.util.List;

/**
 * Base of every stored class. A subclass carries @Table, @Column fields, a no-argument
 * constructor and a generated "$$ActiveAndroidModelFiller" that copies the fields. The row id is
 * null until the first save.
 */
public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /**
     * Updates the row of this id, or inserts a row when there is none yet (never saved, or the row
     * was deleted or replaced meanwhile). Unique columns and groups resolve conflicts as their
     * @Column says; with REPLACE the other row is removed and this one takes the new row id.
     */
    public Long save() {
        Cache.TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        info.getFiller().fillContentValues(this, values);
        if (mId != null && db.update(info.getTableName(), values, info.getIdName() + " = ?",
                new String[]{mId.toString()}) > 0) {
            return mId;
        }
        long id = db.insert(info.getTableName(), null, values);
        mId = id == -1 ? null : id;
        return mId;
    }

    public void delete() {
        if (mId != null) {
            Cache.TableInfo info = Cache.getTableInfo(getClass());
            new Delete().from(getClass()).where(info.getIdName() + " = ?", mId).execute();
        }
    }

    /**
     * Reads the row id and then every column through the filler chain.
     */
    public final void loadFromCursor(Cursor cursor) {
        Cache.TableInfo info = Cache.getTableInfo(getClass());
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(info.getIdName()));
        info.getFiller().loadFromCursor(this, cursor);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).getIdName() + " = ?", id).executeSingle();
    }

    /**
     * The rows of type whose column foreignKey refers to this row.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    /**
     * Saved models are equal when they are rows of the same table with the same id; unsaved ones
     * only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId) && getClass() == other.getClass();
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * mId.hashCode() + getClass().hashCode();
    }
}
