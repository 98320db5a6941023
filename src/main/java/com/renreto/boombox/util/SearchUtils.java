/*
 * Keeps the search page's tag groups in tag.db, in the tagsort and tag tables created by
 * TagUtils.TagOpenHelper, and mirrors them into lists the caller owns. setTagSortInfos reloads
 * searchTags and searchTagsTable from the database, updataTagSortInfos merges a server response
 * into the database and the lists, and updateTagSort records a click and then reloads. Every
 * public method that touches the database is synchronized on this instance and opens and closes
 * its own connection. searchTagsTable must keep pointing at searchTags indices, which holds
 * because both are rebuilt together or appended to together. The last request time is kept apart
 * in the SearchDate preferences.
 */
package com.renreto.boombox.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renreto.boombox.proto.BBAPIMessageProtoc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索页信息处理工具：标签组的数量、NEW标记与用户排序。
 * Each entry of searchTags holds "id" (String), "title" (String) and "count" (Integer, -1 for a
 * NEW group); searchTagsTable maps a group id to its index in searchTags.
 */
public class SearchUtils {

	private String TAG = "SearchUtils";

	/** 标签组首次出现时的"count"值，显示为NEW */
	private static final int NEW_TAG_SORT = -1;

	/**
	 * Used only to reach the SearchDate preferences.
	 */
	private Context mContext;

	private TagUtils.TagOpenHelper tagOpenHelper;

	public SearchUtils(Context context) {
		mContext = context;
		tagOpenHelper = new TagUtils.TagOpenHelper(context);
	}

	/**
	 * 从数据库读取标签组，按用户点击次数排序（次数相同时按首次获取的先后）
	 * @param searchTags 先清空再填入
	 * @param searchTagsTable 先清空再填入
	 * @return true: 本地没有标签组数据，即首次打开
	 */
	public synchronized boolean setTagSortInfos(List<Map<String, Object>> searchTags, Map<String, Integer> searchTagsTable) {
		// Both are emptied first, so indices start at 0 and match the new order.
		searchTags.clear();
		searchTagsTable.clear();
		SQLiteDatabase db = tagOpenHelper.getReadableDatabase();
		// Clicks 3, 0, 3 on rows with ids 1, 2, 3 give the order 1, 3, 2.
		Cursor cursor = db.rawQuery("select tagsortid, title, number, new from tagsort order by clicks desc, id asc", null);
		int index = 0;
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getString(0));
			map.put("title", cursor.getString(1));
			// A set new flag shows -1 whatever the stored number is.
			map.put("count", cursor.getInt(3) != 0 ? NEW_TAG_SORT : cursor.getInt(2));
			searchTags.add(map);
			searchTagsTable.put(cursor.getString(0), index);
			index++;
		}
		cursor.close();
		db.close();
		// True only when the tagsort table has no rows.
		return searchTags.isEmpty();
	}

	/**
	 * 记录一次点击：该标签组点击数加一并清除NEW标记，列表按新的顺序重新读取
	 * @param tagSortId 被点击的标签组id
	 */
	public synchronized void updateTagSort(List<Map<String, Object>> searchTags, Map<String, Integer> searchTagsTable, String tagSortId) {
		SQLiteDatabase db = tagOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// One statement both counts the click and clears the NEW flag.
			db.execSQL("update tagsort set clicks=clicks+1, new=? where tagsortid=?", new Object[] { 0, tagSortId });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		// The clicked group moves ahead of every group with fewer clicks.
		setTagSortInfos(searchTags, searchTagsTable);
	}

	/**
	 * 重启前最后一次获取数据时间
	 * @return UTC毫秒数，从未获取过时为"0"
	 */
	public String restoreLastRequestTime() {
		SharedPreferences spf = mContext.getSharedPreferences("SearchDate", Context.MODE_PRIVATE);
		String utctime = spf.getString("date", "0");
		return utctime;
	}

	/**
	 * 保存最后一次获取数据时间
	 */
	public void saveLastRequestTime() {
		SharedPreferences spf = mContext.getSharedPreferences("SearchDate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putString("date", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	/**
	 * 合并服务器返回的标签组与标签：已有的加上新增数量，新的加入列表与数据库。
	 * Groups and tags first seen are marked NEW, except in the very first fill, when nothing was
	 * stored yet. New groups go to the end of searchTags.
	 * @param sortsTags 标签组id → (标签id → "title", "number", "new")
	 * @param mtsaipcc 服务器返回的标签组
	 */
	public synchronized void updataTagSortInfos(List<Map<String, Object>> searchTags, Map<String, Integer> searchTagsTable,
			Map<String, Map<String, Map<String, Object>>> sortsTags,
			BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer mtsaipcc) {
		// 0 on the first fill, when no groups are known, so nothing is flagged NEW then.
		// searchTagsTable decides which groups count as known, so it should match the database, as
		// setTagSortInfos leaves it.
		int newFlag = searchTagsTable.isEmpty() ? 0 : 1;
		SQLiteDatabase db = tagOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// The whole merge runs in one transaction, committed only if the loop finishes.
		try {
			for (BBAPIMessageProtoc.MessageTagSortAndItemPromptCount mtsaipc : mtsaipcc.getItemsList()) {
				String tagSortId = mtsaipc.getId();
				if (searchTagsTable.containsKey(tagSortId)) {
					// The server number is added as an increase; a zero or negative value changes
					// nothing.
					if (mtsaipc.getNumber() > 0) {
						// A stored 12 plus a server 3 gives 15.
						int number = getTagNumber(db, tagSortId) + mtsaipc.getNumber();
						db.execSQL("update tagsort set number=? where tagsortid=?", new Object[] { number, tagSortId });
						Map<String, Object> dataMap = searchTags.get(searchTagsTable.get(tagSortId));
						// A NEW group keeps -1 on screen, while its database number is still
						// updated.
						if ((Integer) dataMap.get("count") != NEW_TAG_SORT) {
							dataMap.put("count", number);
						}
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("tagsortid", tagSortId);
					cv.put("title", mtsaipc.getName());
					cv.put("number", mtsaipc.getNumber());
					cv.put("new", newFlag);
					cv.put("clicks", 0);
					db.insert("tagsort", null, cv);
					Map<String, Object> newDataMap = new HashMap<String, Object>();
					newDataMap.put("id", tagSortId);
					newDataMap.put("title", mtsaipc.getName());
					newDataMap.put("count", newFlag != 0 ? NEW_TAG_SORT : mtsaipc.getNumber());
					// The index is taken before the add, so it is the new entry's position.
					searchTagsTable.put(tagSortId, searchTags.size());
					searchTags.add(newDataMap);
				}

				// Creates the tag map for a group that has none yet, including a group added just
				// above.
				Map<String, Map<String, Object>> tags = sortsTags.get(tagSortId);
				if (tags == null) {
					tags = new HashMap<String, Map<String, Object>>();
					sortsTags.put(tagSortId, tags);
				}
				for (BBAPIMessageProtoc.MessageTagItemPromptCount mtipc : mtsaipc.getItemsList()) {
					BBAPIMessageProtoc.MessageTagItem mti = mtipc.getTagItem();
					// Whether a tag is known is decided by sortsTags, not by the tag table.
					Map<String, Object> tag = tags.get(mti.getId());
					if (tag != null) {
						if (mtipc.getNumber() > 0) {
							// Tag counts grow the same way as group counts: stored plus server
							// number.
							int number = (Integer) tag.get("number") + mtipc.getNumber();
							tag.put("number", number);
							db.execSQL("update tag set number=? where tagsortid=? and tagid=?",
									new Object[] { number, tagSortId, mti.getId() });
						}
					} else {
						ContentValues cv = new ContentValues();
						cv.put("tagid", mti.getId());
						cv.put("tagsortid", tagSortId);
						cv.put("title", mti.getName());
						cv.put("number", mtipc.getNumber());
						cv.put("new", newFlag);
						db.insert("tag", null, cv);
						tag = new HashMap<String, Object>();
						tag.put("title", mti.getName());
						tag.put("number", mtipc.getNumber());
						tag.put("new", newFlag);
						tags.put(mti.getId(), tag);
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 获取标签组的音乐数
	 * @return 数据库中没有该标签组时为0
	 */
	public synchronized int getTagNumber(String tagSortId) {
		// Opens and closes its own connection; the private overload reuses an open one.
		SQLiteDatabase db = tagOpenHelper.getReadableDatabase();
		int number = getTagNumber(db, tagSortId);
		db.close();
		return number;
	}

	/**
	 * Called inside updataTagSortInfos' transaction, so it must use that db and not open another.
	 */
	private int getTagNumber(SQLiteDatabase db, String tagSortId) {
		int number = 0;
		Cursor cursor = db.rawQuery("select number from tagsort where tagsortid=?", new String[] { tagSortId });
		// tagsortid is unique, so there is at most one row to read.
		if (cursor.moveToNext()) {
			number = cursor.getInt(0);
		}
		cursor.close();
		return number;
	}
}
