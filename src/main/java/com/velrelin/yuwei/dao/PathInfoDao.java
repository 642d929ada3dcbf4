/*
 * Keeps a per-device history of file paths in path_info, with a name, modified date and file size
 * for each entry. saveInfo removes any entry with the same device and path before inserting, so an
 * entry is inserted again instead of duplicated. getInfosByDevice returns at most 15 of a device's
 * entries, newest id first. The two delete methods remove one entry or all of a device's entries.
 * Methods are synchronized on the DAO instance and print exceptions instead of throwing them.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.PathInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

import java.util.ArrayList;

public class PathInfoDao {
	
	private static final String TAG_LOG = "PathInfoDao";
	
	private DBHelper dbHelper;
	
	public PathInfoDao(Context context) {
		this.dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	public synchronized void saveInfo(PathInfo info) {
		MyLog.i(TAG_LOG, "=== saveInfo === " + info);
		try {
			// isHasInfo and delete are synchronized on the same DAO; Java locks are reentrant, so
			// calling them here while holding the lock does not block.
			if (isHasInfo(info.deviceId, info.path))
				delete(info.deviceId, info.path);
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into path_info(deviceId, name, path, modifiedDate, fileSize) values (?, ?, ?, ?, ?)";
			db.execSQL(sql, new Object[] { info.deviceId, info.name, info.path, info.modifiedDate, info.fileSize });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized ArrayList<PathInfo> getInfosByDevice(String deviceId) {
		ArrayList<PathInfo> list = new ArrayList<>();
		if (deviceId != null) {
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// Orders by id descending, and limit 0,15 skips no rows and returns at most 15.
				// With 20 entries for a device, only the 15 with the highest ids come back.
				String sql = "select * from path_info where deviceId=? order by id desc limit 0,15";
				cursor = db.rawQuery(sql, new String[] { deviceId });
				while (cursor.moveToNext()) {
					// The deviceId comes from the argument, not the row. Columns are looked up by
					// name, so their order in the table does not matter.
					PathInfo info = new PathInfo(
							deviceId, 
							cursor.getString(cursor.getColumnIndex("name")),
							cursor.getString(cursor.getColumnIndex("path")), 
							cursor.getLong(cursor.getColumnIndex("modifiedDate")), 
							cursor.getLong(cursor.getColumnIndex("fileSize")));
					
					list.add(info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) 
					cursor.close();
				
			}
		}
		return list;
	}
	
	/**
	 * A null deviceId skips the delete entirely.
	 */
	public synchronized void delete(String deviceId) {
		if (deviceId != null) {
			MyLog.i(TAG_LOG, "=== delete all by deviceId >> " + deviceId);
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				db.delete("path_info", "deviceId=?", new String[] { deviceId });
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns false for a null deviceId or a failed query, because count stays 0.
	 */
	public synchronized boolean isHasInfo(String deviceId, String path) {
		boolean ret = false;
		if (deviceId != null) {
			int count = 0;
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				String sql = "select count(*) from path_info where deviceId=? and path=?";
				cursor = db.rawQuery(sql, new String[] { deviceId, path });
				cursor.moveToFirst();
				count = cursor.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			ret = count > 0;
		}
		return ret;
	}
	
	/**
	 * Removes only the entry that matches both the device and the path; a null deviceId does
	 * nothing.
	 */
	public synchronized void delete(String deviceId, String path) {
		if (deviceId != null) {
			MyLog.i(TAG_LOG, "=== delete " + path);
			try {
				SQLiteDatabase db = dbHelper.getReadableDatabase();

				db.delete("path_info", "deviceId=? and path=?", new String[] {
						deviceId, path });
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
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
