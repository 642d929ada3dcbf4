/*
 * Base for viewers that open a remote file from a local cache. read builds a cache path from the
 * file name and opens that file at once if it exists; otherwise it downloads the file on a worker
 * thread while a progress dialog is shown. Building the dialog, progress updates and the final
 * showIntent all go through one Handler, so UI work runs on the thread that built the Reader, in
 * the order it was posted. Subclasses decide only how a cached file is opened. Cancelling the
 * dialog sets a flag that the download listener reports back.
 */
package com.velrelin.yuwei.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.ui.CircleProgressBar;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.StorageUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;

public abstract class Reader {
	
	static final int DOWNLOAD_FAIL = 104;
	static final int DOWNLOAD_SUCCESS = 105;
	static final String TAG_LOG = "Reader";
	
	protected Context context;
	private CircleProgressBar progressBar;
	private AlertDialog downloadDialog;
	private String fileName;
	private String cachePath;
	
	protected boolean isCancelled = false;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_FAIL:
				hideDownloadDialog();
				break;
				
			case DOWNLOAD_SUCCESS:
				showIntent(cachePath, fileName);
				// The file is opened first and the dialog is closed afterwards. hideDownloadDialog
				// posts its own work, so the dismissal runs after this message is handled.
				hideDownloadDialog();
				break;
			default:
				break;
			}
		}
	};
	
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		@Override
		public void downloading(int progress) {
			updateProcess(progress);
		}

		@Override
		public void downloaded() {
			handler.sendEmptyMessage(DOWNLOAD_SUCCESS);
		}

		@Override
		public boolean isCancel() {
			return isCancelled;
		}
	};
	
	public Reader(Context context) {
		this.context = context;
	}
	
	public void read(final String filePath) {
		
		fileName = StringUtils.getNameFromFilepath(filePath);
		// The cache entry is keyed only by the name that getNameFromFilepath returns, so two
		// remote paths that give the same name share one cached file.
		cachePath = StorageUtils.getCacheDirectory(context).getPath() 
				+ File.separator + fileName;
		
		File cacheFile = new File(cachePath);
		// An existing cache file is reused as it is, with no check of its size or date.
		if (cacheFile.exists()) { 
			showIntent(cachePath, fileName);
		} else {
			download(cachePath, filePath, fileName);
		}
	}

	
	private void download(final String cachePath, final String filePath,
			final String fileName) {
		showDownloadDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DownloadUtils.download(filePath, cachePath, downloadListener);
				} catch (Exception e) {
					// A failed download only closes the dialog; nothing is opened.
					handler.sendEmptyMessage(DOWNLOAD_FAIL);
					e.printStackTrace();
				}
			}
		}).start();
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
					TextView fileNameView = (TextView) view
							.findViewById(R.id.fileNameView);
					// fileName is read when this posted runnable runs, not when showDownloadDialog
					// is called.
					fileNameView.setText(fileName);
					progressBar = (CircleProgressBar) view
							.findViewById(R.id.circleProgressbar);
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
	
	protected abstract void showIntent(String cachePath, String fileName);
}
