/*
 * Copies a StickerSet's stored fields between the database and the object in three ways.
 * loadFromCursor reads a query row into the fields, fillContentValues builds a column-to-value
 * map, and bindStatement binds the same fields into a prepared statement by column index. Each
 * method first calls superModelFiller when one is set, so inherited columns are handled before
 * this class's own.
 */
package ru.zendavex.data.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StickerSet$$ActiveAndroidModelFiller extends ModelFiller {

	@Override
	public void loadFromCursor(Model model, Cursor cursor) {
		if (superModelFiller != null) {
			superModelFiller.loadFromCursor(model, cursor);
		}

		// Columns are found by name in this list, so the order of columns in the query does not
		// matter.
		final List<String> colNames = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));

		StickerSet other = (StickerSet) model;

		other.cost = cursor.getInt(colNames.indexOf("cost") );
		other.stickerSetId = cursor.getInt(colNames.indexOf("stickerSetId") );
		other.sortPosition = cursor.getInt(colNames.indexOf("sortPosition") );
		int stickerSetNameColIndex = colNames.indexOf("stickerSetName");
		other.stickerSetName = cursor.getString( stickerSetNameColIndex );
		// Booleans are stored as integers, and any nonzero value reads as true: 2 gives true and 0
		// gives false.
		other.isVisibleOnPanel = (cursor.getInt(colNames.indexOf("isVisibleOnPanel")) != 0);
		other.isOwned = (cursor.getInt(colNames.indexOf("isOwned")) != 0);
		other.isNew = (cursor.getInt(colNames.indexOf("isNew")) != 0);
	}

	@Override
	public void fillContentValues(Model model, ContentValues cv) {
		if (superModelFiller != null) {
			superModelFiller.fillContentValues(model, cv);
		}

		StickerSet other = (StickerSet) model;

		cv.put("cost", other.cost);
		cv.put("stickerSetId", other.stickerSetId);
		cv.put("sortPosition", other.sortPosition);
		// A null name goes into the map as an explicit SQL NULL rather than being left out.
		if ( other.stickerSetName != null ) {
			cv.put("stickerSetName", other.stickerSetName.toString() );
		}
		else {
			cv.putNull("stickerSetName");
		}
		cv.put("isVisibleOnPanel", other.isVisibleOnPanel);
		cv.put("isOwned", other.isOwned);
		cv.put("isNew", other.isNew);
	}

	@Override
	public void bindStatement(Model model, SQLiteStatement mSQLiteStatement, Map<String, Integer> colIndices) {
		if (superModelFiller != null) {
			superModelFiller.bindStatement(model, mSQLiteStatement, colIndices);
		}

		StickerSet other = (StickerSet) model;

		mSQLiteStatement.bindLong( colIndices.get("cost").intValue(), other.cost);
		mSQLiteStatement.bindLong( colIndices.get("stickerSetId").intValue(), other.stickerSetId);
		mSQLiteStatement.bindLong( colIndices.get("sortPosition").intValue(), other.sortPosition);
		// With a null name, no bind call is made for that column.
		if ( other.stickerSetName != null ) {
			mSQLiteStatement.bindString( colIndices.get("stickerSetName").intValue(), other.stickerSetName.toString() );
		}
		// Booleans are bound as 1 or 0, which loadFromCursor reads back through its nonzero test.
		mSQLiteStatement.bindLong( colIndices.get("isVisibleOnPanel").intValue(), other.isVisibleOnPanel ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("isOwned").intValue(), other.isOwned ? 1 : 0);
		mSQLiteStatement.bindLong( colIndices.get("isNew").intValue(), other.isNew ? 1 : 0);
	}

}
