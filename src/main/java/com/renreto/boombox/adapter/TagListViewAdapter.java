/*
 * Shows an alphabetically sectioned list of Tag objects and supports fast-scroll jumps through
 * SectionIndexer. getView prints a letter header on a row whose section letter differs from the
 * row above. It shows a new badge on tags that are flagged new and have a positive number. Jumps
 * go from a character code, through sectionLetterAsciiMap, to the start position in the
 * sectionStartPositionIndex table handed in by the caller, so that table must use the same letter
 * strings as the tags. The map is built in the constructor before any lookup can run.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.bean.Tag;

import java.util.Hashtable;
import java.util.List;

public class TagListViewAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;

	private List<Tag> tags;
	/**
	 * Maps a section letter to its first position in tags; it is supplied by the caller and not
	 * checked against the list.
	 */
	private Hashtable<String, Integer> sectionStartPositionIndex;
	/**
	 * Maps a character code to its one-character letter string; it is filled by
	 * setSectionLetterAsciiMap.
	 */
	public Hashtable<Integer, String> sectionLetterAsciiMap;

	public TagListViewAdapter(Context context, List<Tag> tags,
			Hashtable<String, Integer> sectionStartPositionIndex) {
		this.context = context;
		this.tags = tags;
		this.sectionStartPositionIndex = sectionStartPositionIndex;

		setSectionLetterAsciiMap();
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.item_tag, null);

			viewHolder = new ViewHolder();
			viewHolder.tvListTitle = (TextView) convertView
					.findViewById(R.id.tv_list_title);
			viewHolder.tvTagName = (TextView) convertView
					.findViewById(R.id.tv_tag_name);
			viewHolder.tvTagCount = (TextView) convertView
					.findViewById(R.id.tv_tag_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Tag curTag = tags.get(position);

		viewHolder.tvTagName.setText(curTag.getTitle());
		curTag.getNumber();
		
		// The badge needs both isNew and a number above zero; otherwise the count view is removed
		// from the layout.
		if (curTag.isNew()&&curTag.getNumber()>0) {
			viewHolder.tvTagCount.setText("");
			viewHolder.tvTagCount.setBackgroundResource(R.drawable.count_new);
			viewHolder.tvTagCount.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvTagCount.setVisibility(View.GONE);
		}
		
		// Row 0 always starts a section; any other row starts one when its letter differs from the
		// previous tag's. For example, tags lettered B, B, C get headers at rows 0 and 2.
		if (position == 0) {
			viewHolder.tvListTitle.setText(tags.get(position).getSectionLetter());
			viewHolder.tvListTitle.setVisibility(View.VISIBLE);
		} else if (position < getCount() && !tags.get(position).getSectionLetter()
				.equals(tags.get(position - 1).getSectionLetter())) {
			viewHolder.tvListTitle.setText(tags.get(position).getSectionLetter());
			viewHolder.tvListTitle.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvListTitle.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tvListTitle;
		TextView tvTagName;
		TextView tvTagCount;
	}

	@Override
	public int getPositionForSection(int sectionLetterAscii) {
		Integer position = sectionStartPositionIndex
				.get(sectionLetterAsciiMap.get(sectionLetterAscii));

		return position == null ? -1 : position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the character code of the tag's section letter, such as 66 for "B", the same key
		// form that getPositionForSection accepts.
		return tags.get(position).getSectionLetter().charAt(0);
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Fills 27 entries, A to Z plus #, each keyed by its character code; calling it again replaces
	 * the whole map.
	 */
	public void setSectionLetterAsciiMap() {
		sectionLetterAsciiMap = new Hashtable<Integer, String>();
		sectionLetterAsciiMap.put((int) "A".charAt(0), "A");
		sectionLetterAsciiMap.put((int) "B".charAt(0), "B");
		sectionLetterAsciiMap.put((int) "C".charAt(0), "C");
		sectionLetterAsciiMap.put((int) "D".charAt(0), "D");
		sectionLetterAsciiMap.put((int) "E".charAt(0), "E");
		sectionLetterAsciiMap.put((int) "F".charAt(0), "F");
		sectionLetterAsciiMap.put((int) "G".charAt(0), "G");
		sectionLetterAsciiMap.put((int) "H".charAt(0), "H");
		sectionLetterAsciiMap.put((int) "I".charAt(0), "I");
		sectionLetterAsciiMap.put((int) "J".charAt(0), "J");
		sectionLetterAsciiMap.put((int) "K".charAt(0), "K");
		sectionLetterAsciiMap.put((int) "L".charAt(0), "L");
		sectionLetterAsciiMap.put((int) "M".charAt(0), "M");
		sectionLetterAsciiMap.put((int) "N".charAt(0), "N");
		sectionLetterAsciiMap.put((int) "O".charAt(0), "O");
		sectionLetterAsciiMap.put((int) "P".charAt(0), "P");
		sectionLetterAsciiMap.put((int) "Q".charAt(0), "Q");
		sectionLetterAsciiMap.put((int) "R".charAt(0), "R");
		sectionLetterAsciiMap.put((int) "S".charAt(0), "S");
		sectionLetterAsciiMap.put((int) "T".charAt(0), "T");
		sectionLetterAsciiMap.put((int) "U".charAt(0), "U");
		sectionLetterAsciiMap.put((int) "V".charAt(0), "V");
		sectionLetterAsciiMap.put((int) "W".charAt(0), "W");
		sectionLetterAsciiMap.put((int) "X".charAt(0), "X");
		sectionLetterAsciiMap.put((int) "Y".charAt(0), "Y");
		sectionLetterAsciiMap.put((int) "Z".charAt(0), "Z");
		sectionLetterAsciiMap.put((int) "#".charAt(0), "#");
	}

}
