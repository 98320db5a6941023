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
		// The storage path is joined to coverName with no separator between them.
		mFilePath = BoomBoxApp.getInstance().getStoragePath() + mCoverName;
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
		// mFilePath already ends with mCoverName, so the name appears twice in the path checked
		// here.
		File file = new File(mFilePath + mCoverName);
		isExist = file.exists();
		return isExist;
	}
}
