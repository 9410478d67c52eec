/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Helpers the generated fillers call for fields that are not plain values. A Model field is stored
 * as the referenced row's id; any other Serializable field is stored as a BLOB of its Java
 * serialization.
 */
public final class ModelHelper {
    private ModelHelper() {
    }

    public static boolean isSerializable(Class<?> type) {
        return !Model.class.isAssignableFrom(type) && Serializable.class.isAssignableFrom(type);
    }

    public static Object getSerializable(Cursor cursor, Class<?> type, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(columnIndex)))) {
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + type.getName(), e);
        }
    }

    /**
     * Loads the row the column refers to, or null when the column is NULL.
     */
    @SuppressWarnings("unchecked")
    public static Object getModel(Cursor cursor, Class<?> type, int columnIndex) {
        if (columnIndex < 0 || cursor.isNull(columnIndex)) {
            return null;
        }
        return Model.load((Class<? extends Model>) type, cursor.getLong(columnIndex));
    }

    public static void setSerializable(ContentValues values, Class<?> type, Object value, String columnName) {
        if (value == null) {
            values.putNull(columnName);
        } else {
            values.put(columnName, serialize(value));
        }
    }

    public static void setSerializable(SQLiteStatement statement, Map<String, Integer> columns, Class<?> type,
                                       Object value, String columnName) {
        if (value == null) {
            statement.bindNull(columns.get(columnName));
        } else {
            statement.bindBlob(columns.get(columnName), serialize(value));
        }
    }

    private static byte[] serialize(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + value.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }
}
