package com.renreto.boombox.util;

/**
 * Handler 消息
 */
public class MessageUtils {
	
	/** 更新播放状态 */
	public static final int UPDATA_PLAY_STATUS = 0x00000001;
	/** 更新论题 */
	public static final int UPDATA_SUBJECT = 0x00000000;
	/** 更新城市 */
	public static final int UPDATA_CITY = 0x00000000;
	/** 发现找第一页的TagItem数据 */
	public static final int UPDATA_RESULT = 0x00000000;
	/** 更新第二页的ListView数据 */
	public static final int UPDATA_SEARCH_TAG_LISTVIEW = 0x00000000; 
	/** 更新查看下载音乐的下载进度 */
	public static final int UPDATA_DOWNLOAD_PROGRESS = 0x00000000;  
	/** 开始下载 */
	public static final int START_DOWNLOAD = 0x00000000;
	/** 停止下载 */
	public static final int STOP_DOWNLOAD = 0x00000001;
	/** 打开下载音乐的界面 */
	public static final int OPEN_DOWNLOAD_ACTIVITY = 0x00000002;
	/** 关闭下载音乐的界面 */
	public static final int CLOSE_DOWNLOAD_ACTIVITY = 0x00000003;
	/** 有新的音乐添加到下载队列 */
	public static final int NEW_DOWNLOAD = 0x00000004;
	/** 开始播放下载音乐 */
	public static final int START_PLAY = 0x00000005;
}
