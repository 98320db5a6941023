/*
 * Runs music playback in a background service, driven by start intents whose "msg" and "status"
 * extras choose between playing a finished file, streaming through a cache thread, resuming or
 * pausing. playMusic picks a source, playDownloadMuice prepares the player, and onPrepared seeks
 * and starts it. During streaming, cache callbacks compare downloaded bytes with the bytes already
 * played to pause and resume both the player and the download. Progress reaches the UI through
 * broadcasts, and a connectivity receiver switches to cached playback when the network drops and
 * restarts the download when it returns. Playback state lives in public static fields so other
 * classes can read it without binding.
 */
package com.renreto.boombox.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renreto.boombox.DownloadService;
import com.renreto.boombox.PlayActivity;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.listener.CacheListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.CacheUtils;
import com.renreto.boombox.util.ChaheThreadclass;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.util.MessageMusicUtil;
import com.renreto.boombox.util.Unitlog;
import com.google.protobuf.InvalidProtocolBufferException;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

public class playServices extends Service implements OnPreparedListener,
		OnCompletionListener {

	/**
	 * Shared by every instance through a static field; onDestroy releases it and sets it to null.
	 */
	public static MediaPlayer mediaPlayer; // 媒体播放器对象
	public Context context;

	public static Musicinfo curmuinfo;// 当前正在播放的音乐曲目对象

	private BBAPIMessageProtoc.MessageMusic mm = null;

	/**
	 * Bytes of the current file already on disk; with fileLength it gives the cached share of the
	 * track.
	 */
	public int curLength = 0;// 记录当前已下载好的长度

	/**
	 * Position in milliseconds. onPrepared seeks here, and the stall logic returns here when data
	 * catches up.
	 */
	public static int lastPlayPos; // 记录当前音乐播放到的时间点

	public static boolean isPlay = false;// 记录是否正在播放音乐 默认为暂停 false

	public static boolean isStart = false;// 记录是否开始播放音乐

	public static boolean isPlayerInit = false;// 默认播放器为没有初始化, true为已初始化过

	public static boolean isPlayActivityOpen = false;// 播放界面是否打开

	public static boolean isCache = false;// 缓冲进度是否在拖动状态

	public static int curCachePosition; // 缓冲进度条当前位置

	public static int duration; // 设置播放音乐的总时间

	public boolean playFasterFlag = false; // 用于标记是否需要在新数据加载到够的时候重新开始播放 如果为true表示播放速度过快 需要暂停等待数据

	private String TAG = "playServices";

	public ChaheThreadclass cacheThread; // 用于缓存文件的线程

	private String musicPath = "";

	/**
	 * -1 means the size is unknown; cacheUtils.getFileLength also returns -1 when no cache file
	 * exists.
	 */
	private int fileLength = -1; // 音乐文件大小

	public final static String UPDATE_ACTION = "com.boombox.action.UPDATE_ACTION";

	public final static String UPDATE_ACTION_FULLSEEK = "com.boombox.action.UPDATE_ACTION_FULLSEEK";

	public final static String UPDATE_ACTION_SECSEEK = "com.boombox.action.UPDATE_ACTION_SECSEEK";

	public final static String UPDATE_ACTION_ALLSEEK = "com.boombox.action.UPDATE_ACTION_ALLSEEK";

	public static final String UPDATE_ACTION_COMPLETION = "com.boombox.action.UPDATE_ACTION_COMPLETION";

	public static final int PLAY_ERROR_SIZE = 524288; // 剩余缓存小于该值时暂停播放

	private static final int RESUME_ERROR_SIZE = 524288; // 重新播放的文件的最小大小

	private static final int BUFFER_SIZE = 1024 * 5; // 设置当从URL中缓存文件的时候缓存的流大小

	private static final int ERROR_SIZE = 1024 * 1024; // 缓存超前播放这么多数据时恢复播放

	private CacheUtils cacheUtils;

	private DownloadUtils downloadUtils;

	public static boolean isFinish = false; // 标识要播放的音乐文件是否下载完成

	private NetworkReceiver networkReceiver = new NetworkReceiver();

	public static BBAPIMessageProtoc.MessageMusic curPlayingMusicData = null;

	private long startPlayTime = 0; // 记录开始播放时间点

	private boolean isSetUMengPlayTime = false; // 记录是否需要统计播放时间数据

	/**
	 * Set by the receiver when every network is lost and cleared when one returns; playMusic reads
	 * it to pick cached playback over a new download.
	 */
	private boolean isResumeFromNoNetwork = false; // 判断当前是否是从缓存内容播放的，即用以判断网络连接是否断开

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no binding: clients talk to the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		initMediaPlayer(); // 初始化媒体播放器
		downloadUtils = new DownloadUtils(context);
		cacheUtils = new CacheUtils(context);
		// Paired with the unregister call in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerNetworkReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		stopCacheThread();
		unRegisterNetworkReceiver();
	}

	/**
	 * 初始化媒体播放器进行相关设置
	 */
	public void initMediaPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * "msg" 0 plays according to "status", 1 pauses, and 2 plays the file at "path" with the sizes
	 * given. A null intent or any other value does nothing.
	 */
	public int onStartCommand(Intent intent, int flag, int startId) {
		Unitlog.log(TAG, "启动onStartCommand");
		if (intent != null) {
			int msg = intent.getIntExtra("msg", -1);
			switch (msg) {
			case 0:
				Unitlog.log(TAG, "播放");
				playMusic(intent);
				break;
			case 1:
				Unitlog.log(TAG, "暂停");
				pauseMuice();
				break;
			case 2:
				Unitlog.log(TAG, "重置patch");
				Log.i(TAG, "onStartCommand：初始化mediaPlayer");
				musicPath = intent.getStringExtra("path");
				fileLength = intent.getIntExtra("fileLength", -1);
				curLength = intent.getIntExtra("curLength", 0);
				playDownloadMuice();// 开始播放下载完毕的音乐
				break;
			}
		}
		return super.onStartCommand(intent, flag, startId);
	}

	/**
	 * 播放音乐，这里做不同状态的处理
	 */
	private void playMusic(Intent intent) {
		// Nothing plays without a track object, but the timing calls at the end still run.
		curmuinfo = (Musicinfo) intent.getSerializableExtra("mm");
		if (curmuinfo != null) {
			int status = intent.getIntExtra("status", -1);
			switch (status) {
			case 0:// 从下载列表中播放完毕的音乐 或者未从下载列表中进入播放界面但是播放的音乐又是已经下载了的
				// Status 0 and 3 play a complete download, so the cache thread is stopped first
				// and cannot keep writing or steering the player.
				musicPath = downloadUtils.getMusicPath(curmuinfo.getMuiscId());
				Unitlog.log(TAG, "音乐下载完成，直接播放");
				stopCacheThread();
				playDownloadMuice();// 开始播放下载完毕的音乐
				isFinish = true;
				isStart = true;
				curPlayingMusicData = getMmFromIntent(intent);
				new SaveCurPlayMusicDataTask().execute();
				setDownloadServicePlayInfo();
				break;
			case 1:// 从下载列表进入播放的音乐但是没有下载完
				isStart = true; // 未下载完，但是初始化音乐控件
				isFinish = false;
				curPlayingMusicData = getMmFromIntent(intent);
				new SaveCurPlayMusicDataTask().execute();
				// With no network, playback falls back to the partial cache file if one exists;
				// otherwise the user is told to reconnect.
				if (isResumeFromNoNetwork) {
					Unitlog.log(TAG, "当前没有可使用的网络");
					fileLength = cacheUtils.getFileLength(curmuinfo
							.getMuiscId());
					if (fileLength != -1) { // 如果缓存文件存在，则播放缓存的文件后续的内容由缓存线程进行
						cacheThread.setStop(true);
						Unitlog.log(TAG, "启动无网络下的进度条监控线程");
						curLength = cacheUtils
								.getCurLength(curmuinfo.getMuiscId());
						musicPath = cacheUtils.getMusicPath(curmuinfo
								.getMuiscId());
						playDownloadMuice();// 开始播放下载完毕的音乐
					} else {
						Toast.makeText(context, "没有网络，音乐初始化错误，请重连后再尝试播放！",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Unitlog.log(TAG, "當前網絡暢通");
					playCacheMusic(curmuinfo);
					setDownloadServicePlayInfo();
				}
				break;
			case 2://这里是从下载列表弹回出来的播放状态，所以播放器已经存在
				// The player is still prepared, so it restarts in place, and the broadcasts redraw
				// the progress bars.
				mediaPlayer.start();
				isStart = true;
				sendUpdatecahcePlayProgressMessage(0, 0);
				sendUpdatecahcePlayProgressMessage(2, duration);
				sendUpdatePlayProgressMessage();
				break;
			case 3:// 运营音乐播放完毕
				isStart = true;
				isFinish = true;
				musicPath = downloadUtils.getMusicPath(curmuinfo.getMuiscId());
				stopCacheThread();
				playDownloadMuice();// 开始播放下载完毕的音乐
				curPlayingMusicData = getMmFromIntent(intent);
				new SaveCurPlayMusicDataTask().execute();
				break;
			case 4:// 运营音乐没有下载完毕
				isStart = true; // 未下载完，但是初始化音乐控件
				isFinish = false;
				curPlayingMusicData = getMmFromIntent(intent);
				new SaveCurPlayMusicDataTask().execute();
				if (isResumeFromNoNetwork) { // 如果当前没有网络
					Unitlog.log(TAG, "当前没有可使用的网络");
					fileLength = cacheUtils.getFileLength(curmuinfo
							.getMuiscId());
					if (fileLength != -1) { // 如果缓存文件存在，则播放缓存的文件
						Unitlog.log(TAG, "启动无网络下的进度条监控线程");
						cacheThread.setStop(true);
						curLength = cacheUtils
								.getCurLength(curmuinfo.getMuiscId());
						musicPath = cacheUtils.getMusicPath(curmuinfo
								.getMuiscId());
						playDownloadMuice();// 开始播放下载完毕的音乐
					} else {
						Toast.makeText(context, "没有网络，音乐初始化错误，请重连后再尝试播放！",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Unitlog.log(TAG, "當前網絡暢通");
					playCacheMusic(curmuinfo);
					setDownloadServicePlayInfo();
				}
				break;
			}
		}
		// The end call comes before setUMengPlayStart so it measures from the start time saved by
		// the previous request; then the start time is overwritten.
		if (isSetUMengPlayTime) { // 设置统计播放的消息
			setUMengPlayEnd(mm);
		}
		setUMengPlayStart();
	}

	/**
	 * 缓存音乐进度控制线程
	 * 
	 * @param mm
	 *            当前在播放列表中选定播放的音乐
	 */
	public void playCacheMusic(Musicinfo mm) { // 缓存音乐进度监控线程
		// A new stream ends the caching of the one before.
		stopCacheThread();
		// The listener runs on each cache update. Example: duration 200000 ms, fileLength 8000000
		// bytes, position 50000 ms gives 25% played, or 2000000 bytes. With curLength 2400000,
		// difference is 400000, below PLAY_ERROR_SIZE, so a playing player is paused.
		cacheThread = new ChaheThreadclass(mm, new CacheListener() {

			@Override
			public void onCacheChange(int curLength) {
				float curPlayPosition = mediaPlayer.getCurrentPosition(); // 获取当前播放进度
																			// 毫秒数
				float curPlayProgress = curPlayPosition / duration; // 获取当前播放进度的百分比
				int curPlayLength = (int) (fileLength * curPlayProgress); // 获取当前播放长度
				int difference = curLength - curPlayLength; // 剩余未播放的文件长度 单位是byte
				float curCacheProgress = ((float) curLength / (float) fileLength); // 获取当前文件缓存大小的进度百分比
				curCachePosition = (int) (duration * curCacheProgress); // 当前缓存的时间点毫秒数

				if (isFirstPositionSent == false) { // 必须要等到获取下duration的时候才能正确的设置进度条的位置
					sendUpdatecahcePlayProgressMessage(0, curCachePosition);
					isFirstPositionSent = true;
				}

				// While the download is paused, falling to 3 MiB ahead restarts it. Falling to 512
				// KiB ahead also stalls playback and sets playFasterFlag.
				if (cacheThread.isPause()) {
					// 当处理暂停状态的时候
					if (difference <= 3145728) { // 小于3M的时候开启下载，并启动播放
						Unitlog.log(TAG, "缓存数据小于3m，线程开始");
						if (cacheThread.isFinish() == false) { // 如果文件没有下载完成，重新开始下载
							cacheThread.setPause(false);
							cacheThread.setStop(false);
						}
						if (difference <= PLAY_ERROR_SIZE) {// 播放到缓存的末尾，但是文件还未下载完成的情况
							if (mediaPlayer.isPlaying()) {
								Unitlog.log(TAG, "播放到缓存的末尾，暂停播放");
								mediaPlayer.pause();
								lastPlayPos = mediaPlayer.getCurrentPosition();
								playFasterFlag = true;
							}
						}
					}
				} else {
					// 用于处理继续播放的情况
					if (playFasterFlag && difference > ERROR_SIZE) {
						Unitlog.log(TAG, "获取到新的缓存数据，继续播放");
						mediaPlayer.seekTo(lastPlayPos);
						mediaPlayer.start();
						isPlay = true;
						playFasterFlag = false; // 恢复标识位初始值
					}
					if (difference >= 4194304) { // 缓存超前4M时暂停下载
						cacheThread.setPause(true);
					}
					sendUpdatecahcePlayProgressMessage(1, curCachePosition); // 向缓存进度条发送广播
				}
			}
		}, context);
		cacheThread.start();
	}

	/**
	 * Once set, later cache callbacks skip the initial position broadcast.
	 */
	private boolean isFirstPositionSent = false;

	/**
	 * 停止当前的缓存线程（如果有）
	 */
	private void stopCacheThread() {
		// Only flags the thread; the callback may still fire once more before it sees the flag.
		if (cacheThread != null) {
			cacheThread.setStop(true);
		}
	}

	/**
	 * 暂停播放器播放
	 */
	private void pauseMuice() {
		Unitlog.log(TAG, "暂停播放器播放，并停止线程下载");
		mediaPlayer.pause();
		isStart = false;
		// Saved so a later prepare or resume can return to this point.
		lastPlayPos = mediaPlayer.getCurrentPosition();
		// Needs curPlayingMusicData to be set, because its bytes are sent to DownloadService.
		clearDownloadServicePlayInfo();
	}

	/**
	 * 向音乐缓存监视线程发送消息来更新播放进度
	 * 
	 * @param action
	 *            0:初始化进度条的长度；1:向缓存监控线程发送已经下载的数据信息，来更新进度条的位置；2:从播放器中获取进度来更新播放器的最大值
	 *            ；3:音乐播放完毕的广播发送
	 * @param point
	 *            需要更新到哪个位置
	 */

	private void sendUpdatecahcePlayProgressMessage(int action, int point) {
		// Every caller passes an action from 0 to 3, so an intent is always built.
		Intent sendIntent = null;
		switch (action) {
		case 0:
			sendIntent = new Intent(UPDATE_ACTION);
			sendIntent.putExtra("current", point);
			break;
		case 1:
			sendIntent = new Intent(UPDATE_ACTION_SECSEEK);
			sendIntent.putExtra("cachePos", point);
			break;
		case 2:
			sendIntent = new Intent(UPDATE_ACTION_ALLSEEK);
			sendIntent.putExtra("duration", point);
			break;
		case 3:
			sendIntent = new Intent(UPDATE_ACTION_COMPLETION);
			break;
		}
		sendBroadcast(sendIntent); // 发送广播
	}

	/**
	 * 当播放器在本地播放的时候，更新进度条
	 */
	private void sendUpdatePlayProgressMessage() {
		Unitlog.log(TAG, "本地播放更新播放器界面");
		// Until onPrepared sets duration, the previous curCachePosition is sent. Example:
		// curLength equal to fileLength maps to the full duration.
		if (duration != 0) {
			float curCacheProgress = ((float) curLength / (float) fileLength); // 获取当前文件缓存大小的进度百分比
			curCachePosition = (int) (duration * curCacheProgress); // 当前缓存的时间点毫秒数
		}
		Intent sendIntent = new Intent(UPDATE_ACTION_FULLSEEK);
		sendIntent.putExtra("current", curCachePosition); // 把音乐播放到了哪个百分点的信息传过去
		sendBroadcast(sendIntent); // 发送广播
	}

	/**
	 * 播放下载完毕的音乐文件
	 */
	private void playDownloadMuice() {

		Unitlog.log(TAG, "musicPath = " + musicPath);
		try {
			// reset lets the same player take a new data source whatever state it is in.
			mediaPlayer.reset();
			// No seek here: on the reset player it would put it in the error state. The start
			// position that counts is lastPlayPos, applied in onPrepared.
			lastPlayPos = 0;
			mediaPlayer.setDataSource(musicPath);// 设置播放路径
			// This is a synchronous prepare, so the source must already be readable; an
			// IOException is only logged and nothing plays.
			mediaPlayer.prepare();
			mediaPlayer.setLooping(false);// 设置不循环播放
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private class SaveCurPlayMusicDataTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... mms) {
			// Reads the static field when the task runs, so it writes whichever track is current
			// at that moment.
			MessageMusicUtil.writeMsgMuisc(curPlayingMusicData);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		protected void onPostExecute(Long result) {

		}
	}

	private BBAPIMessageProtoc.MessageMusic getMmFromIntent(Intent intent) {
		BBAPIMessageProtoc.MessageMusic mm = null;
		try {
			// A malformed payload is logged and gives null, which callers store as the current
			// track data.
			mm = BBAPIMessageProtoc.MessageMusic.parseFrom(intent
					.getByteArrayExtra("messageMusicData"));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return mm;
	}

	/**
	 * 记录开始统计音乐播放的开始时间点
	 */
	private void setUMengPlayStart() {
		Unitlog.log(TAG, "setUMengPlayStart");
		startPlayTime = System.currentTimeMillis();
		isSetUMengPlayTime = true;
	}

	private void setUMengPlayEnd(BBAPIMessageProtoc.MessageMusic msgMusic) {
		if (msgMusic != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("音乐名称", msgMusic.getName());
			map.put("音乐ID", msgMusic.getId());
			// Elapsed time in milliseconds since setUMengPlayStart is reported as the event
			// duration.
			long duration = System.currentTimeMillis() - startPlayTime;
			MobclickAgent.onEventDuration(this, "播放时长", map, duration); // 按ms来计算
			isSetUMengPlayTime = false;
			Unitlog.log(TAG, "setUMengPlayEnd");
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// Completion counts only within 500 ms of the end. Example: duration 180000 means
		// positions from 179500 on. Earlier callbacks are ignored.
		if (player.getCurrentPosition() >= (player.getDuration() - 500)) {
			Unitlog.log(TAG, "播放完成");
			isPlay = false;
			isStart = false;
			clearDownloadServicePlayInfo();
			// Rewinds and pauses rather than stopping, so the player stays prepared for a replay
			// with status 2.
			player.seekTo(0);
			player.pause();
			stopCacheThread();
			sendUpdatecahcePlayProgressMessage(3, 0);
		}
	}

	/**
	 * 当播放器准备就绪时 启动播放器
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		// lastPlayPos is reset to 0 by playDownloadMuice, so a newly prepared file starts at its
		// beginning.
		player.seekTo(lastPlayPos);
		player.start();
		duration = player.getDuration(); // 获取音乐总时长
		Unitlog.log(TAG, "播放器初始化完成，开始播放");
		isStart = true;
		// The full-length and local progress broadcasts go out only for a start from zero.
		if (lastPlayPos == 0) {
			sendUpdatecahcePlayProgressMessage(2, duration);
			sendUpdatePlayProgressMessage(); // 当按播放键开始播放的时候，且已存在本地播放文件的时候，本地更新播放器的进度条
		}
		sendUpdatecahcePlayProgressMessage(0, 0); // 初始化下载进度条的样式
	}

	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	private void unRegisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "网络连接发生改变");
			// 首先判断是否有可用的网络，如果网络转换成wifi或者移动网络，则重新开始下载
			NetworkInfo.State wifiNetworkState;
			NetworkInfo.State mobileNetworkState;
			try {
				// Any exception, including a missing network type, ends handling without changing
				// state.
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				wifiNetworkState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				mobileNetworkState = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Mobile connected without Wi-Fi: if playback started from the cache, the service
			// restarts itself with status 4 to resume the download.
			if (wifiNetworkState != null && mobileNetworkState != null
					&& NetworkInfo.State.CONNECTED != wifiNetworkState
					&& NetworkInfo.State.CONNECTED == mobileNetworkState) {
				Log.i(TAG, "当前为手机网络");
				if (isStart && isResumeFromNoNetwork) { // 如果程序已经启动播放，而且当前为缓存播放
					// 重新启动相应的下载音乐任务
					Intent intentPlay = new Intent(context, playServices.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", curmuinfo);
					intentPlay.putExtra("status", 4);
					// curPlayingMusicData must be set here, because its bytes are passed back to
					// playMusic.
					intentPlay.putExtra("messageMusicData", curPlayingMusicData.toByteArray());
					startService(intentPlay);
				}
				isResumeFromNoNetwork = false;
			} else if (wifiNetworkState != null && mobileNetworkState != null
					&& NetworkInfo.State.CONNECTED != wifiNetworkState
					&& NetworkInfo.State.CONNECTED != mobileNetworkState) {
				// 这种情况下就是没有任何网络了
				Log.i(TAG, "没有任何网络");
				// With no network, the flag is only set once a cache thread exists, so later play
				// requests use the cache file.
				if (cacheThread != null) {
					cacheThread.setStop(false);
					isResumeFromNoNetwork = true;
					// 无网络的提示显示
					if (curCachePosition < 1024 * 100) {
						if (mediaPlayer != null) {
							Bundle data = new Bundle();
							data.putInt("msg", 6);
							Message message = new Message();
							message.setData(data);
							// The message goes to PlayActivity's handler only while audio is still
							// playing.
							if (mediaPlayer.isPlaying() == true) {
								PlayActivity.handler.sendMessage(message);// 发送暂时停止播放的信息
							}
						}
					}
				}
			} else if (wifiNetworkState != null
					&& NetworkInfo.State.CONNECTED == wifiNetworkState) {
				Log.i(TAG, "当前为wifi网络");
				if (isStart) { // 如果程序已经启动播放，而且当前为缓存播放
					if ((isResumeFromNoNetwork)) {
						// 重新启动相应的下载音乐任务
						Intent intentPlay = new Intent(context, playServices.class);
						intentPlay.putExtra("msg", 0);
						intentPlay.putExtra("mm", curmuinfo);
						intentPlay.putExtra("status", 4);
						intentPlay.putExtra("messageMusicData", curPlayingMusicData.toByteArray());
						startService(intentPlay);
					}
				}
				// Cleared after the test above, so the restart runs once per loss.
				isResumeFromNoNetwork = false;
			}
		}

	}
	
	/**
	 * "msg" 4 gives DownloadService the current track; clearDownloadServicePlayInfo sends 5 to
	 * withdraw it. Both need curPlayingMusicData to be non-null.
	 */
	private void setDownloadServicePlayInfo() {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.putExtra("msg", 4);
		intent.putExtra("mm", curPlayingMusicData.toByteArray());
		context.startService(intent);
	}
	
	private void clearDownloadServicePlayInfo() {
		Intent intent = new Intent();
		intent.setClass(context, DownloadService.class);
		intent.putExtra("msg", 5);
		intent.putExtra("mm", curPlayingMusicData.toByteArray());
		context.startService(intent);
	}

}
