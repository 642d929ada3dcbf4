/*
 * Caches file listings in the file_info table, each row tagged with a sign string so listings for
 * different sources can be read, checked and cleared separately. Rows are written in two forms: by
 * category, where parentPath is copied from each FileInfo, and by folder, where the folder key is
 * normalized by makePath and read and write flags are also stored. Each reader, existence check
 * and delete filters on the same key form its writer used, so a category lookup pairs with
 * category writes and a folder lookup with folder writes. Batch inserts run in one transaction,
 * every method is synchronized on the instance, and database errors are caught and logged, leaving
 * an empty list, false, or no change.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInfoDao {
	private static final String TAG = FileInfoDao.class.getSimpleName();
	private DBHelper dbHelper;
	/**
	 * Stripped by makePath only when it starts the path, so folder keys are stored without it.
	 */
	static final String SMB_PREFIX = "smb://";
	
	public FileInfoDao(Context context) {
		dbHelper = new DBHelper(context);
		MyLog.d(TAG, "DBHelper = " + dbHelper);
	}

	// 得到parentFile的路径，格式为 ：a/b/
	 private String makePath(String parentFile) {
		 if (parentFile.startsWith(SMB_PREFIX)) {
			 // replaceFirst takes a regular expression, but this prefix has no special characters,
			 // and the startsWith check means the occurrence removed is the leading one.
			 parentFile = parentFile.replaceFirst(SMB_PREFIX, "");
		 }
		 if (!parentFile.endsWith(File.separator)) {
			 parentFile += File.separator;
		 }
		 return parentFile;
	 }
	
	// 将info插入到数据库, 并标记sign
	public synchronized void addInfo(String sign, FileCategory category, FileInfo info){
		List<FileInfo> list = new ArrayList<FileInfo>();
		list.add(info);
		MyLog.d(TAG, "addInfo = " + info.fileName);
		this.addInfos(sign, category, list);
	}
	
	// 将info插入到数据库, 并标记sign
	public synchronized void addInfo(String sign, String parentPath, FileInfo info){
		ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
		infos.add(info);
		MyLog.d(TAG, "addInfo = " + info.fileName + " parentPath: " + info.parentPath);
		this.addInfos(sign, parentPath, infos);
	
	}
	
	// 将infos所有数据以list格式插入到数据库, 并标记sign
	public synchronized void addInfos(String sign, FileCategory category, List<FileInfo> infos){
		MyLog.d(TAG, "addInfos category = "+category);
		// infos must be non-null, since isEmpty is called on it; a null sign or category returns
		// before any database work.
		if(sign == null || category == null || infos.isEmpty()){
			return;
		}
		
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "INSERT INTO file_info (sign, fileName, filePath, category, fileSize, isDir, modifiedDate, parentPath) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
			// The transaction makes the batch all-or-nothing: if any insert throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back every row of this
			// call.
			db.beginTransaction();
			SQLiteStatement stmt = null;
			try {
			// One compiled statement is reused for every row, with clearBindings resetting it
			// after each execute.
			stmt = db.compileStatement(sql);
				
			// 添加infos中的每一条数据
			int N = infos.size();
			for (int i = 0; i < N; i++) {
				FileInfo fileInfo = infos.get(i);
				// Null entries, paths containing the recycle-bin folder name and entries with an
				// empty fileName are skipped without failing the batch; a list of three where one
				// has an empty name inserts two rows.
				if(fileInfo == null){
					continue;
				}
				
				// 跳过回收站中的文件
				if(!TextUtils.isEmpty(fileInfo.filePath) && fileInfo.filePath.contains("$RECYCLE.BIN")){
					MyLog.e(TAG, "fileInfo.filePath == " + fileInfo.filePath);
					continue;
				}
				
				if(TextUtils.isEmpty(fileInfo.fileName)){
					MyLog.e(TAG, "fileInfo.fileName == " + fileInfo.fileName);
					continue;
				}
				// Indices follow the column order in sql, from 1 for sign to 8 for parentPath.
				stmt.bindString(1, sign);
				stmt.bindString(2, fileInfo.fileName);
				// bindString rejects null, so a kept entry with a null filePath throws here and
				// the whole batch is rolled back.
				stmt.bindString(3, fileInfo.filePath);
				stmt.bindString(4, category.toString());
				stmt.bindLong(5, fileInfo.fileSize);
				// Stored as 1 or 0; the readers turn it back into a boolean with getInt(...) == 1.
				stmt.bindDouble(6, fileInfo.isDir ? 1 : 0);
				stmt.bindLong(7, fileInfo.modifiedDate);
				// kept as given (smb://a/b/), so that delete(sign, category, parentPath) finds these
				// rows and the folder listings (stored as a/b/) never do
				stmt.bindString(8, String.valueOf(fileInfo.parentPath));
				stmt.execute();
				stmt.clearBindings();
					
			}
			db.setTransactionSuccessful();
			} finally {
				// Runs on every path, so the statement is released and the transaction ended even
				// after an insert fails.
				if (stmt != null) {
					stmt.close();
				}
				db.endTransaction();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e(TAG, "addInfos == " + ex.getMessage());
		}
	}
	
	// 将infos所有信息以list格式插入到数据库, 并标记sign
	public synchronized void addInfos(String sign, String parentPath, ArrayList<FileInfo> infos){
		MyLog.d(TAG, "addInfos parentPath : " + parentPath);
		// infos must be non-null; a null sign or parentPath returns before any database work.
		if(sign == null || parentPath == null || infos.isEmpty()){
			return;
		}
		
		parentPath = this.makePath(parentPath);
		
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "INSERT INTO file_info (sign, fileName, filePath, parentPath, fileSize, isDir, modifiedDate, canRead, canWrite) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			db.beginTransaction();
			SQLiteStatement stmt = null;
			try {
			stmt = db.compileStatement(sql);

			int N = infos.size(); 
			for (int i = 0; i < N; i++) {
				FileInfo fileInfo = infos.get(i);
				if(fileInfo == null){
					continue;
				}
				
				// 跳过回收站中的文件
				if(!TextUtils.isEmpty(fileInfo.filePath) && fileInfo.filePath.contains("$RECYCLE.BIN")){
					MyLog.e(TAG, "fileInfo.filePath => " + fileInfo.filePath);
					continue;
				}
				
				if(TextUtils.isEmpty(fileInfo.fileName)){
					MyLog.e(TAG, "fileInfo.fileName => " + fileInfo.fileName);
					continue;
				}
				
				stmt.bindString(1, sign);
				stmt.bindString(2, fileInfo.fileName);
				stmt.bindString(3, fileInfo.filePath);
				stmt.bindString(4, parentPath);
				stmt.bindLong(5, fileInfo.fileSize);
				stmt.bindDouble(6, fileInfo.isDir ? 1 : 0);
				stmt.bindLong(7, fileInfo.modifiedDate);
				// Read and write flags are stored only in this form; category inserts leave these
				// columns out.
				stmt.bindDouble(8, fileInfo.canRead ? 1 : 0);
				stmt.bindDouble(9, fileInfo.canWrite ? 1 : 0);
				stmt.execute();
				stmt.clearBindings();
				
			}
			db.setTransactionSuccessful();
			} finally {
				if (stmt != null) {
					stmt.close();
				}
				db.endTransaction();
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			MyLog.e(TAG, "addInfos => " + ex.getMessage());
		}
	}
	
		
	// 得到所有parentPath相同的信息
	public synchronized ArrayList<FileInfo> getInfos(String sign, String parentPath) {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		ArrayList<String> filePathArray = new ArrayList<String>();
		
		if(sign == null || parentPath == null){
			return result;
		}
		
		parentPath = this.makePath(parentPath);
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// distinct only merges rows equal in every selected column, so two copies of one file
			// with different sizes or dates would both come back; the filePath check below keeps
			// only the first one seen.
			String sql = "select distinct fileName, filePath, parentPath, " +
					"fileSize, isDir, modifiedDate, canRead, canWrite from " +
					"file_info where sign=? and parentPath=?";
			// With no ORDER BY, rows come back in whatever order SQLite returns them.
			cursor = db.rawQuery(sql, new String[] { sign, parentPath });
			while (cursor.moveToNext()) {
				FileInfo fileInfo = new FileInfo(
									cursor.getString(0),
									cursor.getString(1),
									cursor.getString(2),
									cursor.getLong(3),
									cursor.getInt(4) == 1,
									cursor.getLong(5),
									cursor.getInt(6) == 1,
									cursor.getInt(7) == 1,
									false,
									true);
				// 按filePath去重
				if(!filePathArray.contains(fileInfo.filePath)){
					result.add(fileInfo);
					filePathArray.add(fileInfo.filePath);
				}
				else{
					MyLog.d(TAG, "cursor.getString(0) contains = " + fileInfo.filePath);
				}

			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		MyLog.d(TAG, "getInfos parentPath = " + parentPath + " size = "+result.size());
		return result;
	}
	
	// 在数据库中更新fileName, 并标记sign, parentPath
	public synchronized void updateInfo(String sign, String fileName, String filePath, String parentPath, 
			String newFilename, String newFilePath, String newParentPath){
		
		MyLog.d(TAG, "UpdateInfo parentPath = " + parentPath + " || newParentPath = " + newParentPath);
		parentPath = this.makePath(parentPath);
		newParentPath = this.makePath(newParentPath);
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "update file_info set fileName=?, filePath=?, parentPath=? where sign=? and fileName=? and filePath=? and parentPath=?";
			Object[] bindArgs={newFilename, newFilePath, newParentPath, sign, fileName, filePath, parentPath};
			
			db.execSQL(sql, bindArgs);
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 得到所有category相同的信息
	public synchronized ArrayList<FileInfo> getInfos(String sign, FileCategory category) {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		
		if(sign == null || category == null){
			return result;
		}
		
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select distinct fileName, filePath, parentPath, " +
						"fileSize, isDir, modifiedDate, canRead, canWrite from " +
						"file_info where sign=? and category=?";
			cursor = db.rawQuery(sql, new String[] { sign, category.toString() });
			
			while (cursor.moveToNext()) {
				FileInfo fileInfo = new FileInfo(
									cursor.getString(0),
									cursor.getString(1),
									cursor.getString(2),
									cursor.getLong(3),
									cursor.getInt(4) == 1,
									cursor.getLong(5),
									cursor.getInt(6) == 1,
									cursor.getInt(7) == 1,
									false,
									true);
				result.add(fileInfo);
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
		
		MyLog.d(TAG, "getInfos category = " + category.toString() + "  size = "+result.size());
		return result;
	}
	
	// 得到rootPath目录下所有category相同的信息
	public synchronized ArrayList<FileInfo> getInfos(String sign, String rootPath, FileCategory category) {
		ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		
		// An empty rootPath would give the pattern "%%", which matches every filePath, so it
		// returns an empty list instead.
		if(sign == null || category == null || TextUtils.isEmpty(rootPath)){
			return result;
		}
		
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select distinct fileName, filePath, parentPath, " +
					"fileSize, isDir, modifiedDate, canRead, canWrite from " +
					"file_info where sign=? and category=? and filePath like ?";
			// Matches rootPath anywhere in filePath, not only at its start: "/music" matches both
			// "/music/a.mp3" and "/backup/music/b.mp3". SQLite LIKE ignores ASCII case, and % or _
			// inside rootPath act as wildcards.
			cursor = db.rawQuery(sql, new String[] { sign, category.toString(), "%" + rootPath + "%" });
			while (cursor.moveToNext()) {
				FileInfo fileInfo = new FileInfo(
									cursor.getString(0),
									cursor.getString(1),
									cursor.getString(2),
									cursor.getLong(3),
									cursor.getInt(4) == 1,
									cursor.getLong(5),
									cursor.getInt(6) == 1,
									cursor.getInt(7) == 1,
									false,
									true);
				result.add(fileInfo);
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
		
		MyLog.d(TAG, "getInfos category = " + category.toString() + " rootPath = " + rootPath + "  size = "+result.size());
		return result;
	}	
		
	
	
	
	// 检查是否存在所有parentPath相同的文件夹
	public synchronized boolean isHasInfo(String sign, String parentPath) {
		// True when at least one row exists for the sign and the normalized parentPath; a query
		// failure yields false, the same as no rows.
		if(sign == null || parentPath == null){
			return false;
		}
		
		boolean isExist = false;
		parentPath = this.makePath(parentPath);
		MyLog.d(TAG, "isHasInfo parentPath = " + parentPath);
		
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from file_info where sign=? and parentPath=?";
			cursor = db.rawQuery(sql, new String[]{sign, parentPath});
			// count(*) always returns exactly one row, so the result of moveToFirst is not
			// checked.
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if(count > 0){
				isExist = true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return isExist;
	}
	
	// 检查是否存在category相同的文件夹
	public synchronized boolean isHasInfo(String sign, FileCategory category) {
		if(sign == null || category == null){
			return false;
		}
		
		boolean isExist = false;
		MyLog.d(TAG, "isHasInfo category = " + category);
		
		Cursor cursor = null;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from file_info where sign=? and category=?";
			cursor = db.rawQuery(sql, new String[]{sign, category.toString()});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if(count > 0){
				isExist = true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return isExist;
	}	
	
	// 检查是否存在category相同，并且filePath中存在rootPath的文件夹
	public synchronized boolean isHasInfo(String sign, String rootPath, FileCategory category) {
		if(sign == null || category == null || TextUtils.isEmpty(rootPath)){
			return false;
		}
		
		boolean isExist = false;
		MyLog.d(TAG, "isHasInfo category = " + category + " rootPath = " + rootPath);
		
		Cursor cursor = null;
		int count = 0;
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from file_info" + 
					" where sign=? and category=? and filePath like ?";
			// Uses the same substring LIKE match as getInfos(sign, rootPath, category), so the two
			// agree on which rows count.
			cursor = db.rawQuery(sql, new String[]{sign, category.toString(), "%" + rootPath + "%"});
			cursor.moveToFirst();
			count = cursor.getInt(0);
			MyLog.d(TAG, "isHasInfo count = " + count);
			if(count > 0){
				isExist = true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return isExist;
	}
	
	// 删除所有sign相同的文件夹
	public synchronized void delete(String sign){
		if(sign == null){
			return;
		}
		MyLog.d(TAG, "delete sign = " + sign);
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			db.delete("file_info", "sign=? ", new String[]{sign});
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 删除所有sign，parentPath都相同的文件夹
	public synchronized void delete(String sign, String parentPath){
		if(sign == null || parentPath == null){
			return;
		}
		
		// Removes one folder listing under the normalized key; child folders have their own keys,
		// such as "a/b/c/" under "a/b/", and are kept.
		parentPath = this.makePath(parentPath);
		MyLog.d(TAG, "delete parentPath = " + parentPath);
		
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("file_info", "sign=? and parentPath=?", new String[]{sign, parentPath});
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// 删除所有categor相同的数据
	public synchronized void delete(String sign, FileCategory category){
		if(sign == null || category == null){
			return;
		}
		MyLog.d(TAG, "delete = " + category);
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Removes all rows of one category for the sign; the logged count is the number of
			// rows deleted.
			int counts = db.delete("file_info", "sign=? and category=? ", new String[] { sign, category.toString() });
			MyLog.d(TAG, "delete size = " + counts);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 删除所有categor，parentPath都相同的数据
	public synchronized void delete(String sign, FileCategory category, String parentPath) {
		// Only sign and category are null-checked; a null parentPath matches no row, so nothing is
		// deleted.
		if(sign == null || category == null){
			return;
		}
		MyLog.d(TAG, "delete = " + category);
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// parentPath is bound as given, without makePath, the form addInfos(sign, category, ...)
			// stores for category rows.
			db.delete("file_info", "sign=? and category=? and parentPath=?", new String[] { sign, category.toString(), parentPath });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 删除包含fileName和filePath的所有数据
	public synchronized void delete(String sign, String fileName, String filePath) {
		// Matches on sign, fileName and filePath only, so the file is removed from category and
		// folder listings alike; a null fileName or filePath matches no row.
		if(sign == null){
			return;
		}
		
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			int result = db.delete("file_info", "sign=? and fileName=? and filePath=?", new String[] { sign, fileName, filePath });
			MyLog.d(TAG, "delete path = " + filePath +" || name = " + fileName + " result = " + result);
		} catch (Exception ex) {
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
