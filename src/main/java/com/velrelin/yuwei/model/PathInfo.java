/*
 * Row model for the path_info table, holding a device id, name, path, modification time and size;
 * the table's autoincrement id column has no field here.
 */
package com.velrelin.yuwei.model;

public class PathInfo {
	public static final String TABLE_NAME = "path_info";
	public static final String TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(id integer PRIMARY KEY AUTOINCREMENT, deviceId char, name char, path char, modifiedDate long, fileSize long)";
	public String deviceId;
	public String name;
	public String path;
	public long modifiedDate;
	public long fileSize;

	
	
	public PathInfo(String deviceId,String name,String path,long modifiedDate,long fileSize) {
		this.deviceId = deviceId;
		this.name = name;
		this.path = path;
		this.modifiedDate = modifiedDate;
		this.fileSize = fileSize;
	};
}
