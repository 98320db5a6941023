/*
 * Maps Track objects to rows of the TRACK table in SQLite and back. Each one-letter override casts
 * its Object argument to Track and hands it to a typed helper. bindValues writes fields into a
 * prepared statement, readEntity and fillEntity read a cursor row, readKey and getKey expose the
 * _id key, and updateKeyAfterInsert stores the row id after an insert. Column order is shared by
 * createTable, the Properties numbers, the bind indexes and the cursor offsets, so all four must
 * change together.
 */
package com.renreto.boombox.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renreto.boombox.entity.Track;

import de.greenrobot.a.g;

/**
 * DAO for table "TRACK".
*/
public class TrackDao extends de.greenrobot.a.a_2 {

    public static final String TABLENAME = "TRACK";

    /**
     * Properties of entity Track.
    */
    public static class Properties {
        /**
         * The leading numbers 0 to 8 match each column's position in createTable and its cursor
         * offset in readEntity; bind indexes are one higher. Only Id passes true.
         */
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g Name = new g(1, String.class, "name", false, "NAME");
        public final static g Artists = new g(2, String.class, "artists", false, "ARTISTS");
        public final static g Duration = new g(3, Long.class, "duration", false, "DURATION");
        public final static g Cover = new g(4, String.class, "cover", false, "COVER");
        public final static g Is_liked = new g(5, Boolean.class, "is_liked", false, "IS_LIKED");
        public final static g File = new g(6, String.class, "file", false, "FILE");
        public final static g Download_track_id = new g(7, Long.class, "download_track_id", false, "DOWNLOAD_TRACK_ID");
        public final static g Play_history_id = new g(8, Long.class, "play_history_id", false, "PLAY_HISTORY_ID");
    }

    /**
     * Kept so attachEntity can give every attached Track the same session this DAO was built with.
     */
    private DaoSession daoSession;

    public TrackDao(de.greenrobot.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    public Object a(Object entity) {
        // Each override below only casts; passing an object that is not a Track fails with a
        // ClassCastException.
        return getKey((Track) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((Track) entity, rowId);
    }

    @Override
    public void a(Cursor cursor, Object entity, int offset) {
        fillEntity(cursor, (Track) entity, offset);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (Track) entity);
    }

    @Override
    protected void b(Object entity) {
        attachEntity((Track) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id: an insert with no id bound
        // gets a fresh one, which updateKeyAfterInsert then writes back. IS_LIKED holds the
        // boolean as 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'TRACK' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'ARTISTS' TEXT," + // 2: artists
                "'DURATION' INTEGER," + // 3: duration
                "'COVER' TEXT," + // 4: cover
                "'IS_LIKED' INTEGER," + // 5: is_liked
                "'FILE' TEXT," + // 6: file
                "'DOWNLOAD_TRACK_ID' INTEGER," + // 7: download_track_id
                "'PLAY_HISTORY_ID' INTEGER);"); // 8: play_history_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACK'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, Track entity) {
        // Clearing first matters when the statement is reused: without it a null field would keep
        // the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // Null fields are left unbound and so stored as NULL; SQLite bind indexes start at 1, so
        // column ordinal 0 (id) binds at index 1.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String artists = entity.getArtists();
        if (artists != null) {
            stmt.bindString(3, artists);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
 
        String cover = entity.getCover();
        if (cover != null) {
            stmt.bindString(5, cover);
        }
 
        Boolean is_liked = entity.getIs_liked();
        if (is_liked != null) {
            // true binds 1, false binds 0, null binds nothing.
            stmt.bindLong(6, is_liked ? 1L : 0L);
        }
 
        String file = entity.getFile();
        if (file != null) {
            stmt.bindString(7, file);
        }
 
        Long download_track_id = entity.getDownload_track_id();
        if (download_track_id != null) {
            stmt.bindLong(8, download_track_id);
        }
 
        Long play_history_id = entity.getPlay_history_id();
        if (play_history_id != null) {
            stmt.bindLong(9, play_history_id);
        }
    }

    protected void attachEntity(Track entity) {
        // The base class call runs before the session is set on the entity.
        super.b(entity);
        entity.__setDaoSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset shifts every read, so with offset 3 the id comes from column 3 and
        // play_history_id from column 11. A NULL id gives null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public Track readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because the primitive getters cannot return
        // null. is_liked is read as a short and any nonzero value counts as true, so 1 or 2 both
        // give true, while NULL stays null.
        Track entity = new Track(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // artists
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // duration
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // cover
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // is_liked
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // file
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // download_track_id
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // play_history_id
        );
        return entity;
    }
     
    public void fillEntity(Cursor cursor, Track entity, int offset) {
        // Overwrites every field on the existing object, id included; NULL columns set the field
        // to null rather than leaving its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setArtists(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCover(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIs_liked(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setFile(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDownload_track_id(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setPlay_history_id(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    protected Long updateKeyAfterInsert(Track entity, long rowId) {
        // rowId is a primitive, so the id stored and returned here is never null.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(Track entity) {
        // A null entity and an entity not yet inserted (null id) both give null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

}
