package com.renreto.boombox.util;

import android.util.Log;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageDiscoveryFeedPage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

/** 从软件目录中获取发现页的Tag数据 */
public class ReadFileToDiscoveryPageData {
	/**
	 * File name only; getFile resolves it inside the DiscoveryPageData folder.
	 */
	private String mFileName; 
	
	/**
	 * @param fileName 读取的文件名
	 */
	public ReadFileToDiscoveryPageData(String fileName) {
		mFileName = fileName;
	}
	
	/** 读取文件 */
	public MessageDiscoveryFeedPage read() {
		return (MessageDiscoveryFeedPage) read(getFile());
	}

	/** 读取文件中保存的对象；ReadFileToRecommendPageData 也由此读取 */
	static Object read(File f) {
		// Returns null when the file does not exist, cannot be read, or holds a class the filter
		// rejects.
		Object obj = null;
		FileInputStream fileInput = null;
		ObjectInputStream objInput = null;
		 // fileInput is only opened inside this branch, so the close in finally runs only when the
		 // file existed.
		 if(f.exists()) {
			 try {
				 fileInput = new FileInputStream(f);
				 // Filtered stream that accepts only byte arrays, protobuf runtime and app proto
				 // classes.
				 objInput = openObjectInput(fileInput);
				 // Any rejected class is thrown before the caller's cast is reached, which means it
				 // only ever gets an allowed type.
				 obj = objInput.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}finally {
				try {
					// Only the file stream is closed; objInput wraps it and holds no other
					// resource. It is null when the file could not be opened.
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
	
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals("[B") && !name.startsWith("com.google.protobuf.")
						&& !name.startsWith("com.renreto.boombox.proto.")) {
					throw new InvalidClassException(name, "Unexpected serialized class");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/** 获取文件 */
	public File getFile() {
		// The directory is read from the storage path each time, so it follows any change to that
		// path.
		String dirPath = BoomBoxApp.getInstance().getStoragePath() + "/BoomBox/Data/DiscoveryPageData/";
		File file = new File(dirPath + mFileName);
		return file;
	}
	
	/** 
	 * 判断文件是否存在
	 */
	public boolean isExist() {
		boolean isSuccess = false;
		File file = getFile();
		if(file.exists()) {
			Log.d("debug", "发现页数据存在");
			isSuccess = true;
		}else {
			Log.d("debug", "发现页数据不存在");
			isSuccess = false;
		}
		return isSuccess;
	}
}
