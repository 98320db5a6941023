package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.custom.ClearableEditText;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagSortAndItemPromptCount;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer;
import com.renreto.boombox.util.SearchUtils;
import com.renreto.boombox.util.TagUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SearchActivityTest extends AppTestBase {

	/** The search page once the server's three tag groups are listed. */
	static SearchActivity loadedSearchPage() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_search);
		// Loaded once the list shows and holds the server's three groups.
		idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
		return activity;
	}

	/** Taps a group's row; returns the intent it started. */
	static Intent tapGroup(SearchActivity activity, int position) {
		((ListView) activity.findViewById(R.id.lv_search)).performItemClick(null, position, position);
		// Takes the started intent; null if none.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Merges a later server answer, as the search page does, with the groups and tags stored. */
	static void mergeLaterAnswer(Context context, MessageTagSortAndItemPromptCount group) {
		SearchUtils utils = new SearchUtils(context);
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		Map<String, Integer> table = new HashMap<String, Integer>();
		Map<String, Map<String, Map<String, Object>>> tags = new HashMap<String, Map<String, Map<String, Object>>>();
		// Groups and the table are first filled from what is stored, as the page does.
		utils.setTagSortInfos(groups, table);
		new TagUtils(context).setTagInfosForSearchActivity(tags, table);
		// The answer carries just this one group.
		utils.updataTagSortInfos(groups, table, tags, MessageTagSortAndItemPromptCountContainer.newBuilder().addItems(group).build());
	}

	/** Opens the search page; shown[0] counts each time its list is shown anew. */
	static <T extends Activity> T openCountingShows(Class<T> type, int listId, int[] shown) {
		// The observer is registered after create but before start, so every change from start on
		// is counted.
		ActivityController<T> controller = Robolectric.buildActivity(type).create();
		((ListView) controller.get().findViewById(listId)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				shown[0]++;
			}
		});
		return controller.start().resume().visible().get();
	}

	/** Each row of the list, as the function reads it from the row's view. */
	static List<String> rows(ListView list, Function<View, String> read) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convert view makes a fresh row each time.
			rows.add(read.apply(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row's section header and ":", when it shows one. */
	static String header(View row) {
		// For example "地点:"; an empty string when the header is hidden.
		return row.findViewById(R.id.tv_list_title).getVisibility() == View.VISIBLE ? text(row, R.id.tv_list_title) + ":" : "";
	}

	/** Each row as "title count"; a NEW badge has no count. */
	static List<String> rows(SearchActivity activity) {
		// A NEW badge leaves the count empty, so the row ends in a space, as "节日 ".
		return rows(activity.findViewById(R.id.lv_search), row -> text(row, R.id.tv_search_tag_title) + " " + text(row, R.id.tv_search_tag_count));
	}

	@Test
	public void tagGroupsWithCountsAndTapOpensThatGroupsTagPage() {
		SearchActivity activity = loadedSearchPage();
		// In the server's order before any tap.
		assertEquals(Arrays.asList("心情 10", "风格 9", "场景 11"), rows(activity));

		Intent open = tapGroup(activity, 2);
		assertEquals(TagActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("场景", open.getStringExtra("title"));
		assertEquals("g3", open.getStringExtra("tagsortid"));
		// The tapped group moves to the top.
		assertEquals(Arrays.asList("场景 11", "心情 10", "风格 9"), rows(activity));
	}

	@Test
	public void groupOrderAndNewGroupShownAtOnceAfterRestart() {
		Context app = RuntimeEnvironment.getApplication();
		// Taps 风格, which the stored order below then lists first.
		tapGroup(loadedSearchPage(), 1);
		mergeLaterAnswer(app, MessageTagSortAndItemPromptCount.newBuilder().setId("g4").setName("节日").setNumber(2).build());

		// The welcome page clears the first-run flag; then the next launch of the app.
		app.getSharedPreferences("first", 0).edit().putBoolean("isFirst", false).commit();
		((BoomBoxApp) app).getFristOpenAPP();
		int[] shown = { 0 };
		SearchActivity activity = openCountingShows(SearchActivity.class, R.id.lv_search, shown);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lv_search).getVisibility());
		// The merged group g4 has no count, so it shows as new.
		List<String> stored = Arrays.asList("风格 9", "心情 10", "场景 11", "节日 ");
		assertEquals(stored, rows(activity));
		// Then the server's changes since the last request: none.
		idleUntil(() -> shown[0] >= 2);
		assertEquals(stored, rows(activity));
	}

	@Test
	public void countsMissedByAFailedRequestComeWithTheNext() {
		SearchActivity activity = loadedSearchPage();
		// Last asked when 弄堂, the newest track but one, came out; then a request fails.
		activity.getSharedPreferences("SearchDate", 0).edit().putString("date", String.valueOf(1420070400000L + 14 * 3600000L)).commit();
		// Fails the request from its first byte.
		server.loseNetworkAfter(0);
		// Shown once from the table, and once more when the request has ended.
		int[] shown = { 0 };
		openCountingShows(SearchActivity.class, R.id.lv_search, shown);
		idleUntil(() -> shown[0] >= 2);
		server.reconnect();
		// Since then 木棉 came out, tagged 旅行 and 快乐.
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Two groups each gain one: 心情 10 to 11, 场景 11 to 12.
		idleUntil(() -> rows(again).equals(Arrays.asList("心情 11", "风格 9", "场景 12")));
	}

	@Test
	public void theListMayBeLaidOutWhileTheServersGroupsAreMerged() {
		loadedSearchPage();
		// Repeated because the layout and the merge may or may not overlap in a given run.
		for (int i = 0; i < 6; i++) {
			// A group missing from the table comes back from the server as a new row.
			RuntimeEnvironment.getApplication().openOrCreateDatabase("tag.db", 0, null).delete("tagsort", "tagsortid=?", new String[] { "g3" });
			SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
			ListView list = activity.findViewById(R.id.lv_search);
			long end = System.currentTimeMillis() + 15000;
			// Lays the list out while the merge may be running; bounded at 15 s of wall time.
			while (list.getCount() != 3 && System.currentTimeMillis() < end) {
				list.layout(0, 0, 480, 800);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(3, list.getCount());
		}
	}

	@Test
	public void searchBoxCancelCloseClearIconAndKeyword() {
		SearchActivity activity = loadedSearchPage();
		ClearableEditText box = activity.findViewById(R.id.cet_search);
		Button close = activity.findViewById(R.id.btn_search_close);
		box.requestFocus();
		assertEquals("取消", close.getText().toString());
		// Index 2 is the right-hand drawable, where the clear icon shows.
		assertNull(box.getCompoundDrawables()[2]);
		box.setText("民谣");
		assertNotNull(box.getCompoundDrawables()[2]);

		// With the box focused, the first tap only cancels: the icon goes and the button reads 关闭.
		close.performClick();
		assertEquals("关闭", close.getText().toString());
		assertNull(box.getCompoundDrawables()[2]);
		assertFalse(activity.isFinishing());

		box.setText("");
		// An empty keyword gives a toast and starts nothing.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("搜索输入框为空！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		box.setText("民谣");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("民谣", result.getStringExtra("keyword"));

		// Now showing 关闭, the tap finishes the page.
		close.performClick();
		assertTrue(activity.isFinishing());

		// A box made in code has the icon too.
		ClearableEditText made = new ClearableEditText(activity);
		made.setClearIconVisible(true);
		assertNotNull(made.getCompoundDrawables()[2]);
	}
}
