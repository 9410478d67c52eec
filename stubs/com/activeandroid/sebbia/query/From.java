/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Cache;
import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The table part of a Select or Delete. where() takes a clause with "?" placeholders and its
 * arguments, which are bound as parameters (booleans as 1/0, models as their row id).
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mArguments = new Object[0];
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = args == null ? new Object[]{null} : args;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    public From limit(String limit) {
        mLimit = limit;
        return this;
    }

    /**
     * A Select returns the matching rows as models; a Delete removes them and returns an empty
     * list.
     */
    public <T extends Model> List<T> execute() {
        String table = Cache.getTableName(mType);
        if (mDelete) {
            // A Delete gives an empty list here, whereas the library's execute() returns null for
            // a Delete and also notifies the content resolver of the change, which this stub does
            // not do.
            executeUpdate(Cache.openDatabase(), "DELETE FROM " + table + whereSql(), mArguments);
            return Collections.emptyList();
        }
        Cursor cursor = query("SELECT * FROM " + table + whereSql() + tailSql());
        try {
            List<T> result = new ArrayList<T>();
            while (cursor.moveToNext()) {
                result.add(this.<T>newModel(cursor));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }

    public int count() {
        Cursor cursor = query("SELECT COUNT(*) FROM " + Cache.getTableName(mType) + whereSql() + tailSql());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereSql() {
        return mWhere == null ? "" : " WHERE " + mWhere;
    }

    private String tailSql() {
        return (mOrderBy == null ? "" : " ORDER BY " + mOrderBy) + (mLimit == null ? "" : " LIMIT " + mLimit);
    }

    private Cursor query(String sql) {
        Log.d(sql);
        final Object[] args = mArguments;
        return Cache.openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> T newModel(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = (T) constructor.newInstance();
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mType.getName(), e);
        }
    }

    static int executeUpdate(SQLiteDatabase db, String sql, Object[] args) {
        Log.d(sql);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            bind(statement, args);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Each argument is bound by its type: Boolean as 1 or 0, Float or Double as a real, other
     * numbers as an integer and byte[] as a blob. The library instead passes every argument to
     * SQLite as its toString() text.
     */
    static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i] instanceof Model ? ((Model) args[i]).getId() : args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Float || arg instanceof Double) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }
}
