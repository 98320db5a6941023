package com.renreto.boombox.util;

import android.util.Log;

import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageRecommendPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/** 将推荐页数据写入软件目录，由ReadFileToRecommendPageData读回 */
public class WriteRecommendPageDataThread implements Runnable {

	/**
	 * File name only; the folder is the one ReadFileToRecommendPageData reads.
	 */
	private String mFileName;

	private MessageRecommendPage mMrp;

	/**
	 * @param fileName 写入的文件名
	 * @param mrp 推荐页数据
	 */
	public WriteRecommendPageDataThread(String fileName, MessageRecommendPage mrp) {
		mFileName = fileName;
		mMrp = mrp;
	}

	/** 写入文件 */
	@Override
	public void run() {
		// A failed fetch hands over null; the last saved page is then kept for offline use.
		if (mMrp == null) {
			return;
		}
		File f = new ReadFileToRecommendPageData(mFileName).getFile();
		File dir = f.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(f);
			ObjectOutputStream objOutput = new ObjectOutputStream(fileOutput);
			objOutput.writeObject(mMrp);
			objOutput.flush();
			Log.d("debug", "推荐页数据已保存: " + f.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
