/*
 * Public fields carrying search results: counts per category plus lists of collaborators,
 * playlists, tracks and activities.
 */
package com.renreto.boombox.entity;

import java.util.List;

public class Search {
	public int activity_count;
	
	public int collaborator_count;
	
	public int playlist_count;
	public int track_count;
	
	public List<Collaborator> collaborators;
	
	public List<PlayList> playlists;
	
	public List<Track> tracks;
	
	public List<Activity> activities;
}
