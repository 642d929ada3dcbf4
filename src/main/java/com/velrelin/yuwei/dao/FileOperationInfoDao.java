/*
 * Stores and reads progress records for file transfers in the file_operation_info table, each
 * keyed by a source and target pair and holding a start position, end position and completed size.
 * Callers can test whether records exist, insert one with saveInfo, read all records or one
 * record, move the completed size forward with update, and remove records by pair or by list.
 * Every method is synchronized on the DAO instance and catches its own exceptions. A failure
 * prints a stack trace and falls back to false, null, an empty list or no change.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileOperationInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

import java.util.ArrayList;

public class FileOperationInfoDao {
	
	private static final String TAG_LOG = "FileOperationInfoDao";
	
	/**
	 * Created in the constructor and used by this DAO only; closeDb closes it.
	 */
	private DBHelper dbHelper;

	public FileOperationInfoDao(Context context) {
		this.dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	/**
	 * Returns true when the table holds at least one row; count stays 0 if the query throws, so a
	 * failure reads as false.
	 */
	public synchronized boolean isHasInfos() {
		int count = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from file_operation_info";
			cursor = db.rawQuery(sql, new String[] {});
			cursor.moveToFirst();
			count = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count > 0;
	}
	
	/**
	 * Same count test limited to one source and target pair, with both values passed as bound
	 * parameters.
	 */
	public synchronized boolean isHasInfos(String source, String target) {
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from file_operation_info where source=? and target=?";
			Cursor cursor = db.rawQuery(sql, new String[] { source, target });
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count > 0;
	}
	
	/**
	 * Inserts without looking for an existing pair, so two calls for the same pair leave two rows;
	 * isHasInfos(source, target) can be called first.
	 */
	public synchronized void saveInfo(FileOperationInfo info) {
		MyLog.i(TAG_LOG, "=== saveInfo === " + info);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into file_operation_info(start_pos, end_pos, compelete_size, source, target) values (?, ?, ?, ?, ?)";
			db.execSQL(sql, new Object[] { info.getStartPos(), info.getEndPos(),
					info.getCompeleteSize(), info.getSource(), info.getTarget() });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Column indexes 0 to 4 follow the select list, which matches the constructor's argument order
	 * of start, end, completed size, source and target.
	 */
	public synchronized ArrayList<FileOperationInfo> getInfos() {
		ArrayList<FileOperationInfo> list = new ArrayList<>();
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select start_pos, end_pos, compelete_size, source, target from file_operation_info";
			Cursor cursor = db.rawQuery(sql, new String[] {});
			while (cursor.moveToNext()) {
				FileOperationInfo info = new FileOperationInfo(
						cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getString(3), cursor.getString(4));
				list.add(info);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Only the first matching row is read; null means no row matched or the query failed.
	 */
	public synchronized FileOperationInfo getInfo(String source, String target) {
		FileOperationInfo info = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select start_pos, end_pos, compelete_size, source, target from file_operation_info where source=? and target=?";
			Cursor cursor = db.rawQuery(sql, new String[] { source, target });
			if (cursor.moveToNext()) {
				info = new FileOperationInfo(
						cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						cursor.getString(3), cursor.getString(4));
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Changes only compelete_size, leaving the start and end positions as saved; if no row matches
	 * the pair, nothing changes.
	 */
	public synchronized void update(long compeleteSize, String source, String target) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "update file_operation_info set compelete_size=? where source=? and target=?";
			db.execSQL(sql, new Object[] { compeleteSize, source, target });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void delete(String source, String target) {
		MyLog.i(TAG_LOG, "=== delete " + source + " || " + target);
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			db.delete("file_operation_info", "source=? and target=?", new String[] { source, target });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes each element's pair in turn; if one delete throws, the loop stops and the later
	 * elements stay in the table.
	 */
	public synchronized void delete(ArrayList<FileOperationInfo> list) {
		MyLog.i(TAG_LOG, "=== delete " + list);
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			for (FileOperationInfo info : list) {
				db.delete("file_operation_info", "source=? and target=?", new String[] {info.getSource(), info.getTarget()});
			}
		} catch (Exception e) {
			e.printStackTrace();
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
