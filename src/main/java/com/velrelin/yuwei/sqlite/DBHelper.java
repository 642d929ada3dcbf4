/*
 * Defines the app's SQLite schema. When the database file does not exist yet, SQLiteOpenHelper
 * runs onCreate once on the new file, and onCreate creates seven tables for paths, users, file
 * listings, transfer progress, product firmware and backup history.
 */
package com.velrelin.yuwei.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The file name identifies the database, so renaming it makes the helper open a new, empty
     * database and run onCreate again.
     */
    private static final String DATABASE = "com.velrelin.yuwei.1.2.db";

    public DBHelper(Context context) {
        // Version 1 with a null cursor factory; onUpgrade runs only when this number is raised
        // above the version stored in the file.
        super(context, DATABASE, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE path_info(id integer PRIMARY KEY AUTOINCREMENT, deviceId char, name char, " +
                "path char, modifiedDate long, fileSize long)");

        db.execSQL("CREATE TABLE user_info(id integer PRIMARY KEY AUTOINCREMENT, username char, password char)");

        // file_info has no primary key, so identical rows can be inserted more than once.
        db.execSQL("CREATE TABLE file_info(sign char, category char, fileName char, filePath char, " +
                "parentPath char, fileSize long, isDir int, modifiedDate long, canRead int, canWrite int)");

        db.execSQL("CREATE TABLE file_operation_info(id integer PRIMARY KEY AUTOINCREMENT, start_pos long, " +
                "end_pos long, compelete_size long, source char, target char)");
        db.execSQL("CREATE TABLE product_info(id integer PRIMARY KEY AUTOINCREMENT, product_type char, version char, " +
                "firmware_url char)");
        //手机备份历史记录
        db.execSQL("CREATE TABLE backup_info(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, " +
                "count integer, b_type integer)");
        db.execSQL("CREATE TABLE backup_phone_info(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, " +
                "name char, path char)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
