/*
 * Walks an SMB directory tree from a root URL on the IntentService worker thread. For every
 * directory it visits, it rewrites the stored file rows twice: once as a plain listing and once
 * grouped by media category. onHandleIntent sends SCAN_START to the caller's ResultReceiver,
 * recurses through loadFile, and in a finally block sends SCAN_FINISH, preceded by SCAN_ERROR when
 * an exception escaped. Subdirectories are saved before their parent, because loadFile recurses
 * before it calls saveFiles. The FileInfoDao opened in onCreate is shared by every intent handled
 * until onDestroy closes it.
 */
package com.velrelin.yuwei.activity.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.util.ArrayMap;

import com.velrelin.yuwei.activity.FileCategoryHelper.FileCategory;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.dao.FileInfoDao;
import com.velrelin.yuwei.filter.CustomFileFilter;
import com.velrelin.yuwei.filter.DirFileFilter;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class ScanAllFileService extends IntentService {
	static final String TAG_LOG = "ScanAllFileService";
	
	public static final String SCAN_URL = "url";
	public static final String SCAN_DEVICE = "device";
	public static final String SCAN_RECEIVER = "receiver_all";

	/**
	 * Result codes passed to the ResultReceiver: a failed scan sends SCAN_ERROR and then
	 * SCAN_FINISH, so callers should treat FINISH as the end of every scan.
	 */
	public static final int SCAN_START = 18000;
	public static final int SCAN_ERROR = 18001;
	public static final int SCAN_FINISH = 18002;
	
	private FileInfoDao fileInfoDao;
	
	/**
	 * Each pattern needs at least one character, a dot and one listed extension at the end. The
	 * (?i) flag and the lowercasing in isCompile make case irrelevant, so "Photo.JpG" is a
	 * picture.
	 */
	private String IMAGE_REGEX = "(?i).+?\\.(JPEG|jpeg|JPG|jpg|GIF|gif|BMP|bmp|PNG|png)$";
	private String DOC_REGEX = "(?i).+?\\.(TXT|txt|RTF|rtf|EPUB|epub|MOBI|mobi|PDF|pdf|DOC|doc|DOCX|docx|DOT|dot|XLS|xls|XLSX|xlsx|XLT|xlt|PPT|ppt|PPTX|pptx|POT|pot|PPS|pps)$";
	private String AUDIO_REGEX = "(?i).+?\\.(FLAC|flac|APE|ape|mp3|MP3)$";
	private String VIDEO_REGEX = "(?i).+?\\.(mp4|MP4|rmvb|RMVB|mkv|MKV|avi|AVI|mov|MOV|divx|DIVX|mpeg|MPEG|mov|MOV|flv|FLV|wmv|WMV)$";
	
	public ScanAllFileService() {
		super("ScanAllFileService");
	}
	
	/**
	 * The receiver gets every status code for this scan. onHandleIntent appends File.separator to
	 * rootPath before opening it.
	 */
	public static void startService(Context context, String device, String rootPath, ResultReceiver receiver) {
		Intent intent = new Intent(context, ScanAllFileService.class);
		intent.putExtra(SCAN_URL, rootPath);
		intent.putExtra(SCAN_DEVICE, device);
		intent.putExtra(SCAN_RECEIVER, receiver);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, ScanAllFileService.class);
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLog.v(TAG_LOG, "ScanAllFileService onCreate >>> ");
		fileInfoDao = new FileInfoDao(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.v(TAG_LOG, "ScanAllFileService onDestroy >>> ");
		if (fileInfoDao != null) {
			fileInfoDao.closeDb();
			fileInfoDao = null;
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(SCAN_URL);
		String device = intent.getStringExtra(SCAN_DEVICE);
		ResultReceiver receiver = intent.getParcelableExtra(SCAN_RECEIVER);
		try {
			// START is sent inside the try, so a failure building the SmbFile still produces ERROR
			// and then FINISH; a root that is not a directory saves nothing but still finishes
			// normally.
			onStart(receiver);
			SmbFile dir = SmbBuilder.getSmbFile(url + File.separator);
			if (dir.isDirectory()) {
				loadFile(receiver, device, dir);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onError(receiver);
		} finally {
			onFinish(receiver);
		}
	}

	private void loadFile(ResultReceiver receiver, String device, SmbFile dir) throws Exception {
		String dirPath = dir.getPath();
		ArrayList<FileInfo> fileList = new ArrayList<>();
		boolean readFileList = false;
		// A ".filelist" in the directory supplies its file entries: each line is parsed against
		// dirPath and lines that yield null are skipped. Once the file is read, readFileList is
		// true even if no line parsed.
		SmbFile smbfile = SmbBuilder.getCustomSmbFile(dirPath + File.separator + ".filelist");
		if (smbfile.exists() && smbfile.isFile()) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new SmbFileInputStream(smbfile), "UTF-8"));
			try {
				String line = null;
				while ((line = reader.readLine()) != null) {
					FileInfo lFileInfo = FileInfo.getFileInfo(dirPath, line);
					if (lFileInfo != null) {
						fileList.add(lFileInfo);
					}
				}
				readFileList = true;
			} finally {
				reader.close();
			}
		}
		// With a .filelist, only directory entries are acted on (recursed into) and files come
		// from the list. Without one, CustomFileFilter decides which entries are visited and each
		// file is converted individually.
		for (SmbFile file : dir.listFiles(readFileList ? new DirFileFilter() : new CustomFileFilter())) {
			if (file.isDirectory()) {
				loadFile(receiver, device, file);
			} else if (!readFileList) {
				FileInfo lFileInfo = FileInfo.getFileInfo(file);
				if (lFileInfo != null) {
					fileList.add(lFileInfo);
				}
			}
		}
		// An empty directory replaces the rows stored for it with none.
		saveFiles(device, dirPath, fileList);
	}

	/**
	 * Replaces, rather than merges, the rows for this device and path: delete runs before addInfos
	 * so entries removed from the share disappear. The category tables are then updated from the
	 * same list.
	 */
	private void saveFiles(String device, String path, ArrayList<FileInfo> list) {
		MyLog.v(TAG_LOG, "ScanAllFileService saveFiles >>> ");
		fileInfoDao.delete(device, path);
		fileInfoDao.addInfos(device, path, list);
		saveFilesWithCategory(device, path, list);
	}

	/**
	 * Groups non-directory entries by getCategory; names that match no pattern are left out of
	 * every category.
	 */
	private void saveFilesWithCategory(String device, String path, ArrayList<FileInfo> list) {
		FileCategory lFileCategory;
		List<FileInfo> fileList;
		ArrayMap<FileCategory, List<FileInfo>> map = new ArrayMap<>();
		for (FileInfo info : list) {
			if (!info.isDir) {
				lFileCategory = getCategory(info.fileName);
				if (lFileCategory != null) {
					fileList = map.get(lFileCategory);
					if (fileList == null) {
						fileList = new ArrayList<FileInfo>();
						map.put(lFileCategory, fileList);
					}
					fileList.add(info);
				}
			}
		}
		// A category with no entries here has its rows for this path deleted, so a folder that
		// lost all its videos stops showing them. Apk and Custom rows are not touched by this
		// scan.
		for (FileCategory category : new FileCategory[] {FileCategory.Picture, FileCategory.Doc, FileCategory.Music, FileCategory.Video}) {
			if (!map.containsKey(category)) {
				fileInfoDao.delete(device, category, path);
			}
		}
		if (!map.isEmpty()) {
			for (Entry<FileCategory, List<FileInfo>> entry : map.entrySet()) {
				saveFiles(device, entry.getKey(), path, entry.getValue());
			}
		}
	}

	private void saveFiles(String device, FileCategory category, String parentPath, List<FileInfo> list) {
		fileInfoDao.delete(device, category, parentPath);
		fileInfoDao.addInfos(device, category, list);
	}

	private void onFinish(ResultReceiver receiver) {
		MyLog.v(TAG_LOG, "ScanAllFileService onFinish >>> ");
		Bundle resultData = new Bundle();
		receiver.send(SCAN_FINISH, resultData);
	}

	private void onError(ResultReceiver receiver) {
		MyLog.v(TAG_LOG, "ScanAllFileService onError >>> ");
		Bundle resultData = new Bundle();
		receiver.send(SCAN_ERROR, resultData);
	}

	private void onStart(ResultReceiver receiver) {
		MyLog.v(TAG_LOG, "ScanAllFileService onStart >>> ");
		Bundle resultData = new Bundle();
		receiver.send(SCAN_START, resultData);
	}
	
	/**
	 * The first matching pattern wins. Example: "Song.MP3" fails the image and document patterns,
	 * matches the audio one, and gives Music; "notes.zip" gives null.
	 */
	private FileCategory getCategory(String filename) {
		FileCategory category = null;
		if (isCompile(IMAGE_REGEX, filename)) {
			category = FileCategory.Picture;
		} else if (isCompile(DOC_REGEX, filename)) {
			category = FileCategory.Doc;
		} else if (isCompile(AUDIO_REGEX, filename)) {
			category = FileCategory.Music;
		} else if (isCompile(VIDEO_REGEX, filename)) {
			category = FileCategory.Video;
		}
		return category;
	}
	
	/**
	 * Compiles the pattern on every call. Lowercasing with Locale.ROOT keeps the device language
	 * from changing how letters fold. A bare ".mp3" fails because nothing precedes the dot.
	 */
	private boolean isCompile(String pattern, String filename) {
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(filename.toLowerCase(Locale.ROOT));
		return matcher.find();
	}
}
