/*
 * Serializable holder for a playlist: name, cover, tracks and their count, follow and default
 * flags, a collaborator and a list of track ids. It also builds a display name from the name and
 * the count.
 */
package com.renreto.boombox.entity;

import com.renreto.boombox.R;
import com.renreto.boombox.utils.DisplayUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放列表
 */
@SuppressWarnings("serial")
public class PlayList implements Serializable {
	
	/** 推荐列表 */
	public static final int PLAY_LIST_TYPE_RECOMMEND = 1;
	/** 用户收藏的列表 */
	public static final int PLAY_LIST_TYPE_COLLECTED = 2;
	/** 用户自定的列表 */
	public static final int PLAY_LIST_TYPE_MY_CREATED = 3;

	private String cover;
	private int id;
	private String name;

	/**
	 * May be null; isTracksEmpty treats null and an empty list alike.
	 */
	private List<Track> tracks;
	/**
	 * Set separately from tracks; setTracks does not change it.
	 */
	private int tracks_count;
	/** 是否已经收藏 */
	private boolean is_followed;
	/** 是否为系统默认列表 */
	private boolean is_default;
	
	
	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Track> getTracks() {
		return tracks;
	}

	public int getTracks_count() {
		return tracks_count;
	}

	public void setTracks_count(int tracks_count) {
		this.tracks_count = tracks_count;
	}

	public void setTracks(List<Track> tracks) {
		this.tracks = tracks;
	}

	public boolean is_followed() {
		return is_followed;
	}

	public void setIs_followed(boolean is_followed) {
		this.is_followed = is_followed;
	}

	public boolean is_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	/** 合作者 */
	private Collaborator collaborator;
	public Collaborator getCollaborator() {
		return collaborator;
	}
	public void setCollaborator(Collaborator collaborator) {
		this.collaborator = collaborator;
	}

	private List<Long> track_ids;
	public List<Long> getTrack_ids() {
		// Created on first access, so this getter never returns null, and items added to the
		// returned list stay on the playlist.
		if(track_ids == null){
			track_ids = new ArrayList<Long>();
		}
		return track_ids;
	}
	public void setTrack_ids(List<Long> track_ids) {
		this.track_ids = track_ids;
	}

	public boolean isTracksEmpty(){
		return tracks == null || tracks.size() == 0;
	}

	public String getPlayListNameWithCount(){
		// Uses tracks_count, not the size of tracks, so the count shown can differ from the loaded
		// list; with tracks_count 12 and tracks empty, 12 is still passed to the format.
		return String.format(DisplayUtils.getString(R.string.playlist_name_with_count), getName(), getTracks_count());
	}
}
