/*
 * Keeps a list of backed-up items in backup_phone_info, each row tying a name and a path to the
 * backupTime of its backup, so one backupTime groups many rows. saveInfo adds a row,
 * getInfosByBackupTime reads one whole group back in id order, delete removes rows matching both
 * backupTime and path, and closeDb closes the DBHelper this instance created. Failures are caught
 * and printed, leaving callers with no change or an empty list.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.BackupPhoneInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

import java.util.ArrayList;

public class BackupPhoneInfoDao {
	private final static String TAG_LOG = "BackupPhoneInfoDao";
	private DBHelper dbHelper;
	
	public BackupPhoneInfoDao(Context context){
		dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	// 将backupPhonInfo插入数据库
	public synchronized void saveInfo(BackupPhoneInfo backupPhonInfo){
		MyLog.i(TAG_LOG, "=== saveInfo === " + backupPhonInfo);
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The id column is not supplied; getInfosByBackupTime orders by it, so rows of one
			// backup come back in the order they were saved.
			String sql = "insert into backup_phone_info(backupTime, name, path) values (?, ?, ?)";
			Object[] bindArgs={backupPhonInfo.backupTime, backupPhonInfo.name, backupPhonInfo.path};
			
			db.execSQL(sql, bindArgs);
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 得到所有backupTime相同的信息
	public synchronized ArrayList<BackupPhoneInfo> getInfosByBackupTime(long backupTime) {
		ArrayList<BackupPhoneInfo> result = new ArrayList<BackupPhoneInfo>();
		Cursor cursor = null;
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select * from backup_phone_info where backupTime=? order by id";
			cursor = db.rawQuery(sql, new String[]{String.valueOf(backupTime)});
			while (cursor.moveToNext()) {
				// Each object reuses the backupTime argument instead of reading that column, and
				// name and path are looked up by column name because the query selects every
				// column.
				BackupPhoneInfo info = new BackupPhoneInfo(
						backupTime, 
						cursor.getString(cursor.getColumnIndex("name")), 
						cursor.getString(cursor.getColumnIndex("path"))
						);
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
	
	// 在数据库中删除backupTime和path符合要求的数据
	public synchronized void delete(long backupTime, String path){
		// A null path deletes nothing; a match needs both the backupTime and the exact path, so
		// other rows of the same backup are kept.
		if(path != null){
			MyLog.i(TAG_LOG, "=== delete " + path);
			try{
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				db.delete("backup_phone_info", "backupTime=? and path=?", 
						new String[]{String.valueOf(backupTime), path});
				db.close();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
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
