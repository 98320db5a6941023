package com.renreto.boombox.util;

import android.util.Log;

import com.renreto.boombox.app.BoomBoxApp;

import java.io.File;

/**
 * 读取文件线程
 */
public class ReadFileToBitMapThread implements Runnable {

	private String mCoverName;
	private String mFilePath;
	
	/**
     * @param coverName 封面的名字
     */
    public ReadFileToBitMapThread(String coverName) {
		mCoverName = coverName;
		// The storage path has no trailing separator, so one goes between it and coverName.
		mFilePath = BoomBoxApp.getInstance().getStoragePath() + "/" + mCoverName;
	}

	@Override
	public void run() {
		// TODO read the bitmap from file
		Log.d("debug", "ReadFileToBitMapThread ------> run()");
	}
	
	/**
	 * 判断文件是否存在
	 */
	public boolean exists() {
		boolean isExist = false;
		// mFilePath already ends with mCoverName.
		File file = new File(mFilePath);
		isExist = file.exists();
		return isExist;
	}
}
