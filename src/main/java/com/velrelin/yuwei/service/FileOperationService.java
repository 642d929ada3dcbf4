/*
 * Declares file operations on lists of FileInfo and on paths; every method reports success as a
 * boolean except folder creation, which returns a string.
 */
package com.velrelin.yuwei.service;

import com.velrelin.yuwei.model.FileInfo;

import java.util.ArrayList;

public interface FileOperationService {

	boolean delete(ArrayList<FileInfo> fileInfos);

	boolean rename(FileInfo oldFile, String newName);

	String createFolder(String currentPath, String newName);
	
	boolean copy(String path, ArrayList<FileInfo> fileInfos);
	
	boolean move(String path, ArrayList<FileInfo> fileInfos);
	
	boolean transfer(String destPath, ArrayList<FileInfo> srcFileInfos);
}
