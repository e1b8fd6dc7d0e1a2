/*
 * queryByVodId and UpdateVodId read and write status and localPath for one recording id, both
 * through the database that SQLiteOpenHelper opens on first use.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database: one row a recording, keyed by vodId. */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key on vodId lets UpdateVodId's CONFLICT_REPLACE overwrite an existing row
		// instead of adding a second one.
		db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 没有记录时返回 status 为 "" 的 LiveVod */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM livevod WHERE vodId = ?", new String[] { vodId });
		// Only the first row is read; the key allows at most one.
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Replace deletes the old row and inserts this one, so every column comes from vod.
		getWritableDatabase().insertWithOnConflict("livevod", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
