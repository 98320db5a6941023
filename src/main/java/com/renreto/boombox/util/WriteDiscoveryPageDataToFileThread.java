package com.renreto.boombox.util;

import android.util.Log;

import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageDiscoveryFeedPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** 将发现页数据写入软件目录，由ReadFileToDiscoveryPageData读回 */
public class WriteDiscoveryPageDataToFileThread implements Runnable {

	private MessageDiscoveryFeedPage mMdfp;

	/**
	 * File name only, e.g. "<city>.dat"; the folder is the one ReadFileToDiscoveryPageData reads.
	 */
	private String mFileName;

	/**
	 * @param mdfp 发现页数据
	 * @param fileName 写入的文件名
	 */
	public WriteDiscoveryPageDataToFileThread(MessageDiscoveryFeedPage mdfp, String fileName) {
		mMdfp = mdfp;
		mFileName = fileName;
	}

	/** 写入文件 */
	@Override
	public void run() {
		// The path comes from the reader, so both always name the same file.
		write(new ReadFileToDiscoveryPageData(mFileName).getFile(), mMdfp);
	}

	/**
	 * Writes the message as one Java object, which is what the readers' ObjectInputStream expects.
	 */
	static void write(File f, Serializable data) {
		// For files built by the readers' getFile, the parent is always a folder.
		File dir = f.getParentFile();
		if (!dir.exists()) {
			// If the folder cannot be made, opening the stream below throws an IOException, which
			// is caught.
			dir.mkdirs();
		}
		FileOutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(f);
			ObjectOutputStream objOutput = new ObjectOutputStream(fileOutput);
			objOutput.writeObject(data);
			objOutput.flush();
			Log.d("debug", "数据已保存: " + f.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileOutput != null) {
					// Closing the file stream also closes the ObjectOutputStream on top of it; its
					// data was flushed above.
					fileOutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
