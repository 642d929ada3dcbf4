/*
 * Uploads a local file, named by the "fileUrl" extra of the start intent, into a "/Share" folder
 * under the SMB root, and shows its progress in an ongoing notification. onStart ignores further
 * starts while the sharing flag is set, then upload() posts the notification and starts
 * UploadThread. That thread picks a free remote name in createSmbFile and copies the file with
 * DownloadUtils.backup, which reports back through shareListener. Results reach the main thread
 * through mHandler: success shows a toast, while failure shows a toast, removes the notification
 * and deletes the partly written remote file on a background thread.
 */
package com.velrelin.yuwei.activity.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.MyMainActivity;
import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.DownloadUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.io.IOException;

import jcifs.smb.SmbFile;

public class ShareService extends Service {
	
	static final String TAG = "ShareService";
	/**
	 * One id is used for posting, updating and cancelling, so every call acts on the same
	 * notification.
	 */
	static final int mNotificationId = 108;
	private static final int SHARE_SUCCESS = 0;
	private static final int SHARE_FAIL = -1;
	
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	/**
	 * Appended to SmbBuilder.getRootPath() to form the remote folder that receives uploads.
	 */
	static String sharePath = "/Share";
	private String filePath;
	/**
	 * Set by UploadThread and read by delete(); it stays null if createSmbFile throws, and then
	 * delete() does nothing.
	 */
	private SmbFile smbfile;
	
	private boolean sharing = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId)
	{
		MyLog.i(TAG, "ShareService onStart");
		// The flag is set here and not cleared anywhere in this class, so while it is true every
		// later start returns at once.
		if(sharing)
			return;
		
		sharing = true;
		String extraValue = intent.getStringExtra("fileUrl");
		Uri uri = Uri.parse(extraValue);
		
		filePath = uri.getPath();
		
		upload();
	}
	
	private void upload(){
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		
		mNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.share_notification);
		
		Intent completingIntent = new Intent();
		completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		completingIntent.setClass(getApplication().getApplicationContext(), MyMainActivity.class);
		// The app_name resource id serves as the request code; FLAG_UPDATE_CURRENT makes a
		// matching pending intent that already exists take this intent's data.
		mPendingIntent = PendingIntent.getActivity(this, R.string.app_name, completingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		mNotification.icon = R.mipmap.ic_launcher;
		mNotification.tickerText = getApplicationContext().getString(R.string.sharing);
		mNotification.contentIntent = mPendingIntent;
		// FLAG_NO_CLEAR keeps the user from swiping the notification away during the upload.
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		
		mNotification.contentView.setProgressBar(R.id.share_progressbar, 100, 0, false);
		mNotification.contentView.setTextViewText(R.id.share_progresstext, "0%");
		
		// Cancelling first makes sure any earlier notification with this id is replaced by a fresh
		// one at 0%.
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mNotification);
		
		// The SMB calls block on the network, so they run on their own thread and not on the main
		// thread.
		new UploadThread().start();
	}
	
	/**
	 * Returns the text after the last '/': "/sdcard/DCIM/a.jpg" gives "a.jpg", and a path with no
	 * slash is returned whole.
	 */
	private String getFileNameFromUrl(){
		int pos = filePath.lastIndexOf('/');
		
		if (pos != -1)
		{
			return filePath.substring(pos + 1);
		}
		else
		{
			return filePath;
		}
	}
	
	/**
	 * Runs on the upload thread because exists, mkdirs and createNewFile all go over the network;
	 * the folder is created first if it is missing.
	 */
	private SmbFile createSmbFile() throws IOException {
		String path = SmbBuilder.getRootPath() + sharePath;
		String fileName = getFileNameFromUrl();
		SmbFile destPlace = SmbBuilder.getSmbFile(path);
		
		if(!destPlace.exists()){
			destPlace.mkdirs();
		}
		
		String destPath = StringUtils.makePath(path, fileName);
		
		SmbFile smbFile = SmbBuilder.getSmbFile(destPath);
		
		// Append " 1", " 2", ... to the name until it is free
		int index = 1;
		while(smbFile.exists()){
			String name = StringUtils.getNameFromFilename(fileName);
			String extension = StringUtils.getExtFromFilename(fileName);
			
			// For example, if "photo.jpg" is taken, this tries "photo 1.jpg", then "photo 2.jpg",
			// and so on; "README" gives "README 1".
			String destName = extension.isEmpty() ? fileName + " " + index : name + " " + index + "." + extension;
			destPath = StringUtils.makePath(path, destName);
			
			index++;
			
			smbFile = SmbBuilder.getSmbFile(destPath);
		}
		
		// Creating the empty file reserves the chosen name before DownloadUtils.backup writes into
		// it.
		smbFile.createNewFile();
		return smbFile;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, so these
	 * toasts run on the main thread even when they are sent from UploadThread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SHARE_SUCCESS:
					AndroidUtils.showToast(getApplicationContext(), R.string.share_success);
					
					break;
				case SHARE_FAIL:
					AndroidUtils.showToast(getApplicationContext(), R.string.share_fail);
					
					// Only the failure path cancels here; on success, the listener's downloaded()
					// removes the notification itself.
					mNotificationManager.cancel(mNotificationId);
					
					delete();
					
					break;
			}
		}
	};
	
	/**
	 * DownloadUtils.backup calls these methods during the copy; the progress value is shown
	 * against a bar whose maximum is 100.
	 */
	private DownloadUtils.BackupListener shareListener = new DownloadUtils.BackupListener() {
		
		@Override
		public void downloading (int progress) {
			mNotification.contentView.setProgressBar(R.id.share_progressbar, 100, progress, false);
			mNotification.contentView.setTextViewText(R.id.share_progresstext, progress + "%");
			mNotificationManager.notify(mNotificationId, mNotification);
			
		}
		
		@Override
		public void downloaded(String name, String path) {
			// Hides the progress block and adds a sound, posts the final notification, then sends
			// the success message and cancels the notification right after.
			mNotification.contentView.setViewVisibility(R.id.share_progressblock, View.GONE);
			mNotification.defaults = Notification.DEFAULT_SOUND;
			
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setTextViewText(R.id.share_progresstext, getApplicationContext().getText(R.string.sharing));
			mNotificationManager.notify(mNotificationId, mNotification);
			mHandler.sendEmptyMessage(SHARE_SUCCESS);
			
			mNotificationManager.cancel(mNotificationId);
			
		}
		
		@Override
		public boolean isCancel() {
			return false;
		}
	};
	
	class UploadThread extends Thread{
		@Override
		public void run() {
			try {
				// The result is kept in the field so that the failure handler can delete the
				// partly written remote file.
				smbfile = createSmbFile();
				DownloadUtils.backup(new File(filePath), smbfile, shareListener);
			} catch (Exception e) {
				Message msg = mHandler.obtainMessage();
				msg.what = SHARE_FAIL;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
			
			// Runs on both paths; the messages already posted to mHandler are still handled on the
			// main thread after this call.
			ShareService.this.stopSelf();
		}
	}
	
	/**
	 * exists() and delete() need the network, so they run on a new thread; errors are only
	 * printed.
	 */
	private void delete(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(smbfile != null && smbfile.exists()){
						smbfile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
		
}
