/*
 * Record of one backup item, with its time, name and path, stored in the backup_phone_info table;
 * the no-arg constructor allows filling the fields one by one.
 */
package com.velrelin.yuwei.model;

public class BackupPhoneInfo implements Comparable<BackupPhoneInfo> {

	public static final String TABLE_NAME = "backup_phone_info";
	public static final String TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, name char, path char)";
	public BackupPhoneInfo() {};
	public BackupPhoneInfo(long backupTime,String name,String path) {
		this.backupTime = backupTime;
		this.name = name;
		this.path = path;
	}
	public long backupTime;
	public String name;
	public String path;
	
	// newest backup first
	@Override
	public int compareTo(BackupPhoneInfo bpi) {
		// The argument's time is compared against this one's, which reverses the order: times 200
		// and 100 place the 200 item first.
		return Long.compare(bpi.backupTime, backupTime);
	}
	
	
}
