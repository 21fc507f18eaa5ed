/*
 * Opens or creates the database once per instance and exposes it to subclasses through the
 * protected database field until close is called.
 */
package cn.syvevik.touchshow.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database; tb_zip keeps each 3D zip URL with its last play time.
 */
public class BaseDao {

	private static final String DB_NAME = "touchshow.db";

	private static final int DB_VERSION = 1;

	private SQLiteOpenHelper helper;

	protected SQLiteDatabase database;

	public BaseDao(Context context) {
		// The application context keeps the helper from holding on to an activity.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table if not exists tb_zip (zip_url text, zip_last_time text)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		// Opening here runs onCreate on first use, so tb_zip exists before any subclass query.
		database = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}
}
