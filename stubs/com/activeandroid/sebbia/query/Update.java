/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia.query;

import com.activeandroid.sebbia.Cache;
import com.activeandroid.sebbia.Model;

/**
 * UPDATE: new Update(Type.class).set("a = ?", x).where("b = ?", y).execute(). The set arguments
 * are bound before the where arguments.
 */
public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private Object[] mSetArguments = new Object[0];
    private String mWhere;
    private Object[] mWhereArguments = new Object[0];

    public Update(Class<? extends Model> type) {
        mType = type;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mSetArguments = args == null ? new Object[]{null} : args;
        return this;
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        mWhereArguments = args == null ? new Object[]{null} : args;
        return this;
    }

    /**
     * The library's set() returns a separate Set query whose execute() returns void; here
     * execute() is on Update itself and returns the changed-row count.
     */
    public int execute() {
        Object[] args = new Object[mSetArguments.length + mWhereArguments.length];
        System.arraycopy(mSetArguments, 0, args, 0, mSetArguments.length);
        System.arraycopy(mWhereArguments, 0, args, mSetArguments.length, mWhereArguments.length);
        return From.executeUpdate(Cache.openDatabase(), "UPDATE " + Cache.getTableName(mType) + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere), args);
    }
}
