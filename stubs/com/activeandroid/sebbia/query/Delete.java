/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Model;

/**
 * DELETE: new Delete().from(Type.class).where(...).execute().
 */
public final class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
