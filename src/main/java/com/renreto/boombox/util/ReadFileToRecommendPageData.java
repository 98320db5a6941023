package com.renreto.boombox.util;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageRecommendPage;

import java.io.File;

/** 从软件目录中获取推荐页数据 */
public class ReadFileToRecommendPageData {
	/**
	 * File name only; getFile resolves it inside the RecommendPageData folder.
	 */
	private String mFileName;

	/**
	 * @param fileName 读取的文件名
	 */
	public ReadFileToRecommendPageData(String fileName) {
		mFileName = fileName;
	}

	/** 读取文件 */
	public MessageRecommendPage read() {
		// Returns null when the file does not exist, cannot be read, or holds a class the filter
		// rejects.
		return (MessageRecommendPage) ReadFileToDiscoveryPageData.read(getFile());
	}

	/** 获取文件 */
	public File getFile() {
		// Storage path plus a fixed folder. The writer reuses this method, so changing it moves
		// both reading and writing.
		String dirPath = BoomBoxApp.getInstance().getStoragePath() + "/BoomBox/Data/RecommendPageData/";
		File file = new File(dirPath + mFileName);
		return file;
	}
}
