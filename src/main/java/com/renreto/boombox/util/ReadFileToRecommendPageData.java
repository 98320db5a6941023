package com.renreto.boombox.util;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageRecommendPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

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
		File f = getFile();
		// Returns null when the file does not exist, cannot be read, or holds a class the filter
		// rejects.
		MessageRecommendPage obj = null;
		FileInputStream fileInput = null;
		if (f.exists()) {
			try {
				fileInput = new FileInputStream(f);
				ObjectInputStream objInput = ReadFileToDiscoveryPageData.openObjectInput(fileInput);
				obj = (MessageRecommendPage) objInput.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileInput != null) {
						fileInput.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	/** 获取文件 */
	public File getFile() {
		String dirPath = BoomBoxApp.getInstance().getStoragePath() + "/BoomBox/Data/RecommendPageData/";
		File file = new File(dirPath + mFileName);
		return file;
	}
}
