/*
 * Shows the search page: a list of tag groups kept in searchTags, restored from local storage and
 * refreshed from the server. onCreate first binds the views, then loads the saved groups and their
 * order through SearchUtils and fills sortsTags through TagUtils. On a later run it shows the
 * local list at once through message 0. With a network, SearchTagsRunnable asks the server for
 * groups using the last saved request time, or "0" on a first run. It merges the answer into the
 * lists on the main thread and then sends message 0. Submitting non-empty text opens
 * ResultActivity with that keyword. Tapping a group reorders it and opens TagActivity. The close
 * button switches between a cancel step that hides the keyboard and a back action.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.adapter.SearchListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.custom.ClearableEditText;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.SearchUtils;
import com.renreto.boombox.util.TagUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends Activity {

	/** 搜索页上方的搜索框 */
	private LinearLayout llytSearchBar;
	/** 搜索框 */
	private ClearableEditText cetSearch;
	/** 取消按钮 */
	private Button btnSearchClose;
	/** 标记搜索框是否处于获得焦点的状态 */
	private boolean cetSearchHasFocus;
	/** 热门推荐标签组展示ListView */
	private ListView lvSearch;
	/** 热门推荐标签组展示ListView的适配器 */
	private SearchListViewAdapter lvSearchAdapter;
	/** 进度条 */
	private ProgressBar pbSearch;
	/** 当前页面 */
	private SearchActivity activity = this;
	/** 当前类的TAG */
	private String TAG = "SearchActivity";
	/** 搜索页信息处理工具包 */
	private SearchUtils searchUtils = new SearchUtils(activity);
	/** 标签信息处理工具包 */
	private TagUtils tagUtils = new TagUtils(activity);
	/** PB类，存放从服务器获取到的信息列表 */
	private BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer mtsaipcc;
	/** 保存是否为首次打开程序 */
	private boolean isNew = false;
	/** 用户标签与排序信息 */
	private List<Map<String, Object>> searchTags = new ArrayList<Map<String, Object>>();
	/** 保存用户标签与排序信息的数据结构 */
	private Map<String, Integer> searchTagsTable = new HashMap<String, Integer>();
	/** 用于显示标签的子标签信息的标签簇 */
	private Map<String, Map<String, Map<String, Object>>> sortsTags= new HashMap<String, Map<String, Map<String, Object>>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before the lists are filled, because the adapter it creates holds
		// searchTags, and message 0 only notifies that adapter.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		// 初始化控件
		initView();

		/**
		 * 判断是否为首次打开程序，并在本地中有对应标签与排序数据
		 */
		boolean isFirst = searchUtils.setTagSortInfos(searchTags, searchTagsTable);
		// 存放有所有的Tag，用于标签的排序
		tagUtils.setTagInfosForSearchActivity(sortsTags,searchTagsTable);
		// On a first run nothing is shown yet; the progress bar stays until the worker's message 0
		// after the server answer.
		if (isFirst) { // 首次打开应用
			Log.i(TAG, "首次打开程序");
			isNew = true;
		}else{ // 非首次打开应用
			Log.i(TAG, "非首次打开程序");
			isNew = false;
			// The message is queued and handled only after onCreate returns, once the local data
			// is already in searchTags.
			handler.sendEmptyMessage(0);
		}
		/**
		 * 判断是否有网络，有网络则发送请求数据线程runnable
		 */
		if (NetWork.hasNetWorkConnection(this)) {
			// The worker reads isNew, which is already set above, to decide which request time to
			// send.
			new Thread(new SearchTagsRunnable()).start();
		}else {
			// On a first run without a network, nothing sends message 0, so the list is never
			// revealed.
			Toast.makeText(this, "没有网络，请连网后重试！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * <p>
	 * 初始化
	 * </p>
	 */
	private void initView() {
		/**
		 * 搜索页上方的搜索框
		 */
		llytSearchBar = (LinearLayout) findViewById(R.id.llyt_search_bar);
		/**
		 * 搜索框
		 */
		cetSearch = (ClearableEditText) findViewById(R.id.cet_search);
		/** 监听搜索框获得或者失去焦点事件 */
		cetSearch
				.setOnFocusChangeListener(new CETSearchOnFocusChangeListener());
		/** 检测搜索框中变更的事件 */
		cetSearch.addTextChangedListener(new CETSearchTextWatcher());
		/** 键盘控制监听 */
		cetSearch.setOnEditorActionListener(new CETSearchOnEditorActionListener());
		/**
		 * 取消按钮
		 */
		btnSearchClose = (Button) findViewById(R.id.btn_search_close);
		// This starting back action is replaced whenever the search box gains focus.
		btnSearchClose.setOnClickListener(new ClickBackListener(activity));
		/**
		 * 热门推荐标签组展示ListView
		 */
		lvSearch = (ListView) findViewById(R.id.lv_search);

		/**
		 * 热门推荐标签组展示ListView的适配器（数据适配）
		 */
		lvSearchAdapter = new SearchListViewAdapter(activity, searchTags);
		/**
		 * 将搜索列表ListView与适配器相关联
		 */
		lvSearch.setAdapter(lvSearchAdapter);
		/**
		 * 为搜索列表的每项设置单击事件
		 */
		lvSearch.setOnItemClickListener(new LVSearchOnItemClickListener());
		/**
		 * 配置进度条
		 */
		pbSearch = (ProgressBar) findViewById(R.id.pb_search);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("搜索页");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("搜索页");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 用于更新标签分组的新内容Handler
	 */
	public Handler handler = new Handler() {
		// Message 0 redraws the list from searchTags, which the worker's result has updated.
		// Message 1 only shows a network error toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				lvSearchAdapter.notifyDataSetChanged();
				pbSearch.setVisibility(View.GONE);
				lvSearch.setVisibility(View.VISIBLE);
				break;
			case 1:
				Toast.makeText(activity, "网络异常，无法获取搜索提示列表数据！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * <p>
	 * 获得当前时间的Millisecond
	 * </p>
	 * 
	 * @return 当前时间的Millisecond
	 */
	public String getCurrentUtcTime() {
		// The result is the current epoch milliseconds minus the zone and daylight offsets; in a
		// zone eight hours ahead with no daylight saving, 28,800,000 ms is subtracted.
		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(Calendar.DST_OFFSET);
		cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));

		return String.valueOf(cal.getTimeInMillis());
	}

	private class CETSearchOnFocusChangeListener implements
			View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The text watcher reads this flag, so the clear icon is only toggled while the box is
			// focused.
			cetSearchHasFocus = hasFocus;
			if (hasFocus) { // 获得焦点
				btnSearchClose.setText("取消");
				// The first tap on "取消" hides the keyboard, moves focus to the bar and rebinds the
				// button to the back action as "关闭". The else branch covers a tap when the label
				// is no longer "取消".
				btnSearchClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(cetSearch.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						if (btnSearchClose.getText().equals("取消")) {
							btnSearchClose.setText("关闭");
							llytSearchBar.requestFocus();
							btnSearchClose.setOnClickListener(new ClickBackListener(activity));
						} else {
							llytSearchBar.requestFocus();
							finish();
						}
					}
				});

				// The clear icon appears on focus only when there is already text to clear.
				cetSearch
						.setClearIconVisible(cetSearch.getText().length() > 0 ?
                                true :
                                false);

			} else { // 失去焦点
				// Focus loss always hides the icon, and the text watcher leaves it hidden until
				// focus returns.
				cetSearch.setClearIconVisible(false);
			}
		}

	}

	private class CETSearchTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (cetSearchHasFocus) {
				cetSearch.setClearIconVisible(s.length() > 0);
			}
		}
	}

	private class CETSearchOnEditorActionListener implements TextView.OnEditorActionListener{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returns true only when a search was launched, so any other action or empty text
			// reports the event as unhandled.
			boolean isHandled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				/*
				* 执行搜索操作
				*/
				String cetSearchContent = cetSearch.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces is still sent
				// as the keyword.
				if(!cetSearchContent.equals("")){
					/**
					 * 隐藏键盘
					 */
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(cetSearch.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// After a search the button goes straight to the back action, skipping the
					// cancel step.
					btnSearchClose.setText("关闭");
					btnSearchClose.setOnClickListener(new ClickBackListener(activity));
					Intent intent = new Intent(getApplicationContext(),
							ResultActivity.class);
					intent.putExtra("keyword", cetSearchContent);
					startActivity(intent);
                    // Moving focus to the bar fires the focus listener with false, which hides the
                    // clear icon.
                    llytSearchBar.requestFocus();
                    isHandled = true;
				}else{
					Toast.makeText(getApplicationContext(), "搜索输入框为空！", Toast.LENGTH_SHORT).show();
				}
			}
			return isHandled;
		}
	}

	private class LVSearchOnItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			// Reads the id and title before updateTagSort may reorder searchTags.
			String tagSortId = (String) searchTags.get(position).get("id");
			String title = (String) searchTags.get(position).get("title");
			// updateTagSort changes the order of searchTags and searchTagsTable for this group, so
			// the adapter is told to redraw.
			searchUtils.updateTagSort(searchTags, searchTagsTable, tagSortId);
			lvSearchAdapter.notifyDataSetChanged();
			/*
			 * 修改close按钮名称为“关闭”
			 */
			btnSearchClose.setText("关闭");
			/*
			 * 进入标签页面
			 */
			Intent intent = new Intent(activity, TagActivity.class);
			// TagActivity receives the group's title and its id under "title" and "tagsortid".
			intent.putExtra("title", title);
			intent.putExtra("tagsortid", tagSortId);
			startActivity(intent);
		}
	}

	/**
	 * <p>
	 * 向服务器请求更新标签分组信息的runnable
	 * </p>
	 */
	private class SearchTagsRunnable  implements Runnable {
		@Override
		public void run() {
			// 获取本地最后一次请求服务器的时间
			String utcTime = searchUtils.restoreLastRequestTime();

			BBAPIMessageProtoc.Pagination pag;
			/*
             * 如果utcTime不为0，并且不为首次运行，则获取到上次请求的时间，表示已经获取过标签分组信息，可以以参数传递时间请求
             * 如果utcTime不为0，但是为首次运行，则取最新排行标签分组信息
			 * 如果utcTime为0，则取最新排行标签分组信息
			 */
			if (utcTime.equals("0") || isNew) {
				// Item date "0" asks for the latest ranking in full. Otherwise, the saved time is
				// sent so the server can answer relative to the last request.
				pag = BBAPIMessageProtoc.Pagination.newBuilder().setItemDate("0")
						.build();
			} else {
				/*
				 * 以上次请求时间戳作为参数向服务器请求
				 */
				pag = BBAPIMessageProtoc.Pagination.newBuilder()
						.setItemDate(utcTime).build();
			}

			BBAPIMessageProtoc.MessageTagSortAndItemPromptCountGet mtsaipcg =
                    BBAPIMessageProtoc.MessageTagSortAndItemPromptCountGet.newBuilder()
					.setPagination(pag).build();
			// Blocking network call; null is treated as no answer from the server.
			mtsaipcc = new BBApi().getSearchPagePrompt(mtsaipcg);
			if (mtsaipcc != null) { // 服务器有返回信息
				// Saved only once the answer came, so a failed request leaves the next one asking
				// from the same time.
				searchUtils.saveLastRequestTime();
				// A final local copy pins this run's container for the main-thread runnable.
				final BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer container = mtsaipcc;
				// The lists that the adapter shows change on the main thread, before message 0.
				runOnUiThread(new Runnable() {
					public void run() {
						searchUtils.updataTagSortInfos(searchTags, searchTagsTable, sortsTags, container);
                // When the app-wide first-open flag is set, the new-tag info is cleared after the
                // merge.
                if(BoomBoxApp.isFristOpenAPP){
                    tagUtils.clearAllNewTagInfos();
                }
					}
				});
			}
			// Sent whether or not the server answered. Both this message and the runOnUiThread
			// post go to the main thread's queue, so the merge above runs before message 0 redraws
			// the list.
			handler.sendEmptyMessage(0);
		}
	}
}
