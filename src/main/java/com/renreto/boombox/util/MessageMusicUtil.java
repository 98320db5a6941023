/*
 * Keeps one MessageMusic as a Java-serialized object in play.dat, inside a directory under the
 * app's storage path, and pulls display text out of a MessageMusic. writeMsgMuisc first makes the
 * directory with creatFilePath and then writes over the file. readMsgMuisc reads the file back
 * through a class filter. isExistFile lets a caller check for the file before reading. All four
 * build their paths from getFilePath plus fileName. The other helpers read the first location, or
 * the first visible tag relationships, of a message.
 */
package com.renreto.boombox.util;

import android.util.Log;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagItem;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTagRelationship;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class MessageMusicUtil {
	/**
	 * Appended straight to getFilePath, which already ends in a separator.
	 */
	public static final String fileName = "play.dat";
	
	/** 获取地址的名称 */
	public static String getLocationName(MessageMusic msgMusic) {
		String locationName = ""; 
		// With no location the name is empty; otherwise it is the first location's name, whichever
		// city that location is in.
		if(msgMusic.getLocationCount() < 1) {
			locationName = "";
		}else {
			if(msgMusic.getLocation(0).getCity().getName().equals(BoomBoxApp.currentCity)) { // 当前定位城市
				locationName = msgMusic.getLocation(0).getName();
			}else { // 没有执行定位
				locationName = msgMusic.getLocation(0).getName();
			}
		}
		return locationName;
	}
	
	/** 获取地址封面URI */
	public static String getLocationCoverUri(MessageMusic msgMusic) {
		String locationCoverUri = ""; 
		// Only the first location is read; with no location, or one without images, the address
		// is empty.
		if(msgMusic.getLocationCount() > 0 && msgMusic.getLocation(0).getImagesCount() > 0) {
			if(msgMusic.getLocation(0).getCity().getName().equals(BoomBoxApp.currentCity)) { // 当前定位城市
				locationCoverUri = msgMusic.getLocation(0).getImages(0);
			}else { // 没有执行定位
				locationCoverUri = msgMusic.getLocation(0).getImages(0);
			}
		}else {
			locationCoverUri = "";
		}
		return locationCoverUri;
	}
	
	public static String getMusicTag(MessageMusic messageMusicData) {
    	StringBuilder sb = new StringBuilder();
    	int tagCount = messageMusicData.getTagVisibleNumber();
    	int tagSize = messageMusicData.getTagRelationshipCount();
    	// Clamps the visible count to the number of relationships. For example, 5 visible with 3
    	// relationships gives 3 loop passes. A negative visible count skips the loop.
    	tagCount = tagSize < tagCount? tagSize: tagCount;
    	MessageTagRelationship tagRelationship ;
    	MessageTagItem tagItem;
    	for(int i = 0; i < tagCount; i ++) {
    		// A failure on one tag is printed and only that tag is skipped; the loop goes on to
    		// the next.
    		try {
	    		tagRelationship = messageMusicData.getTagRelationship(i);
	    		if(tagRelationship != null && tagRelationship.hasTagItem()) {
	        		tagItem = tagRelationship.getTagItem();
	        		if(tagItem.hasName()) {
	        			sb.append(tagItem.getName()).append(" ");
	        		}
	    		}
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    		} catch (IndexOutOfBoundsException e) {
    			e.printStackTrace();
    		}
    	}
    	// Names are joined with single spaces, and trim drops the trailing one; with no named tags
    	// the result is "".
    	return sb.toString().trim();
    }

	/**
     * 获取可显示的Tag
     */
    public static List<String> getMusicTagToList(MessageMusic messageMusicData) {
    	List<String> tagArray = new ArrayList<String>();
    	int tagsize = messageMusicData.getTagRelationshipCount();
		int tagVisibleNumber = messageMusicData.getTagVisibleNumber();
		// Same clamp as getMusicTag, but there is no catch here, so an exception on a tag reaches
		// the caller.
		if (tagVisibleNumber > tagsize) {
			tagVisibleNumber = tagsize;
		}
    	MessageTagRelationship tagRelationship ;
    	MessageTagItem tagItem;
    	for(int i = 0; i < tagVisibleNumber; i ++) {
    		tagRelationship = messageMusicData.getTagRelationship(i);
    		if(tagRelationship != null && tagRelationship.hasTagItem()) {
        		tagItem = tagRelationship.getTagItem();
        		if(tagItem.hasName()) {
        			tagArray.add(tagItem.getName());
        		}
    		}
    	}
    	return tagArray;
    }

	
	/** 写入音乐数据 */
	public static void writeMsgMuisc(MessageMusic msgMusic) {
		Log.d("debug", "MessageMusicUtil--- writeMsgMuisc()-> run()");
		// Makes sure the directory exists; opening the output stream in a missing directory throws
		// FileNotFoundException, and nothing is written.
		creatFilePath();
		File file = new File(getFilePath() + fileName);	
		FileOutputStream fileOut = null;
		ObjectOutputStream objOut = null;
		try {
			// Opens the file in overwrite mode, so only the latest message is kept.
			fileOut = new FileOutputStream(file);
			objOut = new ObjectOutputStream(fileOut);
			objOut.writeObject(msgMusic);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Write errors are only printed; the caller is not told the save failed.
			e.printStackTrace();
		} finally {
			try {
				// The object stream closes first, so its last bytes reach the file before it closes.
				if (objOut != null) {
					objOut.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 读取音乐数据 */
	public static MessageMusic readMsgMuisc() {
		File file = new File(getFilePath() + fileName);
		FileInputStream fileIn = null;
		ObjectInputStream objIn = null;
		// Stays null when the file is missing or unreadable, or its content is rejected, so
		// callers must check for null.
		MessageMusic msgMusic = null;
		try {
			fileIn = new FileInputStream(file);
			objIn = openObjectInput(fileIn);
			// A rejected class surfaces as InvalidClassException, which the IOException catch
			// handles, so the method returns null.
			msgMusic = (MessageMusic) objIn.readObject();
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
				if (objIn != null) {
					objIn.close();
				}
				if (fileIn != null) {
					fileIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("debug", "MessageMusicUtil--- 读取歌曲数据.");
		return msgMusic;
	}
	
	private static ObjectInputStream openObjectInput(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// Only byte arrays, protobuf runtime classes and this app's proto classes may be
				// loaded; any other class named in the stream stops the read before that class is
				// loaded.
				if (!name.equals("[B") && !name.startsWith("com.google.protobuf.")
						&& !name.startsWith("com.renreto.boombox.proto.")) {
					throw new InvalidClassException(name, "Unexpected serialized class");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/** 判断文件是否存在 存在true 不存在false */
	public static boolean isExistFile() {
		File file = new File(getFilePath() + fileName);
		return file.exists();
	}
	
    /**
     * 判断文件路径并创建
     */
    public static boolean creatFilePath() {
    	// Returns true only when this call created the directory; it returns false both when the
    	// directory already exists and when mkdirs fails.
    	boolean isSuccess = false;
    	File file = new File(getFilePath());
    	if(!file.exists()) {
    		Log.d("debug", "创建MessageMusic文件夹");
    		isSuccess = file.mkdirs();
    	}else {
    		Log.d("debug", "已存在MessageMusic文件夹");
    	}
    	return isSuccess;
    }
    
    /**
     * 获得文件路径
     * @return String 
     */
    public static String getFilePath() {
    	// Ends with a separator so a file name can be appended directly.
    	String fileDirectoryPath = BoomBoxApp.getInstance().getStoragePath() + "/BoomBox/MessageMusic/";
    	return fileDirectoryPath;
    } 
}
