/*
 * Keeps a download list of tracks, a map from track id to list position, a FIFO wait queue and at
 * most one download thread, with the shared state in static fields that the download activity also
 * reads. Each request arrives as a start command whose int extra "msg" selects an action: queue a
 * track (0), start the queue head (1), stop a track (2), record progress (3), mark or clear
 * playing (4, 5) or delete a track (6). Queueing, stopping, deleting and network changes send a
 * msg 1 start command instead of calling startDownload, so downloads start only through
 * onStartCommand. Changes reach the activity as Bundle messages through DownloadActivity.handler,
 * keyed by "msg" and often "index".
 */
package com.renreto.boombox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.listener.DownloadListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.DownloadThread;
import com.renreto.boombox.util.DownloadUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;

public class DownloadService extends Service {
	private DownloadUtils downloadUtils;
	private String TAG = "DownloadService";
	private Context context = this;
	private static final boolean ADD_DOWN = true;
	private DownloadThread downloadThread;
	/**
	 * List order is index order: each entry's index and its downloadMusicsIndex value must equal
	 * its position here, which fixIndex restores after a removal.
	 */
	public static Vector<DownloadMusic> downloadMusics = new Vector<DownloadMusic>(); // 下载的列表
	/**
	 * addNewDownload uses this map's size as the next list position, so it must hold one entry per
	 * list element.
	 */
	public static Map<String,Integer> downloadMusicsIndex = new HashMap<String,Integer>();//音乐id到下载列表位置的映射
	/**
	 * The head is the track being downloaded or the next to start; it leaves the queue only in
	 * stopDownload or resetData.
	 */
	public static Queue<DownloadMusic> waittingDownloadQueue = new LinkedList<DownloadMusic>(); // 等待下载的队列
	public static DownloadMusic downloadingMusic = null;//正在下载的音乐
	public static boolean isDownloadActivityOpen = false; // 下载页面是否已经打开了
	public static boolean isHasDownloadActivityOpen = false; // 已有下载页面是否已经打开了
	/**
	 * Set from the "fileLength" extra of a msg 3 command; the progress listener divides by it, so
	 * percentages depend on a msg 3 having arrived.
	 */
	private int fileLength;// 下载的文件的总长度
	private int curLength; //下载的当前长度
	/**
	 * Position of downloadingMusic in downloadMusics, sent as "index" with progress; stopDownload
	 * sets it to -1 when nothing is left waiting.
	 */
	private int downloadingIndex;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while the service
	 * exists.
	 */
	private NetworkReceiver networkReceiver = new NetworkReceiver();//网络连接变化监听者

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "服务创建");
		initDownLoadData();
		registerNetworkReceiver();
	}

	/**
	 * 初始化数据
	 */
	public void initDownLoadData() {
		downloadUtils = new DownloadUtils(context);
		downloadUtils.setDownloadMusicList(downloadMusics,downloadMusicsIndex);//查询数据库，更新下载列表

	}

	/**
	 * 服务销毁时反注册网络监听
	 */
	public void onDestroy() {
		unRegisterNetworkReceiver();
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns null, so callers reach the service only through start commands.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// 从意图获取消息类型
			int msg = intent.getIntExtra("msg", -1);
			BBAPIMessageProtoc.MessageMusic mm;
			switch (msg) {
			case 0:
				Log.i(TAG, "增加新的下载到下载队列");
				mm = getMmFromIntent(intent);
				// For a known id, a download is queued again only when the entry is neither
				// waiting, downloading nor finished; otherwise the user is told it is already
				// cached.
				if (downloadMusicsIndex.containsKey(mm.getId()))
				{
					//说明已经有这首歌
					int index = downloadMusicsIndex.get(mm.getId());
					System.out.println("downloadMusicsIndex.get(mm.getId()) == "+index);
					System.out.println("downloadMusics.size() == "+downloadMusics.size());
					// A stored position outside the list is ignored without any message.
					if(index < downloadMusics.size())
					{
						DownloadMusic downloadMusic = downloadMusics.get(index);
						boolean isWait = downloadMusic.isWait();
						boolean isDowning = downloadMusic.isDownloading();
						boolean isFinish = downloadMusic.isFinish();
						if(!isWait && !isDowning && !isFinish)
						{
							addNewDownload(mm);
						}else
						{
							Toast.makeText(context, "已有缓存", Toast.LENGTH_SHORT).show();
						}
					}
					
					
				}else
				{
					//如果新歌 直接下载
					Toast.makeText(context, "成功添加缓存", Toast.LENGTH_SHORT).show();
					// Only a brand-new track sends the downLoadChange broadcast that shows the
					// download tip icon.
					addNewDownload(mm);
					sendAddDownloadMessage();
				}
				break;

			case 1:
				Log.i(TAG, "读取下载等待队列，并开始下载");

				startDownload();
				break;

			case 2:
				Log.i(TAG, "停止下载");
				mm = getMmFromIntent(intent);
				stopDownload(mm);
				break;

			case 3:
				// Both extras fall back to -1 when absent.
				this.fileLength = intent.getIntExtra("fileLength", -1);
				this.curLength = intent.getIntExtra("curLength", -1);
				DownloadService.downloadingMusic.setCurLength(curLength);
				DownloadService.downloadingMusic.setDownloading(true);

				// 给Activity发消息，更新进度
				if (isDownloadActivityOpen) {
					Bundle data = new Bundle();
					data.putInt("msg", 3);
					data.putInt("index", downloadingIndex);
					Message message = new Message();
					message.setData(data);
					DownloadActivity.handler.sendMessage(message);
				}
				break;
			case 4:
				
				Log.i(TAG, "下载服务接收到由播放服务发送过来的设置播放信息");
				mm = getMmFromIntent(intent);
				// Only a finished track is marked playing, and the activity gets a msg 5 list
				// refresh with no index.
				if(downloadMusicsIndex.containsKey(mm.getId()))
				{
					int playingMusicIndex = downloadMusicsIndex.get(mm.getId());
					DownloadMusic downloadMusic = downloadMusics.get(playingMusicIndex);
					boolean isFinish = downloadMusic.isFinish();
					if(isFinish)
					{
						downloadMusic.setPlaying(true);
						if(isHasDownloadActivityOpen)
						{
							//如果已下载的页面打开了，则更新这个页面
							Bundle data = new Bundle();
							data.putInt("msg", 5);
							Message message = new Message();
							message.setData(data);
							DownloadActivity.handler.sendMessage(message);
						}
					}
					
				}
				
				break;
			case 5:
				Log.i(TAG, "下载服务清除播放信息");
				mm = getMmFromIntent(intent);
				if(downloadMusicsIndex.containsKey(mm.getId()))
				{
					int playingMusicIndex = downloadMusicsIndex.get(mm.getId());
					DownloadMusic downloadMusic = downloadMusics.get(playingMusicIndex);
					boolean isFinish = downloadMusic.isFinish();
					boolean isPlaying = downloadMusic.isPlaying();
					// Playing is cleared only on an entry that is both finished and playing, and
					// the msg 4 update names that entry's position.
					if(isFinish && isPlaying)
					{
						downloadMusic.setPlaying(false);
						if(isHasDownloadActivityOpen)
						{
							//如果已下载的页面打开了，则更新这个页面
							Bundle data = new Bundle();
							data.putInt("msg", 4);
							data.putInt("index", playingMusicIndex);
							Message message = new Message();
							message.setData(data);
							DownloadActivity.handler.sendMessage(message);
						}
					}
					
				}
				
				break;
			case 6:
				Log.i(TAG, "接收到删除音乐意图");
				mm = getMmFromIntent(intent);
				downloadUtils.deleteFile(mm.getId());
				// The position comes from the caller's "index" extra, not from
				// downloadMusicsIndex; resetData reads downloadMusics at that position directly.
				int index = intent.getIntExtra("index", -1);
				resetData(index);
				
				break;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * For an unseen id this creates a stored record and a list entry, then marks the entry
	 * waiting, appends it to the queue and sends the activity a msg 2 for its position. Example:
	 * with 3 entries a new id gets index 3 in the entry and in the map, because both size() calls
	 * run before the put, and the add places it at position 3.
	 */
	private void addNewDownload(BBAPIMessageProtoc.MessageMusic mm) {
		if(!downloadMusicsIndex.containsKey(mm.getId()))
		{
			Log.i(TAG, "There is no record in db！");
			downloadUtils.insertNewFile(mm);
			
			DownloadMusic newDownloadMusic = new DownloadMusic(mm, 0, -1);
			newDownloadMusic.setIndex(downloadMusicsIndex.size());//设置index值
			downloadMusicsIndex.put(mm.getId(), downloadMusicsIndex.size()); //存放到最新位置、
			downloadMusics.add(newDownloadMusic);
		}
		
		//默认下载
		int downloadMusicIndex = downloadMusicsIndex.get(mm.getId());
		DownloadMusic downloadMusic = downloadMusics.get(downloadMusicIndex);
		downloadMusic.setWait(true);//设置为等待下载状态
		waittingDownloadQueue.add(downloadMusic);//加入到等待下载等待队列
		if (isDownloadActivityOpen) {
			Bundle data = new Bundle();
			data.putInt("msg", 2);
			data.putInt("index", downloadMusicIndex);
			Message message = new Message();
			message.setData(data);
			DownloadActivity.handler.sendMessage(message);
		}
		
		// Starts only when the queue has just gone from empty to one and a network is connected;
		// with no connection the network receiver resumes it later.
		if (NetWork.hasNetWorkConnection(context) && waittingDownloadQueue.size() == 1) {
			Log.i(TAG, "队列为空，直接开始线程");
			Intent intent = new Intent();
			intent.setClass(context, DownloadService.class);
			intent.putExtra("msg", 1);
			context.startService(intent);
		}
		
	}

	// 启动下载线程
	private void startDownload() {
		System.out.println("startDownload()");
		if (waittingDownloadQueue.size() == 0)
		{
			return;
		}
		// Peeked, not polled: the head stays queued while it downloads and only its wait flag
		// changes.
		DownloadMusic downloadMusic = waittingDownloadQueue.peek();
		// Returns only while a live thread downloads the head of the queue; with no thread (none
		// created yet, or set back to null by stopDownload and resetData) the head starts.
		if (!downloadMusic.isWait() && downloadThread != null && !downloadThread.isStop)
		{
			return;
		}else
		{
			//直接启动线程下载
			//取下载等待队列的第一首执行
			downloadingMusic = downloadMusic;// 设置当前待下载为正在下载歌曲
			downloadingMusic.setWait(false);//将下载状态由等待状态变为下载状态
			downloadingIndex = downloadMusicsIndex.get(downloadingMusic.getId());
			// The listener stores curLength on the track and sends a percentage only while the
			// activity is open.
			downloadThread = new DownloadThread(context,
					DownloadService.downloadingMusic, new DownloadListener() {
						public void onDownloadChange(int curLength) {
							// 给Activity发消息更新进度
							if (isDownloadActivityOpen && downloadingMusic != null) {
								downloadingMusic.setCurLength(curLength);
								// Example: curLength 512000 of fileLength 1024000 gives 50.0, sent
								// as "50.0"; a value above 100 is not sent.
								float progressValue = ((float) (curLength) / (float) (DownloadService.this.fileLength)) * (float)100;
								System.out.println(Thread.currentThread().getName());
								if (progressValue > 100.0f) {
									System.out.println("计算下载的百分比超过100.0f,不显示进度");
								} else {
									Bundle data = new Bundle();
									data.putInt("msg", 0);
									data.putInt("index", downloadingIndex);
									data.putString(
											"progress",
											String.format("%.1f",
													progressValue));
									Message message = new Message();
									message.setData(data);
									DownloadActivity.handler
											.sendMessage(message);
								}

							}
						}
						
					});
			downloadThread.start();
			
		}
	}

	//发送广播，用于新增下载后，更新广播
	private void sendAddDownloadMessage()
	{
		Intent it = new Intent();
		it.putExtra("showDownloadTipIcon", true);
		it.setAction("com.renreto.boombox.downLoadChange"); // 定义广播的Action
		sendBroadcast(it);
	}
	
	/**
	 * 停止下载指定的音乐，若等待队列不为空则继续开始下一个下载
	 * @param mm 要停止下载的音乐
	 */
	private void stopDownload(BBAPIMessageProtoc.MessageMusic mm) {
		// Only the downloading track has a thread to stop; the thread is flagged and dropped and
		// the queue head, which startDownload made the downloading track, is removed.
		if (downloadingMusic != null && mm.getId().equals(downloadingMusic.getId())) {
			downloadThread.setStop(true);
			downloadThread = null;
			waittingDownloadQueue.poll();
		}
		// This runs whether or not mm was downloading; with a null thread, the msg 1 command makes
		// startDownload begin the current head.
		if (waittingDownloadQueue.size() > 0) {
			Log.i(TAG, "队列不为空，继续开始新的下载线程!");
			Intent intent = new Intent();
			intent.setClass(context, DownloadService.class);
			intent.putExtra("msg", 1);
			context.startService(intent);
		}else
		{	
			//没有其他等待下载的音乐，清除正在下载的记录
			downloadingMusic = null;
			downloadingIndex = -1;
		}
		
	}

	/**
	 * 从意图中拿到mm
	 */
	private BBAPIMessageProtoc.MessageMusic getMmFromIntent(Intent intent) {
		// Returns null when the "mm" bytes do not parse as a MessageMusic.
		BBAPIMessageProtoc.MessageMusic mm = null;
		try {
			mm = BBAPIMessageProtoc.MessageMusic.parseFrom(intent
					.getByteArrayExtra("mm"));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return mm;
	}

	
	/**
	 * 注册网络监听
	 */
	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	/**
	 * 反注册网络监听
	 */
	private void unRegisterNetworkReceiver() {
		unregisterReceiver(networkReceiver);
	}

	/**
	 * downloadMusics 的顺序改变后，重新同步各音乐的index与downloadMusicsIndex。
	 */
	private void fixIndex() {
		// Example: after B is removed from [A, B, C], C's index and map value both change from 2
		// to 1.
		int curIndex = 0;
		for (DownloadMusic curDownloadMusic : downloadMusics) {
			curDownloadMusic.setIndex(curIndex);
			downloadMusicsIndex.put(curDownloadMusic.getId(), curIndex);
			curIndex++;
		}
	}
	
	/**
	 * 删除某个index原有的数据，用于删除音乐时
	 */
	private void resetData(int index)
	{
		//先从等待队列中删除他
		DownloadMusic downloadMusic = downloadMusics.get(index);
		// Removed from the queue first so a later startDownload cannot pick a deleted track.
		waittingDownloadQueue.remove(downloadMusic);
		
		// Removing an entry after the downloading one leaves downloadingIndex unchanged. Removing
		// it or an earlier entry shifts downloadingIndex down by one. When the downloading track
		// itself is removed, its thread stops and the next start sets downloadingIndex again.
		if(index > downloadingIndex)
		{
			downloadMusics.remove(downloadMusic);
			// The map entry is dropped here, because fixIndex only writes ids that are still in
			// the list.
			downloadMusicsIndex.remove(downloadMusic.getId());
		}else
		{
			//如果正在下载的就是该歌曲 则停止下载
			if(index == downloadingIndex &&  downloadThread != null)
			{
				downloadThread.setStop(true);
				downloadThread=null;
				downloadingMusic = null;
				// The next waiting track starts through a msg 1 start command, as in stopDownload.
				if (waittingDownloadQueue.size() > 0) {
					context.startService(new Intent(context, DownloadService.class).putExtra("msg", 1));
				}
			}
			
			downloadingIndex--;
			downloadMusics.remove(downloadMusic);
			downloadMusicsIndex.remove(downloadMusic.getId());
		}
		
		//处理完之后，重新指定index值
		fixIndex();
		//通知界面更新列表
		if (isDownloadActivityOpen ) {
			Bundle data = new Bundle();
			data.putInt("msg", 5);
			Message message = new Message();
			message.setData(data);
			DownloadActivity.handler.sendMessage(message);
		}
		
	}
	

	/**
	 *  网络连接检测监听者
	 *
	 */
	public class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "网络连接发生改变");
			Intent resumeIntent = null;
			State wifiState = null;
			State mobileState = null;
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getNetworkInfo returns null for a network type the device lacks; the catch then
				// ends handling with nothing changed.
				wifiState = cm.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				mobileState = cm.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
			} catch (NullPointerException e) {
				e.printStackTrace();
				return;
			}

			// Mobile data with no wifi resumes the queue the same way the wifi branch does;
			// neither branch stops a running thread.
			if (wifiState != null && mobileState != null
					&& State.CONNECTED != wifiState
					&& State.CONNECTED == mobileState) {
				Log.i(TAG, "当前为手机网络");
				if (waittingDownloadQueue.size() > 0) {
					Log.i(TAG, "队列为空，直接开始线程");
					resumeIntent = new Intent();
					resumeIntent.setClass(context, DownloadService.class);
					resumeIntent.putExtra("msg", 1);
					context.startService(resumeIntent);
				}
			} else if (wifiState != null
					&& mobileState != null
					&& State.CONNECTED != wifiState
					&& State.CONNECTED != mobileState) {
				Log.i(TAG, "没有任何网络");
				// The thread is only flagged, not dropped, so a later msg 1 can start the queue
				// head anew once startDownload sees isStop on it.
				if(downloadingMusic != null && downloadThread != null)
				{
					downloadThread.setStop(true);
					System.out.println("停止下载");
				}
			} else if (wifiState != null && State.CONNECTED == wifiState) {
				Log.i(TAG, "当前为wifi网络");
				if (waittingDownloadQueue.size() > 0) {
					Log.i(TAG, "队列为空，直接开始线程");
					resumeIntent = new Intent();
					resumeIntent.setClass(context, DownloadService.class);
					resumeIntent.putExtra("msg", 1);
					context.startService(resumeIntent);
				}
			}
		}
	}

}
