/*
 * Runs music playback as an Android service around one static MediaPlayer that other classes read
 * and drive directly. Commands arrive in onStartCommand as intents with an int "msg" extra: 0
 * parses a protobuf track and plays it, 1 pauses, and 2 stores a path and file length and then
 * posts message 0 to the static handler, which calls setMediaPlayer. setMediaPlayer prepares the
 * player, and onPrepared seeks to lastPlayPos, starts playback and reports duration and progress
 * to PlayActivity's handler when isPlayActivityOpen is set. A connectivity receiver, registered in
 * onCreate and unregistered in onDestroy, stops the cache thread when no network is up and resends
 * the current track as a play command once wifi or mobile returns. Listening time is measured
 * between setUMengPlayStart and setUMengPlayEnd and reported to MobclickAgent.
 */
package com.renreto.boombox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.util.CacheUtils;
import com.renreto.boombox.util.ChaheThreadclass;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.util.MessageMusicUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

public class PlayService extends Service implements OnPreparedListener,
		OnErrorListener, OnCompletionListener {
	private static String TAG = "PlayService";
	public static MessageMusic curPlayingMusicData = null;// 当前播放的音乐
	/**
	 * Static so the handler, setMediaPlayer and other classes share one player; the listeners come
	 * from initMediaPlayer in onCreate.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();// 播放器
	public static boolean isPlay = false;// 是否播放
	public static boolean isStart = false;// 是否开始播放
	public static boolean isPlayActivityOpen = false;// 播放界面是否打开
	/**
	 * Assigned in onCreate and used by the static handler's toast and by the intents sent to
	 * DownloadService.
	 */
	private static Context context;
	public static String musicPath;// 当前播放的音乐的播放地址
	/**
	 * Millisecond position that onPrepared seeks to. pauseMusic saves it and initNewMusic resets
	 * it to 0, and a value of 0 also makes onPrepared send the duration to PlayActivity.
	 */
	public static int lastPlayPos = 0;// 音乐上次播放位置
	public static int duration; // 音乐总长度
	public static boolean isFinish = false;// 下载是否完成
	private static final int BUFFER_SIZE = 5 * 1024;// 每次读取缓存的大小
	public ChaheThreadclass cacheThread;// 缓存线程
	public static int curCachePosition;// 缓存下载的当前进度
	public static int fileLength;// 音频文件大小
	private DownloadUtils downloadUtils;// 下载工具
	private CacheUtils cacheUtils;// 缓存工具
	public static boolean isCache = false;// 是否在缓存
	private static int targetLength;// 需要缓存的长度，缓存下载到这个长度暂停
	public boolean playFasterFlag = false;// 是否加速播放
	public static final int PLAY_ERROR_SIZE = 512 * 1024; // 播放错误后可以重新连接的范围
	/**
	 * Twice PLAY_ERROR_SIZE: 2 × 524288 = 1048576.
	 */
	private static final int ERROR_SIZE = PLAY_ERROR_SIZE * 2; // 播放错误后缓存文件阀值
	private static final int RESUME_ERROR_SIZE = PLAY_ERROR_SIZE; // 网络情况改变恢复时错误处理阀值
	private int curErrorLength;// 当前从网络连接异常时的缓存位置
	/**
	 * Set only by handler message 2.
	 */
	private static boolean isOutOfCache = false;// 是否超出长度

	private NetworkReceiver networkReceiver = new NetworkReceiver();
	/**
	 * Set when the no-network branch sees a cache thread, and cleared when either wifi or mobile
	 * is connected again, so only one resend follows each outage.
	 */
	private boolean isResumeFromNoNetwork = false;// 标记是否是没有网络恢复状态
	private boolean isPause = false;

	private boolean isError = false;// 标记是否是错误状态

	/** 处理收到的各种消息 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 接收到恢复消息
				Log.i(TAG, "接收到恢复消息");
				if (isStart) {
					// 重置播放器
					Log.i(TAG, "重置播放器");
					setMediaPlayer();
				}
				break;
			case 1:
				Toast.makeText(context, "没有网络，音乐初始化错误，请重连后再尝试播放！",
						Toast.LENGTH_LONG).show();
				break;
			case 2:
				Log.i(TAG, "接收到超出当前缓存长度消息");
				isOutOfCache = true;
			default:
				break;
			}
		}
	};

	/** 网络监听广播 */
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "网络连接发生改变");

			State stateWifi;
			State stateMobile;
			// getNetworkInfo can return null for a network type the device lacks, so getState
			// would throw; the broadcast is then logged and ignored.
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				stateWifi = cm.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				stateMobile = cm.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// Branch order matters: this case needs wifi down and mobile up, the next needs both
			// down, and the last catches wifi up whatever the mobile state is.
			if (stateWifi != null && stateMobile != null
					&& State.CONNECTED != stateWifi
					&& State.CONNECTED == stateMobile) {
				Log.i(TAG, "当前为手机网络");
				// Playback is restarted only after an earlier no-network broadcast, and only for a
				// track that was playing; the flag is then cleared. The current track is resent to
				// this service as a play command.
				if (isStart && isResumeFromNoNetwork) {
					// 使用手机流量
					Intent intentPlay = new Intent(context,
							PlayService.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", curPlayingMusicData
							.toByteArray());
					startService(intentPlay);
				}
				isResumeFromNoNetwork = false;

			} else if (stateWifi != null && stateMobile != null
					&& State.CONNECTED != stateWifi
					&& State.CONNECTED != stateMobile) {
				Log.i(TAG, "没有任何网络");
				// Only when a cache thread exists is it told to stop and resume marked. If
				// curCachePosition is under 102400 and the play screen is open, PlayActivity also
				// gets message 6.
				if (cacheThread != null) {
					cacheThread.setStop(false);
					isResumeFromNoNetwork = true;
					if (curCachePosition < 102400
							&& isPlayActivityOpen) {
						Bundle data = new Bundle();
						data.putInt("msg", 6);
						Message message = new Message();
						message.setData(data);
						if (isPlayActivityOpen) {
							PlayActivity.handler.sendMessage(message);
						}
					}
				}
			} else if (stateWifi != null && State.CONNECTED == stateWifi) {
				Log.i(TAG, "当前为wifi网络");
				if (isStart && isResumeFromNoNetwork) {

					// 使用wifi
					Intent intentPlay = new Intent(context,
							PlayService.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", curPlayingMusicData
							.toByteArray());
					startService(intentPlay);

				}
				isResumeFromNoNetwork = false;
			}

		}
	}

	/**
	 * Wall-clock start of the listening span that setUMengPlayEnd subtracts from.
	 */
	private long startPlayTime = 0;
	/**
	 * True between setUMengPlayStart and setUMengPlayEnd, so a new play command first closes any
	 * span that is still open.
	 */
	private boolean isSetUMengPlayTime = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		initMediaPlayer();
		downloadUtils = new DownloadUtils(context);
		cacheUtils = new CacheUtils(context);
		registerNetworkReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 释放播放器
		mediaPlayer.release();
		// The player is shared through a static field; a later onCreate gets a fresh one.
		mediaPlayer = new MediaPlayer();
		unRegisterNetworkReceiver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "启动onStartCommand");
		if (intent != null) {
			int msg = intent.getIntExtra("msg", -1);
			switch (msg) {
			case 0:
				// 播放音乐
				Log.i(TAG, "播放音乐");
				MessageMusic mm = getMmFromIntent(intent);
				playMusic(mm);
				// The open span is logged with the map built from mm, the newly requested track,
				// before a new span starts.
				if (isSetUMengPlayTime) {
					setUMengPlayEnd(mm);
				}
				setUMengPlayStart();
				break;
			case 1:
				// 暂停音乐
				Log.i(TAG, "暂停音乐");
				pauseMusic();
				setUMengPlayEnd(curPlayingMusicData);
				break;
			case 2:
				Log.i(TAG, "onStartCommand：初始化mediaPlayer");
				musicPath = intent.getStringExtra("path");
				// Falls back to -1 when the sender leaves out the extra.
				fileLength = intent.getIntExtra("fileLength", -1);
				// 切换音乐
				handler.sendEmptyMessage(0);
				break;

			default:
				break;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setUMengPlayStart() {
		System.out.println(TAG + "setUMengPlayStart");
		startPlayTime = System.currentTimeMillis();
		isSetUMengPlayTime = true;
	}

	private void setUMengPlayEnd(MessageMusic msgMusic) {
		if (msgMusic != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("音乐名称", msgMusic.getName());
			map.put("音乐ID", msgMusic.getId());
			// Elapsed milliseconds; a null track logs nothing and leaves the span flag set.
			long duration = System.currentTimeMillis() - startPlayTime;
			MobclickAgent.onEventDuration(this, "播放时长", map, duration);
			isSetUMengPlayTime=false;
			System.out.println(TAG + "setUMengPlayEnd");
		}
	}

	/** 播放音乐 */
	private void playMusic(MessageMusic mm) {
	}

	/** 暂停音乐 */
	private void pauseMusic() {
		// Two cases: a playing track saves its position and pauses, while a track still
		// initialising (isStart without isPlay) only stops the cache thread.
		if (isStart) {// 已开始播放
			if (isPlay) {
				Log.i(TAG, "音乐在播放");
				lastPlayPos = mediaPlayer.getCurrentPosition();
				mediaPlayer.pause();
				isPlay = false;
				isStart = false;
				clearDownloadServicePlayInfo();
				// The cache thread is stopped here only when it already reports itself paused.
				if (cacheThread != null && cacheThread.isPause()) {
					Log.i(TAG, "播放和缓存线程均暂停");
					cacheThread.setStop(true);
					isPause = true;
				}
			} else {
				Log.i(TAG, "音乐初始化中");
				cacheThread.setStop(true);
				isStart = false;
				clearDownloadServicePlayInfo();
			}
		}

	}

	/** 切换音乐初始化 */
	private void initNewMusic(MessageMusic mm) {
		lastPlayPos = 0;
		isPlayerInit = false;
		isFinish = false;
		if (cacheThread != null) {
			Log.i(TAG, "切换音乐时须停止上一个线程");
			if (isPlay) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
			}
			cacheThread.setStop(true);
		}

		// SaveCurPlayMusicDataTask reads this static field when it runs, not when it is created.
		curPlayingMusicData = mm;
		// 将新播放的音乐数据保存至本地
		new SaveCurPlayMusicDataTask().execute();
	}

	/**
	 * Returns null if the "mm" bytes fail to parse; setUMengPlayEnd skips a null track.
	 */
	private MessageMusic getMmFromIntent(Intent intent) {
		MessageMusic mm = null;
		try {
			mm = BBAPIMessageProtoc.MessageMusic.parseFrom(intent
					.getByteArrayExtra("mm"));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return mm;
	}

	/**
	 * 初始化播放器
	 * */
	public void initMediaPlayer() {
		// onDestroy replaces the static player with a bare instance, so each onCreate must call
		// this again before a prepare can reach onPrepared.
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Cleared by initNewMusic and set in onPrepared after playback starts.
	 */
	public static boolean isPlayerInit = false;

	/**
	 * 为音乐播放器设置参数 要切换音乐需要重置播放器
	 * */
	public static void setMediaPlayer() {
		try {
			// The player must be reset before a new data source can be set; a seek on the reset
			// player would put it in the error state. prepare() runs synchronously, and onPrepared
			// then seeks and starts playback.
			mediaPlayer.reset();
			Log.i(TAG, "musicPath = " + musicPath);
			mediaPlayer.setDataSource(musicPath);
			mediaPlayer.setLooping(false);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			// Only an IllegalArgumentException schedules a retry through handler message 0 after 1
			// s; the other failures are only logged.
			handler.sendEmptyMessageDelayed(0, 1000);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "onPrepared：lastPlayPos = " + lastPlayPos);
		Log.i(TAG, "onPrepared：duration = " + mediaPlayer.getDuration());
		// A saved position past the new duration, such as 200000 ms against 150000 ms, triggers a
		// retry after 1 s, and lastPlayPos is reset to 0 so the retry starts from the beginning.
		if (lastPlayPos > mediaPlayer.getDuration()) {
			Log.i(TAG, "onPrepared：出错");
			handler.sendEmptyMessageDelayed(0, 1000);
			lastPlayPos = 0;
		} else {
			// 准备播放位置
			mp.seekTo(lastPlayPos);
			mp.start();
			duration = mp.getDuration();
			Log.i(TAG, "播放器初始化完成，开始播放");
			isPlay = true;
			isPlayerInit = true;
			// The duration is sent only for a fresh start, not when resuming from a saved
			// position.
			if (lastPlayPos == 0) {
				Bundle data = new Bundle();
				data.putInt("msg", 2);
				data.putInt("duration", duration);
				Message message = new Message();
				message.setData(data);
				if (isPlayActivityOpen) {
					PlayActivity.handler.sendMessage(message);
				}
			}

			sendUpdatePlayProgressMessage();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "onError被触发");
		isPlay = false;
		// Returning true marks the error as handled, so MediaPlayer does not then call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "onCompletion被触发");
		// Counts as finished only within 500 ms of the end: with duration 180000, position 179600
		// passes (≥ 179500) and 100000 is ignored.
		if ((mediaPlayer.getCurrentPosition()) >= mediaPlayer.getDuration() - 500) {
			Log.i(TAG, "播放完成");
			isPlay = false;
			isStart = false;
			clearDownloadServicePlayInfo();
			// Seeking to 0 and pausing leaves the player prepared at the start for a replay.
			mediaPlayer.seekTo(0);
			mediaPlayer.pause();
			if (cacheThread != null) {
				cacheThread.setStop(true);
			}
			Bundle data = new Bundle();
			data.putInt("msg", 4);
			Message message = new Message();
			message.setData(data);
			if (isPlayActivityOpen) {
				PlayActivity.handler.sendMessage(message);
			}
		}
	}

	/**
	 * Message 0 asks PlayActivity to update progress; nothing is sent while the play screen is
	 * closed.
	 */
	private void sendUpdatePlayProgressMessage() {
		Bundle data = new Bundle();
		data.putInt("msg", 0);
		Message message = new Message();
		message.setData(data);
		if (isPlayActivityOpen) {
			PlayActivity.handler.sendMessage(message);
		}

	}

	/** 注册网络监听广播 */
	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	private void unRegisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	private class SaveCurPlayMusicDataTask extends
			AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... mms) {
			MessageMusicUtil.writeMsgMuisc(curPlayingMusicData);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		protected void onPostExecute(Long result) {
		}

	}

	/** 设置下载服务的播放音乐信息 */
	private void setDownloadServicePlayInfo() {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.putExtra("msg", 4);
		intent.putExtra("mm", curPlayingMusicData.toByteArray());
		context.startService(intent);
	}

	/** 清除下载服务的播放音乐信息 */
	private void clearDownloadServicePlayInfo() {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.putExtra("msg", 5);
		intent.putExtra("mm", curPlayingMusicData.toByteArray());
		context.startService(intent);
	}

}
