/*
 * Maps the `UserBlockAttr` columns `userBlock`, `mValue` and `name` to and from a database row.
 * `loadFromCursor` reads them from a cursor, `fillContentValues` writes them into `ContentValues`,
 * and `bindStatement` binds them into a prepared statement. Each method first hands the entity to
 * `superModelFiller` when one is set, so inherited columns are handled before these three.
 * `userBlock` is stored either as a serialized value or as the id of the referenced `UserBlock`,
 * depending on `ModelHelper.isSerializable`.
 */
package ru.zendavex.data.user;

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

public class UserBlockAttr$$ActiveAndroidModelFiller extends ModelFiller {
  @Override
  public void loadFromCursor(Model entity, Cursor cursor) {
    if( superModelFiller != null ) {
      superModelFiller.loadFromCursor(entity, cursor);
    }

    // Column positions are looked up by name, so the cursor's column order does not matter;
    // `indexOf` yields -1 for a column the query did not return.
    List<String> columnsOrdered = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

    UserBlockAttr castedEntity = (UserBlockAttr) entity;
    // The same `isSerializable` test is used on the write side, so a row is read back in the form
    // it was stored in.
    if(ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
		castedEntity.userBlock = (UserBlock) ModelHelper.getSerializable(cursor, ru.zendavex.data.user.UserBlock.class, columnsOrdered.indexOf("userBlock"));
    } else {
		castedEntity.userBlock = (UserBlock) ModelHelper.getModel(cursor, ru.zendavex.data.user.UserBlock.class, columnsOrdered.indexOf("userBlock"));
    }

    castedEntity.mValue = cursor.getString(columnsOrdered.indexOf("mValue"));

    castedEntity.name = cursor.getString(columnsOrdered.indexOf("name"));

  }

  @Override
  public void fillContentValues(Model entity, ContentValues values) {
    if( superModelFiller != null ) {
      superModelFiller.fillContentValues(entity, values);
    }

    UserBlockAttr castedEntity = (UserBlockAttr) entity;
    // A null reference writes an explicit SQL NULL, so updating an entity whose `userBlock` was
    // cleared also clears the column.
    if(castedEntity.userBlock != null) { 
    if(ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
    	ModelHelper.setSerializable(values, ru.zendavex.data.user.UserBlock.class, castedEntity.userBlock, "userBlock");
    } else {
    	// When not serializable, only the referenced row's id is stored, acting as a foreign key.
    	values.put("userBlock", castedEntity.userBlock.getId());
    }
    } else {
    	values.putNull("userBlock");
    }

    if(castedEntity.mValue != null) { 
    values.put("mValue", castedEntity.mValue.toString());
    } else {
    	values.putNull("mValue");
    }

    if(castedEntity.name != null) { 
    values.put("name", castedEntity.name.toString());
    } else {
    	values.putNull("name");
    }
  }

  @Override
  public void bindStatement(Model entity, SQLiteStatement statement, Map<String, Integer> columnsOrdered) {
    if( superModelFiller != null ) {
      superModelFiller.bindStatement(entity, statement, columnsOrdered);
    }

    UserBlockAttr castedEntity = (UserBlockAttr) entity;
    // Unlike `fillContentValues`, null fields bind nothing here, leaving their statement
    // parameters untouched.
    if(castedEntity.userBlock != null) { 
    if(ModelHelper.isSerializable(ru.zendavex.data.user.UserBlock.class)) {
    	ModelHelper.setSerializable(statement, columnsOrdered, ru.zendavex.data.user.UserBlock.class, castedEntity.userBlock, "userBlock");
    } else {
    	statement.bindLong(columnsOrdered.get("userBlock"), castedEntity.userBlock.getId());
    }
    }

    if(castedEntity.mValue != null) { 
    statement.bindString(columnsOrdered.get("mValue"), castedEntity.mValue.toString());
    }

    if(castedEntity.name != null) { 
    statement.bindString(columnsOrdered.get("name"), castedEntity.name.toString());
    }
  }
}
