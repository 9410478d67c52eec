/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;

import java.util.Map;

/**
 * Copies the @Column fields of one model class between the model and a row. Each generated
 * subclass first calls superModelFiller, the filler of the model's superclass (null at the top).
 */
public abstract class ModelFiller {
    public ModelFiller superModelFiller;

    public abstract void loadFromCursor(Model model, Cursor cursor);

    public abstract void fillContentValues(Model model, ContentValues values);

    /**
     * Binds the fields into statement, at the parameter index that columns gives for each column
     * name.
     */
    public abstract void bindStatement(Model model, SQLiteStatement statement, Map<String, Integer> columns);
}
