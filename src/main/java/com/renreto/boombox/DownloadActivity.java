/*
 * Lists the downloads held in DownloadService.downloadMusics, lets the user play or pause finished
 * tracks through playServices, and opens a bottom popup to pause or resume unfinished ones. The
 * list view, adapter, shadow, popup and activity are kept in static fields so the static handler
 * and static click listeners can reach them. The download side posts Bundles keyed by "msg" and
 * "index" to the handler, which updates single visible rows or refreshes the whole list. onCreate
 * must have run before any handler message or icon helper, since they all read lvDownload. onStart
 * and onStop switch flags on DownloadService that report whether this screen is showing.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renreto.boombox.adapter.DownloadListViewAdapter;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.view.SwipListView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 缓存音乐页界面
 * 
 */
public class DownloadActivity extends Activity
{
	private static String TAG = "DownloadActivity";
	
	/**
	 * A new popup is built on each createPopWindow call, and the field is set to null whenever one
	 * of the popup's buttons dismisses it.
	 */
	public static PopupWindow controlPopupWindow;
	
	public static ListView lvDownload;
	DownloadUtils downloadUtils;
	private ImageButton ibtnDownloadBack;
	public static View bgShadow;
	public static DownloadListViewAdapter downloadListViewAdapter;
	
	/**
	 * Set in onCreate and used as the Context for intents, inflation and startService from the
	 * static code.
	 */
	private static Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_download);

		downloadUtils = new DownloadUtils(activity);
		ibtnDownloadBack = (ImageButton)findViewById(R.id.ibtn_download_back);
		ibtnDownloadBack.setOnClickListener(new ClickBackListener(activity));
			
		// The adapter wraps the same list that DownloadService changes, so list changes appear
		// once notifyDataSetChanged runs (handler msg 5).
		downloadListViewAdapter = new DownloadListViewAdapter(this, DownloadService.downloadMusics);
		lvDownload = (ListView)findViewById(R.id.lv_download);
		lvDownload.setAdapter(downloadListViewAdapter);
		lvDownload.setOnItemClickListener(new LVDownloadOnItemClickListener());
		bgShadow = findViewById(R.id.bg_shadow);
	}

	@Override
	protected void onResume() {
		super.onResume(); 
	    MobclickAgent.onPageStart("音乐缓存页"); //统计页面
	    MobclickAgent.onResume(this);          //统计时长
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("音乐缓存页"); 
	    MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		DownloadService.isDownloadActivityOpen = true;
		// This flag is left true in onStop, unlike isDownloadActivityOpen, which is cleared there.
		DownloadService.isHasDownloadActivityOpen = true;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		DownloadService.isDownloadActivityOpen = false;
		// 页面关闭时，清除所有音乐项的删除按钮显示状态
		clearAllMusicShowDeleteButtonStatus();
		super.onStop();
	}
	
	/**
	 * 设置第position项隐藏播放Icon
	 * @param position
	 */
	public static void setPlayingIconInvisible(int position){
		// Converts an adapter position to a child index of the visible rows. With first visible 10
		// and last 16, position 12 gives child 2 and count 6, so children 0 to 6 are accepted,
		// while position 9 gives -1 and the row is left alone.
		int visiblePosition = position - lvDownload.getFirstVisiblePosition();
		int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
		if(visiblePosition >= 0 && visiblePosition <= count){
			View v = lvDownload.getChildAt(visiblePosition);
			// The progress label is hidden as well, so the row shows neither progress nor the
			// playing icon.
			TextView tvDownloadProgress = (TextView)v.findViewById(R.id.tv_download_progress);
			tvDownloadProgress.setVisibility(View.INVISIBLE);
			ImageView ivPlayingIcon = (ImageView)v.findViewById(R.id.iv_playing_icon);
			ivPlayingIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 设置第position项显示播放Icon
	 * @param position
	 */
	public static void setPlayingIconVisible(int position){
		// Uses the same visible-row mapping as setPlayingIconInvisible and also hides the progress
		// label, so the row shows only the playing icon.
		int visiblePosition = position - lvDownload.getFirstVisiblePosition();
		int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
		if(visiblePosition >= 0 && visiblePosition <= count){
			View v = lvDownload.getChildAt(visiblePosition);
			TextView tvDownloadProgress = (TextView)v.findViewById(R.id.tv_download_progress);
			tvDownloadProgress.setVisibility(View.INVISIBLE);
			ImageView ivPlayingIcon = (ImageView)v.findViewById(R.id.iv_playing_icon);
			ivPlayingIcon.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 创建暂停/继续下载的popwindow
	 */
	private static void createPopWindow(int position){
		LinearLayout popWindowLayout = (LinearLayout) LayoutInflater.from(activity).
				inflate(R.layout.popupwin_download, null);
		// The button's label and listener are fixed here from the item's wait and downloading
		// flags at creation time.
		DownloadMusic downloadMusic = DownloadService.downloadMusics.get(position);
		Button btnControl = (Button)popWindowLayout.findViewById(R.id.btn_control);
		// 当音乐信息为等待或正在下载时，显示“暂停”
		if(downloadMusic.isWait() || downloadMusic.isDownloading()){
			btnControl.setText("暂停");
			btnControl.setOnClickListener(new StopOnClickListener(position));
		}else{
			btnControl.setText("继续下载");
			btnControl.setOnClickListener(new ContinueOnClickListener(position));
		}
		Button btnCancel = (Button)popWindowLayout.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlPopupWindow!=null) {
					controlPopupWindow.dismiss();
					controlPopupWindow = null;
				}
				bgShadow.setVisibility(View.INVISIBLE); //隐藏半透明黑色阴影背景
			}
		});
		// The popup is only built here, not shown; both callers call showAtLocation right
		// afterwards, so this method must run first.
		controlPopupWindow = new PopupWindow(popWindowLayout, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		controlPopupWindow.setFocusable(true);
		controlPopupWindow.setAnimationStyle(R.style.shareAnimation);
	}
	
	/**
	 * 下载页列表点击事件
	 * 
	 */
	private class LVDownloadOnItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Finished items toggle playback; unfinished ones open the pause or continue popup.
			DownloadMusic downloadMusic = DownloadService.downloadMusics.get(position);
			if(downloadMusic.isFinish()){ // 已完成下载的音乐
				// 改变该音乐项为播放状态
				if (downloadMusic.isPlaying()) { // 已经是播放状态的音乐
					// Pauses only when the item is marked playing and is also the track
					// playServices reports as current; if it is marked playing but another track
					// is current, it is played again and its flag stays true.
					if(downloadMusic.getId().equals(playServices.curPlayingMusicData.getId())){//此音乐是当前正在播放的音乐，则暂停播放
						downloadMusic.setPlaying(false);
						//发送暂停播放Intent
						Intent intentPause = new Intent(DownloadActivity.activity, playServices.class);
			            // msg 1 sent to playServices is the pause request.
			            intentPause.putExtra("msg", 1);
			            startService(intentPause);
			            /*
						 * 因为该播放项的播放状态在上面就已经改变了，所以如果此音乐项在列表中还是可视的话要调用此方法才能马上改变图标隐藏
						 */
						setPlayingIconInvisible(position);
					}else{
						//发送播放音乐Intent
						Intent intentPlay = new Intent(DownloadActivity.activity,playServices.class);
						// The play request carries msg 0, the music wrapped in a Musicinfo under
						// "mm", the same music as a byte array under "messageMusicData", and
						// status 3.
						intentPlay.putExtra("msg", 0);
						intentPlay.putExtra("mm", new Musicinfo(downloadMusic.getMusic()));
						intentPlay.putExtra("messageMusicData", downloadMusic.getMusic().toByteArray());
						intentPlay.putExtra("status", 3);
						startService(intentPlay);
						/*
						 * 此处不改变item播放状态，只设置显示播放图标
						 */
						setPlayingIconVisible(position);
					}
				} else {
					downloadMusic.setPlaying(true);
					/*
					 * 获取当前播放音乐项的位置，并将其状态改为非播放，并隐藏播放图标
					 */
					if(playServices.isStart && DownloadService.downloadMusicsIndex.containsKey(playServices.curPlayingMusicData.getId())){
						int playingMusicIndex = DownloadService.downloadMusicsIndex.get(playServices.curPlayingMusicData.getId());
						DownloadMusic playingDownloadMusic = DownloadService.downloadMusics.get(playingMusicIndex);
						if(playingDownloadMusic.isPlaying()){
							playingDownloadMusic.setPlaying(false);
							setPlayingIconInvisible(playingMusicIndex);
						}
					}
					//发送播放音乐Intent
					Intent intentPlay = new Intent(DownloadActivity.activity,playServices.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", new Musicinfo(downloadMusic.getMusic()));
					intentPlay.putExtra("messageMusicData", downloadMusic.getMusic().toByteArray());
					intentPlay.putExtra("status", 3);
					startService(intentPlay);
					/*
					 * 改了播放状态，如果音乐项在列表中是可视的话要调用此方法才能马上显示图标
					 */
					setPlayingIconVisible(position);
				}
			}else{ // 正在下载或等待下载的音乐
				// The shadow is shown before the popup, and each popup button hides it again.
				bgShadow.setVisibility(View.VISIBLE);
				createPopWindow(position);
				controlPopupWindow.showAtLocation(lvDownload, Gravity.BOTTOM, 0, 0);
			}
		}
	}
	
	/**
	 * Resumes a paused download of the item at the stored position.
	 */
	private static class ContinueOnClickListener implements View.OnClickListener{
		private int position;
		
		public ContinueOnClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The item's flags are not changed here; the serialized music is handed to
			// DownloadService with msg 0.
			DownloadMusic downloadMusic = DownloadService.downloadMusics.get(position);
			
			Intent intent = new Intent(DownloadActivity.activity, DownloadService.class);
			intent.putExtra("msg", 0);
			intent.putExtra("mm", downloadMusic.getMusic().toByteArray());
			activity.startService(intent);
			
			if (controlPopupWindow!=null) {
				controlPopupWindow.dismiss();
				controlPopupWindow = null;
			}
			bgShadow.setVisibility(View.INVISIBLE); //隐藏半透明黑色阴影背景
		}
	}
	
	/**
	 * 点击暂停下载
	 * 
	 */
	private static class StopOnClickListener implements View.OnClickListener{
		/**
		 * Position into downloadMusics captured when the popup was built.
		 */
		private int position;
		
		public StopOnClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			DownloadMusic downloadMusic = DownloadService.downloadMusics.get(position);
			// A waiting item is taken out of the queue and a list refresh is posted; a downloading
			// item gets a stop request (msg 2) to DownloadService.
			if (downloadMusic.isWait()) { // 移除等待下载列表
				DownloadService.waittingDownloadQueue.remove(downloadMusic);
				// 更新界面
				Bundle data = new Bundle();
				data.putInt("msg", 5);
				data.putInt("index", position);
				Message message = new Message();
				message.setData(data);
				// sendMessage queues the refresh, so it runs after this onClick returns, once the
				// flags below have been cleared.
				handler.sendMessage(message);
			}
			if (downloadMusic.isDownloading()) {
				//停止下载
				Intent intent = new Intent(DownloadActivity.activity, DownloadService.class);
				intent.putExtra("msg", 2);
				intent.putExtra("mm", downloadMusic.getMusic().toByteArray());
				activity.startService(intent);
			}
			// Both flags are cleared in every case, so the next popup for this item offers
			// continue.
			downloadMusic.setWait(false);
			downloadMusic.setDownloading(false);
			if (controlPopupWindow!=null) {
				controlPopupWindow.dismiss();
				controlPopupWindow = null;
			}
			bgShadow.setVisibility(View.INVISIBLE); //隐藏半透明黑色阴影背景
		}
	}
	
	/**
	 * Called from onStop, so the rows reopen without their delete buttons shown.
	 */
	private void clearAllMusicShowDeleteButtonStatus(){
		List<DownloadMusic> downloadMusics = DownloadService.downloadMusics;
		int size = downloadMusics.size();
		for(int cnt = 0; cnt < size; cnt++){
			downloadMusics.get(cnt).setShowDeleteButton(false);
		}
	}
	
	/**
	 * Every message carries an int "msg" that selects the case; most cases also carry "index", a
	 * position in downloadMusics, and change only that row if it is visible.
	 */
	public static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message){
			Bundle data = message.getData();
			int msg = data.getInt("msg");
			switch (msg) {
			case 0:{ // 更新下载进度
				int index = data.getInt("index");
				String progress = data.getString("progress");
				// Rows that are scrolled off screen are skipped. The progress string gets "%"
				// added, so "42" is shown as "42%".
				int visiblePosition = index - lvDownload.getFirstVisiblePosition();
				int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
				if(visiblePosition >= 0 && visiblePosition <= count){
					View v = lvDownload.getChildAt(visiblePosition);
					TextView tvDownloadProgress = (TextView)v.findViewById(R.id.tv_download_progress);
					tvDownloadProgress.setText(progress + "%");
					System.out.println(progress + "%");
				}
				break;
			}
				
			case 1:{ // 下载完成
				Log.i(TAG, "接收到下载完成消息");
				int index = data.getInt("index");
				// Uses the same mapping as case 0; only the progress label is hidden.
				int visiblePosition = index - lvDownload.getFirstVisiblePosition();
				int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
				if(visiblePosition >= 0 && visiblePosition <= count){
					View v = lvDownload.getChildAt(visiblePosition);
					TextView tvDownloadProgress = (TextView)v.findViewById(R.id.tv_download_progress);
					tvDownloadProgress.setVisibility(View.INVISIBLE);
				}
				break;
			}
			
			case 2:{ // 增加等待下载的音乐
				Log.i(TAG, "接收到增加新的等待下载音乐消息");
				int index = data.getInt("index");
				// A visible row's size label is replaced by the waiting text.
				int visiblePosition = index - lvDownload.getFirstVisiblePosition(); 
				int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
				if(visiblePosition >= 0 && visiblePosition <= count){
					View v = lvDownload.getChildAt(visiblePosition);
					TextView tvDownloadMusicSize = (TextView)v.findViewById(R.id.tv_download_music_size);
					tvDownloadMusicSize.setText("等待中");
				}
				break;
			}
			
			case 3:{ // 开始下载音乐
				Log.i(TAG, "接收到开始下载音乐消息");
				int index = data.getInt("index");
				int visiblePosition = index - lvDownload.getFirstVisiblePosition(); 
				int count = lvDownload.getLastVisiblePosition() - lvDownload.getFirstVisiblePosition();
				if(visiblePosition >= 0 && visiblePosition <= count){
					View v = lvDownload.getChildAt(visiblePosition);
					TextView tvDownloadMusicSize = (TextView)v.findViewById(R.id.tv_download_music_size);
					// The size comes from DownloadService.downloadingMusic, the current download,
					// rather than from the item at index.
					tvDownloadMusicSize.setText(DownloadService.downloadingMusic.getFileSize() + "M");
				}
				break;
			}
			
			case 4:{ // 音乐播放完成
				Log.i(TAG, "接收到音乐播放完成消息");
				int index = data.getInt("index");
				// Hides the icon and progress label; the item's playing flag is not changed here.
				setPlayingIconInvisible(index);
				break;
			}
			
			
			case 5:{ // 更新下载列表
				Log.i(TAG, "接收到更新下载列表数据消息");
				// The cast needs lv_download to be a SwipListView in the layout, and hidetExtra
				// runs before the data refresh.
				SwipListView swlist = (SwipListView) lvDownload;
				swlist.hidetExtra();
				downloadListViewAdapter.notifyDataSetChanged();
				break;
			}
			
			case 6:{ // 弹出底部菜单
				Log.i(TAG, "接收到弹出底部菜单消息");
				int index = data.getInt("index");
				// Repeats the item-click logic, except that a playing item is paused without
				// checking it against the current track's id.
				DownloadMusic downloadMusic = DownloadService.downloadMusics.get(index);
				if(downloadMusic.isFinish()){ // 已完成下载的音乐
					// 改变该音乐项为播放状态
					if (downloadMusic.isPlaying()) { // 已经是播放状态的音乐
						downloadMusic.setPlaying(false);
						//发送暂停播放Intent
						Intent intentPause = new Intent(DownloadActivity.activity, playServices.class);
			            intentPause.putExtra("msg", 1);
			            activity.startService(intentPause);
			            /*
						 * 因为该播放项的播放状态在上面就已经改变，所以如果此音乐项在列表中可视的话要调用此方法才能马上改变图标隐藏
						 */
			            setPlayingIconInvisible(index);
					} else {
						downloadMusic.setPlaying(true);
						/*
						 * 获取当前播放音乐项的位置，并将其状态改为非播放，并隐藏播放图标
						 */
						if(playServices.isStart && DownloadService.downloadMusicsIndex.containsKey(playServices.curPlayingMusicData.getId())){
							int playingMusicIndex = DownloadService.downloadMusicsIndex.get(playServices.curPlayingMusicData.getId());
							DownloadMusic playingDownloadMusic = DownloadService.downloadMusics.get(playingMusicIndex);
							if(playingDownloadMusic.isPlaying()){
								playingDownloadMusic.setPlaying(false);
								setPlayingIconInvisible(playingMusicIndex);
							}
						}
						//发送播放音乐Intent
						Intent intentPlay = new Intent(DownloadActivity.activity, playServices.class);
						intentPlay.putExtra("msg", 0);
						intentPlay.putExtra("mm", new Musicinfo(downloadMusic.getMusic()));
						intentPlay.putExtra("messageMusicData", downloadMusic.getMusic().toByteArray());
						intentPlay.putExtra("status", 3);
						activity.startService(intentPlay);
						/*
						 * 改了播放状态，如果音乐项在列表中是可视的话要调用此方法才能马上显示图标
						 */
						setPlayingIconVisible(index);
					}
				}else{ // 正在下载或等待下载的音乐
					bgShadow.setVisibility(View.VISIBLE);
					createPopWindow(index);
					controlPopupWindow.showAtLocation(lvDownload, Gravity.BOTTOM, 0, 0);
				}
				break;
			}
			
			default:
				break;
			}
		}
	};

}
