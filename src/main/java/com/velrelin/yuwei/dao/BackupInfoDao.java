/*
 * Stores and reads backup records in the backup_info table through a DBHelper this instance
 * creates, each record holding a backup time, an item count and a numeric type. saveInfo writes a
 * row, the three typed getters all go through getInfosByType, delete removes one row by id, and
 * closeDb closes the helper. Database failures are caught and printed rather than thrown, so a
 * failed write changes nothing silently and a failed read yields an empty or partial list.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.BackupInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

import java.util.ArrayList;

public class BackupInfoDao {
	private static final String TAG_LOG = "BackupInfoDao";
	private DBHelper dbHelper;
	
	public BackupInfoDao(Context context){
		dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	/**
	 * The id column is not supplied here; getInfosByType reads it back from the table, and type is
	 * stored in the b_type column that it filters on.
	 */
	public synchronized void saveInfo(BackupInfo backupInfo){
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into backup_info(backupTime, count, b_type) values (?, ?, ?)";
			Object[] bindArgs={backupInfo.backupTime, backupInfo.count, backupInfo.type};
			db.execSQL(sql,bindArgs);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 得到那所有联系人的信息
	public synchronized ArrayList<BackupInfo> getContactsInfo() {
		// Type 1 here, 2 in getAlbumsInfo and 3 in getEventsInfo; saveInfo must store the same
		// number in backupInfo.type for a record to show up in the matching list.
		return getInfosByType(1);
	}
	
	// 得到所有相册的信息
	public synchronized ArrayList<BackupInfo> getAlbumsInfo() {
		return getInfosByType(2);
	}
	
	// 得到所有项目的信息
	public synchronized ArrayList<BackupInfo> getEventsInfo() {
		return getInfosByType(3);
	}
	
	// 得到所有与type相同的备份信息
	public synchronized ArrayList<BackupInfo> getInfosByType(int type) {
		ArrayList<BackupInfo> result = new ArrayList<BackupInfo>();
		Cursor cursor = null;

		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select id, backupTime, count from backup_info where b_type=? order by id";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(type)});
			// Rows come back in ascending id order; if reading throws partway, the rows already
			// added are still returned.
			while (cursor.moveToNext()) {
				BackupInfo info = new BackupInfo();
				info.id = cursor.getInt(0);
				info.backupTime = cursor.getLong(1);
				info.count = cursor.getInt(2);
				info.type = type;
				result.add(info);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	// 删除所有id为specifyId的备份
	public synchronized void delete(long specifyId){
		MyLog.i(TAG_LOG, "=== delete " );
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("backup_info", "id=?", new String[]{String.valueOf(specifyId)});
			db.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

	}
	
	// 关闭数据库
	public synchronized void closeDb(){
		try{
			dbHelper.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
