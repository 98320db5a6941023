/*
 * Maps DownloadTrack entities to rows of the DOWNLOAD_TRACK table through the base DAO. The
 * overridden untyped methods cast their argument and call the typed methods: bindValues writes an
 * entity into a statement, readEntity and readEntityInto build or refill an entity from a cursor,
 * and updateKeyAfterInsert copies the new row id into the entity. Statement parameters count from
 * 1, while cursor columns count from offset + 0. Both follow the order id, total size, current
 * size, file path, completed, track id, which must match createTable.
 */
package com.renreto.boombox.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renreto.boombox.entity.DownloadTrack;

import de.greenrobot.a.g;

/**
 * DAO for table "DOWNLOAD_TRACK".
*/
public class DownloadTrackDao extends de.greenrobot.a.a_2 {

    public static final String TABLENAME = "DOWNLOAD_TRACK";

    /**
     * Properties of entity DownloadTrack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static g idProperty = new g(0, Long.class, "id", true, "_id");
        public final static g totalSizeProperty = new g(1, Long.class, "total_size", false, "TOTAL_SIZE");
        public final static g currentSizeProperty = new g(2, Long.class, "current_size", false, "CURRENT_SIZE");
        public final static g filePathProperty = new g(3, String.class, "file_path", false, "FILE_PATH");
        public final static g completedProperty = new g(4, Boolean.class, "completed", false, "COMPLETED");
        public final static g trackIdProperty = new g(5, Long.class, "track_id", false, "TRACK_ID");
    }

    private DaoSession daoSession;

    // Untyped entry points of the base DAO, forwarded to the typed methods below
    @Override
    public Object a(Object entity) {
        return getKey((DownloadTrack) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((DownloadTrack) entity, rowId);
    }

    @Override
    public void a(Cursor cursor, Object entity, int offset) {
        readEntityInto(cursor, (DownloadTrack) entity, offset);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (DownloadTrack) entity);
    }

    @Override
    protected void b(Object entity) {
        attachEntity((DownloadTrack) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public DownloadTrackDao(de.greenrobot.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
        // deleted row. TRACK_ID is UNIQUE, so a plain insert of a second row for the same track
        // fails.
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD_TRACK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TOTAL_SIZE' INTEGER," + // 1: total_size
                "'CURRENT_SIZE' INTEGER," + // 2: current_size
                "'FILE_PATH' TEXT," + // 3: file_path
                "'COMPLETED' INTEGER," + // 4: completed
                "'TRACK_ID' INTEGER UNIQUE );"); // 5: track_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD_TRACK'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, DownloadTrack entity) {
        // Clearing first means any null field below is left unbound and stored as NULL, instead of
        // keeping a value from the statement's previous use.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Parameter 1 is _id. A null id leaves it NULL, so SQLite assigns the row id that
            // updateKeyAfterInsert later writes back.
            stmt.bindLong(1, id);
        }
 
        Long total_size = entity.getTotal_size();
        if (total_size != null) {
            stmt.bindLong(2, total_size);
        }
 
        Long current_size = entity.getCurrent_size();
        if (current_size != null) {
            stmt.bindLong(3, current_size);
        }
 
        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(4, file_path);
        }
 
        Boolean completed = entity.getCompleted();
        if (completed != null) {
            // Booleans are stored as 1 or 0 in an INTEGER column; readEntity turns any non-zero
            // value back into true.
            stmt.bindLong(5, completed ? 1L: 0L);
        }
 
        Long track_id = entity.getTrack_id();
        if (track_id != null) {
            stmt.bindLong(6, track_id);
        }
    }

    protected void attachEntity(DownloadTrack entity) {
        // The base attach step runs first, and then the entity gets this DAO's session.
        super.b(entity);
        entity.__setDaoSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so offset lets the same reader work
        // when the entity's columns start partway through a wider cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public DownloadTrack readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL column becomes a null field instead
        // of 0 or false.
        DownloadTrack entity = new DownloadTrack( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // total_size
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // current_size
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // file_path
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // completed
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // track_id
        );
        return entity;
    }
     
    public void readEntityInto(Cursor cursor, DownloadTrack entity, int offset) {
        // Fills an existing object in place, with the same column order and null rules as
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTotal_size(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCurrent_size(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFile_path(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompleted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setTrack_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    protected Long updateKeyAfterInsert(DownloadTrack entity, long rowId) {
        // After insert the generated row id becomes the entity's id, so later updates and deletes
        // can find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(DownloadTrack entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
