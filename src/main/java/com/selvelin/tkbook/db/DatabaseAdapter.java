/*
 * Keeps one SQLite table of downloaded books behind a helper that creates the table the first time
 * the database is opened. getAllEbook reads every row into a map keyed by the id as text.
 * insertEbook adds a row and updateEbook rewrites one by id. Both build their values through
 * getValues, so all three columns are always written.
 */
package com.selvelin.tkbook.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The installed books: one row per book id with its folder and the published date it was
 * downloaded at.
 */
public class DatabaseAdapter {

	private static final String DATABASE_NAME = "tkapp.db";
	/**
	 * Raising this number runs onUpgrade, which does nothing, so the table would keep its current
	 * columns.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_EBOOK = "ebook";
	private static final String KEY_ID = "id";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_PUBLISHED_DATE = "published_date";

	private DatabaseHelper _helper;

	public DatabaseAdapter(Context context){
		_helper = new DatabaseHelper(context);
	}

	/**
	 * Maps each stored book id, as text, to its recorded published date.
	 */
	public Map<String, Object> getAllEbook(){
		Map<String, Object> result = new HashMap<String, Object>();
		// Only the id and published-date columns are read; the folder column is not part of the
		// result.
		Cursor cursor = _helper.getReadableDatabase().query(TABLE_EBOOK, new String[]{KEY_ID, KEY_PUBLISHED_DATE}, null, null, null, null, null);
		while(cursor.moveToNext()){
			// Ids become text keys, so 102 becomes "102", the same form the cells look them up by.
			result.put(String.valueOf(cursor.getInt(0)), cursor.getString(1));
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns false when no row has this id.
	 */
	public boolean updateEbook(int id, String folder, String publishedDate){
		// Every column is rewritten, including the id, which stays the same because the row is
		// selected by it.
		int rows = _helper.getWritableDatabase().update(TABLE_EBOOK, getValues(id, folder, publishedDate), KEY_ID + " = ?", new String[]{String.valueOf(id)});
		return rows > 0;
	}

	public long insertEbook(int id, String folder, String publishedDate){
		// The id is the primary key, so inserting an id that already has a row fails;
		// SQLiteDatabase.insert then returns -1 instead of throwing.
		return _helper.getWritableDatabase().insert(TABLE_EBOOK, null, getValues(id, folder, publishedDate));
	}

	private ContentValues getValues(int id, String folder, String publishedDate){
		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_FOLDER, folder);
		values.put(KEY_PUBLISHED_DATE, publishedDate);
		return values;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			// INTEGER PRIMARY KEY on id allows only one row per book.
			db.execSQL("CREATE TABLE " + TABLE_EBOOK + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_FOLDER + " TEXT, " + KEY_PUBLISHED_DATE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		}
	}
}
