package com.renreto.boombox.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 标签信息处理工具：读取各标签组的标签，清除标签的NEW标记。
 * The tags are written by SearchUtils when the server's tag groups arrive.
 */
public class TagUtils {

	private String TAG = "TagUtils";

	private TagOpenHelper tagOpenHelper;

	public TagUtils(Context context) {
		tagOpenHelper = new TagOpenHelper(context);
	}

	/**
	 * 读取已保存标签组的所有标签
	 * @param sortsTags 标签组id → (标签id → "title", "number", "new")，先清空再填入
	 * @param searchTagsTable 已保存的标签组id → 在列表中的位置
	 */
	public synchronized void setTagInfosForSearchActivity(Map<String, Map<String, Map<String, Object>>> sortsTags,
			Map<String, Integer> searchTagsTable) {
		sortsTags.clear();
		SQLiteDatabase db = tagOpenHelper.getReadableDatabase();
		// Only groups already in searchTagsTable are read; tags of other groups are left out of
		// sortsTags.
		for (String tagSortId : searchTagsTable.keySet()) {
			Map<String, Map<String, Object>> tags = new HashMap<String, Map<String, Object>>();
			readTags(db, tagSortId, tags);
			sortsTags.put(tagSortId, tags);
		}
		db.close();
	}

	/**
	 * 读取一个标签组的标签
	 * @param dbTags 标签id → "title"(String), "number"(Integer), "new"(Integer, 0:无NEW标记)，先清空再填入
	 * @param tagSortId 标签组id
	 */
	public synchronized void setTagInfosForTagActivity(Map<String, Map<String, Object>> dbTags, String tagSortId) {
		dbTags.clear();
		SQLiteDatabase db = tagOpenHelper.getReadableDatabase();
		readTags(db, tagSortId, dbTags);
		db.close();
	}

	/**
	 * Adds to tags without clearing it; both callers pass an empty map.
	 */
	private void readTags(SQLiteDatabase db, String tagSortId, Map<String, Map<String, Object>> tags) {
		Cursor cursor = db.rawQuery("select tagid, title, number, new from tag where tagsortid=?",
				new String[] { tagSortId });
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", cursor.getString(1));
			map.put("number", cursor.getInt(2));
			map.put("new", cursor.getInt(3));
			// Keyed by tagid; the unique(tagsortid, tagid) key means there is no duplicate within
			// one group.
			tags.put(cursor.getString(0), map);
		}
		cursor.close();
	}

	/**
	 * 清除该标签的NEW标记（所有标签组中的同一标签）
	 * @param tagId
	 */
	public synchronized void clearNewTagInfo(String tagId) {
		SQLiteDatabase db = tagOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update tag set new=? where tagid=?", new Object[] { 0, tagId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 清除所有标签的NEW标记
	 */
	public synchronized void clearAllNewTagInfos() {
		SQLiteDatabase db = tagOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Log.i(TAG, "clearAllNewTagInfos");
			// Touches only the tag table; a group's NEW flag is cleared by
			// SearchUtils.updateTagSort.
			db.execSQL("update tag set new=?", new Object[] { 0 });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 标签数据库：标签组表tagsort（SearchUtils）与标签表tag
	 */
	static class TagOpenHelper extends SQLiteOpenHelper {

		/**
		 * TagUtils and SearchUtils each create their own helper on this one file name.
		 */
		private static final String DBNAME = "tag.db";

		private static final int VERSION = 1;

		TagOpenHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// clicks orders the groups on the search page; id keeps the order in which groups
			// first arrived among equal clicks.
			db.execSQL("CREATE TABLE IF NOT EXISTS tagsort (id integer primary key autoincrement, "
					+ "tagsortid varchar(100) unique, "
					+ "title varchar(100), "
					+ "number INTEGER, "
					+ "new INTEGER, "
					+ "clicks INTEGER)");
			// A tag can belong to several groups, so a row is unique per group and tag.
			db.execSQL("CREATE TABLE IF NOT EXISTS tag (id integer primary key autoincrement, "
					+ "tagid varchar(100), "
					+ "tagsortid varchar(100), "
					+ "title varchar(100), "
					+ "number INTEGER, "
					+ "new INTEGER, "
					+ "unique(tagsortid, tagid))");
		}

		/**
		 * Raising VERSION runs only this empty method, so schema changes in onCreate do not reach
		 * an existing tag.db.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
