/*
 * Downloads one music file over HTTP into a BoomBox/download directory, resuming from the byte
 * count saved in the download table. The constructor builds the URL from DownloadUtils.MUSIC_URL
 * plus the file name, picks the directory, and sets isStop when the name resolves outside it. run
 * first calls getFileInfo in a loop until a length is known and sends that length to
 * DownloadService as msg 3. It then calls startDownloadFile in a loop; each call requests the
 * remaining byte range and writes it in place. isStop, isNetError, curLength and fileLength are
 * the shared state that decides when each loop repeats or ends.
 */
package com.renreto.boombox.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.renreto.boombox.DownloadActivity;
import com.renreto.boombox.DownloadService;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.listener.DownloadListener;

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

public class DownloadThread extends Thread {

	private String TAG = "DownloadThread";

	private Context context;

	/**
	 * Read buffer of 5120 bytes. Each filled chunk is written and then saved with updateCurLength,
	 * so a smaller buffer means more database writes.
	 */
	private final int BUFFER_SIZE = 1024 * 5;

	/**
	 * Tested by both loops in run and by the read loop. It is set by setStop, by an invalid file
	 * name, by no network, by a refused length request, and at end of stream.
	 */
	public boolean isStop;

	private URL url;

	// 声明DownloadTask的监听接口
	private DownloadListener downloadListener = null;

	private DownloadMusic downloadMusic;

	private DownloadUtils downloadUtils;

	// 已经下载的缓存大小
	private int curLength;

	// 下载地址
	private String downloadUrl;

	private File file;
	// 缓存目录地址
	private String downloadDir;
	// 缓存文件绝对路径
	private String filePath;
	// 缓存文件大小
	private int fileLength = -1;

	// 下载完成时广播中的提示图标标志
	private static final boolean COMPLETION = false;

	/**
	 * Set by getFileInfo and startDownloadFile on socket or I/O errors. run clears it and tries
	 * again instead of stopping.
	 */
	private boolean isNetError = false;

	// 是否下载完成的标志
	private boolean isFinish = false;

	// 更新数据库的计数
	private int updataDBCount;

	/**
	 * Runs on the caller's thread, so the directory and the empty target file exist before start
	 * is called. The target is downloadDir plus the file name, for example
	 * <root>/BoomBox/download/song.mp3.
	 */
	public DownloadThread(Context context, DownloadMusic downloadMusic,
			DownloadListener downloadListener) {
		this.context = context;
		this.downloadMusic = downloadMusic;
		this.downloadListener = downloadListener;
		downloadUtils = new DownloadUtils(context);
		downloadUrl = DownloadUtils.MUSIC_URL + downloadMusic.getFileName();
		try {
			url = new URL(downloadUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.updataDBCount = 0;
		setSaveDir();
		// The file name is appended as given, so a name such as ../x would point outside the
		// directory; isInsideDir catches that case.
		filePath = downloadDir + downloadMusic.getFileName();
		Log.i(TAG, "file path:" + filePath);
		file = new File(filePath);
		// 目标文件必须位于缓存目录内
		if (!isInsideDir(file, downloadDir)) {
			Log.e(TAG, "invalid file name: " + downloadMusic.getFileName());
			// With isStop already true, run skips both loops, so nothing is requested or written.
			isStop = true;
		}
		// 判断目标文件是否存在
		else if (!file.exists()) {
			Log.i(TAG, "文件不存在。创建文件");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The length phase ends once fileLength is set or isStop is true. The download phase repeats
	 * startDownloadFile after each network error, resuming from the curLength the failed attempt
	 * left behind.
	 */
	@Override
	public void run() {

		// 如果还没收到文件大小，则继续尝试获取
		while (!isStop && fileLength == -1) {
			// 尝试去获取文件长度
			getFileInfo();

			// 判断是否因为网络问题而没获取到文件大小
			if (isNetError == true) {
				// A network failure retries a second later, so the loop keeps going until the
				// length arrives, the network is reported gone, or isStop is set.
				isNetError = false;
				ChaheThreadclass.waitBeforeRetry();
				continue;
			}

			// 如果获取到了文件大小，则结束循环
			if (fileLength != -1) {
				break;
			}
		}

		// 获取到了文件大小，则通知service
		if (!isStop) {

			// Message 3 gives the service the total size and the size already on disk before any
			// new bytes are read, for example fileLength 4000000 and curLength 1200000 for a
			// resumed file.
			Intent intent = new Intent();
			intent.setClass(context, DownloadService.class);
			intent.putExtra("msg", 3);
			intent.putExtra("fileLength", fileLength);
			intent.putExtra("curLength", curLength);
			context.startService(intent);

		}

		// 如果未完成且没有停止下载，则继续下载
		while (!isStop) {

			// 开始下载
			startDownloadFile();

			// 判断是否因为网络问题而中断了下载
			if (isNetError == true) {
				isNetError = false;
				ChaheThreadclass.waitBeforeRetry();
				continue;
			}

			// 判断是否下载完毕(下载中途单方面断网会出现curLength比fileLength还少)
			if (curLength >= (fileLength - 1)) {
				// Completion allows one byte short: with fileLength 1000, a curLength of 999
				// already ends the loop.
				break;
			}

		}
	}

	/**
	 * 下载音乐文件信息的方法
	 */
	public void getFileInfo() {
		// The length saved on downloadMusic decides the path taken. A value of -1 means the row
		// was never set up, so a GET is sent only to read Content-Length. Any other value reloads
		// curLength and the path from the database, so the download resumes.
		Log.i(TAG, "getFileInfo invoked");

		// 先通过mm来判断是否已经由系统初始化好在缓存目录下了文件，如果没有文件对应路径则为默认值-1
		fileLength = downloadMusic.getFileLength();

		// 如果没有初始化
		if (fileLength == -1) {

			Log.i(TAG, "DownloadFile has not been initialized");

			// 先检查用户是否处于网络状态，如果非网络情况则直接跳出
			if (NetWork.hasNetWorkConnection(context) == true) {

				try {
					// 打开http链接
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					// 请求方式为get
					conn.setRequestMethod("GET");
					// http头信息
					conn.setRequestProperty("Referer", downloadUrl);
					conn.setRequestProperty("Charset", "UTF-8");
					// 保持http连接
					conn.setRequestProperty("Connection", "Keep-Alive");
					// 连接到资源
					conn.connect();
					// 获取连接状态码
					if (conn.getResponseCode() == 200 && conn.getContentLength() != -1) {
						fileLength = conn.getContentLength();
						Log.i(TAG, "fileLength = " + fileLength);

						// 第一次下载，需要初始化的文件信息，包括文件大小和绝对路径
						downloadUtils.updateFileInfo(downloadMusic.getId(),
								fileLength, filePath);
						// 在工具类实例中也更新
						downloadMusic.setFileLength(fileLength);
						// Starting at 0 makes the first range request begin at byte 0.
						curLength = 0;
					} else {
						// A refusal, or an answer without a length, ends the thread as no network
						// does: asking again would get the same answer.
						isStop = true;
					}

					// 断开连接
					conn.disconnect();
				} catch (ProtocolException e) {
					// A protocol error sets neither flag and leaves fileLength at -1, so run calls
					// getFileInfo again at once, without the pause.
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
				Log.i(TAG, "没有网络，无法获取音乐文件信息");
				isStop = true;// stop
			}
		} else { // 如果已经初始化好了缓存文件信息
			// The path saved by updateFileInfo replaces the one built in the constructor, so a
			// resume writes into the same file the earlier attempt used.
			curLength = downloadUtils.getCurLength(downloadMusic.getId());
			filePath = downloadUtils.getFilePath(downloadMusic.getId());
			file = new File(filePath);
		}
	}

	/**
	 * 开始下载音乐文件的方法
	 */
	private void startDownloadFile() {
		// Each call is one attempt. It sizes the file, seeks to curLength, requests the rest, and
		// writes chunks until end of stream, isStop, or an exception. At end of stream it also
		// finishes the service's current music and restarts the service with msg 1.
		Log.i(TAG, "startCacheMusic invoked");

		// 随机读取文件，准备连续写
		RandomAccessFile raf = null;

		// 开始位置(刚好等于已经下载的大小)
		int startPos = this.curLength;
		// The range is inclusive at both ends: for a 4000000-byte file resumed at 1200000, it is
		// bytes=1200000-3999999, which is 2800000 bytes.
		Log.i(TAG,"Download start from "+startPos);
		// 结束位置
		int endPos = fileLength - 1;

		try {
			// 为文件分配大小
			RandomAccessFile randOut = new RandomAccessFile(file, "rw");
			if (fileLength > 0) {
				// Preallocating to the full length lets raf seek to any resume offset inside the
				// file. A 3000000-byte file is 3000000 bytes long on disk from the first attempt.
				randOut.setLength(fileLength);
			}
			randOut.close();
			// 可以实现对文件边写边下载
			// 设置本地文件，权限为(rwd)，每次I/O同步写硬盘中
			raf = new RandomAccessFile(file, "rwd");
			// 移动到开始写的位置
			raf.seek(startPos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 检查网络，没有网络的话不能缓存
		if (NetWork.hasNetWorkConnection(context) == true) {
			HttpURLConnection conn = null;
			try {
				// 打开http链接
				conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				// 请求方式为get
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Referer", downloadUrl);
				conn.setRequestProperty("Charset", "UTF-8");
				// 保持http连接
				conn.setRequestProperty("Connection", "Keep-Alive");
				// 指定连接的位置
				conn.setRequestProperty("Range", "bytes=" + startPos + "-"
						+ endPos);
				// 连接到资源
				conn.connect();
				// A server that ignores Range answers 200 with the whole file, which is then
				// written from its first byte.
				if (conn.getResponseCode() == 200) {
					this.curLength = 0;
					raf.seek(0);
				}
				// 获取文件输入流并准备读
				InputStream is = conn.getInputStream();
				// 建立一个缓冲
				byte[] buffer = new byte[BUFFER_SIZE];

				Log.i(TAG,"Ready to read data!");

				// 循环读取
				while (!isStop) {

					// 循环读取
					int offset = is.read(buffer, 0, BUFFER_SIZE);
					
					// 判断文件在本次循环中是否已经读完
					if (offset != -1) {

						// 写入文件，每次写入offset
						raf.write(buffer, 0, offset);
						// 加上已经写的部分，后边可以继续写
						this.curLength += offset;

						// 在工具类实例中也更新
						downloadMusic.setCurLength(curLength);

						// 更新数据库中的下载信息
						downloadUtils.updateCurLength(downloadMusic.getId(),
								curLength);

						// 通知监听器当前已下载的大小
						if (downloadListener != null) {
							// Called on this download thread after every chunk, with the running
							// byte total.
							downloadListener.onDownloadChange(curLength);
						}

					} else {

						// 传输完毕更新一次数据库
						downloadUtils.updateCurLength(downloadMusic.getId(), curLength);

						// isStop标记为true
						isStop = true;

						// 标志文件完成下载
						isFinish = true;
						// 关闭写入流
						raf.close();

						// Removes the head of the service's waiting queue and marks
						// downloadingMusic as finished and not downloading, before msg 1 restarts
						// the service.
						DownloadService.waittingDownloadQueue.poll();
						DownloadService.downloadingMusic.setFinish(true);
						DownloadService.downloadingMusic.setDownloading(false);

						// 如果有开启了download界面，则通知页面完成一首下载
						if (DownloadService.isHasDownloadActivityOpen) {

							Log.i(TAG, "发送完成下载消息");

							Bundle data = new Bundle();
							data.putInt("msg", 1);
							// 传递完成下载的音乐的索引
							data.putInt("index", DownloadService.downloadingMusic.getIndex());
							// The handler message carries msg 1 and the list index of the finished
							// music.
							Message message = new Message();
							message.setData(data);
							DownloadActivity.handler.sendMessage(message);
							sendOnCompletionMessage();

						}

						Intent intent = new Intent();
						intent.setClass(context, DownloadService.class);
						intent.putExtra("msg", 1);
						context.startService(intent);
					}
					
				}

				// Reached only when the read loop ends normally. An exception skips this line and
				// leaves isStop false, so run starts another attempt.
				isStop = true;

			} catch (ProtocolException e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			} catch (UnknownHostException e){
				e.printStackTrace();
				Log.e(TAG, e.toString());
				isNetError = true;
			}catch (SocketException e) {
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
			} finally {
				// Whether the attempt ended, stopped or failed, its connection and file are let go.
				ChaheThreadclass.release(conn, raf);
			}

		} else { // 缓存中途关闭了network
			// Losing the network mid-download stops the thread instead of retrying. The curLength
			// saved in the table lets a later thread resume.
			isStop = true;
			// 关闭文件写入流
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
	 * Broadcasts the downLoadChange action with showDownloadTipIcon set to COMPLETION, which is
	 * false. It is only called while the download page is open.
	 */
	private void sendOnCompletionMessage() {

		Intent it = new Intent();
		it.putExtra("showDownloadTipIcon", COMPLETION);
		it.setAction("com.renreto.boombox.downLoadChange");
		context.sendBroadcast(it);
	}

	/**
	 * 设置缓存文件位置的方法
	 */
	private void setSaveDir() {

		// 判断是否有外部缓存，有的话放到外部缓存，否则放内部缓存
		File file;
		String path;

		// 如果有外部缓存，则放到外部缓存
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Both branches append the same /BoomBox/download/ suffix, so only the root differs:
			// external storage when it is mounted, otherwise the data directory.
			file = Environment.getExternalStorageDirectory();
			path = file.getPath();
			downloadDir = path + "/BoomBox/download/";
		}
		// 如果没有外部缓存则放到内部缓存
		else {
			file = Environment.getDataDirectory();
			path = file.getPath();
			downloadDir = path + "/BoomBox/download/";
		}
		file = new File(downloadDir);
		// 如果缓存文件夹不存在，则需要先建文件夹
		if (!file.exists()) {
			// mkdirs also creates missing parents, so the constructor can then create the target
			// file.
			file.mkdirs();
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator appended to the
	 * base makes a sibling such as .../downloadX/a fail the prefix test. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(File target, String dir) {
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Takes effect at the next loop test. In the read loop that test comes between chunks, so a
	 * read already in progress finishes first.
	 */
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * True only after end of stream was reached. Stopping through setStop leaves it false.
	 */
	public boolean isFinish() {
		return this.isFinish;
	}
}
