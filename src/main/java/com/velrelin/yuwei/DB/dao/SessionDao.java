/*
 * Maps SessionEntity to the SessionInfo table and back for greenDAO. bindValues fills an insert or
 * update statement in column order. readEntity reads a cursor row starting at a given offset. The
 * key methods tie SQLite's row id to the entity's id. SESSION_KEY is UNIQUE, so inserting a key
 * that is already stored breaks the constraint.
 */
package com.velrelin.yuwei.DB.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velrelin.yuwei.DB.entity.SessionEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of table SessionInfo (SessionEntity).
 */
public class SessionDao extends AbstractDao<SessionEntity, Long> {

    public static final String TABLENAME = "SessionInfo";

    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal must match the column position used in bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SessionKey = new Property(1, String.class, "sessionKey", false, "SESSION_KEY");
        public final static Property Updated = new Property(2, int.class, "updated", false, "UPDATED");
    }

    public SessionDao(DaoConfig config) {
        super(config);
    }

    public SessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // '_id' INTEGER PRIMARY KEY is SQLite's rowid, so a row inserted without an id gets the
        // next free one.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'SESSION_KEY' TEXT NOT NULL UNIQUE ," +
                "'UPDATED' INTEGER NOT NULL );");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, SessionEntity entity) {
        // The statement is reused, so it is cleared first; with a null id the first slot stays
        // NULL and SQLite picks the rowid instead of reusing the previous entity's id.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // sessionKey must not be null: SQLiteStatement.bindString rejects null, and the column is
        // NOT NULL as well.
        stmt.bindString(2, entity.getSessionKey());
        stmt.bindLong(3, entity.getUpdated());
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so a query can place the
        // entity anywhere in the row.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected SessionEntity readEntity(Cursor cursor, int offset) {
        SessionEntity entity = new SessionEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, SessionEntity entity, int offset) {
        entity.setId(readKey(cursor, offset));
        entity.setSessionKey(cursor.getString(offset + 1));
        entity.setUpdated(cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(SessionEntity entity, long rowId) {
        // Copies the row id SQLite assigned back into the entity, so it can later be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(SessionEntity entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
