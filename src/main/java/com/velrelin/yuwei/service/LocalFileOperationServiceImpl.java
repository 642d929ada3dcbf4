/*
 * Carries out rename, copy, move, transfer and delete requests for local storage and SMB shares,
 * handing each single-file action to a LocalFileServiceImpl and reporting results through the
 * progress listener. Copy, move, transfer and delete pass the chosen list to copyFileInfos and
 * then queue a background task. That task walks currentFiles while holding its lock, clears the
 * operation cache and announces the change to the listener. Copy and transfer also show a
 * FileProcessDialog and attach a FileOperationInfoDao to the file service for the length of the
 * run, closing both once the loop ends. Directories are handled by recursion, and createNewPath
 * picks a destination folder name that does not collide with an existing one.
 */
package com.velrelin.yuwei.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.dao.FileOperationInfoDao;
import com.velrelin.yuwei.io.LocalFileServiceImpl;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.ui.FileProcessDialog;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class LocalFileOperationServiceImpl extends FileOperationServiceImpl {
    static final String TAG = LocalFileOperationServiceImpl.class.getSimpleName();

    /**
     * Stores the context and listener in inherited fields and creates its own
     * LocalFileServiceImpl. progressListener is used later without a null check, so it must not be
     * null.
     */
    public LocalFileOperationServiceImpl(Context context, IOperationProgressListener listener) {
        this.context = context;
        this.progressListener = listener;
        fileService = new LocalFileServiceImpl();
    }

    @Override
    public boolean rename(FileInfo fileInfo, String newName) {
        // Whether the source is a regular file has to be read before the move, because the old
        // path no longer exists once the rename succeeds.
        boolean scanPath;
        if (fileInfo == null || newName == null) {
            MyLog.e(TAG, "Rename: null parameter");
            return false;
        }

        MyLog.v(TAG, "Rename newName = " + newName);

        final File file = new File(fileInfo.filePath);
        scanPath = file.isFile();

        // The rename is done as a move within the same directory: the directory part of the old
        // path is joined with newName.
        String newFilePath = StringUtils.makePath(StringUtils.getPathFromFilepath(fileInfo.filePath), newName);

        boolean result = fileService.move(fileInfo.filePath,newFilePath);
        // The listener is told only on success. A renamed file is reported under its old path and
        // a renamed directory under its new one.
        if (result) {
            if (scanPath) {
                progressListener.onFileChanged(fileInfo.filePath, new String[]{fileInfo.filePath});
            } else {
                progressListener.onFileChanged(newFilePath, new String[]{newFilePath});
            }
        }
        return result;
    }

    @Override
    public boolean copy(final String path, final ArrayList<FileInfo> files) {
        // A null or empty destination is rejected before any dialog or background work starts. The
        // later true only means the task was queued, not that every copy succeeded.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        copyFileInfos(files);
        processDialog = new FileProcessDialog(context);
        processDialog.show();

        asnycExecute(new Runnable() {

            @Override
            public void run() {
                // The DAO exists only between this call and closeFileOperationInfoDao after the
                // loop, so the file service can record progress only during this run.
                fileService.setFileOperationInfoDao(new FileOperationInfoDao(context));
                synchronized (currentFiles) {
                    // Reset so that a cancel left over from an earlier run does not stop this one.
                    // copyFile checks cancelStatus again on every recursive call, so a cancel also
                    // takes effect between files inside nested directories.
                    cancelStatus=false;
                    for (final FileInfo f : currentFiles) {
                        if(cancelStatus)break;
                        copyFile(path, f);
                    }
                }
                fileService.closeFileOperationInfoDao();
                processDialog.onFinish();
                // 清空文件操作缓存
                clear();

                // The external storage root is reported together with the destination as the one
                // changed path.
                progressListener.onFileChanged(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), new String[] { path });
            }
        });
        return true;
    }

    @Override
    public boolean move(final String path, ArrayList<FileInfo> files) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Unlike copy and transfer, no dialog is shown and no DAO is attached. moveFile also skips
        // SMB entries, so only local entries are moved.
        copyFileInfos(files);
        asnycExecute(new Runnable() {

            @Override
            public void run() {
                synchronized (currentFiles) {
                    cancelStatus=false;
                    for (FileInfo f : currentFiles) {
                        if(cancelStatus) break;
                        moveFile(path, f);
                    }
                }

                // 清空文件操作缓存
                clear();

                progressListener.onFileChanged(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), new String[] { path });
            }
        });
        return true;
    }

    @Override
    public boolean transfer(final String path, ArrayList<FileInfo> files) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Same shape as copy, but each entry goes through transferFile, which acts only on SMB
        // entries and removes the source afterwards.
        copyFileInfos(files);
        processDialog = new FileProcessDialog(context);
        processDialog.show();

        asnycExecute(new Runnable() {

            @Override
            public void run() {
                fileService.setFileOperationInfoDao(new FileOperationInfoDao(context));
                synchronized (currentFiles) {
                    cancelStatus=false;
                    for (FileInfo f : currentFiles) {
                        if(cancelStatus)break;//如果操作被取消，退出循环
                        transferFile(path, f);
                    }
                }
                fileService.closeFileOperationInfoDao();
                processDialog.onFinish();
                clear();

                progressListener.onFileChanged(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), new String[] { path });
            }
        });
        return true;
    }

    @Override
    public boolean delete(ArrayList<FileInfo> files) {
        // There is no cancel check here, so once queued, every listed entry is deleted.
        copyFileInfos(files);
        asnycExecute(new Runnable() {

            @Override
            public void run() {
                FileInfo f = null;
                // The array is sized from the list before the lock is taken and filled by index.
                // Each path is recorded even when its deletion fails, because deleteFile returns
                // no result.
                String[] filePaths = new String[currentFiles.size()];
                synchronized (currentFiles) {
                    for (int i = 0; i < currentFiles.size(); i++) {
                        f = currentFiles.get(i);
                        deleteFile(f);
                        filePaths[i] = f.filePath;
                    }
                }
                clear();

                progressListener.onFileChanged(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), filePaths);
            }
        });

        return true;
    }

    private void moveFile(String path, FileInfo info) {
        // The same guard also returns when the run is cancelled, so the "null parameter" log line
        // appears for cancellations too.
        if (cancelStatus || path== null || info == null) {
            MyLog.d(TAG,"MoveFile: null parameter");
            return;
        }
        // Exceptions are logged and swallowed so that one failed entry does not stop the rest of
        // the loop.
        try {
            MyLog.d(TAG, "moveFile isSmb = " + info.isSmb);
            // 只移动非smb文件
            if (!info.isSmb) {
                // The destination name is made unique first, so an existing entry with the same
                // name in the target directory is not overwritten.
                String newPath = createNewPath(path, info.fileName);
                fileService.move(info.filePath,newPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "moveFile Error>>> " + e.toString());
        }
    }

    /**
     * Directories are recreated at the destination by recursion and files go through
     * fileService.transfer. A source folder is removed once it is emptied, and each removal is
     * reported through onFileDeleted.
     */
    private void transferFile(String path, FileInfo info) {
        if (cancelStatus || path== null || info == null) {
            MyLog.d(TAG,"transferFile: null parameter");
            return ;
        }
        try {
            // sambaShare 方式共享的文件传输
            // 非sambaShare 方式共享的文件传输没有实现
            if (info.isSmb) {
                SmbFile smbFile = SmbBuilder.getSmbFile(info.filePath);
                MyLog.d(TAG, "transferFile file = " + smbFile.getPath() + "   file.isDirectory() =  " + smbFile.isDirectory());
                if (smbFile.isDirectory()) {

                    String filePath = createNewPath(path, info.fileName);
                    // Entries whose names end in "filelist" are left out of both the transfer and
                    // the later emptiness check.
                    SmbFile[] files = smbFile.listFiles(new SmbFilenameFilter() {
                        @Override
                        public boolean accept(SmbFile dir, String name) throws SmbException {
                            if (!name.endsWith("filelist")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    int size = files.length;
                    MyLog.d(TAG, "transferFile count = " + size + "   filePath =  " + filePath);
                    for (int i = 0; i < size; i++) {
                        SmbFile f = files[i];
                        // Hidden children and those failing isNormalFile are skipped. The rest go
                        // into filePath, the uniquely named folder, not into path.
                        if (!f.isHidden() && FileUtils.isNormalFile(f.getPath())) {
                            MyLog.d(TAG, "transferFile moveFile = " + filePath);
                            transferFile(filePath, FileInfo.getFileInfo(f, null));
                        }
                    }
                    // 此文件夹下没有可以显示的文件
                    if (size == 0) {
                        File newFile = new File(StringUtils.makePath(path, smbFile.getName()));
                        if (!smbFile.isHidden() && !newFile.exists()) {
                            newFile.mkdirs();
                        }
                    }
                    // 删除文件夹
                    int count = smbFile.listFiles(new SmbFilenameFilter() {
                        @Override
                        public boolean accept(SmbFile dir, String name) throws SmbException {
                            if (!name.endsWith("filelist")) {
                                return true;
                            }
                            return false;
                        }
                    }).length;
                    if (count == 0) {
                        MyLog.d(TAG, "file.delete => " + smbFile.getPath());
                        smbFile.delete();
                        progressListener.onFileDeleted(info);
                    }
                } else {
                    // The only difference from the file branch in copyFile is the true flag here
                    // versus false there. The callback forwards each reported FileInfo to the
                    // listener as deleted.
                    fileService.transfer(true,info.filePath,path,new FileListener() {
                        @Override
                        public void onFileChanged(FileInfo info) {
                            progressListener.onFileDeleted(info);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "transferFile Error>>> " + e.toString());
        }
    }

    private void copyFile(String path, FileInfo info) {
        if (cancelStatus || path== null || info == null) {
            MyLog.e(TAG,"CopyFile: null parameter");
            return ;
        }
        try {
            // isFile starts true and is cleared only for directories. Directory contents are then
            // handled entirely by recursion, and the final copy step runs only for plain files.
            boolean isFile = true;
            if (info.isSmb) {

                SmbFile file = SmbBuilder.getSmbFile(info.filePath);
                MyLog.d(TAG, "file == " + file.getPath() + " fileInfo.filePath = " + info.filePath);
                if (file.isDirectory()) {
                    isFile = false;
                    String filePath = createNewPath(path, info.fileName);
                    // 筛选不以filelist结束的文件
                    SmbFile[] files = file.listFiles(new SmbFilenameFilter() {
                        @Override
                        public boolean accept(SmbFile dir, String name) throws SmbException {
                            if (!name.endsWith("filelist")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    int size = files.length;
                    for (int i = 0; i < size; i++) {
                        SmbFile f = files[i];
                        if (!f.isHidden() && FileUtils.isNormalFile(f.getPath())) {
                            copyFile(filePath, FileInfo.getFileInfo(f, null));
                        }
                    }
                    MyLog.d(TAG, "dirFile count => " + size);
                    // 此文件夹下没有可以显示的文件
                    if (size == 0) {
                        File newFile = new File(StringUtils.makePath(path,
                                file.getName()));
                        if (!file.isHidden() && !newFile.exists()) {
                            newFile.mkdirs();
                        }
                    }
                }

            } else {
                File file = new File(info.filePath);
                // Local directories are copied the same way as SMB ones: children are copied into
                // a uniquely named folder, and an empty source becomes an empty folder.
                if (file.isDirectory()) {
                    isFile = false;
                    String filePath = createNewPath(path, info.fileName);

                    File[] dirFile = file.listFiles();
                    int size = dirFile.length;
                    for (int i = 0; i < size; i++) {
                        File f = dirFile[i];
                        if (!f.isHidden() && FileUtils.isNormalFile(f.getAbsolutePath())) {
                            copyFile(filePath, FileInfo.getFileInfo(f, null));
                        }
                    }

                    MyLog.d(TAG, "dirFile count = " + size);
                    // 此文件夹下没有可以显示的文件
                    if (size == 0) {
                        File newFile = new File(StringUtils.makePath(path,
                                file.getName()));
                        if (!file.isHidden() && !newFile.exists()) {
                            newFile.mkdirs();
                        }
                    }

                }
            }

            // Local files use fileService.copy, while SMB files use fileService.transfer with
            // false. Both callbacks ignore the events they receive.
            if (isFile) {
                if (!info.isSmb) {
                    fileService.copy(info.filePath, path, new FileListener() {
                        @Override
                        public void onFileChanged(FileInfo info) {
                        }
                    });
                } else {
                    fileService.transfer(false, info.filePath, path, new FileListener() {
                        @Override
                        public void onFileChanged(FileInfo info) {

                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e(TAG, "CopyFile Error>>> " + e.toString());
        }
        // This line sits outside the try, so it is logged even after an exception.
        MyLog.v(TAG, "CopyFile >>> " + info.filePath + "," + path);
    }

    /**
     * Deletes depth-first, so a directory's children are removed before file.delete runs on the
     * directory itself. Only local File paths are used, and isSmb is not consulted.
     */
    private void deleteFile(FileInfo info) {
        if (info== null){
            MyLog.e(TAG, "DeleteFile: null parameter");
            return;
        }
        File file = new File(info.filePath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // If the directory cannot be listed, the method returns without trying to delete the
            // directory.
            if (files == null) {
                return;
            }

            for (File f : files) {
                // Children failing isNormalFile are not deleted, so their parent stays non-empty
                // and its own delete does not remove it.
                if (FileUtils.isNormalFile(f.getAbsolutePath())) {
                    deleteFile(FileInfo.getFileInfo(f, null));
                }
            }
        }
        file.delete();
    }

    /**
     * Tries fileName first, then "fileName 1", "fileName 2" and so on up to "fileName 50". For
     * example, if Music and "Music 1" exist, the result is "Music 2". If all 51 names exist, the
     * loop ends after i=50 and returns "Music 50", which already exists.
     */
    private String createNewPath(String path, String fileName) {
        String filePath = StringUtils.makePath(path,
                fileName);
        File newFile = new File(filePath);

        for (int i = 1; newFile.exists() && i <= 50; i++) {
            filePath = StringUtils.makePath(path,
                    fileName + " " + i);
            newFile = new File(filePath);

        }
        return filePath;
    }
}
