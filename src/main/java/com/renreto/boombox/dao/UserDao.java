/*
 * Maps User objects to rows of the USER table and back, in the same way as the track DAO. Each
 * one-letter override casts its Object to User and delegates to a typed helper for binding,
 * reading, key access or key write-back. Column positions are shared by createTable, the
 * Properties numbers, the bind indexes (one higher) and the cursor offsets, so they must be
 * changed together.
 */
package com.renreto.boombox.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renreto.boombox.entity.User;

import de.greenrobot.a.g;

/**
 * DAO for table "USER".
*/
public class UserDao extends de.greenrobot.a.a_2 {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.
    */
    public static class Properties {
        /**
         * Numbers 0 to 5 give each column's offset as read by readEntity; Id alone passes true.
         */
        public final static g Id = new g(0, Long.class, "id", true, "_id");
        public final static g ApiToken = new g(1, String.class, "api_token", false, "API_TOKEN");
        public final static g Mobile = new g(2, String.class, "mobile", false, "MOBILE");
        public final static g Email = new g(3, String.class, "email", false, "EMAIL");
        public final static g Avatar = new g(4, String.class, "avatar", false, "AVATAR");
        public final static g Nickname = new g(5, String.class, "nickname", false, "NICKNAME");
    }

    /**
     * Passed to each User in attachEntity.
     */
    private DaoSession daoSession;

    public UserDao(de.greenrobot.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    @Override
    public Object a(Object entity) {
        // Casting fails with a ClassCastException if the object is not a User.
        return getKey((User) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return updateKeyAfterInsert((User) entity, rowId);
    }

    @Override
    public void a(Cursor cursor, Object entity, int offset) {
        fillEntity(cursor, (User) entity, offset);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (User) entity);
    }

    @Override
    protected void b(Object entity) {
        attachEntity((User) entity);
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
        // _id is INTEGER PRIMARY KEY, so SQLite assigns it on insert when it is left unbound;
        // every other column is TEXT and may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'API_TOKEN' TEXT," + // 1: api_token
                "'MOBILE' TEXT," + // 2: mobile
                "'EMAIL' TEXT," + // 3: email
                "'AVATAR' TEXT," + // 4: avatar
                "'NICKNAME' TEXT);"); // 5: nickname
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clears earlier values so that a null field of this entity becomes NULL instead of
        // keeping the last entity's value.
        stmt.clearBindings();
 
        // Only non-null fields are bound, at ordinal plus one; for example email (ordinal 3) binds
        // at index 4.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String api_token = entity.getApi_token();
        if (api_token != null) {
            stmt.bindString(2, api_token);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(3, mobile);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(4, email);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(5, avatar);
        }
 
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(6, nickname);
        }
    }

    protected void attachEntity(User entity) {
        // The base class call happens before the session is stored on the entity.
        super.b(entity);
        entity.__setDaoSession(daoSession);
    }

    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row; a NULL id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public User readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull so that NULL columns become null fields; getLong
        // alone could not give a null id.
        User entity = new User(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // api_token
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mobile
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // email
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // avatar
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // nickname
        );
        return entity;
    }
     
    public void fillEntity(Cursor cursor, User entity, int offset) {
        // Overwrites all six fields on the given object, id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setApi_token(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMobile(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvatar(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNickname(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Stores the id SQLite assigned, so getKey returns it from then on.
        entity.setId(rowId);
        return rowId;
    }
    
    public Long getKey(User entity) {
        // Returns null for a null entity as well as for one with no id yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

}
