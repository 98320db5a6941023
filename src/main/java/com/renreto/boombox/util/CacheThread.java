/*
 * Downloads one track from the music server into a local cache file on its own thread, so playback
 * can start before the download ends. run() first settles the total size through getMusicInfo(),
 * either from the cache table via CacheUtils or from an HTTP GET. It then calls startCacheMusic()
 * repeatedly, and each call requests the bytes from curLength to the end with a Range header and
 * writes them at that offset. Progress is stored in the table after every chunk, so a later thread
 * for the same musicId resumes from it. Other threads steer the loops through setStop() and
 * setPause(); the first written chunk starts playServices, and later ones go to the CacheListener.
 */
package com.renreto.boombox.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.renreto.boombox.PlayActivity;
import com.renreto.boombox.PlayService;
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

/**
 * 缓存线程
 */
public class CacheThread extends Thread {
	private String TAG = "playCacheThread";
	private String TAG2 = "playCacheThread2";

	private URL url;
	private File music;
	private String musicPath;
	private String downloadUrl;

	/**
	 * -1 means the total size is not known yet; run() keeps retrying until it changes or the
	 * thread stops.
	 */
	private int fileLength = -1;
	/**
	 * Bytes written so far; it is also the start offset of the next Range request and is saved to
	 * the cache table after every chunk.
	 */
	public int curLength = 0;
	/**
	 * 5120 bytes per read and per write.
	 */
	private final int BUFFER_SIZE = 5 * 1024;
	private int video_length = 0;
	/**
	 * Counts bytes read back from the local file on the network-error path; a download attempt
	 * resets it to 0.
	 */
	private int oldLength = 0;

	/**
	 * 3 MiB is 3145728 bytes; PLAY_SIZE below is 102400 bytes and PAUSE_SIZE 4194304 bytes.
	 */
	public final static int START_SIZE = 3 * 1024 * 1024; // 开始下载大小
	public final static int PLAY_SIZE = 100 * 1024; // 开始播放大小
	public final static int PAUSE_SIZE = 4 * 1024 * 1024; // 暂停下载大小

	/**
	 * Written by other threads through setStop(); checked between chunks, in the pause poll and by
	 * both loops in run().
	 */
	private boolean isStop = false;
	private boolean isPause = false;
	private boolean isFinish = false;
	/**
	 * Set once playServices has been started for this thread; after that each chunk is reported
	 * through onCacheChange instead.
	 */
	private boolean isPlayerInit;// 播放器
	/**
	 * Set when the last size lookup or download attempt failed on the network; the next
	 * startCacheMusic() then reads the local file instead of downloading.
	 */
	private boolean isNetError = false;

	private CacheListener cacheListener;
	private Musicinfo mm;
	private Context context;
	private CacheUtils cacheUtils;
	private String cacheDir;

	/**
	 * Builds the URL from the track's file name and makes sure the cache file exists; if the URL
	 * is malformed, url stays null.
	 */
	public CacheThread(Musicinfo mm, CacheListener cacheListener,
			Context context) {
		this.mm = mm;
		this.cacheListener = cacheListener;
		this.context = context;
		downloadUrl = "http://www.tunestore.example/music/" + mm.getMuiscFile();
		Log.i(TAG, "downloadUrl ＝ " + downloadUrl);

		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		cacheUtils = new CacheUtils(context);
		isPlayerInit = false;
		// setSaveDir() must run before resolveCachePath() because it is what fills cacheDir.
		setSaveDir(); // 设置储存路径
		musicPath = resolveCachePath(cacheDir, mm.getMuiscFile());
		Log.i(TAG, "存储路径:" + musicPath);
		// The file starts empty here; startCacheMusic() later extends it to the full size.
		music = new File(musicPath);
		if (!music.exists()) {
			Log.i(TAG, "文件不存在。创建文件");
			try {
				music.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		// Retries the size lookup, a second after a network error, until a length is known or the
		// thread is stopped, for example when there is no network.
		while (!isStop && fileLength == -1) { // 没有下载到音乐长度
			getMusicInfo(); // 获取音乐信息
			// On a ProtocolException isNetError keeps its previous value, so while it is false the
			// loop repeats without waiting.
			if (!isNetError) {
				if (fileLength != -1) { // 获取音乐大小成功跳出死循环
					break;
				}
			} else {
				ChaheThreadclass.waitBeforeRetry();
			}
		}
		// Each call resumes from curLength. The loop ends when no error occurred and curLength
		// reaches fileLength - 1 (e.g. 4999 of a 5000-byte file), or when startCacheMusic() sets
		// isStop, which it does at end of stream and after a network error.
		while (!isStop) {
			startCacheMusic(); // 开始进行分段下载
			if (!isNetError && curLength >= fileLength - 1) { // 下载完成
				break;
			}
		}
	}

	/**
	 * 获取音乐信息
	 */
	private void getMusicInfo() {
		// Only a track without a row in the cache table costs a network request; a known track
		// takes its size from the table.
		Log.i(TAG, "getMusicInfo");
		fileLength = cacheUtils.getFileLength(mm.getMuiscId());// 获取下载文件大小
		// 判断数据库中是否有此首音乐的下载信息
		if (fileLength == -1) { // 数据库里无记录
			Log.i(TAG, "数据库没有记录！");
			// Without a connection the thread stops for good and playServices.isStart is cleared.
			if (NetWork.hasNetWorkConnection(context)) { // 检查网络状态
				try {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Referer", downloadUrl);
					conn.setRequestProperty("Charset", "UTF-8");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.connect();
					// Only a 200 reply with a length stores a size and creates the row. Any other
					// answer ends the thread, as asking again would get the same answer.
					if (conn.getResponseCode() == 200 && conn.getContentLength() != -1) {
						fileLength = conn.getContentLength(); // 获取下载文件大小
						Log.i(TAG, "fileLength = " + fileLength);
						// The row starts with curlength 0, so a later thread for this musicId
						// finds the size without asking the server.
						cacheUtils.inserNewMusic(mm.getMuiscId(), fileLength,
								musicPath);// 往数据库插入数据
						curLength = 0;
					} else {
						isStop = true;
					}
					conn.disconnect();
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
				isStop = true;
				playServices.isStart = false;
			}
		} else { // 数据库中有记录
			// Resumes with the stored offset and the stored path, which replaces the path built in
			// the constructor.
			curLength = cacheUtils.getCurLength(mm.getMuiscId());// 获取当前已下载好到大小
			musicPath = cacheUtils.getMusicPath(mm.getMuiscId());
			music = new File(musicPath);
		}

		// 通知playActivihandler，缓存下载话，准备播放
		if (PlayService.isPlayActivityOpen && !PlayService.isPlayerInit) {
			Bundle bundle = new Bundle();
			bundle.putInt("msg", 5);
			Message msg = new Message();
			msg.setData(bundle);
			PlayActivity.handler.sendMessage(msg);
		}
	}

	private void startCacheMusic() {
		Log.i(TAG, "startCacheMusic");
		int startPos = curLength;
		Log.i(TAG, "startPos = " + startPos);
		int endPos = fileLength - 1;

		// 获取文件输出流
		RandomAccessFile raf = null;
		Log.i(TAG, "fileLength = " + fileLength);

		try {
			// Extending the file to fileLength first lets writes land at any offset; the reopen in
			// rwd mode makes each content write reach storage before returning.
			RandomAccessFile randOut = new RandomAccessFile(music, "rw"); // 首先创建出来问文件的大小
			if (fileLength > 0) {
				randOut.setLength(fileLength);
			}
			randOut.close();
			// 重新 得到输出流
			raf = new RandomAccessFile(music, "rwd");
			raf.seek(startPos);
			Log.i(TAG, "fileLength = " + fileLength);
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// After a network failure the local file is read instead. If data exists there, playback
		// starts from it once; either way the thread stops and lets the file go.
		if (isNetError) { // 网络异常，直接把本地的信息提供下去
			if (fileLength != -1) {
				byte[] buffer = new byte[BUFFER_SIZE];
				if (raf != null) {
					try {
						// Because the file was pre-sized to fileLength, this read returns -1 only
						// when curLength has already reached the end of the file; otherwise data
						// exists and playback can start from the cached file.
						int byteread = raf.read(buffer, 0, BUFFER_SIZE);
						if (byteread != -1) {
							oldLength += byteread;

							// Same start request as in the download branch: msg 2 with the cache
							// path and the total size.
							if(!isPlayerInit){
								Log.i(TAG, "当前下载大于播放大小");
								isPlayerInit = true;
								if (!isStop) { // StopThread
									isStop = true;
									Intent intent = new Intent();
									intent.setClass(context, playServices.class);
									intent.putExtra("msg", 2);
									intent.putExtra("path", musicPath);
									intent.putExtra("fileLength", fileLength);
									context.startService(intent);
								}
							}
						} else { // 音乐下载完毕
							raf.close();
							isStop = true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} 
			isStop = true;
			ChaheThreadclass.release(null, raf);
		} else { // 网络正常,那么就获取网络数据
			isNetError = false;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Referer", downloadUrl);
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// Example: curLength 1000 and fileLength 5000 give the header bytes=1000-4999.
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
				conn.connect();
				// A server that ignores Range answers 200 with the whole file, which is then
				// written from its first byte.
				if (conn.getResponseCode() == 200) {
					curLength = 0;
					raf.seek(0);
				}

				InputStream is = conn.getInputStream();
				byte[] buffer = new byte[BUFFER_SIZE];
				int byteread = 0;
				// oldLength is only counted on the local-file path; here it is just reset.
				oldLength = 0;
				Log.i(TAG, "准备读取数据");
				// Each pass reads up to 5120 bytes, writes them at the current offset and saves
				// the new curLength to the table, so an interrupted download resumes from the last
				// written chunk.
				while (!isStop) { // 开始读取数据
					byteread = is.read(buffer, 0, BUFFER_SIZE);
					if (byteread != -1) { // 存入本地文件
						raf.write(buffer, 0, byteread);
						curLength += byteread;
						cacheUtils.updateCurLength(mm.getMuiscId(), curLength);
						// The first written chunk, whatever its size, starts playServices with the
						// cache path; every later chunk reports progress to the listener instead.
						if (isPlayerInit) {
							if (cacheListener != null) {
								cacheListener.onCacheChange(curLength);
							}
						} else { // 播放器没有初始化
								Log.i(TAG, "当前下载大于播放大小");
								isPlayerInit = true;
								if (!isStop) {
									Intent intent = new Intent();
									intent.setClass(context, playServices.class);
									intent.putExtra("msg", 2);
									Log.i(TAG2, "musicPath= "+musicPath);
									intent.putExtra("path", musicPath);
									intent.putExtra("fileLength", fileLength);
									context.startService(intent);
								}
						}
					} else { // 下载完成
						Log.i(TAG, "下载完毕");
						// End of stream: isStop ends this loop and the loop in run(), and
						// playServices.isFinish is set for the service.
						isStop = true;
						playServices.isFinish = true;
					}

					// While paused, the loop polls every 50 ms and keeps reporting the unchanged
					// curLength; setStop(true) also ends the wait.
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
				ChaheThreadclass.release(conn, raf);
			}
		}
	}

	/*
	 * 设置存储路径
	 */
	private void setSaveDir() {
		// Uses external storage when it is mounted, otherwise the data directory; both branches
		// end cacheDir with a slash, which resolveCachePath() relies on when joining.
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检查是否有外部存储设备
			File sdDir = Environment.getExternalStorageDirectory(); // 获取外部存储设备的目录
			String path = sdDir.getPath();
			cacheDir = path + "/BoomBox/Cache/";
		} else {
			File dataDir = Environment.getDataDirectory();
			String path = dataDir.getPath();
			cacheDir = path + "/BoomBox/Cache/";
		}
		File musicDir = new File(cacheDir);
		if (!musicDir.exists()) { // 文件是否已经存在
			musicDir.mkdirs();
		}
	}

	/*
	 * 在缓存目录下生成文件路径
	 */
	private static String resolveCachePath(String dir, String name) {
		// String.valueOf turns a null name into the text null rather than throwing.
		String fileName = String.valueOf(name);
		File base = new File(dir);
		try {
			// The name is kept only if its canonical form stays inside the cache directory;
			// otherwise, or if canonicalising fails, only its last path element is used. Example:
			// dir /x/Cache/ with name a/../../b.mp3 resolves to /x/b.mp3, outside, so the result
			// is /x/Cache/b.mp3.
			String basePath = base.getCanonicalPath() + File.separator;
			if (new File(base, fileName).getCanonicalPath().startsWith(basePath)) {
				return dir + fileName;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dir + new File(fileName).getName();
	}

	/**
	 * Only sets the flag; the thread notices it at its next chunk, pause poll or loop test.
	 */
	public void setStop(boolean isStop) {
		Log.i(TAG, "setStop = " + isStop);
		this.isStop = isStop;
	}

	/**
	 * Takes effect after the chunk being written; while set, the download loop waits without
	 * reading.
	 */
	public void setPause(boolean isPause) {
		Log.i(TAG, "setPause = " + isPause);
		this.isPause = isPause;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public boolean isStop() {
		return isStop;
	}

	public boolean isPause() {
		return isPause;
	}

	public boolean isFinish() {
		return isFinish;
	}
	
	public boolean isPlayerInit() {
		return isPlayerInit;
	}

}
