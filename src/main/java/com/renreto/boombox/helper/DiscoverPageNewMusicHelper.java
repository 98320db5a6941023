/*
 * Keeps, for each music ID, a flag saying whether its "new music" mark should be shown, stored as
 * the text "true" or "false" in a single table. mDB is set only in onOpen, so the database must be
 * opened through this helper before any insert, update or query. queryData returns one flag per
 * input music in the same order, and an ID not yet in the table counts as new.
 */
package com.renreto.boombox.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renreto.boombox.proto.BBAPIMessageProtoc;

import java.util.ArrayList;
import java.util.List;

public class DiscoverPageNewMusicHelper extends SQLiteOpenHelper {
	private SQLiteDatabase mDB;
	public static final int version = 1;
	private String tableNmae = "musicDataTabale";
	private boolean visibility = true;
	private boolean gone = false;

	public DiscoverPageNewMusicHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// musicID is the primary key, so a table holds at most one row per ID, and inserting an ID
		// that already exists fails instead of adding a second row.
		String musicDataTabale = "create table musicDataTabale(musicID varchar(100) PRIMARY KEY,isNewMusic varchar(10))";
		db.execSQL(musicDataTabale);

	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		mDB = db;

		super.onOpen(db);
	}

	/**
	 * 插入数据
	 * 
	 * @param mm
	 *            音乐对象
	 * @param isNewMusic
	 *            是否显示新音乐标示
	 */
	public void insertData(BBAPIMessageProtoc.MessageMusic mm, boolean isNewMusic) {
		ContentValues values = getContentValues(mm, isNewMusic);
		// insert returns the new row id, or -1 when it fails, such as for a duplicate musicID; the
		// value is only logged.
		int lineNumber = (int) mDB.insert(tableNmae, null, values);
		Log.d("debug", lineNumber + "");
	}

	/**
	 * 批量插入数据
	 * 
	 * @param musicList
	 *            音乐对象列表
	 * @param showIconList
	 *            是否显示新音乐标示列表
	 */
	public void insertDataforList(List<BBAPIMessageProtoc.MessageMusic> musicList,
			List<Boolean> showIconList) {
		int insertCount = musicList.size();
		for (int i = 0; i < insertCount; i++) {
			// showIconList is indexed by the same position, so it must be at least as long as
			// musicList.
			insertData(musicList.get(i), showIconList.get(i));
		}
	}

	/**
	 * 组装ContentValues
	 * 
	 * @param mm
	 *            音乐对象
	 * @param isNewMusic
	 *            是否显示新音乐标示
	 */
	public ContentValues getContentValues(BBAPIMessageProtoc.MessageMusic mm, boolean isNewMusic) {
		ContentValues values = new ContentValues();
		values.put("musicID", mm.getId());
		// The flag is stored as "true" or "false" text; queryData turns it back with parseBoolean,
		// which reads any other text as false.
		values.put("isNewMusic", Boolean.toString(isNewMusic));
		return values;
	}

	/**
	 * 更新数据
	 * 
	 * @param mm
	 * @param isNewMusic
	 */
	public void upData(BBAPIMessageProtoc.MessageMusic mm, boolean isNewMusic) {
		ContentValues values = getContentValues(mm, isNewMusic);
		// The ID is read back from the values just built, so the WHERE clause matches the row for
		// the same music.
		String musicID = (String) values.get("musicID");
		mDB.update(tableNmae, values, "musicID=?", new String[] { musicID });
	}

	/**
	 * 删除数据
	 */
	public void delData() {

	}

	/**
	 * 查询数据
	 * 
	 * @param musicList
	 *            音乐对象列表
	 * @return 是否是新歌曲Boolean列表
	 */
	public List<Boolean> queryData(List<BBAPIMessageProtoc.MessageMusic> musicList) {
		List<Boolean> list = new ArrayList<Boolean>();
		int musicCount = musicList.size();
		for (int i = 0; i < musicCount; i++) {
			String musicID = musicList.get(i).getId();
			Cursor cursor = mDB.query(tableNmae, null, "musicID=?",new String[] { musicID }, null, null, null);
			// Because the key is unique the loop adds exactly one flag; an unknown ID adds true,
			// so unseen music shows the mark.
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					int newMusicColumn = cursor.getColumnIndex("isNewMusic");
					String newMusic = cursor.getString(newMusicColumn);
					boolean isNewMusic = Boolean.parseBoolean(newMusic);
					list.add(isNewMusic);
				}
			}else {
				list.add(true);
			}
			cursor.close();
		}
		return list;
	}
	
	public void closeDB(){
		mDB.close();
	}
}
