/*
 * Handles files on local storage: numbered folder creation, renames, plain local copies and
 * resumable downloads from an SMB share. transfer picks a target through createFile, lets the SMB
 * write copy it chunk by chunk while saving progress in the DAO, and then removes the source, the
 * partial target or the progress record according to the state write left. Downloads need the DAO
 * set first, and state and the stop flag are instance fields shared across calls.
 */
package com.velrelin.yuwei.io;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.FileOperationInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

public class LocalFileServiceImpl extends FileServiceImpl {

    static final String TAG = LocalFileServiceImpl.class.getSimpleName();

    /**
     * 2 MiB (2,097,152 bytes); each copy or download allocates one buffer of this size.
     */
    private static final int BUFFER_COUNT = 2048 * 1024;

    /** Bytes that the last read(SmbRandomAccessFile, ...) got, or -1 at the end of the file. */
    private int readLength;

    @Override
    public String createFolder(String path, String name) {
        String tempPath;
        File temp;

        MyLog.v(TAG, "Create Folder >>> " + name);

        tempPath = StringUtils.makePath(path, name);
        temp = new File(tempPath);

        // Tries name, then "name 1" up to "name 50"; if that last one is also taken, null is
        // returned below.
        int count = 1;
        while (temp.exists()) {
            tempPath = StringUtils.makePath(path, name + " " + count);
            temp = new File(tempPath);
            if (++count > 50) break;
        }

        if (!temp.exists()) {
            // mkdir creates only the last level, so path must already exist; only the new folder's
            // name, such as "New 2", is returned.
            if (temp.mkdir()) {
                return temp.getName();
            }
        }
        return null;
    }

    @Override
    public boolean move(String sourceFilePath, String destFilePath) {
        boolean moveResult;
        File sourceFile, destFile;

        sourceFile = new File(sourceFilePath);
        destFile = new File(destFilePath);

        moveResult = sourceFile.renameTo(destFile);

        return moveResult;
    }

    @Override
    public void copy(String sourceFilePath, String outPath, OnFileListener listener) {
        boolean cancelOperation;
        File sourceFile, targetFile = null;
        InputStream is = null;
        OutputStream os = null;

        cancelOperation = false;

        try {
            sourceFile = new File(sourceFilePath);
            // A missing source returns before onStart, so the listener hears nothing.
            if (!sourceFile.exists()) {
                MyLog.d(TAG, "copyFile: file not exist, " + sourceFilePath);
                return;
            }

            // Directories are not copied recursively: only an empty same-named folder is created,
            // without listener calls.
            if (sourceFile.isDirectory()) {
                MyLog.d(TAG, "copyFile: file is dir, " + sourceFilePath);
                File file = new File(StringUtils.makePath(outPath, sourceFile.getName()));
                if (!file.exists())
                    file.mkdirs();
                return;
            }

            MyLog.d(TAG, "copyFile: from = " + sourceFile.getPath());

            listener.onStart();

            // A null source makes createFile treat any existing file as taken, so a copy never
            // overwrites.
            targetFile = createFile(outPath, sourceFile.getName(), null);

            is = new BufferedInputStream(new FileInputStream(sourceFile));
            os = new BufferedOutputStream(new FileOutputStream(targetFile));

            cancelOperation = write(sourceFile.length(), sourceFile.getName(), is, os, listener);

        } catch (Exception e) {
            listener.onFail();
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (os != null)
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                }
            // Only a cancelled copy loses its partial target; cancelOperation stays false when an
            // exception stopped the copy.
            if (cancelOperation && targetFile != null && targetFile.exists())
                targetFile.delete();
        }
    }

    @Override
    public void transfer(boolean deleteSource, String sourceFilePath, String destFileDir, OnFileListener listener) {
        // Set first so an early return leaves LOADING, which the finally block treats as neither
        // cancel nor finish.
        state = LOADING;
        SmbFile sourceFile = null;
        File targetFile = null;
        String url = "";
        try {
            sourceFile = SmbBuilder.getSmbFile(sourceFilePath);
            if (!sourceFile.exists() || sourceFile.isDirectory()) {
                MyLog.v(TAG, "transferFile: file not exist or is directory, " + sourceFilePath);
                return;
            }
            listener.onStart();
            // Passing the source path lets createFile reuse an existing target that still has a
            // progress record for this source, which makes a resume possible.
            targetFile = createFile(destFileDir, sourceFile.getName(), sourceFile.getPath());
            url = targetFile.getPath();
            // Copy errors end as state ERROR and are rethrown, so onFail is called and the
            // progress record survives for a later resume.
            write(sourceFile, targetFile, listener);
            try {
                if (state == FINISH && deleteSource) {
                    if (sourceFile != null && sourceFile.exists()) {
                        // The info is read while the source still exists and handed to
                        // onFileChanged after the delete.
                        FileInfo sourceInfo = FileInfo.getFileInfo(sourceFile);
                        sourceFile.delete();
                        listener.onFileChanged(sourceInfo);
                    }
                }
            } catch (Exception e) {
                listener.onFail();
                e.printStackTrace();
            }
        } catch (Exception e) {
            listener.onFail();
            e.printStackTrace();
        } finally {
            // If write returned at once because onCancel was already true, state stays LOADING and
            // the empty target made above is kept.
            if (state == CANCEL && targetFile != null && targetFile.exists()) {
                targetFile.delete();
            }

            // The progress record is dropped only for a finished or cancelled transfer; LOADING
            // and ERROR keep it.
            if (state == CANCEL || state == FINISH) {
                delete(sourceFilePath, url);
            }
        }
    }

    /**
     * Creates the directory if needed and returns a new empty file named "name", or "name N.ext"
     * with N from 1 to 50 when taken. A target that a failed transfer of source left behind is
     * kept, so that its resume record still matches.
     */
    private File createFile(String path, String fileName, String source) {
        File dir = new File(path);
        File file = null;
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            String tempPath = "";
            tempPath = StringUtils.makePath(path, fileName);

            file = new File(tempPath);
            int count = 1;
            // An existing file is skipped unless source is given and the DAO holds a record for it
            // and this exact path; e.g. with "a.txt" taken and unrecorded, "a 1.txt" is tried
            // next.
            while (file.exists() && (source == null || fileOperationInfoDao.getInfo(source, file.getPath()) == null)) {
                String ext = StringUtils.getExtFromFilename(fileName);
                tempPath = StringUtils.makePath(path, ext.isEmpty() ? fileName + " " + count
                        : StringUtils.getNameFromFilename(fileName) + " " + count + "." + ext);
                file = new File(tempPath);
                // After 50 suffixes the last candidate is used even if it exists.
                if (++count > 50) break;
            }
            // For a new path this creates an empty file; a reused resume target keeps its bytes.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private void write(SmbFile from, File to, OnFileListener listener) throws Exception {
        // An already cancelled listener returns before state is touched, so the caller still sees
        // LOADING.
        if (listener.onCancel()) return;
        // Cleared because the previous write's closeQueue left it true, and createAccessFile would
        // otherwise make no attempts.
        isStop = false;
        SmbRandomAccessFile inAccessFile = null;
        RandomAccessFile outAccessFile = null;
        String startUrl = from.getPath();
        String url = to.getPath();
        long startPos = 0, seek = 0, compeleteSize = 0;
        long fileSize = from.length();
        try {
            String fileName = from.getName();
            FileOperationInfo fileOperationInfo = fileOperationInfoDao.getInfo(startUrl, url);
            state = LOADING;
            if (fileOperationInfo == null) {
                // A new record spans byte 0 to fileSize - 1 with nothing done yet.
                fileOperationInfo = new FileOperationInfo(startPos, (int) (fileSize - 1), compeleteSize, startUrl, url);
                fileOperationInfoDao.saveInfo(fileOperationInfo);
            } else {
                compeleteSize = fileOperationInfo.getCompeleteSize();
                seek = fileOperationInfo.getStartPos() + compeleteSize;
                // A local file shorter than the recorded progress cannot hold those bytes, so the
                // copy restarts; e.g. 6 MiB recorded but 4 MiB on disk restarts from startPos.
                if (to.length() < seek) {
                    compeleteSize = 0;
                    seek = fileOperationInfo.getStartPos();
                }
            }
            inAccessFile = new SmbRandomAccessFile(from, "r");
            outAccessFile = new RandomAccessFile(to, "rw");
            inAccessFile.seek(seek);
            outAccessFile.seek(seek);
            byte[] buf = new byte[BUFFER_COUNT];
            int len;
            do {
                // read may hand back a reconnected handle, so the variable is replaced and the
                // count comes from readLength.
                inAccessFile = read(inAccessFile, startUrl, buf, buf.length, compeleteSize);
                len = readLength;
                if (len == -1) break;
                outAccessFile.write(buf, 0, len);
                compeleteSize += len;
                // Progress is saved after every chunk, so a resume repeats at most the chunk in
                // flight.
                update(compeleteSize, startUrl, url);
                listener.execute(fileName, compeleteSize, fileSize);
                if (listener.onCancel()) {
                    state = CANCEL;
                    break;
                }
            } while (true);
            if (state != CANCEL) {
                state = FINISH;
                listener.execute(fileName, compeleteSize, fileSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = ERROR;
            throw e;
        } finally {
            if (inAccessFile != null)
                try {
                    inAccessFile.close();
                } catch (IOException e) {
                }
            if (outAccessFile != null)
                try {
                    outAccessFile.close();
                } catch (IOException e) {
                }
            // Leaves the stop flag raised, so later createAccessFile calls make no attempts until
            // the next write clears it.
            closeQueue();
        }
    }

    /**
     * On a read error, closes the handle and reopens it through createAccessFile's retries, then
     * seeks to compeleteSize and tries once again. Returns the handle that read, for the next chunks.
     * The original exception is rethrown when no handle can be opened.
     */
    private SmbRandomAccessFile read(SmbRandomAccessFile accessFile, String filepath, byte[] readBuf, int readSize, long compeleteSize) throws Exception {
        try {
            // The count goes into readLength because the return value carries the handle; the
            // caller must read the field right after.
            readLength = accessFile.read(readBuf, 0, readSize);
            return accessFile;
        } catch (Exception e) {
            e.printStackTrace();
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            accessFile = createAccessFile(filepath, "r");
            if (accessFile == null) throw e;
            try {
                // compeleteSize serves as the absolute offset; records created in write start at
                // 0, where the two agree.
                accessFile.seek(compeleteSize);
            } catch (SmbException e1) {
                e1.printStackTrace();
            }
            try {
                readLength = accessFile.read(readBuf, 0, readSize);
                return accessFile;
            } catch (Exception e1) {
                accessFile.close();
                throw e1;
            }
        }
    }

    private boolean write(long sourceFileSize, String fileName, InputStream is, OutputStream os, OnFileListener listener) throws IOException {
        boolean cancelOperation = false;

        byte[] array = new byte[BUFFER_COUNT];
        int length;
        long sum = 0;
        do {
            // Cancellation is checked only after a chunk is written and reported; an empty input
            // returns false with no progress call.
            length = is.read(array, 0, array.length);
            if (length == -1) break;
            os.write(array, 0, length);
            sum += length;
            listener.execute(fileName, sum, sourceFileSize);
            cancelOperation = listener.onCancel();
            if (cancelOperation) break;
        } while (true);

        return cancelOperation;
    }

}
