/*
 * Downloads one song on a background thread into a cache file, resuming from the byte count kept
 * in the cache database, and starts the playback service once data has been written. The
 * constructor builds the request URL and the target path, and it sets the stop flag when that path
 * resolves outside the cache directory. run() first resolves the total length through
 * getMusicInfo, then calls startCacheMusic in a loop. Each chunk read is written at its offset in
 * a pre-sized file, its running total is saved through CacheUtils, and the total is then reported
 * to the listener. Other threads steer the download with setStop and setPause, and the thread sets
 * the static isFinish and isStart flags of playServices.
 */
package com.renreto.boombox.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.listener.CacheListener;
import com.renreto.boombox.server.playServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class ChaheThreadclass extends Thread {

	private String TAG = "playCacheThread";
	
	/**
	 * 当前播放条件下下载大小
	 */
	public static final int PLAY_SIZE = 100 * 1024;		
	
	// 暂存播放前文件大小
	public static final int START_SIZE = 3 * 1024 * 1024;

	/**
	 * Stores each song's total length, downloaded byte count and file path by song id, which lets
	 * a later thread for the same song resume where this one left off.
	 */
	private CacheUtils cacheUtils;
	
	/**
	 * 当前缓存歌曲信息
	 */
	private Musicinfo mm;

	/**
	 * 音乐文件总长度
	 */
	private int fileLength = -1;
	
	/**
	 * 当前下载长度
	 */
	public int curLength = 0;

	/**
	 * 缓存路径
	 */
	private String cacheDir; 
	
	/**
	 * 音乐存储路径
	 */
	private String musicPath;
	
	/**
	 * 音乐文件
	 */
	private File music;
	
	/**
	 * 下载路径
	 */
	private String downloadUrl;	

	/**
	 * url
	 */
	private URL url;
	
	/**
	 * 缓存条大空间
	 */
	public static final int PAUSE_SIZE = 4 * 1024 * 1024; 
	
	/**
	 * 缓冲区大小
	 */
	private final int BUFFER_SIZE = 5 * 1024;
	
	private int video_length = 0;

	/**
	 * 中断当前线程标记
	 */
	private boolean isStop = false;
	
	/**
	 * 暂停标记
	 */
	private boolean isPause = false;
	
	/**
	 * 下载完成标记
	 */
	private boolean isFinish = false;
	
	/**
	 * Used for the connectivity checks and to start the playback service.
	 */
	private Context context;
	
	/**
	 * 旧的下载量,上次统计的下载量
	 */
	private int oldLength = 0;
	
	/**
	 * 播放器初始化标记
	 * 首次写入数据并启动播放服务后为true，
	 * 否则为false。
	 */
	private boolean isPlayerInit;
	
	/**
	 * May be null; every call on it is guarded.
	 */
	private CacheListener cacheListener;
	
	/**
	 * 如果网络出现问题，true, 否则 ＝ false
	 */
	private boolean isNetError = false;
	
	/**
	 * A malformed URL is only printed and leaves url null. A path that fails the cache-directory
	 * check sets isStop, so run() skips all three of its blocks and ends at once.
	 */
	public ChaheThreadclass(Musicinfo mm, CacheListener cacheListener, Context context) {
		this.mm = mm;
		this.cacheListener = cacheListener;
		this.context = context;
		downloadUrl = "http://www.media-host.example/music/" + mm.getMuiscFile();
		Log.i(TAG, "downloadUrl ＝ " + downloadUrl);
		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		cacheUtils = new CacheUtils(context);
		
		isPlayerInit = false;
		// Must run before musicPath is built and before isInsideCacheDir, since both read
		// cacheDir.
		setSaveDir();
		musicPath = cacheDir + mm.getMuiscFile();
		Log.i(TAG, "存储路径:" + musicPath);
		music = new File(musicPath);
		
		if (!isInsideCacheDir(music)) {
			Log.e(TAG, "存储路径不在缓存目录内:" + musicPath);
			isStop = true;
		} else if (!music.exists()) {
			Log.i(TAG, "文件不存在。创建文件");
			try {
				// An IOException here is only printed; opening the file in "rw" mode in
				// startCacheMusic also creates it when it is absent.
				music.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		// Resolves the file length first: from the cache database, else from the server's
		// Content-Length. This loop retries until a length is known or isStop is set, waiting a
		// second after a network error.
		while(!isStop && fileLength == -1) {
			getMusicInfo();
			if (!isNetError) {
				if(fileLength != -1) {
					break;
				}
			} else {
				waitBeforeRetry();
			}
		}
		// A cache already complete asks for nothing past its end (the server answers 416) and
		// plays from the cache file at once.
		if (!isStop && curLength >= (fileLength-1)) {
			isStop = true;
			isFinish = true;
			playServices.isFinish = true;
			startPlayService();
		}
		// Downloads repeatedly, resuming at curLength each time, until isStop is set or curLength
		// reaches fileLength - 1 after an attempt with no network error; an attempt that failed
		// on the network is made again a second later.
		while(!isStop) {
			startCacheMusic();
			if (!isNetError) {
				if (curLength >= (fileLength-1)) {
					//缓存完成，结束当前进程
					break;
				}
			} else {
				waitBeforeRetry();
			}
		}
	}
	
	/**
	 * 从数据库获取音乐基本信息
	 * 数据库没有记录时从网络获取文件大小
	 */
	private void getMusicInfo() {
		Log.i(TAG, "getMusicInfo");	//从数据库里获取当前歌曲文件大小
		// A result of -1 is taken as "no record", which sends the lookup to the network.
		fileLength = cacheUtils.getFileLength(mm.getMuiscId());	
		if (fileLength == -1) {		//数据库没有记录歌曲信息
			Log.i(TAG, "数据库没有记录！");
			if (NetWork.hasNetWorkConnection(context)) {
				try {
					// This request is made only for its headers; the body is never read, and the
					// connection is dropped after the length is taken.
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Referer", downloadUrl);
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.connect();
					if (conn.getResponseCode() == 200 && conn.getContentLength() != -1) {
						fileLength = conn.getContentLength();	//获取歌曲文件大小
						Log.i(TAG, "fileLength = " + fileLength);
						// Recording the song with a count of 0 lets a later thread for the same
						// song take the database branch and resume from the saved count.
						cacheUtils.inserNewMusic(mm.getMuiscId(), fileLength, musicPath);
						curLength = 0;
					} else {
						// A refusal, or an answer without a length, ends the thread: asking again
						// would get the same answer.
						isStop = true;
					}
					conn.disconnect();
					// Cleared only after a full exchange. A ProtocolException leaves the flag as
					// it was.
					isNetError = false;
				} catch (ProtocolException e) {
					Log.e(TAG, e.toString());
				} catch (UnknownHostException e) {
					Log.e(TAG, e.toString());
					isNetError = true;
				} catch (SocketException e) {
					Log.e(TAG, e.toString());
					isNetError = true;
				} catch (SocketTimeoutException e) {
					Log.e(TAG, e.toString());
					isNetError = true;
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					isNetError = true;
				}
			} else {
				// Without connectivity the thread ends, and the play service's isStart flag is
				// cleared.
				isStop = true;
				playServices.isStart = false;
			}
		} else {	//数据库里有当前歌曲的记录
			// On a database hit, the stored count and path replace the ones built in the
			// constructor, so the download resumes into the file recorded earlier.
			curLength = cacheUtils.getCurLength(mm.getMuiscId());
			musicPath = cacheUtils.getMusicPath(mm.getMuiscId());
			music = new File(musicPath);
		}
		
		if (playServices.isPlayActivityOpen) 
		{
			boolean isPlayerInit = playServices.isPlayerInit;
		}
	}
	
	/**
	 * 开始缓存
	 */
	private void startCacheMusic() {
		Log.i(TAG, "startCacheMusic");
	
		int startPos = curLength;	//当前下载长度
		Log.i(TAG, "startPos = " + startPos);
			
		// Range bounds are inclusive. With fileLength 5,000,000 and curLength 1,000,000 the header
		// is "bytes=1000000-4999999", which asks for the last 4,000,000 bytes.
		int endPos = fileLength-1;	//文件末
		RandomAccessFile raf = null;
		Log.i(TAG, "fileLength = " + fileLength);
		try {
			// Sizing the file to its full length first lets writes land at any offset. The "rwd"
			// mode then writes each update of the content synchronously to storage.
			RandomAccessFile randOut = new RandomAccessFile(music, "rw");
			if (fileLength > 0) {
				randOut.setLength(fileLength);
			}
			randOut.close();
			raf = new RandomAccessFile(music, "rwd");
			raf.seek(startPos);
			Log.i(TAG, "fileLength = " + fileLength);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (NetWork.hasNetWorkConnection(context)) {
			// Cleared at the start of each attempt, so only an exception in this attempt can set
			// it.
			isNetError = false;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Referer", downloadUrl);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
				conn.connect();
				// A server that ignores Range answers 200 with the whole file, which is then
				// written from its first byte.
				if (conn.getResponseCode() == 200) {
					curLength = 0;
					raf.seek(0);
				}
				
				InputStream is = conn.getInputStream();
				int offset = 0;
				byte[] buffer = new byte[BUFFER_SIZE];
				oldLength = 0;
					
				Log.i(TAG, "准备读取数据");
				// Reads up to BUFFER_SIZE (5 KB) at a time until the end of the stream or until
				// isStop is set.
				while (!isStop) {
					offset = is.read(buffer, 0, BUFFER_SIZE);
					if (offset != -1) {
						raf.write(buffer, 0, offset);
						curLength += offset;
						// Progress is saved after every chunk, so an interrupted download resumes
						// at curLength.
						cacheUtils.updateCurLength(mm.getMuiscId(), curLength);
						// The first chunk starts the playback service; later chunks go to the
						// listener. For example, a first read of 5120 bytes from offset 0 starts
						// the service with curLength 5120.
						if (isPlayerInit) {
							if (cacheListener != null) {
								cacheListener.onCacheChange(curLength);
							}
						} else {
							Log.i(TAG, "当前下载大于播放大小");
							//初始化状态值
							isPlayerInit = true;
							if (!isStop) {
								startPlayService();
							}
							
						}
					} else {
						// End of stream sets isStop, which ends this loop and also the loop in
						// run(). The finished flag is set both here and on playServices.
						Log.i(TAG, "下载完毕");
						isStop = true;
						isFinish = true;
						raf.close();
						playServices.isFinish = true;
					} 
					
					// While paused, the connection is kept open and polled every 50 ms, and the
					// unchanged curLength is reported to the listener until setPause(false) or
					// setStop(true).
					while (isPause && !isStop) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (cacheListener != null) {
							cacheListener.onCacheChange(curLength);
						}
					}
				}
			} catch (ProtocolException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} catch (SocketException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			} finally {
				// Whether the attempt ended, stopped or failed, its connection and file are let go.
				release(conn, raf);
			}
		} else {
			// Without connectivity the thread stops. The file is closed here because this branch
			// has no finally block.
			isStop = true;
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 网络出错后等一秒再重试，不空转
	 */
	static void waitBeforeRetry() {
		// Sleeps the calling thread for one second; an interrupt is only printed.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 断开连接并关闭文件，一次下载结束、停止或出错时调用
	 */
	static void release(HttpURLConnection conn, RandomAccessFile raf) {
		// Accepts null for either argument. The file may already be closed at end of stream, and
		// closing a closed RandomAccessFile has no effect.
		if (conn != null) {
			conn.disconnect();
		}
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动播放服务
	 */
	private void startPlayService() {
		Intent intent = new Intent();
		intent.setClass(context, playServices.class);
		// The service gets message 2 together with the path and both lengths, so it can play the
		// part already written.
		intent.putExtra("msg", 2);
		intent.putExtra("path", musicPath);
		intent.putExtra("fileLength", fileLength);
		intent.putExtra("curLength", curLength);
		context.startService(intent);
	}

	private boolean isInsideCacheDir(File file) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator keeps a sibling
			// directory from matching: with base "/x/BoomBox/Cache/", a file such as
			// "/x/BoomBox/CacheX/a" fails. An IOException counts as outside.
			String base = new File(cacheDir).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Uses external storage when it is mounted, else the data directory. The directory is created
	 * if it is missing, and the result of mkdirs is not checked.
	 */
	private void setSaveDir() {
		String path;
		// 判断SDCard是否存在 
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		// 如果SDCard存在
		if (sdCardExist) {    
			//获取SD的根目录
			File sdcarddir = Environment.getExternalStorageDirectory();  
			path = sdcarddir.getPath();
			cacheDir = path + "/BoomBox/Cache/";
		} else {		// 获取内置的根目录
			File sdcarddir = Environment.getDataDirectory();  
			path = sdcarddir.getPath();
			cacheDir = path + "/BoomBox/Cache/";
		}
		File file = new File(cacheDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
	
	/**
	 * 置停止标记
	 */
	public void setStop(boolean isStop) {
		// Takes effect at the next check in one of the loops; a read already blocking on the
		// socket is not cut short.
		Log.i(TAG, "setStop = " + isStop);
		this.isStop = isStop;
	}
	
	/**
	 * 置暂停标记
	 */
	public void setPause(boolean isPause) {
		Log.i(TAG, "setPause = " + isPause);
		this.isPause = isPause;
	}
	
	/**
	 * 置完成标记
	 */
	public void setFinish(boolean isFinish) {
		// Sets only this object's flag, not playServices.isFinish.
		this.isFinish = isFinish;
	}

	/**
	 * 获取停止标记
	 */
	public boolean isStop() {
		return isStop;
	}
	
	/**
	 * 获取暂停标记
	 */
	public boolean isPause() {
		return isPause;
	}
	
	/**
	 * 获取完成标记
	 */
	public boolean isFinish() {
		return isFinish;
	}
	
	/**
	 * 获取播放初始化标记
	 */
	public boolean isPlayerInit() {
		return isPlayerInit;
	}
}
