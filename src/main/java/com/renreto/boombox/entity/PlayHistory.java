/*
 * Records a play of a Track, with a date and a progress value, linked by track_id. __setDaoSession
 * sets both session fields. getTrack loads the linked Track through the session and caches it with
 * the key it was loaded for. delete, update and refresh throw d until the object is attached.
 */
package com.renreto.boombox.entity;

import com.renreto.boombox.dao.DaoSession;
import com.renreto.boombox.dao.PlayHistoryDao;

import de.greenrobot.a.d;

import java.io.Serializable;

public class PlayHistory implements Serializable {

    private Long id;
    private java.util.Date play_date;
    private Long play_progress;
    private Long track_id;

    /**
     * Transient, so a deserialized PlayHistory has no session until __setDaoSession runs again.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PlayHistoryDao myDao;

    private Track track;
    /**
     * Holds the track_id that track belongs to; getTrack compares it with track_id to decide
     * whether to reload.
     */
    private Long track__resolvedKey;


    public PlayHistory() {
    }

    public PlayHistory(Long id) {
        this.id = id;
    }

    public PlayHistory(Long id, java.util.Date play_date, Long play_progress, Long track_id) {
        this.id = id;
        this.play_date = play_date;
        this.play_progress = play_progress;
        this.track_id = track_id;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPlayHistoryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getPlay_date() {
        return play_date;
    }

    public void setPlay_date(java.util.Date play_date) {
        this.play_date = play_date;
    }

    public Long getPlay_progress() {
        return play_progress;
    }

    public void setPlay_progress(Long play_progress) {
        this.play_progress = play_progress;
    }

    public Long getTrack_id() {
        return track_id;
    }

    public void setTrack_id(Long track_id) {
        this.track_id = track_id;
    }

    /** To-one relationship, resolved on first access. */
    public Track getTrack() {
        Long __key = this.track_id;
        // A null recorded key or one that differs from track_id triggers a fresh lookup; with
        // track_id null that happens on every call.
        if (track__resolvedKey == null || !track__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new d("Entity is detached from DAO context");
            }
            Track trackNew = (Track) daoSession.getTrackDao().c(__key);
            // Both fields are written under the lock so they change together; the lookup itself is
            // not locked.
            synchronized (this) {
                track = trackNew;            	
            	track__resolvedKey = __key;
            }
        }
        return track;
    }

    public void setTrack(Track track) {
        synchronized (this) {
            this.track = track;
            // A null track, or one with no id yet, sets track_id to null.
            track_id = track == null ? null : track.getId();
            track__resolvedKey = track_id;
        }
    }

    /** Deletes this entity through its DAO. Entity must be attached to a DAO session. */
    public void delete() {
        if (myDao == null) {
            throw new d("Entity is detached from DAO context");
        }
        myDao.e(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to a DAO session. */
    public void update() {
        if (myDao == null) {
            throw new d("Entity is detached from DAO context");
        }
        myDao.h(this);
    }

    /** Refreshes this entity through its DAO. Entity must be attached to a DAO session. */
    public void refresh() {
        if (myDao == null) {
            throw new d("Entity is detached from DAO context");
        }
        myDao.g(this);
    }

}
