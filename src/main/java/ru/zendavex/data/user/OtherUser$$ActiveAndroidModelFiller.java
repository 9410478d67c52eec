/*
 * Maps an OtherUser to and from its database row. loadFromCursor fills the object from a query
 * row, fillContentValues builds a column-name map for insert or update, and bindStatement binds
 * the fields to a prepared statement at positions taken from colIndices. All three call
 * superModelFiller first when it is set, so columns declared higher in the class chain are handled
 * before this class's own. The three methods list the same columns, so a column handled in one has
 * to be handled in the other two for values to round-trip.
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

public class OtherUser$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}

		// Column positions are looked up by name in the cursor's column list, so the SELECT order
		// is free.
		final List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

		OtherUser other = (OtherUser) model;

		other.fakeType = cursor.getInt(colNames.indexOf("fakeType") );
		other.familiar = cursor.getInt(colNames.indexOf("familiar") );
		int lastMessageColIndex = colNames.indexOf("lastMessage");
		other.lastMessage = cursor.getString( lastMessageColIndex );
		other.folderID = cursor.getInt(colNames.indexOf("folderID") );
		// Boolean columns come back as integers, and nonzero means true.
		other.isBlocked = (cursor.getInt(colNames.indexOf("isBlocked")) != 0);
		other.isFakeUser = (cursor.getInt(colNames.indexOf("isFakeUser")) != 0);
		other.inMessageCount = cursor.getInt(colNames.indexOf("inMessageCount") );
		other.deleted = cursor.getInt(colNames.indexOf("deleted") );
		// lastMessageTime is the one long column and is read with getLong, so values beyond int
		// range are kept.
		other.lastMessageTime = cursor.getLong(colNames.indexOf("lastMessageTime") );
		other.photoNum = cursor.getInt(colNames.indexOf("photoNum") );
		other.adSupported = (cursor.getInt(colNames.indexOf("adSupported")) != 0);
		// Several columns use snake_case names, such as is_call_offer and is_video_call, while
		// their fields use camelCase; the string here, not the field name, has to match the table.
		// These fields are ints, not booleans, so their raw numbers are kept.
		other.isCallOffer = cursor.getInt(colNames.indexOf("is_call_offer") );
		other.isDisableIncomeCall = cursor.getInt(colNames.indexOf("is_disable_income_call") );
		other.isAnonymousUser = (cursor.getInt(colNames.indexOf("isAnonymousUser")) != 0);
		int trackColIndex = colNames.indexOf("track");
		other.track = cursor.getString( trackColIndex );
		other.ownLike = cursor.getInt(colNames.indexOf("ownLike") );
		other.lastMessageType = cursor.getInt(colNames.indexOf("lastMessageType") );
		other.online = (cursor.getInt(colNames.indexOf("online")) != 0);
		other.usrLike = cursor.getInt(colNames.indexOf("usrLike") );
		other.isAllowVideoCall = cursor.getInt(colNames.indexOf("is_allow_video_call") );
		// The boolean isDeleted column is separate from the int deleted column read above, and
		// each is loaded on its own.
		other.isDeleted = (cursor.getInt(colNames.indexOf("isDeleted")) != 0);
		int customStringAttributeColIndex = colNames.indexOf("customStringAttribute");
		other.customStringAttribute = cursor.getString( customStringAttributeColIndex );
		other.isFavourite = (cursor.getInt(colNames.indexOf("isFavourite")) != 0);
		other.isVideoCall = cursor.getInt(colNames.indexOf("is_video_call") );
		other.outMessageCount = cursor.getInt(colNames.indexOf("outMessageCount") );
	}

	@Override
	public void fillContentValues(Model model, ContentValues cv) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, cv);
		}

		OtherUser other = (OtherUser) model;

		cv.put("fakeType", other.fakeType);
		cv.put("familiar", other.familiar);
		// A null string is stored as SQL NULL, and track and customStringAttribute follow the same
		// pattern below.
		if ( other.lastMessage != null ) {
			cv.put("lastMessage", other.lastMessage.toString() );
		}
		else {
			cv.putNull("lastMessage");
		}
		cv.put("folderID", other.folderID);
		// ContentValues takes booleans directly here, while bindStatement converts them to 1 or 0.
		cv.put("isBlocked", other.isBlocked);
		cv.put("isFakeUser", other.isFakeUser);
		cv.put("inMessageCount", other.inMessageCount);
		cv.put("deleted", other.deleted);
		cv.put("lastMessageTime", other.lastMessageTime);
		cv.put("photoNum", other.photoNum);
		cv.put("adSupported", other.adSupported);
		cv.put("is_call_offer", other.isCallOffer);
		cv.put("is_disable_income_call", other.isDisableIncomeCall);
		cv.put("isAnonymousUser", other.isAnonymousUser);
		if ( other.track != null ) {
			cv.put("track", other.track.toString() );
		}
		else {
			cv.putNull("track");
		}
		cv.put("ownLike", other.ownLike);
		cv.put("lastMessageType", other.lastMessageType);
		cv.put("online", other.online);
		cv.put("usrLike", other.usrLike);
		cv.put("is_allow_video_call", other.isAllowVideoCall);
		cv.put("isDeleted", other.isDeleted);
		if ( other.customStringAttribute != null ) {
			cv.put("customStringAttribute", other.customStringAttribute.toString() );
		}
		else {
			cv.putNull("customStringAttribute");
		}
		cv.put("isFavourite", other.isFavourite);
		cv.put("is_video_call", other.isVideoCall);
		cv.put("outMessageCount", other.outMessageCount);
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement mSQLiteStatement, Map<String, Integer> colIndices) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, mSQLiteStatement, colIndices);
		}

		OtherUser other = (OtherUser) model;

		// Every column used here has to be present in colIndices, because intValue is called on
		// each lookup result.
		mSQLiteStatement.bindLong( colIndices.get("fakeType").intValue(), other.fakeType);
		mSQLiteStatement.bindLong( colIndices.get("familiar").intValue(), other.familiar);
		// For a null lastMessage, track or customStringAttribute, no value is bound for that
		// column.
		if ( other.lastMessage != null ) {
			mSQLiteStatement.bindString( colIndices.get("lastMessage").intValue(), other.lastMessage.toString() );
		}
		mSQLiteStatement.bindLong( colIndices.get("folderID").intValue(), other.folderID);
		// Booleans are bound as 1 or 0, which loadFromCursor turns back into true or false through
		// its nonzero test.
		mSQLiteStatement.bindLong( colIndices.get("isBlocked").intValue(), other.isBlocked ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("isFakeUser").intValue(), other.isFakeUser ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("inMessageCount").intValue(), other.inMessageCount);
		mSQLiteStatement.bindLong( colIndices.get("deleted").intValue(), other.deleted);
		// lastMessageTime is bound as a full long, and the int columns are widened to long by
		// bindLong.
		mSQLiteStatement.bindLong( colIndices.get("lastMessageTime").intValue(), other.lastMessageTime);
		mSQLiteStatement.bindLong( colIndices.get("photoNum").intValue(), other.photoNum);
		mSQLiteStatement.bindLong( colIndices.get("adSupported").intValue(), other.adSupported ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("is_call_offer").intValue(), other.isCallOffer);
		mSQLiteStatement.bindLong( colIndices.get("is_disable_income_call").intValue(), other.isDisableIncomeCall);
		mSQLiteStatement.bindLong( colIndices.get("isAnonymousUser").intValue(), other.isAnonymousUser ? 1 : 0);
		if ( other.track != null ) {
			mSQLiteStatement.bindString( colIndices.get("track").intValue(), other.track.toString() );
		}
		mSQLiteStatement.bindLong( colIndices.get("ownLike").intValue(), other.ownLike);
		mSQLiteStatement.bindLong( colIndices.get("lastMessageType").intValue(), other.lastMessageType);
		mSQLiteStatement.bindLong( colIndices.get("online").intValue(), other.online ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("usrLike").intValue(), other.usrLike);
		mSQLiteStatement.bindLong( colIndices.get("is_allow_video_call").intValue(), other.isAllowVideoCall);
		mSQLiteStatement.bindLong( colIndices.get("isDeleted").intValue(), other.isDeleted ? 1 : 0);
		if ( other.customStringAttribute != null ) {
			mSQLiteStatement.bindString( colIndices.get("customStringAttribute").intValue(), other.customStringAttribute.toString() );
		}
		mSQLiteStatement.bindLong( colIndices.get("isFavourite").intValue(), other.isFavourite ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("is_video_call").intValue(), other.isVideoCall);
		mSQLiteStatement.bindLong( colIndices.get("outMessageCount").intValue(), other.outMessageCount);
	}

}
