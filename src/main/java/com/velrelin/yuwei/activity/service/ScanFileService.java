/*
 * Scans an SMB directory tree for files of the one category named in the intent and stores the
 * matches per directory. Each directory's matches are streamed to the caller's ResultReceiver as
 * SCAN_PROGRESS before they are saved. onHandleIntent maps the category string to a FileCategory,
 * sends SCAN_START, recurses through loadFile with a CategoryFileFilter, and sends SCAN_FINISH
 * from a finally block. A directory with a ".filelist" is read from that file. Otherwise
 * filelistUpdate posts an HTTP request for the path and the directory is listed directly. The
 * compiled pattern is cached for the run and cleared in onFinish.
 */
package com.velrelin.yuwei.activity.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.dao.FileInfoDao;
import com.velrelin.yuwei.filter.CategoryFileFilter;
import com.velrelin.yuwei.filter.DirFileFilter;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.value.CustomizeInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.SmbFileInputStream;

import org.apache.http.Header;

public class ScanFileService extends IntentService {
	private static final String TAG = ScanFileService.class.getSimpleName();
	
	public static final String SCAN_URL = "url";
	public static final String SCAN_DEVICE = "device";
	public static final String SCAN_DIR = "dir";
	public static final String SCAN_LIST = "list";
	public static final String SCAN_RECEIVER = "receiver";
	public static final String SCAN_CATEGORY = "category";
	public static final String SCAN_PULL_REFRESH = "PullToRefresh";
	
	/**
	 * Unlike ScanAllFileService there is no error code: failures end with SCAN_FINISH alone.
	 */
	public static final int SCAN_START = 8343;
	public static final int SCAN_PROGRESS = 8344;
	public static final int SCAN_FINISH = 8345;
	
	/**
	 * Loaded lazily on the first Custom match and kept for the service's lifetime; onFinish does
	 * not clear it.
	 */
	private CustomizeInfo info;
	private FileInfoDao fileInfoDao;
	/**
	 * Set by the first isCompile call of a run and reset to null in onFinish, so the next intent
	 * compiles the pattern for its own category.
	 */
	private Pattern pattern;
	private String IMAGE_REGEX = "(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$";
	private String DOC_REGEX = "(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi|PDF|pdf|DOC|doc|DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|PPTX|pptx|POT|pot|PPS|pps)$";
	private String AUDIO_REGEX = "(?i).+?\\.(FLAC|flac|APE|ape|mp3|MP3)$";
	private String VIDEO_REGEX = "(?i).+?\\.(mp4|MP4|rmvb|RMVB|mkv|MKV|avi|AVI|mov|MOV|divx|DIVX|mpeg|MPEG|mov|MOV|flv|FLV|wmv|WMV)$";
	private String APK_REGEX = "(?i).+?\\.(apk|APK)$";
	
	public ScanFileService() {
		super("ScanFileService");
	}

	/**
	 * category must be non-null because toString is called on it. Only strings equal to a
	 * FileCategory's toString are scanned.
	 */
	public static void startService(Context context, String device, String rootPath, String category, boolean isPullRefresh, ResultReceiver receiver) {
		Intent intent = new Intent(context, ScanFileService.class);
		intent.putExtra(SCAN_URL, rootPath);
		intent.putExtra(SCAN_DEVICE, device);
		intent.putExtra(SCAN_CATEGORY, category.toString());
		intent.putExtra(SCAN_PULL_REFRESH, isPullRefresh);
		intent.putExtra(SCAN_RECEIVER, receiver);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, ScanFileService.class);
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.d(TAG, "ScanService onCreate >>> ");
		fileInfoDao = new FileInfoDao(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.d(TAG, "ScanService onDestroy >>> ");
		if (fileInfoDao != null) {
			fileInfoDao.closeDb();
			fileInfoDao = null;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(SCAN_URL);
		String device = intent.getStringExtra(SCAN_DEVICE);
		String category = intent.getStringExtra(SCAN_CATEGORY);
		boolean isPullRefresh = intent.getBooleanExtra(SCAN_PULL_REFRESH, false);
		ResultReceiver receiver = intent.getParcelableExtra(SCAN_RECEIVER);
		MyLog.d(TAG, "-onHandleIntent-url = " + url + "  isPullRefresh = " + isPullRefresh + "   category = " + category);
		try {
			onStart(receiver, category);
			// An unrecognised category returns early; the finally block still sends FINISH, with
			// no progress sent.
			FileCategory fileCategory = getCategory(category);
			if (fileCategory == null) {
				return;
			}
			CategoryFileFilter filter = new CategoryFileFilter(fileCategory);
			SmbFile dir = SmbBuilder.getSmbFile(url + File.separator);
			if (dir.isDirectory()) {
				loadFile(receiver, isPullRefresh, device, fileCategory, dir, filter);
			}
		} catch (Exception e) {
			// Exceptions are only printed, so the caller sees an ordinary FINISH after whatever
			// progress was already sent.
			e.printStackTrace();
		} finally {
			onFinish(receiver, isPullRefresh, category);
		}
	}

	/**
	 * Matches the string against each supported category's toString; null or any other value
	 * yields null.
	 */
	private FileCategory getCategory(String category) {
		FileCategory fileCategory = null;
		if (FileCategory.Apk.toString().equals(category)) {
			fileCategory = FileCategory.Apk;
		} else if (FileCategory.Doc.toString().equals(category)) {
			fileCategory = FileCategory.Doc;
		} else if (FileCategory.Video.toString().equals(category)) {
			fileCategory = FileCategory.Video;
		} else if (FileCategory.Picture.toString().equals(category)) {
			fileCategory = FileCategory.Picture;
		} else if (FileCategory.Music.toString().equals(category)) {
			fileCategory = FileCategory.Music;
		} else if (FileCategory.Custom.toString().equals(category)) {
			fileCategory = FileCategory.Custom;
		}
		return fileCategory;
	}

	private void loadFile(ResultReceiver receiver, boolean isPullRefresh, String device, FileCategory category, SmbFile dir, SmbFileFilter filter) throws Exception {
		// Built from the directory itself and sent with each progress report so the receiver knows
		// which folder the list belongs to.
		FileInfo dirInfo = FileInfo.getFileInfo(dir);
		String dirPath = dir.getPath();
		ArrayList<FileInfo> fileList = new ArrayList<>();
		boolean readFileList = false;
		SmbFile smbfile = SmbBuilder.getCustomSmbFile(dirPath + File.separator + ".filelist");
		if (smbfile.exists() && smbfile.isFile()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbfile), "UTF-8"));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					FileInfo lFileInfo = FileInfo.getFileInfo(dirPath, line);
					// Only non-directory entries whose names match the scanned category are kept
					// from the .filelist.
					if (lFileInfo != null && !lFileInfo.isDir && isCompile(category, lFileInfo.fileName)) {
						fileList.add(lFileInfo);
					}
				}
			} finally {
				reader.close();
			}
		} else {
			// filelist更新
			filelistUpdate(dirPath);
		}
		// The .filelist is trusted only when it produced at least one match. For example, a list
		// holding only .txt entries during a Video scan leaves fileList empty, so the directory is
		// listed with the category filter instead.
		if (!fileList.isEmpty()) {
			readFileList = true;
		}
		for (SmbFile file : dir.listFiles(readFileList ? new DirFileFilter() : filter)) {
			if (file.isDirectory()) {
				loadFile(receiver, isPullRefresh, device, category, file, filter);
			} else if (!readFileList) {
				FileInfo lFileInfo = FileInfo.getFileInfo(file);
				if (lFileInfo != null) {
					fileList.add(lFileInfo);
				}
			}
		}
		// Progress is sent before saving. Directories with no matches send nothing and lose their
		// old rows.
		if (!fileList.isEmpty()) {
			updateProgress(receiver, isPullRefresh, dirInfo, fileList, category.toString());
			saveFiles(device, category, dirPath, fileList);
		} else {
			fileInfoDao.delete(device, category, dirPath);
		}
	}

	/**
	 * Rows for this device, category and directory are deleted before the new list is added, so
	 * the stored set matches this scan exactly.
	 */
	private void saveFiles(String device, FileCategory category, String parentPath, ArrayList<FileInfo> list) {
		fileInfoDao.delete(device, category, parentPath);
		fileInfoDao.addInfos(device, category, list);
	}

	/**
	 * Both dirInfo and the list go in as Serializable; the list is passed as an ArrayList so
	 * putSerializable accepts it.
	 */
	private void updateProgress(ResultReceiver receiver, boolean isPullRefresh, FileInfo dirInfo, ArrayList<FileInfo> list, String category) {
		MyLog.v(TAG, "ScanService updateProgress >>> " + category);
		Bundle resultData = new Bundle();
		resultData.putString(SCAN_CATEGORY, category);
		resultData.putBoolean(SCAN_PULL_REFRESH, isPullRefresh);
		resultData.putSerializable(SCAN_DIR, dirInfo);
		resultData.putSerializable(SCAN_LIST, list);
		receiver.send(SCAN_PROGRESS, resultData);
	}

	private void onFinish(ResultReceiver receiver, boolean isPullRefresh, String category) {
		MyLog.v(TAG, "ScanService onFinish >>> " + category);
		pattern = null;
		Bundle resultData = new Bundle();
		resultData.putString(SCAN_CATEGORY, category);
		resultData.putBoolean(SCAN_PULL_REFRESH, isPullRefresh);
		receiver.send(SCAN_FINISH, resultData);
	}

	private void onStart(ResultReceiver receiver, String category) {
		MyLog.v(TAG, "ScanService onStart >>> " + category);
		Bundle resultData = new Bundle();
		resultData.putString(SCAN_CATEGORY, category);
		receiver.send(SCAN_START, resultData);
	}
	
	@SuppressLint("DefaultLocale")
	private boolean isCompile(FileCategory category, String text) {
		boolean status = false;
		if (pattern == null) {
			switch (category) {
			case Picture:
				pattern = Pattern.compile(IMAGE_REGEX);
				break;
			case Doc:
				pattern = Pattern.compile(DOC_REGEX);
				break;
			case Music:
				pattern = Pattern.compile(AUDIO_REGEX);
				break;
			case Video:
				pattern = Pattern.compile(VIDEO_REGEX);
				break;
			case Apk:
				pattern = Pattern.compile(APK_REGEX);
				break;
			case Custom:
				if (info == null) {
					info = SharedPreferencesHelper.getCustomizeInfo(getApplicationContext());
				}
				if (info != null) {
					if (info.isCompile(text)) {
						status = true;
					}
				}
				break;
			default:
				break;
			}
		}
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text.toLowerCase(Locale.ROOT));
			status = matcher.find();
		}
		return status;
	}
	
	/**
	 * Strips one trailing slash (for example "share/dir/" becomes "share/dir"), converts the path
	 * with SmbBuilder.getAbsolutePath and sends it asynchronously. Responses and exceptions are
	 * only logged, so the scan never waits on or fails from this request.
	 */
	protected void filelistUpdate(String filePath) {
		try {
			if (filePath.endsWith("/")) {
				filePath = filePath.substring(0, filePath.length() - 1);
			}
			String path = SmbBuilder.getAbsolutePath(filePath);
			MyLog.d(TAG, "filelistUpdate path = " + path + " filePath = " + filePath);
			HttpConnection.filelistUpdate(this, path, new AsyncHttpResponseHandler() {
			    @SuppressLint("UseValueOf")
				@Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			    	MyLog.d(TAG, "onSuccess, ");
			    }
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			    	MyLog.d(TAG, "onFailure, statusCode:" + statusCode + " " + error.getMessage());
			    }
			    
			    @Override
			    public void onFinish() {
			    	super.onFinish();
			    }
			});
		} catch (Exception e) {
			MyLog.e(TAG, "filelistUpdate = " + e.getMessage());
		}
	}
}
