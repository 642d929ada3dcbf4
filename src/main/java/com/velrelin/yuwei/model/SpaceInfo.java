package com.velrelin.yuwei.model;

import java.io.Serializable;

/**
 * One disk or partition on a USB port of the box: its name, its path on the box and its sizes in
 * bytes. It travels inside StorageSpaceInfo as an Intent extra, so it is Serializable.
 */
public class SpaceInfo implements Serializable {

	private String name;
	private String path;
	private long total;
	private long used;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
