/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

/**
 * SELECT * of whole rows: new Select().from(Type.class).where(...).orderBy(...).execute().
 */
public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
