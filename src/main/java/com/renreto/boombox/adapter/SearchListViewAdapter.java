/*
 * Lists search tags from maps that carry a title, a count and an id, and shows each title with a
 * count badge. getView reuses rows through a ViewHolder kept in the row tag. It picks the badge
 * from the count value together with the app-wide BoomBoxApp.isFristOpenAPP flag.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.util.SearchUtils;

import java.util.List;
import java.util.Map;

public class SearchListViewAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> searchTags;

	private Drawable numDrawable;
	private Drawable newDrawable;

	public SearchListViewAdapter(Context context,
			List<Map<String, Object>> searchTags) {
		this.context = context;
		this.searchTags = searchTags;

		// Both drawables are loaded once here, while getView sets badge backgrounds by resource
		// id.
		numDrawable = context.getResources().getDrawable(R.drawable.count_num);
		newDrawable = context.getResources().getDrawable(R.drawable.count_new);
	}

	@Override
	public int getCount() {
		return searchTags.size();
	}

	@Override
	public Object getItem(int position) {
		return searchTags.get(position);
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
			convertView = li.inflate(R.layout.item_search, null);

			viewHolder = new ViewHolder();
			viewHolder.tvSearchTagTitle = (TextView) convertView
					.findViewById(R.id.tv_search_tag_title);
			viewHolder.tvSearchTagCount = (TextView) convertView
					.findViewById(R.id.tv_search_tag_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> curSearchTag = searchTags.get(position);
		viewHolder.tvSearchTagTitle.setText((String) curSearchTag.get("title"));
		
		// Each map must hold an Integer under count, or the unboxing throws.
		int count =  (Integer) curSearchTag.get("count");
		// There are three cases. A count of -1 while isFristOpenAPP is false shows the new badge
		// with no text. Any other count is shown as its number. A count of -1 while isFristOpenAPP
		// is true asks SearchUtils for the number stored for the tag's id.
		if (count == -1 && !BoomBoxApp.isFristOpenAPP) {
			viewHolder.tvSearchTagCount.setText("");
			viewHolder.tvSearchTagCount.setBackgroundResource(R.drawable.count_new);
		} else if(count != -1){
        	viewHolder.tvSearchTagCount.setText(""+count);
        	viewHolder.tvSearchTagCount.setBackgroundResource(R.drawable.count_num);
		} else {
			// A new SearchUtils is created on each call, so this lookup runs every time the row is
			// drawn.
			String tagSortId = (String) curSearchTag.get("id");
			SearchUtils sUtils = new SearchUtils(context);
			int number = sUtils.getTagNumber(tagSortId);
			viewHolder.tvSearchTagCount.setText(""+number);
			viewHolder.tvSearchTagCount.setBackgroundResource(R.drawable.count_num);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tvSearchTagTitle;
		TextView tvSearchTagCount;
	}

}
