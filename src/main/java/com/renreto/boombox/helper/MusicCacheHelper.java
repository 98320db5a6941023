/*
 * Stores a cache record per song with its path, length, playback position and state, and looks
 * records up by song name. mDB is set only in onOpen, so the database must be opened through this
 * helper before query, insert or upDate. query returns the fields of the first row whose name
 * matches, or null when there is none.
 */
package com.renreto.boombox.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

public class MusicCacheHelper extends SQLiteOpenHelper {

	private Context mContext;
	private Cursor cursor;
	private final String tableName = "musicCacheData";
	private SQLiteDatabase mDB;

	public MusicCacheHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String musicCacheData = "create table musicCacheData("
				+ "id INTEGER PRIMARY KEY," + "musicName varchar(200),"
				+ "musicPath vharchar(200)," + "musicLenght INTEGER,"
				+ "position INTEGER," + "state vharchar(10)" + ")";
		db.execSQL(musicCacheData);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		Log.d("debug", "SQLiteDatabase onOpen()");
		//本地数据库
		mDB = db;
		super.onOpen(db);
	}

	
	/**
	 * 查询数据
	 * 
	 * @param musicName
	 * @return HashMap<String, Object> 对象
	 */
	public HashMap<String, Object> query(String musicName){
		HashMap<String, Object> musicMap =null;
		// The name is bound as a parameter, so quotes in song names cannot break the SQL.
		Cursor cursor = mDB.rawQuery("select * from musicCacheData where musicName=?",new String[] { musicName });
		if (cursor != null && cursor.getCount()!=0) {
			int MusicNameColumn = cursor.getColumnIndex("musicName");
			String tempMusicName="";
			while (cursor.moveToNext()) {
				tempMusicName = cursor.getString(MusicNameColumn);
				// The loop stops at the first exact match, so when rows share a name only the
				// first one's values are returned.
				if (musicName.equals(tempMusicName)) {
					//如果数据库存在，就获取数据
					musicMap = new HashMap<String, Object>();
					musicMap.put("musicPath", cursor.getString(cursor.getColumnIndex("musicPath")));
					musicMap.put("position", cursor.getInt(cursor.getColumnIndex("position")));
					musicMap.put("musicName", cursor.getString(cursor.getColumnIndex("musicName")));
					musicMap.put("musicLenght", cursor.getInt(cursor.getColumnIndex("musicLenght")));
					musicMap.put("state", cursor.getInt(cursor.getColumnIndex("state")));
					break;
				}
			}
		}
		cursor.close();
		return musicMap;
	}
	/**
	 * 插入数据
	 * @param mContentValues
	 */
	public void insert(ContentValues mContentValues){
		// Nothing keeps musicName unique, so inserting an existing name adds a second row that
		// query will not return while the first row exists.
		mDB.insert( "musicCacheData",null, mContentValues);
		Log.e("error", "mDB -----> insert ");
	}
	/**
	 * 更新数据
	 * @param mContentValues
	 */
	public void upDate(ContentValues mContentValues,String musicName){
		// Every row with this name gets the new values, and a name with no row updates nothing and
		// adds no row.
		mDB.update("musicCacheData", mContentValues, "musicName=?", new String[]{musicName});
		Log.e("error", "mDB -----> upDate ");
	}
	public void dbClose(){
		// The null check lets this be called even if the database was never opened.
		if (mDB!=null) {
			mDB.close();
		}
	}
	
}
