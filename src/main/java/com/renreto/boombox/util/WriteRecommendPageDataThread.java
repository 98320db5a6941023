package com.renreto.boombox.util;

import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageRecommendPage;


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
		// Shares the discovery writer, so both pages use the same serialized format.
		WriteDiscoveryPageDataToFileThread.write(new ReadFileToRecommendPageData(mFileName).getFile(), mMrp);
	}
}
