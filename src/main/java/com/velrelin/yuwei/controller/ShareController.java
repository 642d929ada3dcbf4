package com.velrelin.yuwei.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.ui.CircleProgressBar;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ShareController {
	/**
	 * Fallback type, used when the shared files map to more than one MIME type.
	 */
	static final String DEFAULT_TYPE = "*/*";
	protected Handler handler; 
	protected ProgressDialog progressDialog;
	protected boolean isCancelled;
	
	private TextView fileNameView;
	private CircleProgressBar progressBar;
	private AlertDialog downloadDialog;
	private String mimeType;
	
	private Context context; 
	private ArrayList<FileInfo> infos;
	private ArrayList<Uri> uris;
	private boolean isSmb;
	
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		// The downloaded callback does nothing here. initSmbFile moves on to the next file once
		// download returns.
		@Override
		public void downloading(int progress) {
			updateProcess(progress);
		}

		@Override
		public void downloaded() {
		}

		@Override
		public boolean isCancel() {
			return isCancelled;
		}
	};
	
	public ShareController(Context context, boolean isSmb, ArrayList<FileInfo> infos) {
		handler = new Handler();
		isCancelled = false;

		this.context = context;
		this.uris = new ArrayList<Uri>();
		this.isSmb = isSmb;
		this.infos = infos;
	}
	
	public void onShare() {
		if (isSmb) initSmbFile(infos);
		else initFile(infos);
	}
	
	private void share() {
		if (isCancelled) return;
		// One URI goes out as ACTION_SEND with a single EXTRA_STREAM; two or more go out as a
		// list.
		if (uris.size() == 1) { 
			onShare(uris.get(0), mimeType);
		} else {
			onShare(uris, mimeType);
		}
	}
	
	private void initSmbFile(final ArrayList<FileInfo> infos) {
		showDownloadDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashSet<String> types = new HashSet<String>();
				for (FileInfo info : infos) {
					// Cancelling stops before the next file. share then returns early because
					// isCancelled is set.
					if (isCancelled) break;
					if (info.isDir) {
						continue;
					}
					
					// Resets the dialog's name and progress for this file. This runnable is posted
					// after the one that builds the dialog, so the views exist when it runs.
					initProcess(info.fileName);
					String type = MimeUtils.getMimeType(info.filePath);
					// The type is added even when the download below fails, so the type chosen can
					// count files that are not shared.
					types.add(type);
					Uri uri = download(info);
					if (uri != null) uris.add(uri);
				}
				
				hideDownloadDialog();
				// Both sets must be non-empty. If every entry was a directory or every download
				// failed, no intent is sent.
				if (!types.isEmpty() && !uris.isEmpty()) {
					 
					mimeType = types.size() == 1 ? new ArrayList<String>(types).get(0) : DEFAULT_TYPE;
					share();
				}
			}
		}).start();
	}

	private Uri download(FileInfo info) {
		File cacheFile = null;
		try {
			File cacheDir = StorageUtils.getCacheDirectory(context);
			cacheFile = new File(cacheDir.getPath()
					+ File.separator + info.fileName);
			// Rejects names that resolve outside the cache directory; for example, a fileName of
			// ../x canonicalises to a sibling of the cache directory and yields null.
			if (!isInsideDirectory(cacheDir, cacheFile)) {
				return null;
			}
			// A file already in the cache is reused without a size check.
			if (!cacheFile.exists()) {
				cacheFile.getParentFile().mkdirs();
				cacheFile.createNewFile();
				DownloadUtils.download(info.filePath, cacheFile, downloadListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return cacheFile != null ? Uri.fromFile(cacheFile) : null;
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// Adding the separator makes a sibling such as cache2 fail against cache, and the
		// directory itself fails too.
		return file.getCanonicalPath().startsWith(dirPath + File.separator);
	}
	
	private void initFile(ArrayList<FileInfo> infos) {
		HashSet<String> types = new HashSet<String>();
		
		for (FileInfo info : infos) {
			if (info.isDir) {
				continue;
			}
			String type = MimeUtils.getMimeType(info.filePath);
			types.add(type);
			// Local files are shared through their own path with no copy.
			uris.add(Uri.fromFile(new File(info.filePath)));
		}
		
		// An empty list, or one with only directories, shares nothing.
		if (!types.isEmpty()) {
			mimeType = types.size() == 1 ? new ArrayList<String>(types).get(0) : DEFAULT_TYPE;
			share();
		}
	}
	
	private void onShare(final ArrayList<Uri> uris, final String mimeType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The same action string as Intent.ACTION_SEND_MULTIPLE.
				Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
				intent.setType(mimeType);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				context.startActivity(Intent.createChooser(intent,
						context.getText(R.string.operation_share)));
			}
		});
	}
	
	private void onShare(final Uri uri, final String mimeType) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(mimeType);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(intent,
						context.getText(R.string.operation_share)));
			}
		});
	}
	
	private void initProcess(final String fileName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (fileNameView != null)
					fileNameView.setText(fileName);
				if (progressBar != null)
					progressBar.setProgress(0);
			}
		});
	}

	private void updateProcess(final int progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null)
					progressBar.setProgress(progress);
			}
		});
	}

	private void showDownloadDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					View view = LayoutInflater.from(context).inflate(
							R.layout.circle_process_dialog, null);
					fileNameView = (TextView) view.findViewById(R.id.fileNameView);
					progressBar = (CircleProgressBar) view.findViewById(R.id.circleProgressbar);
					downloadDialog = new AlertDialog.Builder(context)
							.setView(view).setTitle(R.string.loading_file)
							.setCancelable(false)
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											isCancelled = true;
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											isCancelled = true;
										}
									}).create();
					downloadDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void hideDownloadDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (downloadDialog != null && downloadDialog.isShowing()) {
						downloadDialog.dismiss();
					}
					downloadDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
