/*
 * Maps ChatMessage fields to and from SQLite for the ActiveAndroid ORM. loadFromCursor copies a
 * query row into an entity, fillContentValues builds ContentValues for an insert or update, and
 * bindStatement binds the same fields to a compiled statement by parameter index. Each method
 * first runs superModelFiller, when set, so inherited columns are handled before this class's own.
 * Booleans are stored as the integers 0 or 1. The otherUser relation is either serialized or
 * stored as the related row's id, as ModelHelper.isSerializable decides.
 */
package ru.zendavex.data;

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

import ru.zendavex.data.user.OtherUser;

// Do not modify!
public class ChatMessage$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	@SuppressWarnings("unchecked")
	public void loadFromCursor(Model entity, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(entity, cursor);
		}
		// Column positions are looked up by name rather than assumed, so the cursor may order its
		// columns freely but must contain every column read below.
		List<String> columnNames = new ArrayList<String>(
				Arrays.asList(cursor.getColumnNames()));
		ChatMessage typedEntity = (ChatMessage) entity;
		typedEntity.time = cursor.getString(columnNames.indexOf("time"));
		// SQLite has no boolean type, so any non-zero integer reads back as true.
		typedEntity.showRestrictions = cursor.getInt(columnNames
				.indexOf("showRestrictions")) != 0;
		typedEntity.lastSendingTryTime = cursor.getLong(columnNames
				.indexOf("lastSendingTryTime"));
		typedEntity.muid = cursor.getLong(columnNames.indexOf("muid"));
		typedEntity.message = cursor.getString(columnNames.indexOf("message"));
		typedEntity.sendInProgress = cursor.getInt(columnNames
				.indexOf("sendInProgress")) != 0;
		typedEntity.sent = cursor.getInt(columnNames.indexOf("sent")) != 0;
		typedEntity.adSupported = cursor.getInt(columnNames
				.indexOf("adSupported")) != 0;
		typedEntity.type = cursor.getInt(columnNames.indexOf("type"));
		typedEntity.isRead = cursor.getInt(columnNames.indexOf("isRead"));
		// All three methods make the same isSerializable test, so a relation written as a
		// serialized value is read back the same way; otherwise the column holds the related row's
		// id, which getModel resolves into an OtherUser.
		if (ModelHelper.isSerializable(OtherUser.class)) {
			typedEntity.otherUser = (OtherUser) ModelHelper.getSerializable(
					cursor, OtherUser.class, columnNames.indexOf("otherUser"));
		} else {
			typedEntity.otherUser = (OtherUser) ModelHelper.getModel(cursor,
					OtherUser.class, columnNames.indexOf("otherUser"));
		}

		typedEntity.timestamp = cursor.getLong(columnNames.indexOf("timestamp"));
		typedEntity.mid = cursor.getLong(columnNames.indexOf("mid"));
		typedEntity.date = cursor.getString(columnNames.indexOf("date"));
		typedEntity.attachData = cursor.getString(columnNames
				.indexOf("attachData"));
	}

	@Override
	public void fillContentValues(Model entity, ContentValues values) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(entity, values);
		}
		ChatMessage typedEntity = (ChatMessage) entity;
		// Null strings are written as an explicit SQL NULL, so an update clears the column instead
		// of leaving the old value in place, since ContentValues without a key leaves that column
		// untouched.
		if (typedEntity.time != null) {
			values.put("time", typedEntity.time.toString());
		} else {
			values.putNull("time");
		}
		values.put("showRestrictions", typedEntity.showRestrictions);
		values.put("lastSendingTryTime", typedEntity.lastSendingTryTime);
		values.put("muid", typedEntity.muid);
		if (typedEntity.message != null) {
			values.put("message", typedEntity.message.toString());
		} else {
			values.putNull("message");
		}
		values.put("sendInProgress", typedEntity.sendInProgress);
		values.put("sent", typedEntity.sent);
		values.put("adSupported", typedEntity.adSupported);
		values.put("type", typedEntity.type);
		values.put("isRead", typedEntity.isRead);
		if (typedEntity.otherUser != null) {
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(values, OtherUser.class,
						typedEntity.otherUser, "otherUser");
			} else {
				// Only the related row's id is written, not its fields.
				values.put("otherUser", typedEntity.otherUser.getId());
			}
		} else {
			values.putNull("otherUser");
		}

		values.put("timestamp", typedEntity.timestamp);
		values.put("mid", typedEntity.mid);
		if (typedEntity.date != null) {
			values.put("date", typedEntity.date.toString());
		} else {
			values.putNull("date");
		}
		if (typedEntity.attachData != null) {
			values.put("attachData", typedEntity.attachData.toString());
		} else {
			values.putNull("attachData");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bindStatement(Model entity, SQLiteStatement statement,
			Map<String, Integer> mappings) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(entity, statement, mappings);
		}
		ChatMessage typedEntity = (ChatMessage) entity;
		// Null strings are skipped rather than bound, so their parameter keeps whatever the
		// statement already holds.
		if (typedEntity.time != null) {
			statement.bindString(mappings.get("time"),
					typedEntity.time.toString());

		}

		// Each mappings.get result is unboxed to int, so mappings must hold an index for every
		// column bound here, or a NullPointerException is thrown. Booleans go in as 1 or 0 to
		// match how loadFromCursor reads them back.
		statement.bindLong(mappings.get("showRestrictions"),
				typedEntity.showRestrictions == true ? 1 : 0);
		statement.bindLong(mappings.get("lastSendingTryTime"),
				typedEntity.lastSendingTryTime);
		statement.bindLong(mappings.get("muid"), typedEntity.muid);
		if (typedEntity.message != null) {
			statement.bindString(mappings.get("message"),
					typedEntity.message.toString());

		}

		statement.bindLong(mappings.get("sendInProgress"),
				typedEntity.sendInProgress == true ? 1 : 0);
		statement.bindLong(mappings.get("sent"), typedEntity.sent == true ? 1
				: 0);
		statement.bindLong(mappings.get("adSupported"),
				typedEntity.adSupported == true ? 1 : 0);
		statement.bindLong(mappings.get("type"), typedEntity.type);
		statement.bindLong(mappings.get("isRead"), typedEntity.isRead);
		// A null otherUser leaves the column unbound here, whereas fillContentValues writes NULL
		// for it explicitly.
		if (typedEntity.otherUser != null) {
			if (ModelHelper.isSerializable(OtherUser.class)) {
				ModelHelper.setSerializable(statement, mappings,
						OtherUser.class, typedEntity.otherUser, "otherUser");
			} else {
				statement.bindLong(mappings.get("otherUser"),
						typedEntity.otherUser.getId());
			}
		}

		statement.bindLong(mappings.get("timestamp"), typedEntity.timestamp);
		statement.bindLong(mappings.get("mid"), typedEntity.mid);
		if (typedEntity.date != null) {
			statement.bindString(mappings.get("date"),
					typedEntity.date.toString());

		}

		if (typedEntity.attachData != null) {
			statement.bindString(mappings.get("attachData"),
					typedEntity.attachData.toString());

		}

	}

}
