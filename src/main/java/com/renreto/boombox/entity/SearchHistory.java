package com.renreto.boombox.entity;

import com.renreto.boombox.dao.DaoSession;
import com.renreto.boombox.dao.SearchHistoryDao;

import de.greenrobot.a.d;

import java.io.Serializable;

public class SearchHistory implements Serializable {

    private Long id;
    private String keyword;
    private Long date;

    /**
     * Transient, so a deserialized copy is detached until __setDaoSession is called.
     */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SearchHistoryDao myDao;


    public SearchHistory() {
    }

    public SearchHistory(Long id) {
        this.id = id;
    }

    public SearchHistory(Long id, String keyword, Long date) {
        this.id = id;
        this.keyword = keyword;
        this.date = date;
    }

    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity; delete, update and refresh then throw.
        myDao = daoSession != null ? daoSession.getSearchHistoryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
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
