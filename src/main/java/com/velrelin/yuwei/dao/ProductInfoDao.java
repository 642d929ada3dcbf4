/*
 * Stores a version and a firmware URL per product type in product_info, and each value is written
 * on its own. storeInfo and storeUrl both call isHasInfo first, then update the existing row or
 * insert a new one, so a type's version and URL share one row. getInfo and getUrl return null when
 * no row exists for the type. All methods are synchronized on the DAO instance and print the
 * exceptions they catch.
 */
package com.velrelin.yuwei.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.ProductInfo;
import com.velrelin.yuwei.sqlite.DBHelper;

public class ProductInfoDao {

	private static final String TAG_LOG = "ProductInfoDao";
	
	private DBHelper dbHelper;

	public ProductInfoDao(Context context) {
		this.dbHelper = new DBHelper(context);
		MyLog.i(TAG_LOG, "DBHelper = " + dbHelper);
	}
	
	/**
	 * The existence check and the write run under one hold of this DAO's lock, so another call on
	 * the same DAO cannot insert the type in between.
	 */
	public synchronized void storeInfo(ProductInfo info) {
		if (isHasInfo(info.type))
			updateInfo(info);
		else 
			saveInfo(info);
	}
	
	/**
	 * Inserts without checking, so calling it for a type that already exists adds a second row;
	 * storeInfo checks first to avoid that.
	 */
	public synchronized void saveInfo(ProductInfo info) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into product_info(product_type, version) values (?, ?)";
			db.execSQL(sql, new Object[] {info.type, info.version});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The isHasInfo check returns null early for an unknown type. After it, info can still be null
	 * if the query fails.
	 */
	public synchronized ProductInfo getInfo(String type) {
		if (!isHasInfo(type))
			return null;
		
		ProductInfo info = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select version from product_info where product_type=?";
			cursor = db.rawQuery(sql, new String[] { type });
			if (cursor.moveToNext())
				info = new ProductInfo(type, cursor.getString(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return info;
	}
	
	/**
	 * Sets only version and leaves firmware_url as it was; every row with the type is updated.
	 */
	public synchronized void updateInfo(ProductInfo info) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "update product_info set version=? where product_type=?";
			db.execSQL(sql, new Object[] {info.version, info.type});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The insert branch leaves version out, so the new row holds the column's default until
	 * storeInfo updates it.
	 */
	public synchronized void storeUrl(String type, String url) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (isHasInfo(type)) {
				String sql = "update product_info set firmware_url=? where product_type=?";
				db.execSQL(sql, new Object[] {url, type});
			} else {
				String sql = "insert into product_info(product_type, firmware_url) values (?, ?)";
				db.execSQL(sql, new Object[] {type, url});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null means no row for the type or a failed query; otherwise the firmware_url column value is
	 * returned as stored.
	 */
	public synchronized String getUrl(String type) {
		if (!isHasInfo(type))
			return null;
		
		String url = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select firmware_url from product_info where product_type=?";
			cursor = db.rawQuery(sql, new String[] { type });
			if (cursor.moveToNext())
				url = cursor.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return url;
	}
	
	/**
	 * The check that storeInfo, storeUrl, getInfo and getUrl all rely on. A failed query counts as
	 * no row, so storeInfo would then insert.
	 */
	public synchronized boolean isHasInfo(String type) {
		int count = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from product_info where product_type=?";
			cursor = db.rawQuery(sql, new String[] { type });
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
	 * Removes every row for the type, taking both the version and the URL.
	 */
	public synchronized void delete(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			db.delete("product_info", "product_type=?", new String[] { type });
			db.close();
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
