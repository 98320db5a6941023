/*
 * Opens download.db at version 2 with one table of download records, each holding the serialized
 * MessageMusic in the mm column. New installs create the table with a musicid column already in
 * it. Upgrades add that column and fill it by parsing each row's mm blob.
 */
package com.renreto.boombox.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.google.protobuf.InvalidProtocolBufferException;

public class DownloadOpenHelper extends SQLiteOpenHelper {
	private String TAG = "DownloadOpenHelper";

	private static final String DBNAME = "download.db";

	private static final int VERSION = 2;

	public DownloadOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate");

		String sql = "CREATE TABLE IF NOT EXISTS download (id integer primary key autoincrement, "
				+ "musicid varchar(100), "
				+ "filename varchar(100), "
				+ "downloading INTEGER, "
				+ "curlength INTEGER, "
				+ "filelength INTEGER, "
				+ "mm BLOB, "
				+ "path varchar(200), "
				+ "deleteFlag INTEGER)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade");

		// This runs on any upgrade and assumes the existing table has no musicid column yet; a
		// fresh install never reaches it because onCreate already adds the column.
		db.execSQL("alter table download add column musicid varchar(100)");
		
		fillData(db);
	}
	
	/**
	 * Rows are matched by path, so every row sharing a path gets the ID parsed last for that path;
	 * a blob that fails to parse is logged, and its row keeps a null musicid.
	 */
	public void fillData(SQLiteDatabase db) {
		Cursor cur = db.query("download", null, null, null, null, null, null);
		
		int mmCol = cur.getColumnIndex("mm");
		cur.getColumnIndex("filename");
		int pathCol = cur.getColumnIndex("path");
		
		while (cur.moveToNext()) {
			byte[] mmbyte = cur.getBlob(mmCol);
			
			try {
				BBAPIMessageProtoc.MessageMusic mm = BBAPIMessageProtoc.MessageMusic.parseFrom(mmbyte);
				String musicid = mm.getId();
				
				String path = cur.getString(pathCol);
				
				ContentValues cv = new ContentValues();
				cv.put("musicid", musicid);
				int line = db.update("download", cv, "path=?", new String[]{path});
				Log.d("debug", "update line ===> " + line);
				
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
	}

}
