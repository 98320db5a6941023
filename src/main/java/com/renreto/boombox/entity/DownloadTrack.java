/*
 * Holds one row of download data linked to a Track through track_id. It can load that Track lazily
 * and delete, update or refresh itself. Both session fields are set only by __setDaoSession;
 * getTrack needs daoSession, the three write methods need myDao, and each throws d while its field
 * is null. The Track is cached with the key it was loaded for, so changing track_id makes the next
 * getTrack reload it.
 */
package com.renreto.boombox.entity;

import com.renreto.boombox.dao.DaoSession;
import com.renreto.boombox.dao.DownloadTrackDao;

import de.greenrobot.a.d;

import java.io.Serializable;

public class DownloadTrack implements Serializable {

    private Long id;
    private Long total_size;
    private Long current_size;
    private String file_path;
    private Boolean completed;
    private Long track_id;

    /**
     * Marked transient, so Java serialization skips it: a deserialized object stays detached until
     * __setDaoSession is called again.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DownloadTrackDao myDao;

    private Track track;
    /**
     * The track_id value that track was loaded for; a mismatch with track_id means the cache is
     * stale.
     */
    private Long track__resolvedKey;


    public DownloadTrack() {
    }

    public DownloadTrack(Long id) {
        this.id = id;
    }

    public DownloadTrack(Long id, Long total_size, Long current_size, String file_path, Boolean completed, Long track_id) {
        this.id = id;
        this.total_size = total_size;
        this.current_size = current_size;
        this.file_path = file_path;
        this.completed = completed;
        this.track_id = track_id;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the object by clearing both fields.
        myDao = daoSession != null ? daoSession.getDownloadTrackDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTotal_size() {
        return total_size;
    }

    public void setTotal_size(Long total_size) {
        this.total_size = total_size;
    }

    public Long getCurrent_size() {
        return current_size;
    }

    public void setCurrent_size(Long current_size) {
        this.current_size = current_size;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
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
        // Example: with track_id 5 and no cache, it loads once and records 5; after setTrack_id(7)
        // the keys differ and it loads again. While track_id is null the recorded key stays null,
        // so this branch runs on every call.
        if (track__resolvedKey == null || !track__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new d("Entity is detached from DAO context");
            }
            Track trackNew = (Track) daoSession.getTrackDao().c(__key);
            // The lookup runs outside the lock; only the write of track and its key is
            // synchronized, so they change as a pair.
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
            // Keeps track_id equal to the given Track's id and marks that id as resolved, so
            // getTrack returns this object without a lookup when the id is non-null.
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
