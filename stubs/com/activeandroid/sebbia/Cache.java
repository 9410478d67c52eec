/*
 * Stand-in for ActiveAndroid (Sebbia fork), written from its callers in this project.
 */
package com.activeandroid.sebbia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.internal.ModelFiller;
import com.activeandroid.sebbia.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the open database and the table description of each model class. A model's table (and
 * the tables its foreign keys point at) is created the first time the class is used, so it exists
 * before the first query or save.
 */
public final class Cache {
    /**
     * The name and version are fixed in this stub, unlike ActiveAndroid, which reads them from the
     * AA_DB_NAME and AA_DB_VERSION manifest entries and falls back to Application.db only when the
     * name is absent.
     */
    public static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<Class<?>, TableInfo>();
    private static final Set<Class<?>> sCreatedTables = new HashSet<Class<?>>();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        dispose();
        sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            // onCreate and onUpgrade do nothing in this stub, unlike ActiveAndroid, whose helper
            // creates the tables of all registered models when the database is created and runs
            // migration scripts on upgrade; here a table is made only when getTableInfo first sees
            // its class.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sCreatedTables.clear();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * Returns the description of the table of type, creating the table on first use.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTableInfos.put(type, info);
        }
        if (sCreatedTables.add(type)) {
            createTable(info);
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    private static void createTable(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.getTableName())
                .append(" (").append(info.getIdName()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<String, Column.ConflictAction>();
        List<String> indexed = new ArrayList<String>();

        for (Field field : info.getFields()) {
            Column column = field.getAnnotation(Column.class);
            String name = TableInfo.columnName(field);
            Class<?> type = field.getType();
            sql.append(", ").append(name).append(' ').append(sqlType(type));
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
            }
            if (Model.class.isAssignableFrom(type) && column.onDelete() != Column.ForeignKeyAction.NO_ACTION) {
                @SuppressWarnings("unchecked")
                TableInfo parent = getTableInfo((Class<? extends Model>) type);
                sql.append(" REFERENCES ").append(parent.getTableName()).append('(').append(parent.getIdName())
                        .append(") ON DELETE ").append(column.onDelete().toString().replace('_', ' '));
            }
            String[] uniqueGroups = column.uniqueGroups();
            for (int i = 0; i < uniqueGroups.length; i++) {
                if (!groups.containsKey(uniqueGroups[i])) {
                    groups.put(uniqueGroups[i], new ArrayList<String>());
                    groupActions.put(uniqueGroups[i], i < column.onUniqueConflicts().length
                            ? column.onUniqueConflicts()[i] : Column.ConflictAction.FAIL);
                }
                groups.get(uniqueGroups[i]).add(name);
            }
            if (column.index()) {
                indexed.add(name);
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            sql.append(", UNIQUE (").append(android.text.TextUtils.join(", ", group.getValue()))
                    .append(") ON CONFLICT ").append(groupActions.get(group.getKey()));
        }
        sql.append(')');

        SQLiteDatabase db = openDatabase();
        Log.d(sql.toString());
        db.execSQL(sql.toString());
        for (String name : indexed) {
            db.execSQL("CREATE INDEX IF NOT EXISTS index_" + info.getTableName() + "_" + name
                    + " ON " + info.getTableName() + " (" + name + ")");
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        return "BLOB";
    }

    /**
     * A model class mapped to its table: the table and id column names, the @Column fields of the
     * class and its superclasses, and the chain of generated fillers that copy those fields.
     */
    public static final class TableInfo {
        private final Class<? extends Model> mType;
        private final String mTableName;
        private final String mIdName;
        private final List<Field> mFields = new ArrayList<Field>();
        private final ModelFiller mFiller;

        TableInfo(Class<? extends Model> type) {
            Table table = type.getAnnotation(Table.class);
            if (table == null) {
                throw new IllegalArgumentException(type.getName() + " has no @Table");
            }
            mType = type;
            mTableName = table.name();
            mIdName = table.id();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        mFields.add(field);
                    }
                }
            }
            mFiller = createFiller(type);
            if (mFiller == null) {
                throw new IllegalArgumentException("No ModelFiller for " + type.getName());
            }
        }

        static String columnName(Field field) {
            String name = field.getAnnotation(Column.class).name();
            return name.isEmpty() ? field.getName() : name;
        }

        /**
         * The filler of a class is named after it with "$$ActiveAndroidModelFiller"; its
         * superModelFiller is the filler of the nearest superclass that has one.
         */
        private static ModelFiller createFiller(Class<?> type) {
            if (type == null || type == Model.class || !Model.class.isAssignableFrom(type)) {
                return null;
            }
            ModelFiller filler;
            try {
                filler = (ModelFiller) Class.forName(type.getName() + "$$ActiveAndroidModelFiller", true,
                        type.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                return createFiller(type.getSuperclass());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            filler.superModelFiller = createFiller(type.getSuperclass());
            return filler;
        }

        public Class<? extends Model> getType() {
            return mType;
        }

        public String getTableName() {
            return mTableName;
        }

        public String getIdName() {
            return mIdName;
        }

        public List<Field> getFields() {
            return mFields;
        }

        public ModelFiller getFiller() {
            return mFiller;
        }
    }
}
