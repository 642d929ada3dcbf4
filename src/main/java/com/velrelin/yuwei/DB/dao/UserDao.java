/*
 * Maps UserEntity to the UserInfo table and back for greenDAO. The fifteen columns keep one fixed
 * order shared by Properties, createTable, bindValues (bind index = ordinal + 1) and readEntity
 * (cursor index = offset + ordinal). Adding a column therefore means changing all four; an
 * existing file only gets the new column once SCHEMA_VERSION in DaoMaster is raised, and that
 * drops its data. Text columns may be NULL and pass through bindString and readString, while every
 * numeric column is NOT NULL.
 */
package com.velrelin.yuwei.DB.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velrelin.yuwei.DB.entity.UserEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO of table UserInfo (UserEntity).
 */
public class UserDao extends AbstractDao<UserEntity, Long> {

    public static final String TABLENAME = "UserInfo";

    /**
     * Columns of the table; the ordinals are the column positions.
     */
    public static class Properties {
        /**
         * Long rather than long, so that null can mean the row is not stored yet; the column is
         * SQLite's rowid.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PeerId = new Property(1, long.class, "peerId", false, "PEER_ID");
        public final static Property Gender = new Property(2, int.class, "gender", false, "GENDER");
        public final static Property MainName = new Property(3, String.class, "mainName", false, "MAIN_NAME");
        public final static Property PinyinName = new Property(4, String.class, "pinyinName", false, "PINYIN_NAME");
        public final static Property RealName = new Property(5, String.class, "realName", false, "REAL_NAME");
        public final static Property Avatar = new Property(6, String.class, "avatar", false, "AVATAR");
        public final static Property Phone = new Property(7, String.class, "phone", false, "PHONE");
        public final static Property Email = new Property(8, String.class, "email", false, "EMAIL");
        public final static Property DepartmentId = new Property(9, int.class, "departmentId", false, "DEPARTMENT_ID");
        public final static Property Status = new Property(10, int.class, "status", false, "STATUS");
        /**
         * Created and Updated come from PeerEntity and are plain ints, so they hold values up to
         * 2147483647.
         */
        public final static Property Created = new Property(11, int.class, "created", false, "CREATED");
        public final static Property Updated = new Property(12, int.class, "updated", false, "UPDATED");
        public final static Property InRoomId = new Property(13, long.class, "inRoomId", false, "IN_ROOM_ID");
        public final static Property RoleId = new Property(14, long.class, "roleId", false, "ROLE_ID");
    }

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // PEER_ID UNIQUE allows one row per user id. A second plain insert with the same id breaks
        // the constraint, while insertOrReplace deletes the old row and writes the new one.
        db.execSQL("CREATE TABLE " + constraint + "'" + TABLENAME + "' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'PEER_ID' INTEGER NOT NULL UNIQUE ," +
                "'GENDER' INTEGER NOT NULL ," +
                "'MAIN_NAME' TEXT," +
                "'PINYIN_NAME' TEXT," +
                "'REAL_NAME' TEXT," +
                "'AVATAR' TEXT," +
                "'PHONE' TEXT," +
                "'EMAIL' TEXT," +
                "'DEPARTMENT_ID' INTEGER NOT NULL ," +
                "'STATUS' INTEGER NOT NULL ," +
                "'CREATED' INTEGER NOT NULL ," +
                "'UPDATED' INTEGER NOT NULL ," +
                "'IN_ROOM_ID' INTEGER NOT NULL ," +
                "'ROLE_ID' INTEGER NOT NULL );");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserEntity entity) {
        // The reused statement is cleared so that a null id or null text leaves its slot as SQL
        // NULL rather than the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bind index is the property ordinal plus one: PeerId has ordinal 1 and binds at 2, and
        // RoleId has ordinal 14 and binds at 15.
        stmt.bindLong(2, entity.getPeerId());
        stmt.bindLong(3, entity.getGender());
        bindString(stmt, 4, entity.getMainName());
        bindString(stmt, 5, entity.getPinyinName());
        bindString(stmt, 6, entity.getRealName());
        bindString(stmt, 7, entity.getAvatar());
        bindString(stmt, 8, entity.getPhone());
        bindString(stmt, 9, entity.getEmail());
        stmt.bindLong(10, entity.getDepartmentId());
        stmt.bindLong(11, entity.getStatus());
        stmt.bindLong(12, entity.getCreated());
        stmt.bindLong(13, entity.getUpdated());
        stmt.bindLong(14, entity.getInRoomId());
        stmt.bindLong(15, entity.getRoleId());
    }

    /**
     * Skipping null leaves the cleared slot as SQL NULL; SQLiteStatement.bindString would reject a
     * null value.
     */
    private static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    /**
     * Checks isNull first so a NULL column always comes back as null, whatever getString would
     * return.
     */
    private static String readString(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected UserEntity readEntity(Cursor cursor, int offset) {
        UserEntity entity = new UserEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, UserEntity entity, int offset) {
        entity.setId(readKey(cursor, offset));
        // Each column is read at offset plus its ordinal; for an entity starting at column 0,
        // PHONE is read from index 7.
        entity.setPeerId(cursor.getLong(offset + 1));
        entity.setGender(cursor.getInt(offset + 2));
        entity.setMainName(readString(cursor, offset + 3));
        entity.setPinyinName(readString(cursor, offset + 4));
        entity.setRealName(readString(cursor, offset + 5));
        entity.setAvatar(readString(cursor, offset + 6));
        entity.setPhone(readString(cursor, offset + 7));
        entity.setEmail(readString(cursor, offset + 8));
        // These columns are NOT NULL, so getInt and getLong need no null check.
        entity.setDepartmentId(cursor.getInt(offset + 9));
        entity.setStatus(cursor.getInt(offset + 10));
        entity.setCreated(cursor.getInt(offset + 11));
        entity.setUpdated(cursor.getInt(offset + 12));
        entity.setInRoomId(cursor.getLong(offset + 13));
        entity.setRoleId(cursor.getLong(offset + 14));
    }

    @Override
    protected Long updateKeyAfterInsert(UserEntity entity, long rowId) {
        // Copies the new rowid into the entity so a later update or delete finds the row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserEntity entity) {
        // A null entity yields a null key instead of throwing.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
