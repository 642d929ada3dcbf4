/*
 * Registers and checks local user accounts in user_info by username and password. saveInfo's
 * boolean reports whether the insert ran without an exception, checkUsername tests whether a name
 * is already stored, and isHasInfo tests whether a name and password pair matches a stored row.
 * The methods are synchronized on the DAO instance. A null username makes both checks return false
 * without querying.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.UserInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

public class UserInfoDao {
	
	private static final String TAG_LOG = "UserInfoDao";
	
	private DBHelper dbHelper;

	public UserInfoDao(Context context) {
		this.dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	/**
	 * Does not look for an existing username, so checkUsername can be called first. Returns false
	 * only when the insert throws.
	 */
	public synchronized boolean saveInfo(UserInfo info) {
		MyLog.i(TAG_LOG, "=== saveInfo === " + info);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into user_info(username, password) values (?, ?)";
			db.execSQL(sql, new Object[] { info.username, info.password });
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Counts rows with this username. A failed query leaves count at 0, so the name then reads as
	 * free.
	 */
	public synchronized boolean checkUsername(String username) {
		if (username != null) {
			int count = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String sql = "select count(*) from user_info where username=?";
				cursor = db.rawQuery(sql, new String[] { username });
				cursor.moveToFirst();
				count = cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return count > 0;
		} else {
			return false;
		}
	}
	
	/**
	 * Both values must equal those of one stored row. A failed query leaves count at 0, so the
	 * result is false.
	 */
	public synchronized boolean isHasInfo(String username, String password) {
		if (username != null) {
			int count = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String sql = "select count(*) from user_info where username=? and password=?";
				cursor = db.rawQuery(sql, new String[] { username, password });
				cursor.moveToFirst();
				count = cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return count > 0;
		} else {
			return false;
		}
	}
	
	public synchronized void closeDb() {
		try {
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
