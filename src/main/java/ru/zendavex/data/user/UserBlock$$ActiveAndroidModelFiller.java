/*
 * Maps a UserBlock's name and its two user references to and from a database row.
 * ModelHelper.isSerializable picks, for each type, how a reference is stored: as serialized data,
 * or as the referenced row's id, which loadFromCursor turns back into an object with getModel. All
 * three methods call superModelFiller first when it is set.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UserBlock$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}

		final List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

		UserBlock other = (UserBlock) model;

		int nameColIndex = colNames.indexOf("name");
		other.name = cursor.getString( nameColIndex );
		// The storage form is checked for each class at run time. Reads and writes agree as long
		// as isSerializable gives the same answer for OtherUser and User both times.
		if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(OtherUser.class) ) {
			other.otherUser = (OtherUser) com.activeandroid.sebbia.internal.ModelHelper.getSerializable( cursor, OtherUser.class, colNames.indexOf("otherUser"));
		}
		else {
			other.otherUser = (OtherUser) com.activeandroid.sebbia.internal.ModelHelper.getModel( cursor, OtherUser.class, colNames.indexOf("otherUser"));
		}
		if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(User.class) ) {
			other.user = (User) com.activeandroid.sebbia.internal.ModelHelper.getSerializable( cursor, User.class, colNames.indexOf("user"));
		}
		else {
			other.user = (User) com.activeandroid.sebbia.internal.ModelHelper.getModel( cursor, User.class, colNames.indexOf("user"));
		}
	}

	@Override
	public void fillContentValues(Model model, ContentValues cv) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, cv);
		}

		UserBlock other = (UserBlock) model;

		if ( other.name != null ) {
			cv.put("name", other.name.toString() );
		}
		else {
			cv.putNull("name");
		}
		// A null reference is written as SQL NULL. Otherwise either the serialized form or the
		// referenced user's id is stored under the column name.
		if( other.otherUser != null ) {
			if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(OtherUser.class) ) {
				com.activeandroid.sebbia.internal.ModelHelper.setSerializable( (ContentValues) cv, OtherUser.class, other.otherUser, "otherUser" );
			}
			else {
				cv.put("otherUser", (Long) other.otherUser.getId() );
			}
		} else {
			cv.putNull("otherUser");
		}
		if( other.user != null ) {
			if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(User.class) ) {
				com.activeandroid.sebbia.internal.ModelHelper.setSerializable( (ContentValues) cv, User.class, other.user, "user" );
			}
			else {
				cv.put("user", (Long) other.user.getId() );
			}
		} else {
			cv.putNull("user");
		}
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement mSQLiteStatement, Map<String, Integer> colIndices) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, mSQLiteStatement, colIndices);
		}

		UserBlock other = (UserBlock) model;

		// A null name or null reference binds nothing for that column, while fillContentValues
		// writes an explicit null.
		if ( other.name != null ) {
			mSQLiteStatement.bindString( colIndices.get("name").intValue(), other.name.toString() );
		}
		if( other.otherUser != null ) {
			if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(OtherUser.class) ) {
				com.activeandroid.sebbia.internal.ModelHelper.setSerializable( mSQLiteStatement, colIndices, OtherUser.class, other.otherUser, "otherUser" );
			}
			else {
				// In the id form, the reference is bound as the user's row id, which is the value
				// loadFromCursor passes to getModel.
				mSQLiteStatement.bindLong( colIndices.get("otherUser").intValue(), other.otherUser.getId() );
			}
		}
		if( other.user != null ) {
			if( com.activeandroid.sebbia.internal.ModelHelper.isSerializable(User.class) ) {
				com.activeandroid.sebbia.internal.ModelHelper.setSerializable( mSQLiteStatement, colIndices, User.class, other.user, "user" );
			}
			else {
				mSQLiteStatement.bindLong( colIndices.get("user").intValue(), other.user.getId() );
			}
		}
	}

}
