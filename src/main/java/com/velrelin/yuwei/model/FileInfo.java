/*
 * Describes one file or folder, either local or on an SMB share, and builds that description from
 * several sources: a text listing entry, a path checked on disk or on the share, a java.io.File,
 * or a jcifs SmbFile. The two path-based factories share createFileInfo, which returns null when
 * the target does not exist. equals and hashCode are both built on filePath, isDir and isSmb, so
 * instances behave consistently in hash sets and maps. Instances are Serializable, and many fields
 * match columns of the file_info table.
 */
package com.velrelin.yuwei.model;

import android.text.TextUtils;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.filter.CustomFileFilter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jcifs.smb.SmbFile;

public class FileInfo implements Serializable{

    private static final long serialVersionUID = -8102062480396860532L;
    private static final String TAG = "FileInfo";

    public static final String TABLE_NAME = "file_info";
    /**
     * The sign and category columns have no matching field here, and the boolean attributes isDir,
     * canRead and canWrite are stored as int.
     */
    public static final String TABLE_SQL = "CREATE TABLE file_info(sign char, category char, fileName char, filePath char, parentPath char, fileSize long, isDir int, modifiedDate long, canRead int, canWrite int)";

    public String fileName;
    public String filePath;
    public String parentPath;
    public boolean isDir;
    public long fileSize;
    public long modifiedDate;
    public boolean canRead;
    public boolean canWrite;
    public boolean isHidden;
    public boolean isSmb;
    public int count;
    public List<FileInfo> childrens;
    public boolean isAlbum; //是否是相册文件夹
    public boolean selected;
    public long dbId;


    public FileInfo() {
        super();
    }

    public FileInfo(String fileName, String filePath, String parentPath,
                    long fileSize, boolean isDir, long modifiedDate, boolean canRead,
                    boolean canWrite, boolean isHidden, boolean isSmb) {
        super();
        this.fileName = fileName;
        this.filePath = filePath;
        this.parentPath = parentPath;
        this.fileSize = fileSize;
        this.isDir = isDir;
        this.modifiedDate = modifiedDate;
        this.canRead = canRead;
        this.canWrite = canWrite;
        this.isHidden = isHidden;
        this.isSmb = isSmb;
    }

    // parses a "name::isDir::size::mtimeSeconds" entry listed in curWorkDir
    public static FileInfo getFileInfo(String curWorkDir, String fileStr) {
        // A trailing '|' separator is stripped before splitting, so "a.txt::0::12::1700|" becomes
        // "a.txt::0::12::1700".
        if(fileStr.endsWith("|")) {
            fileStr = fileStr.substring(0, fileStr.length()-1);
        }
        FileInfo fi = new FileInfo();
        try {
            String[] cols = fileStr.split("::");
            // An entry without exactly four fields leaves fi at its default values instead of
            // failing, while a non-numeric size or time throws and yields null.
            if (cols != null && cols.length == 4) {
                for (int i = 0; i < cols.length; i++) {
                    String col = cols[i];
                    if (i == 0) {
                        fi.fileName = col;
                    } else if (i == 1) {
                        // Only the exact text "1" marks a directory; any other value makes the
                        // entry a file.
                        fi.isDir = col.equals("1") ? true : false;
                    } else if (i == 2) {
                        fi.fileSize = Long.valueOf(col);
                    } else if (i == 3) {
                        // The listing gives seconds, and multiplying by 1000 gives milliseconds to
                        // match File.lastModified, so 1700 becomes 1700000.
                        fi.modifiedDate = Long.valueOf(col) * 1000;
                    }
                }
            }
        } catch(Exception e) {
            return null;
        }

        if(!curWorkDir.startsWith("smb://")) {
            curWorkDir = "smb://"+curWorkDir;
        }
        fi.filePath = StringUtils.makePath(curWorkDir, fi.fileName);

        // An entry whose path contains $RECYCLE.BIN is dropped, so callers get null for it, just
        // as they do for a parse error.
        if(!TextUtils.isEmpty(fi.filePath)
                && fi.filePath.contains("$RECYCLE.BIN")) {
            fi = null;
        } else {
            // Listing entries carry no permission data, so the read, write and hidden flags are
            // set to fixed values.
            fi.parentPath = curWorkDir;
            fi.canRead = true;
            fi.canWrite = true;
            fi.isHidden = false;
            fi.isSmb = true;
        }

        return fi;
    }

    /**
     * Takes the name from the last path segment, then delegates to createFileInfo, returning null
     * when the target is missing.
     */
    public static FileInfo getFileInfo(boolean isSmb, String filePath) {
        String fileName = StringUtils.getNameFromFilepath(filePath);
        return createFileInfo(isSmb, filePath, fileName);
    }

    /**
     * Joins parent and name into a path, and keeps the given name instead of reading it back from
     * the file.
     */
    public static FileInfo getFileInfo(boolean isSmb, String parentPath, String fName) {
        String filePath = StringUtils.makePath(parentPath, fName);
        return createFileInfo(isSmb, filePath, fName);
    }

    /**
     * Checks the path on the SMB share or on local storage and returns null when it does not
     * exist; for SMB, any exception also leaves fi null.
     */
    private static FileInfo createFileInfo(boolean isSmb, String filePath, String fileName) {
        FileInfo fi = null;
        if (isSmb) {
            try {
                SmbFile f = SmbBuilder.getSmbFile(filePath);
                if (!f.exists()) {
                    return null;
                }

                filePath = f.getPath();
                boolean isDir = f.isDirectory();
                if (isDir && !filePath.endsWith("/")) {
                    filePath = filePath + "/";
                }
                fi = new FileInfo(fileName, filePath, f.getParent(), f.length(), isDir,
                        f.lastModified(), f.canRead(), f.canWrite(), f.isHidden(), isSmb);
            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e(TAG, e.toString());
            }
        } else {
            File f = new File(filePath);
            if(!f.exists()) {
                return null;
            }

            // A local entry keeps the input path as given, with no trailing slash added for a
            // directory.
            fi = new FileInfo(fileName, filePath, f.getParent(), f.length(), f.isDirectory(),
                    f.lastModified(), f.canRead(), f.canWrite(), f.isHidden(), isSmb);
        }

        return fi;
    }

    /**
     * Reads the attributes from a File on the same path without checking that it exists, so it
     * never returns null; fileSize is set only for non-directories and stays 0 for a folder.
     */
    public static FileInfo getFileInfo(File f, FilenameFilter filter) {
        String filePath = f.getPath();
        File sourFile = new File(filePath);
        FileInfo fi = new FileInfo();
        fi.canRead = sourFile.canRead();
        fi.canWrite = sourFile.canWrite();
        fi.isHidden = sourFile.isHidden();
        fi.fileName = f.getName();
        fi.modifiedDate = sourFile.lastModified();
        fi.isDir = sourFile.isDirectory();
        fi.filePath = filePath;
        fi.parentPath = sourFile.getParent();

        if(!fi.isDir) {
            fi.fileSize = sourFile.length();
        }
        return fi;
    }

    public static FileInfo getFileInfo(SmbFile smbFile, CustomFileFilter filter) {
        FileInfo fi = new FileInfo();
        try {
            fi.canRead = smbFile.canRead();
            fi.canWrite = smbFile.canWrite();
            fi.isHidden = smbFile.isHidden();
            fi.isSmb = true;
            String fName = smbFile.getName();
            // jcifs ends directory names with "/", so the slash is trimmed to leave a bare name;
            // any SMB exception makes the method return null.
            if(fName.endsWith("/")) {
                fName = fName.substring(0, fName.length()-1);
            }
            fi.fileName = fName;
            fi.modifiedDate = smbFile.lastModified();
            fi.isDir = smbFile.isDirectory();
            fi.filePath = smbFile.getPath();

            fi.parentPath = smbFile.getParent();

            if(!fi.isDir) {
                fi.fileSize = smbFile.length();
            }
            return fi;
        }catch(Exception e){
            return null;
        }
    }

    public static FileInfo getFileInfo(SmbFile smbFile) {
        FileInfo fi = new FileInfo();
        try {
            fi.canRead = smbFile.canRead();
            fi.canWrite = smbFile.canWrite();
            fi.isHidden = smbFile.isHidden();
            fi.isSmb = true;
            String fName = smbFile.getName();
            if(fName.endsWith("/")) {
                fName = fName.substring(0, fName.length()-1);
            }
            fi.fileName = fName;
            // A lastModified of 0 or below is replaced by the current time in milliseconds, so
            // this factory never stores a zero date.
            fi.modifiedDate = smbFile.lastModified() > 0 ? smbFile.lastModified() : new Date().getTime();
            fi.isDir = smbFile.isDirectory();
            fi.filePath = smbFile.getPath();

            fi.parentPath = smbFile.getParent();

            if(!fi.isDir) {
                fi.fileSize = smbFile.length();
            }
            return fi;
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {

        // Two entries match on path, directory flag and SMB flag, and name, size and dates are
        // ignored; any other case falls back to identity equality.
        if(o instanceof FileInfo) {
            FileInfo fi = (FileInfo)o;
            if(filePath.equals(fi.filePath) && isDir == fi.isDir && isSmb == fi.isSmb) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, with a null filePath hashing as 0;
        // for a local file, the result is 31 * (31 * h + 0) + 0.
        int h = filePath == null ? 0 : filePath.hashCode();
        h = 31 * h + (isDir ? 1 : 0);
        return 31 * h + (isSmb ? 1 : 0);
    }

}
