/*
 * Serializable snapshot of storage status: an overall total and used size, plus one SpaceInfo list
 * for each USB interface, numbered 0 to 3. The four lists are created with the object and never
 * replaced. Each setter copies the given contents into its list, so a list reference obtained from
 * a getter stays valid after a later set. getInsertNum derives its count from which lists are
 * non-empty.
 */
package com.velrelin.yuwei.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StorageSpaceInfo implements Serializable{

	private int status;
	private long totalSize;
	private long totalUsed;
    private List<SpaceInfo> usbInterface0Info = new ArrayList<SpaceInfo>();
    private List<SpaceInfo> usbInterface1Info = new ArrayList<SpaceInfo>();
    private List<SpaceInfo> usbInterface2Info = new ArrayList<SpaceInfo>();
    private List<SpaceInfo> usbInterface3Info = new ArrayList<SpaceInfo>();

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}
	public long getTotalUsed() {
		return totalUsed;
	}
	public void setTotalUsed(long totalUsed) {
		this.totalUsed = totalUsed;
	}
    public List<SpaceInfo> getUsbInterface0Info() {
		return usbInterface0Info;
	}
	public void setUsbInterface0Info(List<SpaceInfo> usbInterface0Info) {
		// Passing the held list itself returns early, because clearing first would empty the
		// source before addAll could copy from it; the same guard appears in each list setter.
		if (this.usbInterface0Info == usbInterface0Info) return;
		this.usbInterface0Info.clear();
		this.usbInterface0Info.addAll(usbInterface0Info);
	}
    public List<SpaceInfo> getUsbInterface1Info() {
		return usbInterface1Info;
	}
	public void setUsbInterface1Info(List<SpaceInfo> usbInterface1Info) {
		if (this.usbInterface1Info == usbInterface1Info) return;
		this.usbInterface1Info.clear();
		this.usbInterface1Info.addAll(usbInterface1Info);
	}
    public List<SpaceInfo> getUsbInterface2Info() {
		return usbInterface2Info;
	}
	public void setUsbInterface2Info(List<SpaceInfo> usbInterface2Info) {
		if (this.usbInterface2Info == usbInterface2Info) return;
		this.usbInterface2Info.clear();
		this.usbInterface2Info.addAll(usbInterface2Info);
	}

    public List<SpaceInfo> getUsbInterface3Info() {
		return usbInterface3Info;
	}
	public void setUsbInterface3Info(List<SpaceInfo> usbInterface3Info) {
		if (this.usbInterface3Info == usbInterface3Info) return;
		this.usbInterface3Info.clear();
		this.usbInterface3Info.addAll(usbInterface3Info);
	}

	// number of USB interfaces with a storage device inserted
	public int getInsertNum() {
		// Each non-empty list counts once whatever its size, so list sizes 2, 0, 1 and 0 give 2,
		// and the result ranges from 0 to 4.
		int insertNum = 0;
		if(!usbInterface0Info.isEmpty()) {
			insertNum++;
		}
		if(!usbInterface1Info.isEmpty()) {
			insertNum++;
		}
		if(!usbInterface2Info.isEmpty()) {
			insertNum++;
		}
		if(!usbInterface3Info.isEmpty()) {
			insertNum++;
		}
		return insertNum;
	}
}
