/*
 * Partial base for file operations: it delegates folder creation to a FileService, keeps a
 * lock-guarded copy of the files being processed, and runs tasks on an AsyncTask background thread
 * with start and finish callbacks around them. The inner listener forwards file progress events to
 * the process dialog.
 */
package com.velrelin.yuwei.service;

import android.content.Context;
import android.os.AsyncTask;

import com.velrelin.yuwei.io.FileService;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.ui.FileProcessDialog;

import java.util.ArrayList;

public abstract class FileOperationServiceImpl implements FileOperationService {

	static final String TAG = "FileOperationServiceImpl";
	protected Context context;
	protected FileProcessDialog processDialog;
	protected ArrayList<FileInfo> currentFiles = new ArrayList<FileInfo>();
	protected FileService fileService;
	protected IOperationProgressListener progressListener;
	/**
	 * Holds the dialog's latest answer to onCancel; written by FileListener and readable by
	 * subclasses.
	 */
	protected boolean cancelStatus;
	
	@Override
	public String createFolder(String currentPath, String newName) {
		return fileService.createFolder(currentPath, newName);
	}

	public void clear() {
		synchronized (currentFiles) {
			currentFiles.clear();
		}
	}
	
	/**
	 * Replaces the contents rather than the list object, so every holder of currentFiles keeps
	 * seeing the same list and the same monitor.
	 */
	protected void copyFileInfos(ArrayList<FileInfo> fileInfos){
		synchronized (currentFiles) {
			currentFiles.clear();
			for (FileInfo fileInfo : fileInfos) {
				currentFiles.add(fileInfo);
			}
		}
	}
	
	protected void asnycExecute(final Runnable task) {
		new AsyncTask<Object, Integer, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				progressListener.onProgressStart();
				// Holding the currentFiles monitor for the whole task makes clear and
				// copyFileInfos on other threads wait until the task ends.
				synchronized (currentFiles) {
					task.run();
				}
				progressListener.onProgressFinish();

				return null;
			}
		}.execute();
	}

	abstract class FileListener implements OnFileListener {

		@Override
		public void onStart() {

			MyLog.d(TAG, "onStart ");
			processDialog.onProcessStart();
		}

		/**
		 * @param count
		 *            记数循环的次数
		 * @param total
		 *            总共的次数
		 */
		@Override
		public void execute(String desPath,long count,long total) {

			MyLog.d(TAG, "onUpdate count : " + count + "\t\ttotal : " + total);
			processDialog.onUpdate(desPath,count, total);
		}

		@Override
		public void onFinish() {

			MyLog.d(TAG, "onFinish " + currentFiles.size());
			processDialog.onFinish();

		}

		@Override
		public void onFail(String... msg) {
			MyLog.d(TAG, "onFail ");
			processDialog.showError();
		}

		@Override
		public void onSuccess(String... msg) {
			MyLog.d(TAG, "onSuccess ");
		}

		@Override
		public boolean onCancel() {
			// Stores the dialog's answer before returning it, so subclasses can check cancelStatus
			// after the callback.
			cancelStatus = processDialog.onCancel();
			return cancelStatus;
		}

	}
}
