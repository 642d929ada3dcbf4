/*
 * Copies bytes between an SMB share, an HTTP server and local files, reporting percentage progress
 * and polling for cancellation through listener callbacks. Each transfer reads into a fixed buffer
 * in a loop, writes each chunk, reports progress every few reads, and stops early once the
 * listener's isCancel returns true. A cancelled transfer skips the final downloaded callback and
 * deletes the destination. Every public method is static synchronized on the class, so only one
 * transfer started through these methods runs at a time. The HTTP variants can resume a partial
 * destination with a Range request.
 */
package com.velrelin.yuwei.util;

import com.velrelin.yuwei.activity.SmbBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadUtils {

    /**
     * Progress receiver for the download methods. downloading gets a 0 to 100 percentage, isCancel
     * is polled after every read and again after the loop, and downloaded fires only when the
     * transfer ended without cancellation.
     */
    public interface DownloadListener {
        public void downloading(int progress);

        public boolean isCancel();

        public void downloaded();
    }

    /**
     * Receiver for backup and restore, with the same polling contract as DownloadListener. Its
     * downloaded callback gets the destination's name and path after a backup, and null for both
     * after a restore.
     */
    public interface BackupListener {
        public void downloading(int progress);

        public boolean isCancel();

        public void downloaded(String name, String path);
    }

    /**
     * Connect and socket read timeouts in milliseconds; only the HTTP downloads use them.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int DATA_TIMEOUT = 20 * 1000;
    /**
     * DATA_BUFFER (64 KB) sizes each read for the HTTP downloads, backup and restore.
     * SMB_DATA_BUFFER (32 KB) is used only by the SMB-to-local download.
     */
    private static final int DATA_BUFFER = 64 * 1024;
    private static final int SMB_DATA_BUFFER = 32 * 1024;

    /**
     * handle download
     *
     * @param url      download url
     * @param cacheFile cacheFile cache file
     * @return size Download length
     * @throws Exception
     */
    public static synchronized long download(String url, String cacheFile,
                                             DownloadListener downloadListener) throws Exception {
        // Creates missing parent directories and an empty file so the SMB download can open it in
        // append mode. An existing file is kept, and new bytes land after its current content.
        File cache = new File(cacheFile);

        if (!cache.exists()) {
            cache.getParentFile().mkdirs();
            cache.createNewFile();
        }
        return download(url, cache, downloadListener);
    }

    /**
     * Copies the SMB resource named by url into cache. It returns the bytes written by this call,
     * which is not the file's final size when the file already held data.
     */
    public static synchronized long download(String url, File cache,
                                             DownloadListener downloadListener) throws Exception {
        byte[] buffer = new byte[SMB_DATA_BUFFER];
        InputStream is = null;
        FileOutputStream os = null;
        long total = 0;
        try {
            // The url is resolved to an SMB file, and its length becomes the denominator for the
            // progress percentage.
            CustomSmbFile smbFile = SmbBuilder.getCustomSmbFile(url);
            long remoteSize = smbFile.length();
            // Append mode keeps any bytes already in the local file in front of the downloaded
            // ones.
            os = new FileOutputStream(cache, true);
            is = new SmbFileInputStream(smbFile);
            int read = 0;
            int count = 0;

            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                total += read;
                count++;
                // Progress is reported every third 32 KB read. With remoteSize 1,000,000, the
                // third read brings total to 98,304, which reports 9.
                if ((count % 3) == 0 && downloadListener != null) {
                    int msg = (int) ((total * 100) / remoteSize);
                    downloadListener.downloading(msg);
                }
                // Cancellation is checked after each write, so at most one more buffer is written
                // after isCancel turns true.
                if (downloadListener != null && downloadListener.isCancel()) {
                    break;
                }
            }
            // The closing 100 is sent only when the loop was not cancelled.
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloading(100);
            }
            os.flush();
        } catch (Exception e) {
            // a partial cache file would later be opened as the whole file
            cache.delete();
            throw e;
        } finally {
            if (os != null) {
                // The output is closed before the input, and both closes run after a cancel or an
                // exception too.
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
        // An empty remote file leaves total at 0, so the call returns 0.
        if (total < 0) {
            total = 0;
        }
        if (total < 0) {
            throw new Exception("Download file fail: " + url);
        } else {
            // On cancel, downloaded is skipped and the cache file is deleted, so the caller gets
            // the partial byte count but no file.
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloaded();
            } else if (downloadListener != null) {
                if (cache != null && cache.exists()) {
                    cache.delete();
                }
            }
            return total;
        }
    }

    /**
     * handle download
     *
     * @param url      download url
     * @param cache    cache file
     * @return size Download length
     * @throws Exception
     */
    public static synchronized long download(String url, File cache,
                                             boolean append, DownloadListener downloadListener)
            throws Exception {
        // Without append, an existing regular file is deleted so the download starts fresh. With
        // append, the existing file's length, read through available() on a freshly opened stream,
        // becomes the resume offset.
        if (!append && cache.exists() && cache.isFile()) {
            cache.delete();
        }
        int currentSize = 0;
        if (append && cache.exists()) {
            FileInputStream fstream = null;
            try {
                fstream = new FileInputStream(cache);
                currentSize = fstream.available();
            } finally {
                if (fstream != null) {
                    fstream.close();
                }
            }
        }
        HttpGet request = new HttpGet(url);
        // A non-empty file adds a Range header asking for the bytes from that offset onward; for
        // example, a 5000-byte file sends "bytes=5000-".
        if (currentSize > 0) {
            request.addHeader("RANGE", "bytes=" + currentSize + "-");
        }

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams
                .setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DATA_TIMEOUT);
        // A fresh client is built for each call, with the 10 s connect and 20 s read timeouts.
        HttpClient client = new DefaultHttpClient(httpParams);
        InputStream input = null;
        FileOutputStream output = null;
        byte[] buffer = new byte[DATA_BUFFER];
        long total = -1;
        try {
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only status 200, or 206 Partial Content for a range request, is copied. Any other
            // status leaves total at -1 and ends in the exception below.
            if (statusCode == 200 || statusCode == 206) {

                input = response.getEntity().getContent();
                // getContentLength is negative when the server gives no length, and that turns off
                // percentage updates in the loop. For a gzip body it is the compressed length,
                // which is why the percentage is capped at 100.
                long remoteSize = response.getEntity().getContentLength();

                Header header = response.getFirstHeader("Content-Encoding");
                // A gzip Content-Encoding is decoded here, so the file receives the decompressed
                // bytes.
                if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(input);
                }

                int read = 0;
                int count = 0;

                // The output is opened only after a 200 or 206 status, so a rejected request
                // leaves the file untouched. append decides whether the body joins the existing
                // content.
                output = new FileOutputStream(cache, append);
                total = 0;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);

                    total += read;
                    count += 1;
                    // Every third 64 KB read triggers a progress callback when the length is known.
                    if ((count % 3) == 0 && downloadListener != null && remoteSize > 0) {
                        int msg = (int) Math.min(100, (total * 100) / remoteSize);
                        downloadListener.downloading(msg);
                    }
                    if (downloadListener != null && downloadListener.isCancel()) {
                        break;
                    }
                }
                if (downloadListener != null && !downloadListener.isCancel()) {
                    downloadListener.downloading(100);
                }
                output.flush();
                total = total >= 0 ? total : 0;

            }
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
        // total is still -1 only when no 200 or 206 response was processed.
        if (total < 0) {
            throw new Exception("Download file fail: " + url);
        } else {
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloaded();
            } else if (downloadListener != null) {
                if (cache.exists()) {
                    cache.delete();
                }
            }
            return total;
        }
    }

    /**
     * handle download
     *
     * @param url      download url
     * @param cache    cache file
     * @return size Download length
     * @throws Exception
     */
    public static synchronized long download(final String url,
                                             final SmbFile cache, boolean append,
                                             DownloadListener downloadListener) throws Exception {

        // Follows the same flow as the local-file HTTP download, but the destination is on an SMB
        // share. A non-appending regular target is deleted first.
        if (!append && cache.exists() && cache.isFile()) {
            cache.delete();
        }

        int currentSize = 0;

        if (append && cache.exists()) {
            SmbFileInputStream fstream = null;
            try {
                fstream = new SmbFileInputStream(cache);
                // The resume offset is available() of a stream freshly opened on the existing SMB
                // file.
                currentSize = fstream.available();
            } finally {
                if (fstream != null) {
                    fstream.close();
                }
            }
        }
        HttpGet request = new HttpGet(url);
        if (currentSize > 0) {
            request.addHeader("RANGE", "bytes=" + currentSize + "-");
        }

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams
                .setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DATA_TIMEOUT);
        HttpClient client = new DefaultHttpClient(httpParams);
        InputStream input = null;
        SmbFileOutputStream output = null;
        byte[] buffer = new byte[DATA_BUFFER];
        long total = -1;
        HttpResponse response = null;
        try {
            response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200 || statusCode == 206) {

                input = response.getEntity().getContent();
                long remoteSize = response.getEntity().getContentLength();

                Header header = response.getFirstHeader("Content-Encoding");
                if (header != null && header.getValue().equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(input);
                }

                int read = 0;
                int count = 0;

                // The body is written through an SMB stream, and append decides whether content
                // already on the share is kept.
                output = new SmbFileOutputStream(cache, append);
                total = 0;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);

                    total += read;
                    count += 1;
                    // Here progress goes out every fourth 64 KB read, that is every 256 KB, not
                    // every third.
                    if ((count % 4) == 0 && downloadListener != null && remoteSize > 0) {
                        int msg = (int) Math.min(100, (total * 100) / remoteSize);
                        downloadListener.downloading(msg);
                    }
                    if (downloadListener != null && downloadListener.isCancel()) {
                        break;
                    }
                }
                if (downloadListener != null && !downloadListener.isCancel()) {
                    downloadListener.downloading(100);
                }
                output.flush();
                total = total >= 0 ? total : 0;

            }
        } finally {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        }
        if (total < 0) {
            throw new Exception("Download file fail: " + url);
        } else {
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloaded();
            } else if (downloadListener != null) {
                if (cache != null && cache.exists()) {
                    cache.delete();
                }
            }
            return total;
        }
    }

    /**
     * Copies a whole SMB file into a local file, overwriting it, with buffered streams on both
     * ends. There is no catch block, so an exception reaches the caller and leaves whatever was
     * already written in cache.
     */
    public static synchronized long restore(SmbFile smbFile, File cache, BackupListener downloadListener) throws Exception {
        byte[] buffer = new byte[DATA_BUFFER];
        InputStream is = null;
        OutputStream os = null;
        long total = 0;
        try {
            long remoteSize = smbFile.length();
            is = new BufferedInputStream(new SmbFileInputStream(smbFile));
            os = new BufferedOutputStream(new FileOutputStream(cache));
            int read = 0;
            int count = 0;

            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                total += read;
                count++;
                if ((count % 3) == 0 && downloadListener != null) {
                    // The percentage uses the SMB length read before copying. For example, three
                    // 64 KB reads give 196,608 bytes of a 393,216-byte file, which reports 50.
                    int msg = (int) ((total * 100) / remoteSize);
                    downloadListener.downloading(msg);
                }
                if (downloadListener != null && downloadListener.isCancel()) {
                    break;
                }
            }
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloading(100);
            }
            os.flush();
        } finally {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
        if (total < 0) {
            total = 0;
        }
        if (total < 0) {
            throw new Exception("Restore file fail: " + smbFile);
        } else {
            if (downloadListener != null && !downloadListener.isCancel()) {
                // Restore signals completion with a null name and path.
                downloadListener.downloaded(null, null);
            } else if (downloadListener != null) {
                if (cache != null && cache.exists()) {
                    cache.delete();
                }
            }
            return total;
        }
    }

    /**
     * Copies a local file to an SMB target, overwriting it, with the same loop, progress rule and
     * cancel handling as restore.
     */
    public static synchronized long backup(File file, SmbFile cache, BackupListener downloadListener) throws Exception {
        byte[] buffer = new byte[DATA_BUFFER];
        InputStream is = null;
        OutputStream os = null;
        long total = 0;
        try {
            long remoteSize = file.length();
            is = new BufferedInputStream(new FileInputStream(file));
            os = new BufferedOutputStream(new SmbFileOutputStream(cache));
            int read = 0;
            int count = 0;

            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
                total += read;
                count++;
                if ((count % 3) == 0 && downloadListener != null) {
                    int msg = (int) ((total * 100) / remoteSize);
                    downloadListener.downloading(msg);
                }
                if (downloadListener != null && downloadListener.isCancel()) {
                    break;
                }
            }
            if (downloadListener != null && !downloadListener.isCancel()) {
                downloadListener.downloading(100);
            }
            os.flush();
        } finally {
            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
        }
        if (total < 0) {
            total = 0;
        }
        if (total < 0) {
            throw new Exception("Backup file fail: " + file);
        } else {
            if (downloadListener != null && !downloadListener.isCancel()) {
                // On success the listener receives the SMB target's name and path. After a cancel,
                // the partly written target is deleted from the share instead.
                downloadListener.downloaded(cache.getName(), cache.getPath());
            } else if (downloadListener != null) {
                if (cache != null && cache.exists()) {
                    cache.delete();
                }
            }
            return total;
        }
    }
}
