/*
 * Shows the download queue as a list. Each row gives its index, title, size or a waiting label, a
 * percentage while the download runs, and a playing icon when the finished track is the one the
 * player service is playing. A row can be slid left by a fixed distance to reveal a delete button.
 * getView follows each DownloadMusic's show flag and moves the row only when the view's own state
 * differs. Tapping delete starts DownloadService with message code 6, the row index and the track
 * bytes.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.DownloadService;
import com.renreto.boombox.R;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.custom.DrawableLinearLayout;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.MeasureUtil;

import java.util.Vector;

/**
 * 下载列表页面Adapter
 * 
 */
public class DownloadListViewAdapter extends BaseAdapter {

	private String TAG = "DownloadListViewAdapter";

	private Context context;
	private Vector<DownloadMusic> downloadMusics;
	/**
	 * This is 72 dp converted to pixels, the horizontal shift that reveals the delete button. Show
	 * and hide use the same value, so one cancels the other.
	 */
	private int xScrollDistance;

	public DownloadListViewAdapter(Context context,
			Vector<DownloadMusic> downloadMusics) {
		this.context = context;
		this.downloadMusics = downloadMusics;
		this.xScrollDistance = MeasureUtil.dip2px(context, 72);
	}

	@Override
	public int getCount() {
		return downloadMusics.size();
	}

	@Override
	public Object getItem(int position) {
		return downloadMusics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_friend_card, null);

			// 初始化控件引用
			viewHolder = new ViewHolder();
			viewHolder.dllytItemMain = (DrawableLinearLayout) convertView
					.findViewById(R.id.dllyt_item_main);
			viewHolder.btnDownloadMusicDelete = (TextView) convertView
					.findViewById(R.id.download_music_del_btn);
			viewHolder.tvDownloadMusicIndex = (TextView) convertView
					.findViewById(R.id.tv_download_music_index);
			viewHolder.tvDownloadMusicTitle = (TextView) convertView
					.findViewById(R.id.tv_download_music_title);
			viewHolder.tvDownloadMusicSize = (TextView) convertView
					.findViewById(R.id.tv_download_music_size);
			viewHolder.ivPlayingIcon = (ImageView) convertView
					.findViewById(R.id.iv_playing_icon);
			viewHolder.tvDownloadProgress = (TextView) convertView
					.findViewById(R.id.tv_download_progress);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		DownloadMusic curDownloadMusic = downloadMusics.get(position);
		// The label is 1-based: position 0 shows "1.".
		viewHolder.tvDownloadMusicIndex.setText((position + 1) + ".");
		viewHolder.tvDownloadMusicTitle.setText(curDownloadMusic
				.getMusicTitle());
		//判断此下载是正在等待中，还是下载中
		if(curDownloadMusic.isWait()){
			viewHolder.tvDownloadMusicSize.setText("等待中");
		}else{
			// A non-positive file length shows a fixed zero size instead of asking getFileSize.
			if (curDownloadMusic.getFileLength() > 0) {
				viewHolder.tvDownloadMusicSize.setText(curDownloadMusic
						.getFileSize() + "M");
			} else {
				viewHolder.tvDownloadMusicSize.setText("0.0M");
			}
		}
		// Finished rows hide the percentage with INVISIBLE, so the view keeps its space in the
		// layout.
		if (curDownloadMusic.isFinish()) { // 该下载项已完成
			viewHolder.tvDownloadProgress.setVisibility(View.INVISIBLE);
			if (curDownloadMusic.isPlaying()) { // 该项正在播放
				// isPlaying alone is not enough: the id must also match the track held by
				// playServices, so only that track shows the icon.
				if (curDownloadMusic.getId().equals(
						playServices.curPlayingMusicData.getId())) {
					
					viewHolder.ivPlayingIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.ivPlayingIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.ivPlayingIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			viewHolder.ivPlayingIcon.setVisibility(View.INVISIBLE);
			viewHolder.tvDownloadProgress.setText(curDownloadMusic
					.getProgress() + "%");
			System.out.println(curDownloadMusic.getMusicTitle() + "的下载进度:"
					+ curDownloadMusic.getProgress() + "%");
			viewHolder.tvDownloadProgress.setVisibility(View.VISIBLE);
		}

		// 为DrawableLinearLayout填充必要的数据
		if (curDownloadMusic.isShowDeleteButton()) { // 如果该项删除按钮是可见的
			// The model flag is compared with the view's own flag, so a recycled row is shifted
			// only when they differ. Shifting a row that is already open would move it by twice
			// the distance.
			if (!viewHolder.dllytItemMain.isShowDeleteButton()) {
				showDeleteButton(viewHolder.dllytItemMain);
			}
		} else { // 如果该项删除按钮是不可见的
			if (viewHolder.dllytItemMain.isShowDeleteButton()) {
				hideDeleteButton(viewHolder.dllytItemMain);
			}
		}

		// 删除按钮被点击的监听
		viewHolder.btnDownloadMusicDelete.setOnClickListener(new DeleteClickListener(position));

		return convertView;
	}

	private static class ViewHolder {
		DrawableLinearLayout dllytItemMain;
		TextView tvDownloadMusicIndex;
		TextView tvDownloadMusicTitle;
		TextView tvDownloadMusicSize;
		TextView tvDownloadProgress;
		ImageView ivPlayingIcon;
		TextView btnDownloadMusicDelete;
	}

	// 删除按钮被点击的监听器
	private class DeleteClickListener implements View.OnClickListener {
		private int position;

		public DeleteClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Log.i(TAG, "删除按钮" + position + "被点击");
			DownloadMusic downloadMusic = downloadMusics.get(position);
			Intent intent = new Intent();
			intent.setClass(context, DownloadService.class);
			// The adapter removes nothing itself: it only sends code 6 with the index and
			// serialized music, and DownloadService acts on them.
			intent.putExtra("msg", 6);
			intent.putExtra("index", position);
			intent.putExtra("mm", downloadMusic.getMusic().toByteArray());
			context.startService(intent);
		}
	}

	/**
	 * 将当前项改为展示删除按钮状态
	 * 
	 * @param dllytItemMain
	 */
	public void showDeleteButton(View dllytItemMain) {
		// The view keeps its size but moves left. For example, with left 0, width 500 and a 200 px
		// distance, the view is laid out from -200 to 300.
		int left = dllytItemMain.getLeft() - this.xScrollDistance;
		int top = dllytItemMain.getTop();
		int right = dllytItemMain.getWidth() + left;
		int bottom = dllytItemMain.getHeight() + top;
		dllytItemMain.layout(left, top, right, bottom);

		((DrawableLinearLayout) dllytItemMain).setShowDeleteButton(true);
	}

	/**
	 * 将dllytItemMain对应的下载项的删除按钮隐藏
	 * 
	 * @param dllytItemMain
	 */
	public void hideDeleteButton(View dllytItemMain) {
		// This is the reverse of showDeleteButton: the same distance is added back, so a shown row
		// returns to its original left edge.
		int left = dllytItemMain.getLeft() + this.xScrollDistance;
		int top = dllytItemMain.getTop();
		int right = dllytItemMain.getWidth() + left;
		int bottom = dllytItemMain.getHeight() + top;
		dllytItemMain.layout(left, top, right, bottom);

		((DrawableLinearLayout) dllytItemMain).setShowDeleteButton(false);
	}

}
