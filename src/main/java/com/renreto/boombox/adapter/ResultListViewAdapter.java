/*
 * Presents search results as one list of two sections, all location maps first and then all music
 * maps. Positions below the location count index locations, and the rest are shifted down by that
 * count to index musics; getItem and getView use the same split. Each row inflates item_result,
 * which holds both a location block and a music block. getView shows one block, hides the other,
 * and shows a section title only on the first row of each section. Music covers load through
 * ImageLoader with the display options built in the constructor.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;
import java.util.Map;

public class ResultListViewAdapter extends BaseAdapter {
	private String TAG = "ResultListViewAdapter";
	private Context context;
	private DisplayImageOptions options;
	private List<Map<String, Object>> locations;
	private List<Map<String, Object>> musics;
	private int locationsSize;
	private int musicsSize;

	public ResultListViewAdapter(Context context,
			List<Map<String, Object>> locations, List<Map<String, Object>> musics) {
		this.context = context;
		this.locations = locations;
		this.musics = musics;

		// Sizes are read once here, so the row count and the section split reflect the lists as
		// they were passed in; both lists must be non-null or these calls throw.
		locationsSize = locations.size();
		musicsSize = musics.size();

		// Covers are cached in memory and on disk and are shown as plain bitmaps.
		options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.cacheInMemory(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		// Example: 3 locations and 2 musics give 5 rows, positions 0 to 4.
		return locationsSize + musicsSize;
	}

	@Override
	public Object getItem(int position) {
		Object o;
		if (position < locationsSize) {
			o = locations.get(position);
		} else {
			// With 3 locations, position 4 maps to music index 1.
			int musicIndex = position - locationsSize;
			o = musics.get(musicIndex);
		}
		return o;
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
			convertView = li.inflate(R.layout.item_result, null);

			viewHolder = new ViewHolder();
			viewHolder.tvListTitle = (TextView) convertView
					.findViewById(R.id.tv_list_title);
			viewHolder.llytLocations = (LinearLayout) convertView
					.findViewById(R.id.llyt_locations);
			viewHolder.tvLocationTitle = (TextView) convertView
					.findViewById(R.id.tv_location_title);
			viewHolder.llytMusics = (LinearLayout) convertView
					.findViewById(R.id.llyt_musics);
			viewHolder.ivMusicCover = (ImageView) convertView
					.findViewById(R.id.iv_music_cover);
			viewHolder.tvMusicTitle = (TextView) convertView
					.findViewById(R.id.tv_music_title);
			viewHolder.tvMusicArtist = (TextView) convertView
					.findViewById(R.id.tv_music_artist);
			viewHolder.tvMusicTags = (TextView) convertView
					.findViewById(R.id.tv_music_tags);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (position < locationsSize) {
			// A recycled row may last have shown either section, so the visibility of both blocks
			// is set on every call.
			viewHolder.llytMusics.setVisibility(View.GONE);
			viewHolder.llytLocations.setVisibility(View.VISIBLE);

			// Only the very first row carries the location header.
			if (position == 0) {
				viewHolder.tvListTitle.setVisibility(View.VISIBLE);
				viewHolder.tvListTitle.setText("地点");
			} else {
				viewHolder.tvListTitle.setVisibility(View.GONE);
			}
			
			Map<String, Object> location = locations.get(position);
			viewHolder.tvLocationTitle.setText((String) location.get("title"));
		} else {
			viewHolder.llytLocations.setVisibility(View.GONE);
			viewHolder.llytMusics.setVisibility(View.VISIBLE);

			int musicIndex = position - locationsSize;
			// The music header goes on the first music row; with no locations, that row is
			// position 0.
			if (musicIndex == 0) {
				viewHolder.tvListTitle.setVisibility(View.VISIBLE);
				viewHolder.tvListTitle.setText("音乐");
			} else {
				viewHolder.tvListTitle.setVisibility(View.GONE);
			}
			
			Map<String, Object> music = musics.get(musicIndex);
			// The placeholder is set first so a recycled row does not keep the previous cover
			// while a new one loads, or when this music has no cover at all.
			viewHolder.ivMusicCover.setImageDrawable(context.getResources().getDrawable(R.drawable.no_music_cover));
			String musicCoverFile = (String) music.get("cover");
			// A missing cover name leaves the placeholder in place and skips loading.
			if (musicCoverFile != null) {
				String coverUrl = "http://www.covers.example/cover/"
						+ music.get("cover");
				ImageLoader.getInstance().displayImage(coverUrl,
						viewHolder.ivMusicCover, options);
			}
			
			// Title, artist and tags must be String values in the map, or the casts throw.
			viewHolder.tvMusicTitle.setText((String) music.get("title"));
			viewHolder.tvMusicArtist.setText((String) music.get("artist"));
			viewHolder.tvMusicTags.setText((String) music.get("tags"));
		}
		
		return convertView;
	}

	private class ViewHolder {
		TextView tvListTitle;
		
		LinearLayout llytLocations;
		TextView tvLocationTitle;

		LinearLayout llytMusics;
		ImageView ivMusicCover;
		TextView tvMusicTitle;
		TextView tvMusicArtist;
		TextView tvMusicTags;
	}
}
