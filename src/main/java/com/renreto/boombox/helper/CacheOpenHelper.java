/*
 * Creates the cache.db SQLite database with one cache table holding a music id, downloaded length,
 * file length and file path per row.
 */
package com.renreto.boombox.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 缓存数据库：每首缓存音乐的已下载长度、文件长度与存储路径
 */
public class CacheOpenHelper extends SQLiteOpenHelper {
	private String TAG = "CacheOpenHelper";

	private static final String DBNAME = "cache.db";

	private static final int VERSION = 1;

	public CacheOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate");

		String sql = "CREATE TABLE IF NOT EXISTS cache (id integer primary key autoincrement, "
				+ "musicid varchar(100), "
				+ "curlength INTEGER, "
				+ "filelength INTEGER, "
				+ "path varchar(200))";
		db.execSQL(sql);
	}

	/**
	 * VERSION is 1 and onUpgrade does nothing, so raising VERSION alone leaves the table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
