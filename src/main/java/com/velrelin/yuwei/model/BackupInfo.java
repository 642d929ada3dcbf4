/*
 * Record of one backup, with its time, item count and type, mapped to the backup_info table.
 */
package com.velrelin.yuwei.model;

public class BackupInfo implements Comparable<BackupInfo>{

	public static final String TABLE_NAME = "backup_info";
	public static final String TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(id integer PRIMARY KEY AUTOINCREMENT, backupTime long, count integer, b_type integer)";

	public int id;
	public long backupTime;
	public int count;
	public int type;

	// newest backup first
	@Override
	public int compareTo(BackupInfo bi) {
		// The arguments are swapped so a larger backupTime sorts earlier, and Long.compare cannot
		// overflow the way subtracting two longs can.
		return Long.compare(bi.backupTime, backupTime);
	}
	
	
}
