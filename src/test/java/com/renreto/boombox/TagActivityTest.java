/*
 * Tests the tag page for one tag group and its letter index bar; the page is reached from the
 * search page through SearchActivityTest's helpers. sceneTagPage() merges a later server answer
 * into the search page before tapping the group, so two tags arrive marked as new. rows() flattens
 * the list into strings holding each row's header, name and badge, which the asserts compare
 * whole.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.custom.SlideBar;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagItem;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagItemPromptCount;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagSortAndItemPromptCount;
import com.renreto.boombox.util.TagUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagActivityTest extends AppTestBase {

	/** The tag page of 场景, opened from the search page, after the server added 爵士 and 80后 to it. */
	static TagActivity sceneTagPage() {
		SearchActivity search = SearchActivityTest.loadedSearchPage();
		// A later answer for g3 with number 2 and each added tag counted 1; without it the 场景
		// group holds only 咖啡馆, 旅行 and 夜晚.
		MessageTagSortAndItemPromptCount.Builder later = MessageTagSortAndItemPromptCount.newBuilder().setId("g3").setName("场景").setNumber(2);
		for (String tag : new String[] { "爵士", "80后" }) {
			later.addItems(MessageTagItemPromptCount.newBuilder().setNumber(1)
					.setTagItem(MessageTagItem.newBuilder().setId("x" + tag).setName(tag)));
		}
		SearchActivityTest.mergeLaterAnswer(search, later.build());
		// Index 2 is the third group, g3 (场景).
		return Robolectric.buildActivity(TagActivity.class, SearchActivityTest.tapGroup(search, 2)).setup().get();
	}

	/** Each row as its letter header (if shown), name and "+" for a NEW badge. */
	static List<String> rows(TagActivity activity) {
		return SearchActivityTest.rows(activity.findViewById(R.id.slv_tag), row -> SearchActivityTest.header(row)
				+ SearchActivityTest.text(row, R.id.tv_tag_name) + (row.findViewById(R.id.tv_tag_count).getVisibility() == View.VISIBLE ? "+" : ""));
	}

	@Test
	public void tagsUnderPinyinLettersAndTapSearchesByTag() throws Exception {
		TagActivity activity = sceneTagPage();
		assertEquals("场景", ((TextView) activity.findViewById(R.id.tv_tag_title)).getText().toString());
		// Tags are grouped by the pinyin initial of their name; 80后 starts with a digit and so
		// goes under #, at the end. Only the two newly added tags carry the badge.
		assertEquals(Arrays.asList("J:爵士+", "K:咖啡馆", "L:旅行", "Y:夜晚", "#:80后+"), rows(activity));

		((ListView) activity.findViewById(R.id.slv_tag)).performItemClick(null, 4, 4);
		// Row 4, tapped with a null view, is 80后; it must open ResultActivity.
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), search.getComponent().getClassName());
		// ResultActivity receives msg 0, with the tag given both as a keyword string and as
		// MessageTag bytes.
		assertEquals(0, search.getIntExtra("msg", -1));
		assertEquals("80后", search.getStringExtra("keyword"));
		assertEquals("80后", MessageTag.parseFrom(search.getByteArrayExtra("tag")).getName());
		// Opening the tag clears its badge on screen, and TagUtils reads back new = 0 for its id
		// x80后.
		assertEquals(Arrays.asList("J:爵士+", "K:咖啡馆", "L:旅行", "Y:夜晚", "#:80后"), rows(activity));
		Map<String, Map<String, Object>> stored = new HashMap<String, Map<String, Object>>();
		new TagUtils(activity).setTagInfosForTagActivity(stored, "g3");
		assertEquals(0, stored.get("x80后").get("new"));

		ListView list = activity.findViewById(R.id.slv_tag);
		// The list must accept a null adapter without throwing.
		list.setAdapter(null);
		assertNull(list.getAdapter());
	}

	@Test
	public void letterBarTouchShowsTheLetterUnderTheFinger() {
		TagActivity activity = sceneTagPage();
		SlideBar bar = activity.findViewById(R.id.sb_index);
		TextView dialog = activity.findViewById(R.id.tv_letter_dialog);
		// The bar is drawn once into an offscreen bitmap before it is touched, as it would be on
		// screen.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// Five letters J K L Y #: the bar's middle is L's baseline; a third of a letter above it is on L.
		float third = 6 * activity.getResources().getDisplayMetrics().scaledDensity;
		// Down, move and up come in turn: the dialog follows the finger, and on release it becomes
		// INVISIBLE rather than GONE.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2 - third, 0));
		assertEquals("L", dialog.getText().toString());
		assertEquals(View.VISIBLE, dialog.getVisibility());
		// Two thirds of a letter below the middle lies past L's baseline, on Y, the letter after
		// L.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, bar.getHeight() / 2 + 2 * third, 0));
		assertEquals("Y", dialog.getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, bar.getHeight() / 2 + 2 * third, 0));
		assertEquals(View.INVISIBLE, dialog.getVisibility());
	}
}
