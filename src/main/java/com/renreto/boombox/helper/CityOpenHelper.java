package com.renreto.boombox.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 城市数据库：每个城市的音乐数与NEW标记
 */
public class CityOpenHelper extends SQLiteOpenHelper {
	private String TAG = "CityOpenHelper";

	private static final String DBNAME = "city.db";

	private static final int VERSION = 1;

	public CityOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate");

		// cityid is unique, so inserting a city that is already stored fails instead of adding a
		// second row.
		String sql = "CREATE TABLE IF NOT EXISTS city (id integer primary key autoincrement, "
				+ "cityid varchar(100) unique, "
				+ "citytitle varchar(100), "
				+ "number INTEGER, "
				+ "new INTEGER)";
		db.execSQL(sql);
	}

	/**
	 * Raising VERSION runs only this empty method, so a schema change in onCreate does not reach
	 * an existing city table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
