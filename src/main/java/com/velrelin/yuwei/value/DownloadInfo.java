/*
 * Mutable download progress record; strings start empty and state starts at -4.
 */
package com.velrelin.yuwei.value;

/**
 * 下载文件信息
 *
 */
public class DownloadInfo {
    
    public String fileName = "";
    public long fileSize;
    public long downloadSize;
    public String downloadSpeed = "";
    public int state = -4;
}
