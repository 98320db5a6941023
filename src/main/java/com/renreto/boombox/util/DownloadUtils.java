/*
 * Wraps the download table from DownloadOpenHelper, which has one row per music keyed by musicid.
 * A row holds curlength, filelength, path, a serialized MessageMusic in mm, and the deleteFlag and
 * downloading flags. insertNewFile creates a row with curlength 0 and filelength -1.
 * DownloadThread then fills in filelength and path with updateFileInfo and advances curlength with
 * updateCurLength. Most methods open the database, run one statement inside a transaction and
 * close it, so no connection is kept between calls. setDownloadMusicList rebuilds the in-memory
 * list and the id-to-index map from every row.
 */
package com.renreto.boombox.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.helper.DownloadOpenHelper;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Map;
import java.util.Vector;

public class DownloadUtils {

	private String TAG = "DownloadUtils";

	/**
	 * DownloadThread appends the music's file name to this base to form the download URL.
	 */
	public static final String MUSIC_URL = "http://www.music-host.example/music/";

	private DownloadOpenHelper downloadOpenHelper;

	public DownloadUtils(Context context) {
		this.downloadOpenHelper = new DownloadOpenHelper(context);
	}

	/**
	 * 判断下载文件是否已经存在，如果已经存在则返回路径，否则返回null
	 * 
	 * @param musicId
	 * @return
	 */
	public String getMusicPath(String musicId) {
		// Returns the path only for a finished row, using the same one-byte-short rule as
		// DownloadThread: curlength 999 with filelength 1000 counts as done. Otherwise it returns
		// null, as it also does when no row matches.
		String musicPath = null;
		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery(
					"select curlength, filelength, path from download where musicid=?",
					new String[] { musicId });
			if (cursor.moveToNext()) {
				int curLength = cursor.getInt(0);
				int fileLength = cursor.getInt(1);
				if (curLength >= (fileLength - 1)) {// 已经下载完毕
					musicPath = cursor.getString(2);
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return musicPath;
	}

	/**
	 * delete entry by filename
	 * 
	 * @param fileName
	 */
	public void deleteMusic(String fileName) {
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Matches on filename, not musicid, so every row with that file name is removed.
			// deleteFile removes rows by id instead.
			db.execSQL("delete from download where filename=?",
					new Object[] { fileName });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 更新下载中的音乐的delete状态
	 * 
	 * @param musicFileName
	 * @param isDelete
	 */
	public void updataDelete(String musicFileName, boolean isDelete) {

		// deleteFlag is stored as 1 or 0. Rows flagged 1 are later removed together by
		// removeAllDeleteMusic.
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (isDelete) {
				db.execSQL(
						"update download set deleteFlag=? where filename=?",
						new Object[] { 1, musicFileName });
			} else {
				db.execSQL(
						"update download set deleteFlag=? where filename=?",
						new Object[] { 0, musicFileName });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 重置所有项目都变为非下载中
	 */
	public void clearAllDownloading() {
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// There is no where clause, so every row gets downloading set to 0.
			db.execSQL("update download set downloading=?",
					new Object[] { 0 });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 清除所有标记为主动删除的记录
	 */
	public void removeAllDeleteMusic() {
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from download where deleteFlag=?",
					new Object[] { 1 });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 删除缓存数据库
	 * 
	 * @param context
	 */
	public void deleteDownloadDB(Context context) {
		// Deletes the whole database file named download.db, not just rows of the download table.
		context.deleteDatabase("download.db");
	}

	/**
	 * 获取文件大小的方法
	 * 
	 * @param musicId
	 * @return
	 */
	public int getFileLength(String musicId) {
		// -1 when no row exists, and also when the row is not yet set up.
		int fileLength = -1;
		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery(
					"select filelength from download where musicid=?",
					new String[] { musicId });
			if (cursor.moveToNext()) {
				fileLength = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return fileLength;
	}

	/**
	 * 添加下载音乐的方法
	 * 
	 * @param mm
	 */
	public void insertNewFile(BBAPIMessageProtoc.MessageMusic mm) {
		// filelength -1 marks the row as not set up; DownloadThread.getFileInfo reads it from
		// DownloadMusic and then asks the server for the length. The whole MessageMusic is stored
		// as bytes so setDownloadMusicList can parse it back.
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"insert into download(musicid, curlength, filelength, mm) values(?,?,?,?)",
					new Object[] { mm.getId(), 0, -1, mm.toByteArray() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 获取一首音乐的当前文件长度
	 * 
	 * @param musicId
	 * @return
	 */
	public int getCurLength(String musicId) {
		// Returns -1 when no row matches. DownloadThread uses the value directly as its resume
		// offset.
		int curLength = -1;
		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery(
					"select curlength from download where musicid=?",
					new String[] { musicId });
			if (cursor.moveToNext()) {
				curLength = cursor.getInt(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return curLength;
	}

	/**
	 * 获取一首音乐的文件录制路径
	 * 
	 * @param musicId
	 * @return
	 */
	public String getFilePath(String musicId) {
		// Returns null when no row matches, or when updateFileInfo has not yet stored a path.
		String filePath = null;
		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery(
					"select path from download where musicid=?",
					new String[] { musicId });
			if (cursor.moveToNext()) {
				filePath = cursor.getString(0);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return filePath;
	}

	/**
	 * 更新一首音乐的当前缓冲大小
	 * 
	 * @param musicId
	 * @param curLength
	 */
	public void updateCurLength(String musicId, int curLength) {
		// DownloadThread calls this after every chunk, so each 5120-byte write costs a separate
		// open, transaction and close.
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"update download set curlength=? where musicid=?",
					new Object[] { curLength, musicId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 将一首音乐录制的文件信息更新进数据库
	 * 
	 * @param musicId
	 * @param fileLength
	 * @param filePath
	 */
	public void updateFileInfo(String musicId, int fileLength, String filePath) {
		// Stores the Content-Length value and the absolute path together. This turns a row from
		// not set up (-1) into one that DownloadThread can resume.
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
					"update download set filelength=?, path=? where musicid=?",
					new Object[] { fileLength, filePath, musicId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 添加下载中音乐实例到列表
	 */
	public void setDownloadMusicList(Vector<DownloadMusic> downloadMusics,
			Map<String, Integer> downloadMusicsIndex) {

		// 现将所有实例和索引库都清空
		downloadMusics.clear();
		downloadMusicsIndex.clear();

		// The vector position, the map value for the music's id and setIndex all get the same
		// number: the third row read gets index 2 in all three places. If an id repeats, the map
		// keeps only its last index.
		int curIndex = 0;

		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query("download", new String[] { "curlength",
					"filelength", "mm" }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				int curLength = cursor.getInt(0);
				int fileLength = cursor.getInt(1);
				BBAPIMessageProtoc.MessageMusic mm = null;
				try {
					mm = BBAPIMessageProtoc.MessageMusic.parseFrom(cursor.getBlob(2));
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				// 添加一首音乐实例
				DownloadMusic newDownloadMusic = new DownloadMusic(mm, curLength,
						fileLength);
				// 设置一首音乐实例所对应播放列表的引索
				newDownloadMusic.setIndex(curIndex);

				downloadMusics.add(newDownloadMusic);
				// 音乐信息加入索引中
				downloadMusicsIndex.put(mm.getId(), curIndex);
				curIndex++;
			}

			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();

	}

	/**
	 * 删除一条记录
	 * 
	 * @param musicId
	 */
	public void deleteFile(String musicId) {
		SQLiteDatabase db = downloadOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("delete from download where musicid=?",
					new Object[] { musicId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 获取未完成下载的音乐数量
	 */
	public int getInCompleteDownloadCount() {
		int inCompleteCount = 0;
		SQLiteDatabase db = downloadOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("download", null, null, null, null, null,
				null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			int curLengthCounmIndex = cursor.getColumnIndex("curlength");
			int fileLengthCounmIndex = cursor.getColumnIndex("filelength");
			while (cursor.moveToNext()) {
				int curLenght = cursor.getInt(curLengthCounmIndex);
				int filelength = cursor.getInt(fileLengthCounmIndex);
				// Counts any row whose curlength differs from filelength. A row one byte short
				// therefore counts as incomplete here, although getMusicPath treats it as
				// finished.
				if (curLenght != filelength) {
					inCompleteCount += 1;
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return inCompleteCount;
	}
}
