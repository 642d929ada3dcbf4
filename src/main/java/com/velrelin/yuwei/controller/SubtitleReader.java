/*
 * Starts a background download of a subtitle file into the cache directory and returns the cache
 * path at once, before the download has finished. The file is fetched again when it is missing or
 * shorter than the size given in the FileInfo. Names that resolve outside the cache directory are
 * skipped, and download progress is ignored.
 */
package com.velrelin.yuwei.controller;

import android.content.Context;

import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.StorageUtils;

import java.io.File;
import java.io.IOException;

public class SubtitleReader {
	
	private Context context;
	private String filePath;
	
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		@Override
		public void downloading(int progress) {
		}

		@Override
		public void downloaded() {
		}

		@Override
		public boolean isCancel() {
			return false;
		}
	};
	
	public SubtitleReader(Context context) {
		this.context = context;
	}
	
	public String loadSubtitle(final FileInfo info) {
		final String path = StorageUtils.getCacheDirectory(context).getPath()
					+ File.separator + info.fileName;
		filePath = path;
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(info);
			}
		}).start();
		// The caller gets this path at once, and the file may be absent or incomplete until the
		// worker thread finishes.
		return path;
	}
	
	private void download(FileInfo info) {
		try {
			File cacheFile = new File(StorageUtils.getCacheDirectory(context).getPath()
					+ File.separator + info.fileName);
			if (!isInsideDirectory(StorageUtils.getCacheDirectory(context), cacheFile)) {
				return;
			}
			// Example: a cached file of 1000 bytes with a fileSize of 1500 is downloaded again,
			// while one that is equal or larger is kept.
			if (!cacheFile.exists() || info.fileSize > cacheFile.length()) {
				cacheFile.getParentFile().mkdirs();
				cacheFile.createNewFile();
				DownloadUtils.download(info.filePath, cacheFile, downloadListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		return file.getCanonicalPath().startsWith(dirPath + File.separator);
	}
}
