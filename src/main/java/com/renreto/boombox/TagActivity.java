/*
 * Lists the tags of one tag sort, grouped into sections by initial letter, with a side letter bar
 * for jumping and a list header that follows the section being scrolled. onCreate loads tag data
 * through TagUtils for the intent's tagsortid and turns it into Tag objects, each given a section
 * letter from the first character of CharacterParser.getSelling of its title. It sorts them with
 * PinYinComparator and only then records where each section starts, because the section table
 * relies on tags with the same letter sitting next to each other. The sorted list, the section
 * table and the letter list are shared by the adapter, the side bar and the scroll listener.
 * Tapping a tag clears its new mark and opens ResultActivity with the tag's name.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renreto.boombox.adapter.TagListViewAdapter;
import com.renreto.boombox.bean.Tag;
import com.renreto.boombox.custom.SectionListView;
import com.renreto.boombox.custom.SlideBar;
import com.renreto.boombox.custom.SlideBar.OnTouchLetterChangListener;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagSortAndItemPromptCount;
import com.renreto.boombox.util.CharacterParser;
import com.renreto.boombox.util.PinYinComparator;
import com.renreto.boombox.util.TagUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class TagActivity extends Activity {

	private Activity activity = this;
	private String TAG = "TagActivity";

	String tagSortId;
	TagUtils tagUtils = new TagUtils(activity);

	private MessageTagSortAndItemPromptCount mtsaipc;
	private List<Tag> tags;

	private TextView tvTagTitle;
	private SlideBar sbIndex;
	private TextView tvLetterDialog;
	private ImageButton ibtnTagBack;
	private SectionListView slvTag;

	/**
	 * Pixel sizes derived from the scaled density in onCreate and passed to the side bar.
	 */
	private int letterSize;
	private int letterHeight;

	private TagListViewAdapter tagListViewAdapter;
	/**
	 * Maps each section letter to the index of its first tag in the sorted list.
	 */
	private Hashtable<String, Integer> sectionStartItemTable;
	/**
	 * Section letters in list order, each listed once, used as the side bar's letters.
	 */
	private List<String> sectionLetters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_tag);

		// Init Back Button
		ibtnTagBack = (ImageButton) findViewById(R.id.ibtn_tag_back);
		ibtnTagBack.setOnClickListener(new ClickBackListener(this));

		// Set Title
		tvTagTitle = (TextView) findViewById(R.id.tv_tag_title);
		Intent intent = getIntent();
		tvTagTitle.setText(intent.getStringExtra("title"));
		tagSortId = intent.getStringExtra("tagsortid");
		Log.i(TAG, tagSortId);

		// Get Data2Display From TagUtils
		Map<String, Map<String, Object>> dbTags = new HashMap<String, Map<String, Object>>();
		// Fills dbTags, keyed by tag id, with maps holding title, number and new, which are the
		// keys inflateTags reads.
		tagUtils.setTagInfosForTagActivity(dbTags, tagSortId);

		// Encapsulate the DBTags to Tags
		inflateTags(dbTags);

		// Sort the Tags
		Collections.sort(tags, new PinYinComparator());

		// setSectionStartItemTable
		setSectionStartItemTable();

		tagListViewAdapter = new TagListViewAdapter(activity, tags,
				sectionStartItemTable);

		sbIndex = (SlideBar) findViewById(R.id.sb_index);
		tvLetterDialog = (TextView) findViewById(R.id.tv_letter_dialog);
		sbIndex.setLetterDialog(tvLetterDialog);
		float scale = getResources().getDisplayMetrics().scaledDensity;
		// Init the Size of Letter, It also decide the heights of sbIndex
		letterSize = (int) (16 * scale + 0.5f);
		letterHeight = (int) (18 * scale + 0.5f);

		sbIndex.setLetters(sectionLetters, letterSize, letterHeight);
		sbIndex.setOnTouchLetterChangeListener(new OnTouchLetterChangListener() {
			@Override
			public void onTouchLetterChange(String s) {
				// The adapter maps the letter's first char to a row position; -1 means no tag
				// starts there, and the list stays where it is.
				int position = tagListViewAdapter
						.getPositionForSection((s.charAt(0)));
				if (position != -1) {
					slvTag.setSelection(position);
				}
			}
		});

		slvTag = (SectionListView) findViewById(R.id.slv_tag);
		slvTag.setAdapter(tagListViewAdapter);
		// With two or fewer tags no scroll listener is attached, so the section header is never
		// updated while scrolling.
		if (tags.size() > 2) {
			slvTag.setOnScrollListener(new SLVOnScrollListener());
		}
		slvTag.setOnItemClickListener(new SLVTagOnItemClickListener());
	}

	/**
	 * Rebuilds tags from scratch in dbTags' iteration order, which is unsorted; onCreate sorts the
	 * list afterwards.
	 */
	private void inflateTags(Map<String, Map<String, Object>> dbTags) {
		CharacterParser characterParser = CharacterParser.getInstance();

		tags = new ArrayList<Tag>();
		Iterator<Entry<String, Map<String, Object>>> it = dbTags.entrySet()
				.iterator();
		Map.Entry<String, Map<String, Object>> curEntry;
		String curTagId;
		Map<String, Object> curTagInfo;
		String curTagTitle;
		int curTagNumber;
		int curTagNew;
		boolean isNew;
		String sortString;
		Tag newTag;

		while (it.hasNext()) {
			curEntry = it.next();
			curTagId = curEntry.getKey();
			curTagInfo = curEntry.getValue();
			curTagTitle = (String) curTagInfo.get("title");
			// number and new are unboxed, so each tag map must hold Integer values for them.
			curTagNumber = (Integer) curTagInfo.get("number");
			curTagNew = (Integer) curTagInfo.get("new");
			// Any nonzero value counts as new.
			if (curTagNew == 0) {
				isNew = false;
			} else {
				isNew = true;
			}
			// For example, a getSelling result starting with "b" gives section B, while one
			// starting with a digit or symbol falls into "#".
			sortString = characterParser.getSelling(curTagTitle).substring(0, 1)
					.toUpperCase(Locale.getDefault());
			if (sortString.matches("[A-Z]")) {
				newTag = new Tag(curTagId, curTagTitle, curTagNumber,
						sortString.toUpperCase(Locale.getDefault()), isNew);
			} else {
				newTag = new Tag(curTagId, curTagTitle, curTagNumber, "#", isNew);
			}
			tags.add(newTag);
		}
	}

	/**
	 * For example, sorted letters A, A, B, D, D give sectionLetters [A, B, D] and the table A→0,
	 * B→2, D→3.
	 */
	private void setSectionStartItemTable() {
		sectionStartItemTable = new Hashtable<String, Integer>();
		sectionLetters = new ArrayList<String>();
		Tag curTag;
		String lastSectionLetter;
		String curTagSectionLetter;
	
		int listSize = tags.size();
		// With no tags both the table and the letter list stay empty, so the side bar gets no
		// letters.
		if ( listSize == 0) {
			return;
		}
		
		curTag = tags.get(0);
		lastSectionLetter = curTag.getSectionLetter();
		sectionStartItemTable.put(lastSectionLetter, 0);
		sectionLetters.add(lastSectionLetter);

		// Start At 1
		for (int cnt = 1; cnt < listSize; cnt++) {
			curTag = tags.get(cnt);
			curTagSectionLetter = curTag.getSectionLetter();
			// A letter is recorded only where it differs from the previous tag's. If equal letters
			// were not adjacent, a later run would overwrite the stored start index and repeat in
			// sectionLetters, which is why onCreate sorts first.
			if (!lastSectionLetter.equals(curTagSectionLetter)) {
				lastSectionLetter = curTagSectionLetter;
				sectionLetters.add(lastSectionLetter);
				sectionStartItemTable.put(lastSectionLetter, cnt);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking is paired with onPause, as on the other pages.
		MobclickAgent.onPageStart("搜索页二级页");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("搜索页二级页");
		MobclickAgent.onPause(this);
	}
	
	private class SLVTagOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position indexes tags directly, the same list the adapter shows.
			Tag curTag = tags.get(position);
			String tagTitle = curTag.getTitle();

			// Clear the New Tag Info
			tagUtils.clearNewTagInfo(curTag.getId());
			curTag.setNew(false);
			tagListViewAdapter.notifyDataSetChanged();

			MessageTag mt = MessageTag.newBuilder().setName(tagTitle).build();
			Intent intent = new Intent(activity, ResultActivity.class);
			// msg 0, the keyword and the serialized MessageTag are the extras ResultActivity is
			// started with.
			intent.putExtra("msg", 0);
			intent.putExtra("keyword", tagTitle);
			intent.putExtra("tag", mt.toByteArray());
			startActivity(intent);
		}

	}

	public class SLVOnScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// When the last tag is the first visible row, no next row follows; its own letter
			// stands in for the next one.
			String firstVisibleTagSectionLetter = tags.get(firstVisibleItem)
					.getSectionLetter();
			String nextVisibleTagSectionLetter = firstVisibleItem + 1 < tags.size() ? tags.get(
					firstVisibleItem + 1).getSectionLetter() : firstVisibleTagSectionLetter;
			// For example, with sections A starting at 0 and B at 3, first visible row 2 gives A
			// and B, so moveTitle is called with both. First visible row 0 gives A and A, so the
			// header text is just set to A.
			if (!firstVisibleTagSectionLetter.equals(nextVisibleTagSectionLetter)) {
				((SectionListView) view).moveTitle(
						firstVisibleTagSectionLetter,
						nextVisibleTagSectionLetter);
			} else {
				((SectionListView) view).updateTitleText(tags.get(
						firstVisibleItem).getSectionLetter());
			}

		}

	}
}
