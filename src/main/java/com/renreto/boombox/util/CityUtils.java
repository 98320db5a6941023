/*
 * Keeps a per-city song count in the SQLite table "city" (cityid, citytitle, number, new), opened
 * through CityOpenHelper, and merges server counts from a protobuf container into it. setCityInfos
 * fills a caller's list and an id-to-position index from the table, with an "all" entry first.
 * updateCityInfos later adds server counts to that same list, index and table. The two clear
 * methods reset the new flag for one city or for every city. upadataCityInfos merges a container
 * into the table without touching any list. The time of the last request is kept apart from the
 * table, in SharedPreferences.
 */
package com.renreto.boombox.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.helper.CityOpenHelper;
import com.renreto.boombox.proto.BBAPIMessageProtoc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityUtils {
	
	private String TAG = "CityUtils";
	
	private Context mContext;
	
	/**
	 * Public, static and not final. It is the value written to "new" by getContentValues, and for
	 * positive counts in upadataCityInfos. Because it is shared, a change affects every instance
	 * in the process.
	 */
	public static int NEW_MUISC = 1;
	
	public static int OLD_MUSIC = 0;
	
	private int allDataCount = 0;
	
	private CityOpenHelper cityOpenHelper;
	public CityUtils(Context context) {
		this.mContext = context;
		cityOpenHelper = new CityOpenHelper(context);
		
		/**
		 * 如果是新加入软件，不显示NEW
		 */
		if (BoomBoxApp.isFristOpenAPP) {
			// Once set to 0 it stays 0; nothing in this class sets it back to 1.
			NEW_MUISC = 0;
		}
	}
	
	/**
	 * 获取城市分类的所有音乐数
	 * 第一次get，为了显示NEW标签 
	 * @param cities
	 * @param citiesIndex
	 * @return
	 */
	public int setCityInfos(List<Map<String, Object>> cities, Map<String, Integer> citiesIndex) {
		// Clearing the inputs first keeps repeated calls from duplicating entries.
		cities.clear();
		citiesIndex.clear();
		int allCityNumber = 0;
		SQLiteDatabase db = cityOpenHelper.getReadableDatabase();
		db.beginTransaction();
		try{
			Cursor cursor = db.query("city", new String[] { "cityid", "citytitle", "number", "new" },
					null, null, null, null, null);
			int index = 0;
			Map<String, Object> allMap = new HashMap<String, Object>();
			// Position 0 holds the "all" entry, so city rows start at index 1. The first row read
			// maps its id to 1, the second to 2, and so on.
			allMap.put("title", "全部");
			// Counts the rows whose new flag is nonzero, so the "all" entry is flagged when any
			// city is.
			int isNew = getCityShowNewIcon();
			if (isNew >= 1) {
				allMap.put("new", 1);
			} else {
				allMap.put("new", 0);
			}
			cities.add(allMap);
			index++;
			Map<String, Object> map = null;
			while(cursor.moveToNext()){
				map = new HashMap<String, Object>();
				map.put("id", cursor.getString(0));
				map.put("title", cursor.getString(1));
				map.put("number", cursor.getInt(2));
				// The "all" entry and the return value both hold the sum. For example, rows with 3
				// and 5 songs give 8.
				allCityNumber += cursor.getInt(2);
				map.put("new", cursor.getInt(3));
				cities.add(map);
				citiesIndex.put(cursor.getString(0), index);
				index++;
			}
			allMap.put("number", allCityNumber);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		return allCityNumber;
	}
	
	/**
	 * Sums the number column over all rows; an empty table gives 0.
	 */
	public int getCityMessageMusicCount() {
		SQLiteDatabase db = cityOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("city", null, null, null, null, null, null);
		if (cursor.getCount() >= 0) {
			int musicCount = 0;
			while (cursor.moveToNext()) {
				musicCount += cursor.getInt(cursor.getColumnIndex("number"));
			}
			cursor.close();
			db.close();
			return musicCount;
		} 
		return 0;
	}
	
	/**
	 * Sums only the server items and does not read the database. getAllMusicCount(mcmcc) computes
	 * the same sum.
	 */
	public int getNewCityMusicCount(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc) {
		int musicCount = 0;
		int cityCount = mcmcc.getItemsCount();
		for(int i = 0; i < cityCount; i++) {
			musicCount += mcmcc.getItems(i).getNumber();
		}
		return musicCount;
	}
	
	/**
	 * @param mcmcc
	 * @param oldCount 数据库中的所有音乐数
	 * @return
	 */
	public int getAllMusicCount(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc, int oldCount) {
		int nNewCity = getNewCityMusicCount(mcmcc);
		// Database total plus server sum; for example, 120 stored and items of 10 and 5 give 135.
		return oldCount + nNewCity;
	}
	
	/**
	 * 重启前最后一次获取数据时间
	 * @return
	 */
	public String restoreLastRequestTime() {
		SharedPreferences spf = mContext.getSharedPreferences("CityDate", Context.MODE_PRIVATE);
		// Returns "0" when nothing has been saved. Saved values are milliseconds since the epoch,
		// stored as strings.
		String utctime = spf.getString("date", "0");
		return utctime;
	}
	
	/**
	 * 保存最后一次获取数据时间
	 */
	public void saveLastRequestTime() {
		SharedPreferences spf = mContext.getSharedPreferences("CityDate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		// commit() writes synchronously and returns only when the write is done.
		editor.putString("date", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}
	
	/**
	 * 获取新的城市信息，判断新音乐城市，使未点击的城市变成New标记
	 * 同时更新数据库。
	 * return 新增音乐数
	 */
	public int upadataCityInfos(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc) {
		int allNewCityMusicCount = 0;
		
		// A null container adds nothing.
		if (mcmcc == null) {
			return 0;
		}
		// The reversed copy means items are handled from last to first.
		mcmcc = reverseMcmcc(mcmcc);	//逆序获取信息
		
		int count = mcmcc.getItemsCount();
		
		SQLiteDatabase db = cityOpenHelper.getWritableDatabase();
		Cursor cursor = db.query("city", null, null, null, null, null, null);
		// An empty table takes every item as a new row flagged with NEW_MUISC, and every count is
		// added to the return value.
		if (cursor.getCount() <= 0) {	//数据库中无数据
			for(int i = 0; i < count; i++) {
				BBAPIMessageProtoc.MessageCityMusicCount mcmc = mcmcc.getItems(i);
				ContentValues values = getContentValues(mcmc);
				long l = db.insert("city", null, values);
				Log.d("debug", "insert line number = " + l);
				allNewCityMusicCount += mcmc.getNumber();
			}
		} else {	//数据库中有数据，去比较数据库中数据和服务器端数据
			int cityID_colIndex = cursor.getColumnIndex("cityid");
			int cityTitle_colindex = cursor.getColumnIndex("citytitle");
			int musicCount_colindex = cursor.getColumnIndex("number");
			int newStatue_colindex = cursor.getColumnIndex("new");
			
			while(cursor.moveToNext()) {
				String cityID_DB = cursor.getString(cityID_colIndex);
				String cityTitle_DB = cursor.getString(cityTitle_colindex);
				int musicCount_DB = cursor.getInt(musicCount_colindex);
				int newStatue_DB = cursor.getInt(newStatue_colindex);	//新音乐还是旧音乐标记
				// For each stored row, every server item but the matching one is tried as a new
				// row. Inserts that fail, e.g. on a duplicate id, return -1 and are not counted.
				for (int j = 0; j < count; j++) {
					BBAPIMessageProtoc.MessageCity mc = mcmcc.getItems(j).getCity();
					String cityID_PB = mc.getId();
					if (cityID_PB.equals(cityID_DB)) {
						int currentNewCountPB = mcmcc.getItems(j).getNumber();
						// A matching item adds its count to the stored one. For example, stored 10
						// plus server 3 stores 13 and adds 3 to the return value.
						if (currentNewCountPB != 0) {
							musicCount_DB += currentNewCountPB;
							allNewCityMusicCount += currentNewCountPB;
							int newTag;
							// A negative count lowers the stored number and writes OLD_MUSIC to
							// the flag.
							if (currentNewCountPB > 0) {	//有新音乐传来，都为新音乐
								newTag = NEW_MUISC;
							} else {
								newTag = OLD_MUSIC;
							}
							ContentValues cv = dataToContentValues(cityID_DB, cityTitle_DB, musicCount_DB, newTag);
							int l = db.update("city", cv, "cityid=?", new String[] {cityID_DB});
							Log.d("debug", "db.update line number = " + l);
						}
					} else {
						BBAPIMessageProtoc.MessageCityMusicCount mcmc = mcmcc.getItems(j);
						ContentValues values = getContentValues(mcmc);
						long l = db.insert("city", null, values);
						Log.d("debug", "insert line number = " + l);
						if (l != -1) {
							allNewCityMusicCount += mcmc.getNumber();
						}
					}
				}
			}
		}
		cursor.close();
		db.close();
		
		return allNewCityMusicCount;
	}
	
	/**
	 * Builds a full row for the update by id.
	 */
	public ContentValues dataToContentValues(String cityID, String cityTitle, int musicNumber, int newFlag) {
		ContentValues cv = new ContentValues();
		cv.put("cityid", cityID);
		cv.put("citytitle", cityTitle);
		cv.put("number", musicNumber);
		cv.put("new", newFlag);
		return cv;
	}
	
	public int getAllMusicCount(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc) {
		int musicCount = 0;
		int count = mcmcc.getItemsCount();
		for(int i = 0; i < count; i++) {
			int number = mcmcc.getItems(i).getNumber();
			musicCount += number;
		}
		return musicCount;
	}
	
	/**
	 * The new flag takes NEW_MUISC's value at the time of the call.
	 */
	public ContentValues getContentValues(BBAPIMessageProtoc.MessageCityMusicCount mcmc) {
		BBAPIMessageProtoc.MessageCity city = mcmc.getCity();
		ContentValues values = new ContentValues();
		values.put("cityid", city.getId());
		values.put("citytitle", city.getName());
		values.put("number", mcmc.getNumber());
		values.put("new", NEW_MUISC);
		return values;
	}
	
	/**
	 * 更新本地缓存城市信息数据
	 * 存数据库和本地list
	 * @param cities
	 * @param citiesIndex
	 * @param mcmcc
	 */
	public int updateCityInfos(List<Map<String, Object>> cities, Map<String, Integer> citiesIndex, BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc, int allCityNumber) {
		// Expects cities and citiesIndex as filled by setCityInfos, since the index holds
		// positions in that list. A known city is changed only when its count is positive: it gets
		// the count added and its flag set to 1. An unknown city is appended at cities.size() and
		// inserted with flag 1, and its count is added to the total whatever its sign. The number
		// in the "all" entry at position 0 is not changed here.
		int newCityNumber = allCityNumber;
		int mcmccCount = mcmcc.getItemsCount();
		
		BBAPIMessageProtoc.MessageCityMusicCountContainer newMcmcc = reverseMcmcc(mcmcc);	//逆序去获取新音乐
		
		SQLiteDatabase db = cityOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int i = 0;
			for (i=0; i<mcmccCount;i++) {
				BBAPIMessageProtoc.MessageCityMusicCount mcmc = newMcmcc.getItems(i);
				BBAPIMessageProtoc.MessageCity mc = mcmc.getCity();
				if (citiesIndex.containsKey(mc.getId())) {
					if (mcmc.getNumber() > 0) {
						Map<String, Object> dataMap = cities.get(citiesIndex.get(mc.getId()));	//从list中取出相应的城市
						// The cast relies on "number" holding an Integer, as setCityInfos and this
						// method put it.
						int old = (Integer)dataMap.get("number");	//原有的音乐数量
						int newValue = old + mcmc.getNumber();	//加上更新的音乐数量
						newCityNumber = newCityNumber + mcmc.getNumber();	//更新后的总的音乐数
						dataMap.put("number", newValue);	//list即本地也更新，方便下次逻辑判断
						dataMap.put("new", 1);
						db.execSQL("update city set number=?, new=? where cityid=?", 
							new Object[] {newValue, 1, mc.getId()});
					}
				} else {
					Map<String, Object> newDataMap = new HashMap<String, Object>();
					newDataMap.put("id", mc.getId());
					newDataMap.put("title", mc.getName());
					newDataMap.put("number", mcmc.getNumber());	//新增加的音乐数量
					newCityNumber = newCityNumber + mcmc.getNumber();	//更新后的总的音乐数
					newDataMap.put("new", 1);	//新数据置为new标签
					citiesIndex.put(mc.getId(), cities.size());	//更新索引
					cities.add(newDataMap);		//更新list
					db.execSQL("insert into city(cityid, citytitle, number, new) values(?,?,?,?)", new Object[] { mc.getId(), mc.getName(), mcmc.getNumber(), 1 });
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLiteConstraintException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
		return newCityNumber;
	}
	
	/**
	 * 清除该城市的音乐更新标签数据
	 * @param cityId
	 */
	public void clearCityInfo(String cityId) {
		SQLiteDatabase db = cityOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Only the table row changes; a list built by setCityInfos keeps its old flag.
			db.execSQL("update city set new=? where cityid=?", new Object[] {0, cityId});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	public void clearAllCityInfos() {
		SQLiteDatabase db = cityOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Log.i(TAG, "clearAllCityInfos");
			db.execSQL("update city set new=?", new Object[] {0});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 统计带NEW标记的城市数
	 * @return 0:全部City都点击了
	 * 1-n: 有新音乐的City，还未点击
	 */
	public int getCityShowNewIcon() {
		// For example, three rows with flags 1, 0 and 1 give 2. An empty table gives 0.
		Log.d("debug", "getCityShowNewIcon()");
		int count = 0;
		SQLiteDatabase db = cityOpenHelper.getReadableDatabase();
		Cursor cursor = db.query("city", null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				int isNew = cursor.getInt(cursor.getColumnIndex("new"));
				if (isNew != 0) {
					count++;
				}
			}
			cursor.close();
			return count;
		} else {
			return 0;
		}
	}
	
	private BBAPIMessageProtoc.MessageCityMusicCountContainer reverseMcmcc(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc) {
		// Builds a new container with the items in reverse order, e.g. A, B, C becomes C, B, A;
		// the input container is not changed.
		BBAPIMessageProtoc.MessageCityMusicCountContainer.Builder builder = BBAPIMessageProtoc.MessageCityMusicCountContainer.newBuilder();
		int count = mcmcc.getItemsCount();
		for(int i=count-1; i>=0; i--) {
			BBAPIMessageProtoc.MessageCityMusicCount mcmc = mcmcc.getItems(i);
			builder.addItems(mcmc);
		}
		BBAPIMessageProtoc.MessageCityMusicCountContainer newMcmcc = builder.build();
		return newMcmcc;
	}
}
