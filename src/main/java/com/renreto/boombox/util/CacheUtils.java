/*
 * Reads and writes the cache table that keeps, per musicid, the bytes downloaded so far, the total
 * size and the local path, so CacheThread can resume a track. Each method opens the database from
 * CacheOpenHelper, runs one statement inside a transaction and closes the database again.
 */
package com.renreto.boombox.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreto.boombox.helper.CacheOpenHelper;

/**
 * 操作数据库操作类
 */
public class CacheUtils {
	private String TAG = "CityUtils";
	private CacheOpenHelper cacheOpenHelper;
	
	public CacheUtils(Context context){
		cacheOpenHelper = new CacheOpenHelper(context);
	}
	
	/**
	 * Returns -1 when the track has no row.
	 */
	public int getCurLength(String musicId){
		int curLength = -1;
		SQLiteDatabase db = cacheOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try{
			Cursor cursor = db.rawQuery("select curlength from cache where musicid=?", new String[]{musicId});		
			// Only the first matching row is read.
			if(cursor.moveToNext()){
				curLength = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
		return curLength;
	}
	
	/**
	 * A missing row gives -1, which CacheThread takes as the cue to ask the server for the size.
	 */
	public int getFileLength(String musicId){
		int fileLength = -1;
		SQLiteDatabase db = cacheOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try{
			Cursor cursor = db.rawQuery("select filelength from cache where musicid=?", new String[]{musicId});		
			if(cursor.moveToNext()){
				fileLength = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
		return fileLength;
	}
	
	/**
	 * New rows start at curlength 0; CacheThread calls this only after a server reply that gave a
	 * size.
	 */
	public void inserNewMusic(String musicId, int fileLength, String musicPath){
		SQLiteDatabase db = cacheOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.execSQL("insert into cache(musicid, curlength, filelength, path) values(?,?,?,?)", new Object[]{musicId, 0, fileLength, musicPath});
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
	} 	
	
	/**
	 * Returns null when no row exists.
	 */
	public String getMusicPath(String musicId){
		String musicPath = null;
		SQLiteDatabase db = cacheOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try{
			Cursor cursor = db.rawQuery("select path from cache where musicid=?", new String[]{musicId});		
			if(cursor.moveToNext()){
				musicPath = cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
		return musicPath;
	}
	
	/*
	 * 更新音乐已下载好大小
	 */
	public void updateCurLength(String musicId, int curLength){
		// When no row matches musicId the update changes nothing and raises no error. CacheThread
		// calls this once per downloaded chunk, so each chunk opens and closes the database.
		SQLiteDatabase db = cacheOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.execSQL("update cache set curlength=? where musicid=?", new Object[]{curLength, musicId});
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		db.close();
	}
}
