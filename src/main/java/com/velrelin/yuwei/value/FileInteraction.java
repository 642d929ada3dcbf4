/*
 * Holds a pending copy or move: copy and move replace the selection and set the move flag,
 * canPaste reports whether the selection is non-empty, and clear resets both.
 */
package com.velrelin.yuwei.value;

import com.velrelin.yuwei.model.FileInfo;

import java.util.ArrayList;

public class FileInteraction {

    private boolean moving;

    /**
     * The list is its own lock for clearing, filling and searching; getFileSize and canPaste read
     * it without locking.
     */
    private ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();

    public boolean isMoving() {
        return moving;
    }

    public ArrayList<FileInfo> getSelectedFiles() {
        return selectedFiles;
    }

    public void copy(ArrayList<FileInfo> fileInfos) {
        moving = false;
        copyFileInfos(fileInfos);
    }

    public void move(ArrayList<FileInfo> fileInfos) {
        moving = true;
        copyFileInfos(fileInfos);
    }

    public void clear() {
        synchronized (selectedFiles) {
            selectedFiles.clear();
        }
        moving = false;
    }

    /**
     * Returns the same flag as isMoving.
     */
    public boolean isMoveState() {
        return moving;
    }

    public boolean canPaste() {
        return !selectedFiles.isEmpty();
    }

    public long getFileSize() {
        long fileSize = 0l;
        if(selectedFiles != null && selectedFiles.size() > 0){
            for (FileInfo fileInfo : selectedFiles) {
                // Adds up each FileInfo's fileSize; an empty selection gives 0.
                fileSize += fileInfo.fileSize;
            }
        }
        return fileSize;
    }

    public boolean isFileSelected(String path){
        synchronized (selectedFiles) {
            for (FileInfo fileInfo : selectedFiles) {
                // Paths compare case-insensitively, so /sdcard/A.txt matches /sdcard/a.txt.
                if(fileInfo.filePath.equalsIgnoreCase(path)){
                    return true;
                }
            }
        }
        return false;
    }

    private void copyFileInfos(ArrayList<FileInfo> fileInfos) {
        synchronized (selectedFiles) {
            // Only the list is copied, and the FileInfo objects stay shared with the caller; a
            // null argument throws after the selection has already been cleared.
            selectedFiles.clear();
            for (FileInfo fileInfo : fileInfos) {
                selectedFiles.add(fileInfo);
            }
        }
    }
}
