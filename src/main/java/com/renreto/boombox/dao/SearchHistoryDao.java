/*
 * Maps SearchHistory entities to rows of the SEARCH_HISTORY table through the base DAO. The
 * untyped overrides cast their argument and call the typed methods for binding, reading, key
 * lookup, attaching and post-insert id assignment. Columns are id, keyword and date, numbered from
 * 1 for statement parameters and from offset + 0 for cursor reads. Keywords are unique, so each
 * search term is stored once.
 */
package com.renreto.boombox.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renreto.boombox.entity.SearchHistory;

import de.greenrobot.a.g;

/**
 * DAO for table "SEARCH_HISTORY".
*/
public class SearchHistoryDao extends de.greenrobot.a.a_2 {

    public static final String TABLENAME = "SEARCH_HISTORY";

    /**
     * Properties of entity SearchHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static g idProperty = new g(0, Long.class, "id", true, "_id");
        public final static g keywordProperty = new g(1, String.class, "keyword", false, "KEYWORD");
        public final static g dateProperty = new g(2, Long.class, "date", false, "DATE");
    }

    private DaoSession daoSession;

    // Untyped entry points of the base DAO, forwarded to the typed methods below
    @Override
    public Object a(Object entity) {
        return getKey((SearchHistory) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((SearchHistory) entity, rowId);
    }

    @Override
    public void a(Cursor cursor, Object entity, int offset) {
        readEntityInto(cursor, (SearchHistory) entity, offset);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (SearchHistory) entity);
    }

    @Override
    protected void b(Object entity) {
        attachEntity((SearchHistory) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    public SearchHistoryDao(de.greenrobot.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // KEYWORD is UNIQUE, so a plain insert of a keyword already present fails. AUTOINCREMENT
        // keeps ids of deleted rows from being reused.
        db.execSQL("CREATE TABLE " + constraint + "'SEARCH_HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'KEYWORD' TEXT UNIQUE ," + // 1: keyword
                "'DATE' INTEGER);"); // 2: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SEARCH_HISTORY'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, SearchHistory entity) {
        // Clearing first leaves a null keyword or date as NULL in the written row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String keyword = entity.getKeyword();
        if (keyword != null) {
            stmt.bindString(2, keyword);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            // DATE is stored as a Long exactly as the entity holds it; this DAO does no Date
            // conversion.
            stmt.bindLong(3, date);
        }
    }

    protected void attachEntity(SearchHistory entity) {
        // Base attach first, then the entity is linked to this DAO's session.
        super.b(entity);
        entity.__setDaoSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // The key comes from the first column of the entity's block at the given offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public SearchHistory readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes a null field, and the column order matches bindValues and
        // createTable.
        SearchHistory entity = new SearchHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // keyword
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // date
        );
        return entity;
    }
     
    public void readEntityInto(Cursor cursor, SearchHistory entity, int offset) {
        // Same mapping as readEntity, written into an existing object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKeyword(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    protected Long updateKeyAfterInsert(SearchHistory entity, long rowId) {
        // The row id from the insert becomes the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(SearchHistory entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
}
