/*
 * Persistent track record that also serves as a PlayableTrack for the player. Plain fields hold
 * the row's columns, while download_track_id and play_history_id are foreign keys. Their
 * DownloadTrack and PlayHistory objects are looked up lazily through a DaoSession and cached
 * against the key they were loaded for. The session and the Track DAO are transient, so they must
 * be bound by __setDaoSession, or by initDao inside getUrlOrFilePath, before delete, update,
 * refresh or the relation getters can run. getUrlOrFilePath is where the two halves meet: it
 * refreshes the keys, resolves the download record and picks the playback source.
 */
package com.renreto.boombox.entity;

import com.renreto.boombox.dao.DaoMaster;
import com.renreto.boombox.dao.DaoSession;
import com.renreto.boombox.dao.DownloadTrackDao;
import com.renreto.boombox.dao.PlayHistoryDao;
import com.renreto.boombox.dao.TrackDao;
import com.renreto.boombox.player.model.PlayableTrack;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;

public class Track extends PlayableTrack<Long> implements Serializable {
	private Long id;

	private String name;

	private String artists;

	private Long duration;
	private String cover;
	private Boolean is_liked;
	private String file;

	private Long download_track_id;
	private DownloadTrack downloadTrack;

	private Long play_history_id;
	private PlayHistory playHistory;

	/**
	 * Takes only the foreign keys, not the related objects; those are resolved on the first getter
	 * call.
	 */
	public Track(Long id, String name, String artists, Long duration, String cover, Boolean is_liked, String file,
			Long download_track_id, Long play_history_id) {
		this.id = id;
		this.name = name;
		this.artists = artists;
		this.duration = duration;
		this.cover = cover;
		this.is_liked = is_liked;
		this.file = file;
		this.download_track_id = download_track_id;
		this.play_history_id = play_history_id;
	}

	public Track() {
	}

	public Track(Long id) {
		this.id = id;
	}

	/**
	 * Binding a null session also clears myDao, which detaches the entity again.
	 */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getTrackDao() : null;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtists() {
		return this.artists;
	}

	public void setArtists(String artists) {
		this.artists = artists;
	}

	public Long getDuration() {
		return this.duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getCover() {
		return this.cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public Boolean getIs_liked() {
		return this.is_liked;
	}

	public void setIs_liked(Boolean is_liked) {
		this.is_liked = is_liked;
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public Long getDownload_track_id() {
		return this.download_track_id;
	}

	public void setDownload_track_id(Long download_track_id) {
		this.download_track_id = download_track_id;
	}

	public Long getPlay_history_id() {
		return this.play_history_id;
	}

	public void setPlay_history_id(Long play_history_id) {
		this.play_history_id = play_history_id;
	}

	/**
	 * Key that the cached downloadTrack was loaded for; null means nothing is cached yet.
	 */
	private Long downloadTrack__resolvedKey;

	/** To-one relationship, resolved on first access. */
	public DownloadTrack getDownloadTrack() {
		Long __key = this.download_track_id;
		// Looks the record up again when nothing is cached or the foreign key changed: with 5
		// cached and download_track_id now 6, a new lookup runs. A null key leaves resolvedKey
		// null, so every call repeats the lookup.
		if (downloadTrack__resolvedKey == null || !downloadTrack__resolvedKey.equals(__key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			DownloadTrackDao targetDao = daoSession.getDownloadTrackDao();
			DownloadTrack downloadTrackNew = targetDao.c(__key);
			// Object and key are assigned together under the lock, so another thread never sees
			// one updated without the other.
			synchronized (this) {
				downloadTrack = downloadTrackNew;
				downloadTrack__resolvedKey = __key;
			}
		}
		return downloadTrack;
	}

	public void setDownloadTrack(DownloadTrack downloadTrack) {
		synchronized (this) {
			this.downloadTrack = downloadTrack;
			// Keeps the foreign key and the cache key in step, so the next getDownloadTrack call
			// returns this object without a lookup.
			download_track_id = downloadTrack == null ? null : downloadTrack.getId();
			downloadTrack__resolvedKey = download_track_id;
		}
	}

	private Long playHistory__resolvedKey;

	/** To-one relationship, resolved on first access. */
	public PlayHistory getPlayHistory() {
		Long __key = this.play_history_id;
		// Same cache rule as getDownloadTrack, keyed by play_history_id.
		if (playHistory__resolvedKey == null || !playHistory__resolvedKey.equals(__key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			PlayHistoryDao targetDao = daoSession.getPlayHistoryDao();
			PlayHistory playHistoryNew = targetDao.c(__key);
			synchronized (this) {
				playHistory = playHistoryNew;
				playHistory__resolvedKey = __key;
			}
		}
		return playHistory;
	}

	public void setPlayHistory(PlayHistory playHistory) {
		synchronized (this) {
			this.playHistory = playHistory;
			play_history_id = playHistory == null ? null : playHistory.getId();
			playHistory__resolvedKey = play_history_id;
		}
	}

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient TrackDao myDao;

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context.
	 */
	public void delete() {
		// The DAO fields are transient, so after deserialization this throws until a session is
		// bound again.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.e(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.h(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context.
	 */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.g(this);
	}


	@Override
	public String getUrlOrFilePath() {
		initDao();
		// Falls back to file when there is no download record or its total size is 0.
		if (downloadTrack == null || downloadTrack.getTotal_size().longValue() == 0L) {
			return file;
		}
		// Uses the local path only when the sizes match, e.g. 1000 of 1000; a partial 500 of 1000
		// still returns file.
		if (downloadTrack.getCurrent_size().longValue() == downloadTrack.getTotal_size().longValue()) {
			return downloadTrack.getFile_path();
		}
		return file;
	}

	private void initDao() {
		// Takes the session from the DaoMaster instance when none was set, which lets a
		// deserialized Track recover its context.
		if (daoSession == null) {
			DaoMaster daoMaster = DaoMaster.getInstance();
			daoSession = daoMaster.getDaoSession();
		}
		if (myDao == null) {
			myDao = daoSession.getTrackDao();
		}
		// The Track returned for this id, if any, overwrites both foreign keys in memory before
		// the download record is resolved.
		Track track = myDao.c(id);
		if (track != null) {
			download_track_id = track.getDownload_track_id();
			play_history_id = track.getPlay_history_id();
		}
		// Resolves only when nothing is held yet; an already loaded downloadTrack is kept as is.
		if (downloadTrack == null) {
			downloadTrack = getDownloadTrack();
		}
	}

	@Override
	public String getTrackName() {
		return getName();
	}

	@Override
	public String getTrackArtist() {
		return getArtists();
	}

	@Override
	public String getAblumnUrl() {
		return getCover();
	}

	@Override
	public int getTrackDuration() {
		// Narrows the Long duration to int.
		return getDuration().intValue();
	}

	@Override
	public long getTrackID() {
		return getId();
	}

	@Override
	public boolean getTrackIsCollected() {
		return getIs_liked().booleanValue();
	}

	@Override
	public void setTracksIsCollected(boolean isCollected) {
		setIs_liked(isCollected);
	}

	@Override
	public boolean isMatchSearch(String query) {
		// Reports no match for every query.
		return false;
	}

	@Override
	public Long getKey() {
		return getId();
	}
}
