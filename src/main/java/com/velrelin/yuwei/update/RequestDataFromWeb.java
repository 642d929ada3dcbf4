/*
 * Provides static HTTP helpers: a background file download with progress and cancellation, and a
 * check that fetches an update-description XML and parses it into UpdateInfo. Downloads run on
 * download_pool and write into a .tmp file beside the target. They replace the target only after
 * the stream reaches its end, reporting through FileDownloadListener. Cancellation is cooperative
 * through the shared volatile stop_down_load_request_code: doStopFileDownLoad records a request
 * code, and the matching download loop sees it between reads, deletes its temp file and resets the
 * field to STOP_FINISH_CODE. The update check runs on a new thread, opens its connection through
 * getHttpURLConnectionByUrl and hands the parsed result to IUpdateListener.
 */
package com.velrelin.yuwei.update;

import android.net.Uri;
import android.text.TextUtils;

import com.velrelin.yuwei.activity.GlobalConsts;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.FileTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestDataFromWeb {
    private static final String TAG = RequestDataFromWeb.class.getSimpleName();

    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Example: on 4 cores this is 9, but because every pool below uses an unbounded
     * LinkedBlockingQueue, ThreadPoolExecutor queues extra tasks instead of adding threads beyond
     * the core count.
     */
    private static int MAX_OF_CORES = NUMBER_OF_CORES * 2 + 1;

    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
    private static final BlockingQueue<Runnable> sGetJsonPoolWorkQueue = new LinkedBlockingQueue<Runnable>();
    private static final BlockingQueue<Runnable> sDownloadPoolWorkQueue = new LinkedBlockingQueue<Runnable>();

    public static ExecutorService pool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, sPoolWorkQueue);
    public static ExecutorService get_json_pool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, sGetJsonPoolWorkQueue);
    /**
     * Of these pools, only download_pool runs work in this class.
     */
    public static ExecutorService download_pool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAX_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, sDownloadPoolWorkQueue);
    public static ExecutorService single_pool = Executors.newSingleThreadExecutor();

    /**
     * Sentinel meaning no stop is pending; a download started with this very code sees itself as
     * stopped before its first read.
     */
    public static final long STOP_FINISH_CODE = -9999;

    /**
     * Volatile so a stop set from another thread is seen by the download loop between reads; only
     * one stop can be pending at a time.
     */
    public static volatile long stop_down_load_request_code = STOP_FINISH_CODE;

    public static void getFileFromHttp(final long request_code, String file_url, final String _file_path_name,
                                       final FileDownloadListener _listener) {
        // A null or empty URL fails synchronously on the caller's thread, before any task is
        // queued.
        if (TextUtils.isEmpty(file_url)) {
            if (_listener != null) {
                _listener.onDownLoadFileFinish(request_code, FileDownloadListener.State.fail);
            }
            return;
        }
        final String http_url = file_url.trim();
        int the_lastString;
        String _name;
        try {
            the_lastString = http_url.lastIndexOf("/");
            _name = Uri.encode(
                    http_url.substring(the_lastString + 1, http_url.length()),
                    "US-ASCII");
        } catch (Exception e) {
            _listener.onDownLoadFileFinish(request_code,
                    FileDownloadListener.State.fail);
            return;
        }
        // The prefix before the last slash is kept as given and joined to the encoded name.
        final String _url = http_url.substring(0, the_lastString) + "/" + _name;


        MyLog.d("网络功能", "下载文件：" + _url + "," + "下载位置：" + _file_path_name);

        // Writing goes to a sibling .tmp file, so a partial download never sits under the final
        // name.
        final String file_name_tmp = _file_path_name + ".tmp";
        download_pool.execute(new Runnable() {
            @Override
            public void run() {
                File tmp_File = new File(file_name_tmp);
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                FileOutputStream fout = null;
                try {
                    String file_path = tmp_File.getParent();
                    File path = new File(file_path);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // A leftover temp file from an earlier run is removed, so the new data starts
                    // in an empty file.
                    if (tmp_File.exists()) {
                        FileTools.DeleteFile(tmp_File);
                    }
                    // 连接下载文件服务器
                    connection = getHttpURLConnectionByUrl(_url);
                    connection.setConnectTimeout(5000);
                    connection.connect();

                    if (connection.getResponseCode() == 200) {
                        // getContentLength is -1 when the server sends no length; that value goes
                        // to onGetFileLenth unchanged, and the lenth > 0 test below then
                        // suppresses progress reports.
                        double lenth = connection.getContentLength();
                        double finish_lenth = 0;
                        if (_listener != null) {
                            _listener.onGetFileLenth(request_code, lenth);
                        }
                        // 获取文件流
                        inputStream = connection.getInputStream();

                        tmp_File.createNewFile();

                        fout = new FileOutputStream(tmp_File);

                        // 10 << 10 is 10240 bytes per read.
                        byte[] buffer = new byte[10 << 10];
                        int len = 0;
                        // 开始下载文件
                        while (stop_down_load_request_code != request_code) {
                            len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            finish_lenth += len;
                            if (_listener != null && lenth > 0) {
                                // Example: after 5120 of 20480 bytes the listener receives 25.0;
                                // progress is reported before that buffer is written.
                                _listener.onReportProgress(request_code,
                                        100.0 * finish_lenth / lenth);
                            }
                            fout.write(buffer, 0, len);
                        }
                        // 完成下载关闭流
                        inputStream.close();
                        fout.close();
                        // A stopped download deletes its temp file and reports onStopDownloadFile
                        // with success instead of onDownLoadFileFinish. It then clears the stop
                        // code so a later stop can be recorded.
                        if (stop_down_load_request_code == request_code) {
                            if (tmp_File.exists()) {
                                FileTools.DeleteFile(tmp_File);
                            }
                            if (_listener != null) {
                                _listener
                                        .onStopDownloadFile(request_code,
                                                FileDownloadListener.State.success);
                            }
                            stop_down_load_request_code = STOP_FINISH_CODE;
                            return;
                        }
                        // An existing target is deleted before the temp file is renamed onto its
                        // name.
                        File old_file = new File(_file_path_name);
                        if (old_file.exists()) {
                            FileTools.DeleteFile(old_file);
                        }
                        tmp_File.renameTo(old_file);
                        if (_listener != null) {
                            _listener
                                    .onDownLoadFileFinish(request_code, FileDownloadListener.State.success);
                        }
                    } else {
                        // Any status other than 200 is reported as connect_fail without reading
                        // the body.
                        if (tmp_File.exists()) {
                            FileTools.DeleteFile(tmp_File);
                        }
                        if (_listener != null) {
                            _listener
                                    .onDownLoadFileFinish(request_code, FileDownloadListener.State.connect_fail);
                        }
                    }
                } catch (Exception e) {
                    // An exception during connect, read or write removes the partial temp file and
                    // reports fail.
                    if (tmp_File.exists()) {
                        FileTools.DeleteFile(tmp_File);
                    }
                    if (_listener != null) {
                        _listener.onDownLoadFileFinish(request_code,
                                FileDownloadListener.State.fail);
                    }
                } finally {
                    // These cover the paths that threw before the explicit closes above; closing
                    // an already closed stream here is harmless.
                    closeQuietly(inputStream);
                    closeQuietly(fout);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Opens but does not connect. It returns null if the URL is malformed or opening fails, after
     * printing the stack trace; the https branch casts to HttpsURLConnection, which still fits the
     * return type.
     */
    public static HttpURLConnection getHttpURLConnectionByUrl(String urlStr) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            if (urlStr.startsWith("https")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urlConnection;
    }

    public static void doStopFileDownLoad(long request_code) {
        // Records the code only if no stop is pending, so a second request before the first is
        // consumed is dropped. A stop for a code with no running download stays pending until a
        // download with that code reads it, blocking other stops meanwhile.
        if (stop_down_load_request_code == STOP_FINISH_CODE) {
            stop_down_load_request_code = request_code;
        }
    }

    /**
     * 连接服务器获取升级信息，完成后回调onRequestUpdateFinish
     */
    public static void doCheckUpdate(final int updateType, final IUpdateListener iUpdateListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String updateServer;
                // updateType 0 selects the app version file; any other value selects the firmware
                // one.
                if (updateType == 0) {
                    updateServer = GlobalConsts.Server.HOST + "/update/app/android_version.xml";
                } else {
                    updateServer = GlobalConsts.Server.HOST + "/update/firmware/version.xml";
                }

                HttpURLConnection connection = null;
                InputStream is = null;
                try {
                    connection = RequestDataFromWeb.getHttpURLConnectionByUrl(updateServer);
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    if (connection.getResponseCode() == 200) {
                        is = connection.getInputStream();
                        UpdateInfo updateInfo = parseXml(is);
                        is.close();
                        connection.disconnect();
                        // The listener is called on this background thread, not the main thread.
                        iUpdateListener.onRequestUpdateFinish(true, updateType, updateInfo);

                    } else {
                        iUpdateListener.onRequestUpdateFinish(false, updateType, null);
                    }
                } catch (FileNotFoundException e) {
                    MyLog.e(TAG, "FileNotFoundException = " + e.getMessage());
                    // Every failure path, including a null connection or a parse error caught
                    // below, reports false with a null UpdateInfo.
                    iUpdateListener.onRequestUpdateFinish(false, updateType, null);
                } catch (IOException e) {
                    MyLog.e(TAG, "IOException = " + e.getMessage());
                    iUpdateListener.onRequestUpdateFinish(false, updateType, null);
                } catch (Exception e) {
                    MyLog.e(TAG, "Exception = " + e.getMessage());
                    iUpdateListener.onRequestUpdateFinish(false, updateType, null);
                } finally {
                    closeQuietly(is);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        }).start();

    }

    /**
     * XML文件的内容转为UpdateInfo对象里
     *
     * @param inStream 从网络通过urlConnection获得的XML文件流
     */
    private static UpdateInfo parseXml(InputStream inStream) throws Exception {
        UpdateInfo updateInfo = new UpdateInfo();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE声明，防止外部实体注入
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // 部分平台的解析器不支持此特性
        }
        // Entity references stay as nodes rather than being replaced with their text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(inStream);
        Element root = document.getDocumentElement();
        NodeList childNodes = root.getChildNodes();
        // Only direct children of the root element are read; nested elements and unknown names are
        // skipped.
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node childNode = childNodes.item(j);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                Element childElement = (Element) childNode;
                if ("versionCode".equals(childElement.getNodeName())) {
                    // getFirstChild() is the element's text node. An empty element returns null
                    // here, and the resulting exception propagates to doCheckUpdate, which reports
                    // failure; a repeated tag overwrites the earlier value.
                    updateInfo.setVersionCode(childElement.getFirstChild()
                            .getNodeValue());
                } else if ("versionName".equals(childElement.getNodeName())) {
                    updateInfo.setVersionName(childElement.getFirstChild()
                            .getNodeValue());
                } else if ("url".equals(childElement.getNodeName())) {
                    updateInfo.setUrl(childElement.getFirstChild().getNodeValue());
                } else if ("foreUpdate".equals(childElement.getNodeName())) {
                    updateInfo.setForeUpdate(childElement.getFirstChild().getNodeValue());
                } else if ("urlMd5".equals(childElement.getNodeName())) {
                    updateInfo.setUrlMd5(childElement.getFirstChild().getNodeValue());
                } else if ("bz".equals(childElement.getNodeName())) {
                    updateInfo.setBz(childElement.getFirstChild().getNodeValue());
                }
            }
        }
        return updateInfo;
    }

    /**
     * Close errors are swallowed so cleanup in finally blocks cannot replace the outcome already
     * reported.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Implemented by callers of doCheckUpdate; updateInfo is non-null only when isSuccess is true.
     */
    public interface IUpdateListener {
        void onRequestUpdateFinish(boolean isSuccess, int updateType, UpdateInfo updateInfo);
    }
}
