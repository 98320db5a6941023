/*
 * Maps PlayHistory entities to rows of the PLAY_HISTORY table through the base DAO. The untyped
 * overrides cast their argument and delegate to bindValues, readEntity, readEntityInto, readKey,
 * attachEntity and updateKeyAfterInsert. Columns follow the order id, play date, play progress,
 * track id, which statement parameters number from 1 and cursor reads from offset + 0. Dates are
 * stored as epoch milliseconds in an INTEGER column.
 */
package com.renreto.boombox.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renreto.boombox.entity.PlayHistory;

import de.greenrobot.a.g;

import java.util.Date;

/**
 * DAO for table "PLAY_HISTORY".
*/
public class PlayHistoryDao extends de.greenrobot.a.a_2 {

    public static final String TABLENAME = "PLAY_HISTORY";

    /**
     * Properties of entity PlayHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static g idProperty = new g(0, Long.class, "id", true, "_id");
        public final static g playDateProperty = new g(1, Date.class, "play_date", false, "PLAY_DATE");
        public final static g playProgressProperty = new g(2, Long.class, "play_progress", false, "PLAY_PROGRESS");
        public final static g trackIdProperty = new g(3, Long.class, "track_id", false, "TRACK_ID");
    }

    private DaoSession daoSession;

    // Untyped entry points of the base DAO, forwarded to the typed methods below
    @Override
    public Object a(Object entity) {
        return getKey((PlayHistory) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((PlayHistory) entity, rowId);
    }

    @Override
    public void a(Cursor cursor, Object entity, int offset) {
        readEntityInto(cursor, (PlayHistory) entity, offset);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (PlayHistory) entity);
    }

    @Override
    protected void b(Object entity) {
        attachEntity((PlayHistory) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public PlayHistoryDao(de.greenrobot.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing ids of deleted rows. TRACK_ID is UNIQUE, so each
        // track has at most one history row, and a plain insert of a duplicate fails.
        db.execSQL("CREATE TABLE " + constraint + "'PLAY_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PLAY_DATE' INTEGER," + // 1: play_date
                "'PLAY_PROGRESS' INTEGER," + // 2: play_progress
                "'TRACK_ID' INTEGER UNIQUE );"); // 3: track_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLAY_HISTORY'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, PlayHistory entity) {
        // Unset parameters stay NULL after clearing, so a null field writes NULL instead of an old
        // binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date play_date = entity.getPlay_date();
        if (play_date != null) {
            // Only the millisecond timestamp is stored; for example, a Date at 1000 ms past the
            // epoch is written as 1000 and read back as new Date(1000).
            stmt.bindLong(2, play_date.getTime());
        }
 
        Long play_progress = entity.getPlay_progress();
        if (play_progress != null) {
            stmt.bindLong(3, play_progress);
        }
 
        Long track_id = entity.getTrack_id();
        if (track_id != null) {
            stmt.bindLong(4, track_id);
        }
    }

    protected void attachEntity(PlayHistory entity) {
        // Base attach runs first, then the session is set on the entity.
        super.b(entity);
        entity.__setDaoSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // Reads _id at the entity's starting offset, giving null for a NULL column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public PlayHistory readEntity(Cursor cursor, int offset) {
        // PLAY_DATE is turned back into a Date only when not NULL; every other column maps to a
        // Long or null.
        PlayHistory entity = new PlayHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // play_date
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // play_progress
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // track_id
        );
        return entity;
    }
     
    public void readEntityInto(Cursor cursor, PlayHistory entity, int offset) {
        // Refills an existing entity with the same order and null handling as readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlay_date(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setPlay_progress(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setTrack_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    protected Long updateKeyAfterInsert(PlayHistory entity, long rowId) {
        // Writes the id SQLite assigned back into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(PlayHistory entity) {
        // A null entity yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
