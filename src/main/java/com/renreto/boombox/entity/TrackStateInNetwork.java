/*
 * Mutable holder of public fields with preset defaults, describing playability, bitrate, URL and
 * quality choices for a track.
 */
package com.renreto.boombox.entity;

/**
 * 网络状态(根据网络情况和用户的设置)
 */
public class TrackStateInNetwork {

	/**
	 * 当前网络状态
	 */
	public int networkState = -2;

	/**
	 * 当前的播放的比特率
	 */
	public String kbpsType = "_ab192";

	public String trackUrl = null;

	/**
	 * 建议用户播放的音质
	 */
	public String suggestionStr = null;

	public int qualityPlay = 0;

	public int qualityDownload = 0;

	/**
	 * 当前网络状态是否可播放
	 */
	public boolean isCanPlay = false;

}
