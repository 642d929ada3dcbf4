/*
 * Backs up the device's Camera-bucket photos to an SMB share, restores them, and lists past
 * backups stored through two DAOs. A backup starts with onBackup, which queries MediaStore and
 * asks for confirmation. doBackupAlbum then copies each file on a worker thread, and
 * backupListener counts each completed copy and saves a per-photo row. Restore reads the per-photo
 * rows for one backup time, asks for confirmation, and copies each file back into the camera
 * folder before triggering a media scan. The worker threads and the UI share index, total,
 * photoCount and isCancelProgress, while isBackupRunning and isDbClosePending, guarded by this,
 * keep onDestroy from closing the databases while a backup is still writing.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.CustomActivity;
import com.velrelin.yuwei.dao.BackupInfoDao;
import com.velrelin.yuwei.dao.BackupPhoneInfoDao;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.BackupInfo;
import com.velrelin.yuwei.model.BackupPhoneInfo;
import com.velrelin.yuwei.ui.CircleProgressBar;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jcifs.smb.SmbFile;

/**
 * 照片备份
 */
public class PhotoAlbumActivity extends CustomActivity {

	static final String TAG = "PhotoAlbumActivity";

	static final String BUCKET_NAME = "Camera";// 通过BUCKET_DISPLAY_NAME:这里为Camera作查询条件

	private PullToRefreshListView mListView;

	private View emptyView;

	private View progressView;

	private BackupInfoDao backupInfoDao;

	private BackupPhoneInfoDao backupPhoneInfoDao;

	/**
	 * Backing list of the adapter; it is replaced in updateListView and sorted in sortCurrentList,
	 * both on the UI thread.
	 */
	private ArrayList<BackupInfo> infos = new ArrayList<>();

	private CustomAdapter<BackupInfo> mAdapter;

	/**
	 * Paths captured by the last onBackup query; doBackupAlbum iterates this list, so a backup
	 * copies exactly what the confirmation dialog counted.
	 */
	private ArrayList<String> photos;

	/**
	 * index counts files visited, including ones that turn out to be missing, and total is the
	 * denominator shown as "(index/total)"; both are reused by backup and restore.
	 */
	private int index;
	private int total;
	/**
	 * Incremented only by backupListener.downloaded, so it counts copies that reported completion.
	 */
	private int photoCount;
	/**
	 * Set once per backup run and written into the summary row and every per-photo row, so a
	 * restore can find that run's photos by this time.
	 */
	private Date backupTime;

	private AlertDialog operationProgressDialog;
	private CircleProgressBar progressBar;
	/**
	 * Set by the progress dialog's cancel button; checked between files and polled through
	 * backupListener.isCancel during a copy.
	 */
	private boolean isCancelProgress;
	/**
	 * Read and written only inside synchronized (this), so onDestroy and onBackupFinished agree on
	 * which of them closes the databases.
	 */
	private boolean isBackupRunning;
	private boolean isDbClosePending;
	/**
	 * Recreated each time the operation dialog is built and null before that, hence the null
	 * checks in initProcess and updateProcess.
	 */
	private TextView fileNameView;
	private TextView fileCountView;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_photo_album, true);
		setToolbarTitle(R.string.item_photos);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.backup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.action_backup:
			// onBackup does not read its View argument, so null is enough here.
			onBackup(null);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void initViews() {
		super.initViews();

		emptyView = findViewById(R.id.empty_view);
		progressView = findViewById(R.id.progress_view);
		// Stays visible until updateListView hides it once the first record load finishes.
		progressView.setVisibility(View.VISIBLE);

		mListView = (PullToRefreshListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		super.initData();

		backupInfoDao = new BackupInfoDao(this);
		backupPhoneInfoDao = new BackupPhoneInfoDao(this);

		mListView.setOnRefreshListener(refreshListener);

		// Each row shows the formatted backup time and binds its restore and delete actions to
		// that row's own BackupInfo.
		mAdapter = new CustomAdapter<BackupInfo>(this,
				R.layout.album_item, infos) {

			@Override
			public void convert(ViewHolder holder, int position, final BackupInfo info) {
				holder.setText(R.id.backup_time, StringUtils.formatDateString(PhotoAlbumActivity.this,
						info.backupTime));

				TextView operationView = (TextView) holder.getView(R.id.operation_restore);
				operationView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRestoreAlbum(info);
					}
				});

				TextView deleteView = (TextView) holder.getView(R.id.operation_delete);
				deleteView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onRemoveAlbum(info);
					}
				});
			}
		};
		mListView.setAdapter(mAdapter);

		// Hides the empty view and disables pull-to-refresh until the first load completes;
		// sortCurrentList enables it again.
		initListView();

		loadRecords();
	}

	/**
	 * The MediaStore query runs on the calling thread and sets photos and total before any dialog
	 * is shown. With zero matches only a toast is shown and nothing else changes.
	 */
	public void onBackup(View v) {
		showProgressDialog(R.string.please_wait);

		photos = queryPhoto();
		total = photos.size();

		if (total == 0) {
			AndroidUtils.showToast(PhotoAlbumActivity.this, R.string.photo_album_unfind_photo);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.message);
			builder.setMessage(getString(R.string.photo_album_backup_confirm_message, total));
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					doBackupAlbum();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		// The builder does not block, so the wait dialog is hidden as soon as the confirmation
		// dialog appears, not after the user answers.
		hideProgressDialog();
	}

	/**
	 * Reads the per-photo rows of the chosen backup on the FILE_LIST executor rather than the UI
	 * thread.
	 */
	private void onRestoreAlbum(final BackupInfo info) {
		showProgressDialog(R.string.please_wait);

		MyMainActivity.FILE_LIST.execute(new Runnable() {
			public void run() {
				ArrayList<BackupPhoneInfo> list = new ArrayList<>();
				try {
					list = backupPhoneInfoDao.getInfosByBackupTime(info.backupTime);
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.getMessage());
				} finally {
					// The dialog step runs in finally, so a failed query still reaches the user:
					// the list stays empty and the "no photo" toast appears.
					hideProgressDialog();
					showRestoreAlbumDialog(list);
				}
			}
		});
	}

	private void showRestoreAlbumDialog(final ArrayList<BackupPhoneInfo> list) {
		// Called from a worker thread, so the dialog is built on the handler's thread.
		mHandler.post(new Runnable() {
			public void run() {
				int total = list.size();
				if (total == 0) {
					AndroidUtils.showToast(PhotoAlbumActivity.this, R.string.photo_album_unfind_photo);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PhotoAlbumActivity.this);
					builder.setTitle(R.string.message);
					builder.setMessage(getString(R.string.photo_album_restore_confirm_message, total));
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doRestoreAlbum(list);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
	}

	/**
	 * Resets the shared counters before the worker starts; the worker copies each recorded remote
	 * path back into the local camera folder.
	 */
	private void doRestoreAlbum(final ArrayList<BackupPhoneInfo> list) {
		showOperationProgressDialog(getString(R.string.photo_album_restore));

		index = 0;
		total = list.size();
		photoCount = 0;
		isCancelProgress = false;

		new Thread(new Runnable() {
			public void run() {
				try {
					String cameraDir = getCameraPath() + "/";
					File file = new File(cameraDir);
					// Without a local camera folder nothing is restored, but the finally block
					// still closes the progress dialog.
					if (!file.exists()) {
						showToast(getString(R.string.photo_album_no_find));
						return;
					}

					for (BackupPhoneInfo info : list) {
						// Cancellation takes effect between files; a copy already in progress
						// stops only if the copy routine polls backupListener.isCancel.
						if (isCancelProgress) {
							break;
						}
						restorePhoto(cameraDir, info.path);
					}

					showToast(getString(R.string.photo_album_restore_success,
							photoCount));

					// The external storage root is a directory, so on releases before KitKat this
					// sends a MEDIA_MOUNTED broadcast instead of a single-file scan.
					notifyFileSystemChanged(Environment
							.getExternalStorageDirectory().getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.photo_album_restore_fail);
				} finally {
					hideOperationProgressDialog();
				}

			}
		}).start();
	}

	private void restorePhoto(String cameraDir, String filePath) {
		try {
			SmbFile fromFile = SmbBuilder.getSmbFile(filePath);
			// Counted before the existence check, so with three records and the second missing,
			// the progress shows (1/3) and then (3/3).
			index++;
			if (fromFile.exists()) {
				StringBuffer message = new StringBuffer();
				message.append(" (");
				message.append(index);
				message.append("/");
				message.append(total);
				message.append(")");

				initProcess(fromFile.getName(), message.toString());

				String backupPath = cameraDir + fromFile.getName();
				File to = new File(backupPath);
				// A local file with the same name is left untouched and not counted.
				if (!to.exists()) {
					to.createNewFile();

					// If photoCount is unchanged after the copy, no completion was reported, so
					// the created target is deleted; otherwise only the new file is scanned.
					int count = photoCount;
					try {
						DownloadUtils.restore(fromFile, to, backupListener);
					} finally {
						if (photoCount == count) {
							to.delete();
						} else {
							notifyFileSystemChanged(to.getAbsolutePath());
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are caught per file, so one failed photo does not stop the loop in
			// doRestoreAlbum.
			e.printStackTrace();
		}
	}

	private void onRemoveAlbum(final BackupInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.photo_album_delete_confirm_message);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doRemoveAlbum(info.id);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * After a successful delete the list is reloaded; on failure a toast is shown and the list is
	 * left as it was.
	 */
	private void doRemoveAlbum(final int id) {
		showProgressDialog(R.string.operation_deleting);
		MyMainActivity.FILE_LIST.execute(new Runnable() {
			public void run() {
				try {
					backupInfoDao.delete(id);
					loadRecords();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, e.getMessage());
					showToast(R.string.delete_fail);
				} finally {
					hideProgressDialog();
				}
			}
		});
	}

	/**
	 * isBackupRunning is set under the lock before the thread starts, so an onDestroy that follows
	 * at once already defers closing the databases.
	 */
	private void doBackupAlbum() {
		showOperationProgressDialog(getString(R.string.photo_album_backup));

		index = 0;
		photoCount = 0;
		isCancelProgress = false;
		backupTime = new Date();
		synchronized (this) {
			isBackupRunning = true;
		}

		new Thread(new Runnable() {
			public void run() {
				try {
					SmbFile albumDir = SmbBuilder.getSmbFile(GlobalConsts.SmbPath.getCameraPath(PhotoAlbumActivity.this));
					if (!albumDir.exists()) {
						albumDir.mkdirs();
					}

					String cameraDir = GlobalConsts.SmbPath.getCameraPath(PhotoAlbumActivity.this);
					// Iterates the list captured in onBackup, whose size is the total used in the
					// progress text.
					for (String photopath : photos) {
						if (isCancelProgress) {
							break;
						}

						backupPhoto(cameraDir, photopath);
					}

					// A run that copied nothing or was cancelled stores no summary row, so it does
					// not appear in the list.
					if (photoCount > 0 && !isCancelProgress) {
						storeBackupInfo(photoCount, backupTime);
						loadRecords();
					}

					showToast(getString(
							R.string.photo_album_backup_success_message, photoCount));
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.photo_album_backup_fail);
				} finally {
					hideOperationProgressDialog();
					// Runs in finally so a deferred database close still happens when the backup
					// throws.
					onBackupFinished();
				}
			}
		}).start();
	}

	private void backupPhoto(String cameraDir, String filePath) {
		try {
			File fromFile = new File(filePath);
			index++;
			if (fromFile.exists()) {
				StringBuffer message = new StringBuffer();
				message.append(" (");
				message.append(index);
				message.append("/");
				message.append(total);
				message.append(")");

				initProcess(fromFile.getName(), message.toString());

				String backupPath = cameraDir + fromFile.getName();
				SmbFile to = SmbBuilder.getSmbFile(backupPath);
				// A remote file with the same name is skipped and not counted, so repeating a
				// backup copies only new names.
				if (!to.exists()) {
					to.createNewFile();

					int count = photoCount;
					try {
						DownloadUtils.backup(fromFile, to, backupListener);
					} finally {
						// Removes the empty remote file created above when the copy reported no
						// completion.
						if (photoCount == count) {
							to.delete();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void storeBackupInfo(int count, Date backupTime) {
		BackupInfo info = new BackupInfo();
		// Stored in milliseconds, the same unit storeBackupPhoneInfo uses for this run's per-photo
		// rows.
		info.backupTime = backupTime.getTime();
		info.count = count;
		info.type = 2;
		backupInfoDao.saveInfo(info);
	}

	private void storeBackupPhoneInfo(String name, String path) {
		// Rows with a null name or path are not saved.
		if (name != null && path != null) {
			BackupPhoneInfo info = new BackupPhoneInfo();
			info.backupTime = backupTime.getTime();
			info.name = name;
			info.path = path;
			backupPhoneInfoDao.saveInfo(info);
		}
	}

	/**
	 * Only the DATA column, the file path, is read from each row of the external images table
	 * filtered to the Camera bucket; an empty result gives an empty list.
	 */
	private ArrayList<String> queryPhoto() {
		ContentResolver cr = getContentResolver(); // 获取内容解析对象
		ArrayList<String> photos = new ArrayList<>(); // 用于保存图片的路径
		// 根据BUCKET_DISPLAY_NAME构建过滤条件
		String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ "=?";
		String[] selectionArgs = { BUCKET_NAME };
		Cursor cur = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				selection, selectionArgs, null); // 查询，返回Camera相册中的图片信息
		// moveToFirst returns false for an empty cursor, which skips the loop.
		if (cur.moveToFirst()) {
			int image_id_column = cur
					.getColumnIndex(MediaStore.Images.Media.DATA);
			do {
				String image_path = cur.getString(image_id_column);
				photos.add(image_path);
			} while (cur.moveToNext());
		}
		cur.close(); // 关闭cursor

		return photos;
	}

	/**
	 * On a read error the empty list is passed on, which shows the empty view.
	 */
	private void loadRecords() {
		MyMainActivity.FILE_LIST.execute(new Runnable() {
			public void run() {
				ArrayList<BackupInfo> list = new ArrayList<>();
				try {
					list = backupInfoDao.getAlbumsInfo();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					updateListView(list);
				}
			}
		});
	}

	private void updateListView(final ArrayList<BackupInfo> list) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					progressView.setVisibility(View.GONE);
					infos.clear();
					infos.addAll(list);
					// The empty view is decided from the new list before sorting; the sort is
					// posted afterwards, and Collections.sort needs BackupInfo to be Comparable.
					showEmptyView(list.size() == 0);
					sortCurrentList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initListView() {
		mHandler.post(new Runnable() {
			public void run() {
				showEmptyView(false);
				mListView.setPullToRefreshEnabled(false);
			}
		});
	}

	/**
	 * Runs after every load, which is what turns pull-to-refresh back on and ends a refresh in
	 * progress.
	 */
	private void sortCurrentList() {
		mHandler.post(new Runnable() {
			public void run() {
				Collections.sort(infos);
				mAdapter.notifyDataSetChanged();

				mListView.setPullToRefreshEnabled(true);
				mListView.onRefreshComplete();
			}
		});
	}

	private void showEmptyView(boolean bshow) {
		emptyView.setVisibility(bshow ? View.VISIBLE : View.GONE);
	}

	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			MyLog.v(TAG, ">>>>>>>>>> PullToRefresh ..........");

			loadRecords();
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * While a backup runs, the databases stay open for the worker, and onBackupFinished closes
	 * them instead.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (operationProgressDialog != null && operationProgressDialog.isShowing()) {
			operationProgressDialog.dismiss();
		}

		// The flag test and the pending mark happen under one lock, so exactly one of onDestroy
		// and onBackupFinished closes the databases.
		synchronized (this) {
			if (isBackupRunning) {
				isDbClosePending = true;
				return;
			}
		}

		// 关闭DB
		if (backupInfoDao != null) {
			backupInfoDao.closeDb();
			backupInfoDao = null;
		}

		// 关闭DB
		if (backupPhoneInfoDao != null) {
			backupPhoneInfoDao.closeDb();
			backupPhoneInfoDao = null;
		}
	}

	/**
	 * Clears the running flag and closes the databases only if onDestroy asked for it while the
	 * backup was running.
	 */
	private void onBackupFinished() {
		synchronized (this) {
			isBackupRunning = false;
			if (!isDbClosePending) {
				return;
			}
		}
		if (backupInfoDao != null) {
			backupInfoDao.closeDb();
		}
		if (backupPhoneInfoDao != null) {
			backupPhoneInfoDao.closeDb();
		}
	}

	/**
	 * Posted to the handler, so it may run before the dialog views exist; the bar is reset to 0
	 * for each new file.
	 */
	private void initProcess(final String fileName, final String fileCountText) {
		mHandler.post(new Runnable() {
			public void run() {
				if (fileNameView != null) {
					fileNameView.setText(fileName);
				}
				if (fileCountView != null) {
					fileCountView.setText(fileCountText);
				}
				if (progressBar != null) {
					progressBar.setProgress(0);
				}
			}
		});
	}

	/**
	 * Fed by backupListener.downloading during each copy.
	 */
	private void updateProcess(final int progress) {
		mHandler.post(new Runnable() {
			public void run() {
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		});
	}

	/**
	 * The dialog is built in a posted runnable, so the worker thread may already be running when
	 * the views are assigned.
	 */
	private void showOperationProgressDialog(final String title) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					View view = LayoutInflater.from(PhotoAlbumActivity.this).inflate(
							R.layout.circle_process_dialog, null);
					fileNameView = (TextView) view.findViewById(R.id.fileNameView);
					fileCountView = (TextView) view.findViewById(R.id.fileCountView);
					fileCountView.setVisibility(View.VISIBLE);
					progressBar = (CircleProgressBar) view.findViewById(R.id.circleProgressbar);

					// Back-button cancel is disabled, so the negative button is the usual way to
					// set isCancelProgress.
					operationProgressDialog = new AlertDialog.Builder(PhotoAlbumActivity.this).setView(view).setTitle(title)
							.setCancelable(false)
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
									isCancelProgress = true;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									isCancelProgress = true;
								}
							}).create();

					operationProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clears the field after dismissing, so onDestroy sees no dialog once an operation has
	 * finished.
	 */
	private void hideOperationProgressDialog() {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (null != operationProgressDialog && operationProgressDialog.isShowing()) {
						operationProgressDialog.dismiss();
					}

					operationProgressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shared by backup and restore: progress goes to the ring, each completion increments
	 * photoCount and saves a per-photo row, and isCancel exposes the cancel flag.
	 */
	private DownloadUtils.BackupListener backupListener = new DownloadUtils.BackupListener() {

		@Override
		public void downloading(int persent) {
			updateProcess(persent);
		}

		@Override
		public void downloaded(String filename, String path) {
			photoCount++;

			storeBackupPhoneInfo(filename, path);
		}

		@Override
		public boolean isCancel() {
			return isCancelProgress;
		}
	};

	/**
	 * Takes the folder of the first Camera-bucket image; if there is none, it falls back to
	 * DCIM/Camera under the SD path.
	 */
	private String getCameraPath() {
		String path = null;
		ContentResolver cr = getContentResolver(); // 获取内容解析对象
		// 根据BUCKET_DISPLAY_NAME构建过滤条件
		String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
				+ "=?";
		String[] selectionArgs = { BUCKET_NAME };
		Cursor cur = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
				selection, selectionArgs, null); // 查询，返回Camera相册中的图片信息
		if (cur.moveToFirst()) {
			int image_id_column = cur
					.getColumnIndex(MediaStore.Images.Media.DATA);
			String image_path = cur.getString(image_id_column);
			path = StringUtils.getPathFromFilepath(image_path);
		}
		cur.close(); // 关闭cursor

		if (path == null) {
			path = AndroidUtils.getSDPath() + "/DCIM/Camera";
		}

		return path;
	}

	/**
	 * A null path is ignored. From KitKat on, the path is scanned on the executor; on older
	 * releases a directory sends a mount broadcast for the whole external storage and a file sends
	 * a single-file scan request.
	 */
	private void notifyFileSystemChanged(String path) {
		if (path == null) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final String[] paths =  new String[]{path};
			MyMainActivity.FILE_LIST.execute(new Runnable() {

				@Override
				public void run() {
					MediaScannerConnection.scanFile(PhotoAlbumActivity.this, paths,
							null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
									MyLog.i("ExternalStorage", "Scanned " + path + ":");
								}
							});
				}

			});
			return;
		}

		File f = new File(path);
		Intent intent = null;

		if (f.isDirectory()) {
			intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
			intent.setClassName("com.android.providers.media",
					"com.android.providers.media.MediaScannerReceiver");
			intent.setData(Uri.fromFile(Environment
					.getExternalStorageDirectory()));
			MyLog.v(TAG, "directory changed, send broadcast:"
					+ intent.toString());
		} else {
			intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(path)));
			MyLog.v(TAG, "file changed, send broadcast:" + intent.toString());
		}
		sendBroadcast(intent);
	}
}
