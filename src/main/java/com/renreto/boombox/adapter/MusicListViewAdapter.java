/*
 * Binds a list of per-track maps to item_music rows that show a cover, title, artist and tags.
 * Covers are loaded asynchronously by ImageLoader with display options supplied by the caller.
 * Recycled rows reuse a ViewHolder stored as the view's tag, so the child views are looked up only
 * once per inflated row.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 音乐列表Adapter
 * 
 */
public class MusicListViewAdapter extends BaseAdapter {

	private Context context;
	/**
	 * getView reads each map by the keys "cover", "title", "artist" and "tags", and casts every
	 * value to String.
	 */
	private List<Map<String, Object>> musics;
	private DisplayImageOptions options;

	public MusicListViewAdapter(Context context,
			List<Map<String, Object>> musics,
			DisplayImageOptions options) {
		this.context = context;
		this.musics = musics;
		this.options = options;
	}

	@Override
	public int getCount() {
		return musics.size();
	}

	@Override
	public Object getItem(int position) {
		return musics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row is inflated only when no recycled view is offered; otherwise its tag already holds
		// the holder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_music, null);

			// 初始化控件引用
			viewHolder = new ViewHolder();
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

		Map<String, Object> curMusic = musics.get(position);
		String musicCoverFile = (String) curMusic.get("cover");
		// A null cover name skips the image load entirely; the text fields are bound in either
		// case.
		if(musicCoverFile != null){
			// The cover file name is appended to a fixed cover base address.
			String coverUrl = "http://www.covers.example/cover/"
					+ curMusic.get("cover");
			// The load uses the options passed to the constructor, so all rows share one display
			// configuration.
			ImageLoader.getInstance().displayImage(coverUrl,
					viewHolder.ivMusicCover, options);
		}
		viewHolder.tvMusicTitle.setText((String) curMusic.get("title"));
		viewHolder.tvMusicArtist.setText((String) curMusic.get("artist"));
		viewHolder.tvMusicTags.setText((String) curMusic.get("tags"));

		return convertView;
	}

	private static class ViewHolder {
		ImageView ivMusicCover;
		TextView tvMusicTitle;
		TextView tvMusicArtist;
		TextView tvMusicTags;
	}

}
