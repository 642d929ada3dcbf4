/*
 * Runs copy, move, transfer, rename and delete on SMB shares and local files, with a jcifs-backed
 * SmbFileServiceImpl as fileService. Each batch method passes the list to copyFileInfos and starts
 * a background Runnable through asnycExecute. That Runnable walks currentFiles under its lock,
 * checks cancelStatus before each entry and calls clear at the end. Private recursive helpers go
 * down into folders, build target folder names with createNewPath, and report each appended,
 * updated or deleted entry to progressListener. Copy and transfer also give fileService a
 * FileOperationInfoDao for the run and show a FileProcessDialog, which gets onFinish once the loop
 * ends.
 */
package com.velrelin.yuwei.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.dao.FileOperationInfoDao;
import com.velrelin.yuwei.io.SmbFileServiceImpl;
import com.velrelin.yuwei.listener.IOperationProgressListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.ui.FileProcessDialog;
import com.velrelin.yuwei.util.FileUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.util.ThumbnailUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

public class SmbFileOperationServiceImpl extends FileOperationServiceImpl {
	private final static String TAG = SmbFileOperationServiceImpl.class.getSimpleName();


	/**
	 * Fills the inherited fields, so every later fileService call goes through the SMB
	 * implementation.
	 */
	public SmbFileOperationServiceImpl(Context context,
			IOperationProgressListener progressListener) {
		this.context = context;
		this.progressListener = progressListener;
		this.fileService = new SmbFileServiceImpl();
	}

	public boolean rename(final FileInfo fileInfo, final String newName) {
		MyLog.v(TAG, "Rename newName = " + newName + " fileInfo = " + fileInfo);
		if (fileInfo == null || newName == null) {
			MyLog.e(TAG, "Rename: null parameter");
			return false;
		}

		// A rename is a move inside the same folder: the folder part of filePath is joined with
		// newName, and the result of move is returned.
		String newPath = StringUtils.makePath(
				StringUtils.getPathFromFilepath(fileInfo.filePath), newName);
		return fileService.move(fileInfo.filePath, newPath);
	}

	public boolean copy(final String path, final ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		// fileInfos must not be null, because size() is called here; an empty path returns false
		// before any work starts.
		MyLog.d(TAG, "copy = " + path + "    fileInfos.size() = "
				+ fileInfos.size());

		copyFileInfos(fileInfos);

		this.processDialog = new FileProcessDialog(context);
		this.processDialog.show();
		// Returns true as soon as the job is queued, so the result of each copy never reaches the
		// caller.
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				fileService
						.setFileOperationInfoDao(new FileOperationInfoDao(
								context));
				// cancelStatus is reset at the start of the run, so only a cancel set while the
				// loop runs stops it. The loop and the helpers check it before each entry.
				synchronized (currentFiles) {
					cancelStatus = false;
					for (FileInfo fileInfo : currentFiles) {
						if (cancelStatus) {
							break;
						}
						copyFile(path, fileInfo);
					}
				}
				// The DAO is closed only after the whole loop, because every recursive copy shares
				// it.
				fileService.closeFileOperationInfoDao();
				processDialog.onFinish();
				clear();
			}
		});
		return true;
	}

	/**
	 * Moves get no dialog and no DAO, and moveFile acts only on SMB entries.
	 */
	public boolean move(final String path, final ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		copyFileInfos(fileInfos);
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				synchronized (currentFiles) {
					cancelStatus = false;
					for (FileInfo fileInfo : currentFiles) {
						if (cancelStatus) {
							break;
						}
						moveFile(path, fileInfo);
					}
				}
				clear();
			}
		});
		return true;
	}

	public boolean transfer(final String path,
			final ArrayList<FileInfo> fileInfos) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		copyFileInfos(fileInfos);
		this.processDialog = new FileProcessDialog(context);
		this.processDialog.show();
		asnycExecute(new Runnable() {
			@Override
			public void run() {

				fileService
						.setFileOperationInfoDao(new FileOperationInfoDao(
								context));

				synchronized (currentFiles) {
					cancelStatus = false;
					for (FileInfo fileInfo : currentFiles) {
						if (cancelStatus) {
							break;
						}
						transferFile(path, fileInfo);
					}
				}
				fileService.closeFileOperationInfoDao();
				processDialog.onFinish();
				clear();
				// After the batch, the listener is told the external storage root changed, with a
				// null second argument.
				progressListener.onFileChanged(Environment
						.getExternalStorageDirectory().getAbsolutePath(), null);
			}
		});
		return true;
	}
	/**
	 * Deletion has no cancel check, so every listed entry is processed.
	 */
	public boolean delete(final ArrayList<FileInfo> fileInfos) {
		copyFileInfos(fileInfos);
		asnycExecute(new Runnable() {
			@Override
			public void run() {
				synchronized (currentFiles) {
					for (FileInfo fileInfo : currentFiles) {
						MyLog.d(TAG, "fileInfo delete = " + fileInfo.filePath);
						deleteFile(fileInfo);
					}
				}
				clear();
			}
		});
		return true;
	}

	/**
	 * Moves one entry into path, going into folders one child at a time and removing each source
	 * once its content has gone.
	 */
	private void transferFile(final String path, final FileInfo fileInfo) {
		MyLog.v(TAG, "transferFile MoveFile == " + fileInfo.filePath + "  path = " + path);
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "transferFile MoveFile: null parameter");
			return;
		}
		try {
			if(!fileInfo.isSmb){
				boolean isFile = true;
				File file = new File(fileInfo.filePath);
				if (file.isDirectory()) {
					isFile = false;
					String filePath = createNewPath(path, fileInfo.fileName);
					// The length comes from the first listing, and each child comes from the
					// second.
					int count = file.listFiles().length;
					File[] children = file.listFiles();
					for (int i = 0; i < count; i++) {
						File child = children[i];
						if (child.isHidden()
								|| !FileUtils.isNormalFile(child
										.getAbsolutePath()))
							continue;
						transferFile(filePath,
								FileInfo.getFileInfo(child, null));
					}
					
					// An empty local folder gets a matching SMB folder at path plus its name, made
					// only when the folder is not hidden and the target does not exist.
					if (count == 0) {
						SmbFile dirFile = SmbBuilder.getSmbFile(path+"/"+file.getName());
						if (!file.isHidden()
								&& !dirFile.exists()) {
							dirFile.mkdirs();
							progressListener.onFileAppended(FileInfo.getFileInfo(dirFile, null));
						}
					}
					// Remove the local folder once nothing is left in it
					if (file.listFiles().length == 0)	file.delete();
					
				}
				if (isFile)
				{
					// transferFile passes true as the first argument, while copyFile passes false
					// for local files.
					fileService.transfer(true, fileInfo.filePath,path, new FileListener() {
						@Override
						public void onFileChanged(FileInfo fileInfo) {
							progressListener.onFileAppended(fileInfo);
						}
					});
					
					// After a local file is sent, its source path is reported as changed.
					progressListener.onFileChanged(fileInfo.filePath, null);
				}
			}else{
				boolean isFile = true;
				SmbFile file = SmbBuilder.getSmbFile(fileInfo.filePath);
				MyLog.d(TAG, "dirFile file =1 "+file.isDirectory()+" file = "+file.getPath());
				if (file.isDirectory()) {
					isFile = false;
					String filePath = createNewPath(path, fileInfo.fileName);
					
					// Entries whose names end in "filelist" are left out of the listing and never
					// transferred.
					SmbFile[] children = file.listFiles(new SmbFilenameFilter(){

						@Override
						public boolean accept(SmbFile smbFile, String fileName)
								throws SmbException {
							if (fileName.endsWith("filelist")) {
								return false;
							} else {
								return true;
							}
						}
						
					});
					
					int count = children.length;
					
					for (int i = 0; i < count; i++) {
						SmbFile child = children[i];
						if (child.isHidden()
								|| !FileUtils.isNormalFile(child
										.getPath()))
							continue;
						transferFile(filePath,
								FileInfo.getFileInfo(child, null));
					}
				
					MyLog.d(TAG, "dirFile count smb = > "+count+" path = "+path);
					
					// The folder is listed again after recursion. The source is removed only when
					// nothing but "filelist" entries remain and the folder is not hidden.
					int lastCount = file.listFiles(new SmbFilenameFilter(){

						@Override
						public boolean accept(SmbFile smbFile, String fileName)
								throws SmbException {
							if (fileName.endsWith("filelist")) {
								return false;
							} else {
								return true;
							}
						}
						
					}).length;

					// The target folder is created if missing, then the source folder is deleted,
					// and both changes are reported.
					if (lastCount == 0) {
						SmbFile dirFile = SmbBuilder.getSmbFile(path+"/"+file.getName());
						if (!file.isHidden()) {
							if (!dirFile.exists()) {
								dirFile.mkdirs();
								progressListener.onFileAppended(FileInfo.getFileInfo(dirFile, null));
							}
							file.delete();
							progressListener.onFileDeleted(fileInfo);
						}
					}
				}

				if (isFile){
					MyLog.v(TAG, "transferFile copy isFile : " + isFile + "  fileInfo.isSmb = " + fileInfo.isSmb);
					// The source path is kept in a final local because the callback's own fileInfo
					// parameter hides the outer one.
					final String cutFilePath = fileInfo.filePath;
					fileService.transfer(true, fileInfo.filePath,path, new FileListener() {
						@Override
						public void onFileChanged(FileInfo fileInfo) {
							MyLog.v(TAG, "transferFile onFileChanged : " + fileInfo.filePath);
							progressListener.onFileAppended(fileInfo);
							try {
								SmbFile cutFile = SmbBuilder.getSmbFile(cutFilePath);
								// Each append callback also reports the source file as deleted,
								// rebuilt from cutFilePath.
								progressListener.onFileDeleted(FileInfo.getFileInfo(cutFile, null));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

		} catch (Exception e) {
			// Each recursive call has its own catch, so a failing child is logged and its siblings
			// are still processed.
			e.printStackTrace();
			MyLog.v(TAG, "moveFile Error>>> " + e.toString());
		}
	}
	
	private void moveFile(final String path, final FileInfo fileInfo) {
		MyLog.v(TAG, "MoveFile >>> " + fileInfo.filePath + "   path = " + path);
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "MoveFile: null parameter");
			return;
		}
		try {
			if(fileInfo.isSmb){
				String newPath = StringUtils.makePath(path, fileInfo.fileName);
				boolean ret = fileService.move(fileInfo.filePath, newPath);
				// onFileUpdated receives the old name, path and parent, then the new name, path
				// and parent folder.
				if (ret)
					progressListener.onFileUpdated(fileInfo.fileName,
							fileInfo.filePath, fileInfo.parentPath,
							fileInfo.fileName, newPath, path);
			}

		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "moveFile Error>>> " + e.toString());
		}
	}

	/**
	 * Copies one entry into path. Folders are walked child by child, and only plain files reach
	 * fileService.
	 */
	private void copyFile(final String path, final FileInfo fileInfo) {
		if (cancelStatus || fileInfo == null || path == null) {
			MyLog.e(TAG, "CopyFile: null parameter");
			return;
		}
		try {
			boolean isFile = true;
			if(fileInfo.isSmb){
				SmbFile file = SmbBuilder.getSmbFile(fileInfo.filePath);
				MyLog.d(TAG, "dirFile file =1 "+file.isDirectory()+" file = "+file.getPath());
				if (file.isDirectory()) {
					isFile = false;
					// The numbered folder name is used as the target for children, so a copy never
					// lands inside an existing folder of the same name.
					String filePath = createNewPath(path, fileInfo.fileName);
					
					SmbFile[] children = file.listFiles(new SmbFilenameFilter(){

						@Override
						public boolean accept(SmbFile smbFile, String fileName)
								throws SmbException {
							if (fileName.endsWith("filelist")) {
								return false;
							} else {
								return true;
							}
						}
						
					});
					
					int count = children.length;
					
					for (int i = 0; i < count; i++) {
						SmbFile child = children[i];
						if (child.isHidden()
								|| !FileUtils.isNormalFile(child
										.getPath()))
							continue;
						copyFile(filePath,
								FileInfo.getFileInfo(child, null));
					}
					
					
					
					MyLog.d(TAG, "dirFile count smb = > "+count+" path = "+path);
					// A folder with nothing left after the filter only gets its target folder made
					// here, since no child would create it.
					if (count == 0) {
						SmbFile dirFile = SmbBuilder.getSmbFile(path+"/"+file.getName());
						if (!file.isHidden() && !dirFile.exists()) {
							dirFile.mkdirs();
							progressListener.onFileAppended(FileInfo.getFileInfo(dirFile, null));
						}
					}
				}
				
			}else{
				File file = new File(fileInfo.filePath);
				if (file.isDirectory()) {
					isFile = false;
					String filePath = createNewPath(path, fileInfo.fileName);
					File[] children = file.listFiles();/// 获得文件夹下的所有文件
					int count = children.length;
					for (int i = 0; i < count; i++) {
						File child = children[i];
						if (child.isHidden()
								|| !FileUtils.isNormalFile(child
										.getAbsolutePath()))
							continue;
						copyFile(filePath,
								FileInfo.getFileInfo(child, null));
					}
					
					MyLog.d(TAG, "dirFile count => "+count+" path = "+path);
					if (count == 0) {
						SmbFile dirFile = SmbBuilder.getSmbFile(path+"/"+file.getName());
						if (!file.isHidden() && !dirFile.exists()) {
							dirFile.mkdirs();
							progressListener.onFileAppended(FileInfo.getFileInfo(dirFile, null));
						}
					}
				}
			}

			if (isFile)
			{
				MyLog.v(TAG, "CopyFile isFile : " + isFile + "  fileInfo.isSmb = " + fileInfo.isSmb);
				// SMB sources go through fileService.copy, while local sources are uploaded
				// through transfer with false as the first argument.
				if(fileInfo.isSmb)
				{
					fileService.copy(fileInfo.filePath, path, new FileListener() {
						@Override
						public void onFileChanged(FileInfo fileInfo) {
							MyLog.v(TAG, "CopyFile onFileChanged : " + fileInfo.filePath);
							progressListener.onFileAppended(fileInfo);
						}});
				}else{
					fileService.transfer(false, fileInfo.filePath, path,
							new FileListener() {
								
								@Override
								public void onFileChanged(FileInfo fileInfo) {
									MyLog.v(TAG, "CopyFile onFileChanged :: " + fileInfo.filePath);
									progressListener.onFileAppended(fileInfo);
								}
							});
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "CopyFile Error>>> " + e.toString());
		}
		// This log line runs even after an exception was caught above.
		MyLog.v(TAG, "CopyFile >>> " + fileInfo.filePath + "," + path);
	}

	// Delete folder and all content of it.
	private boolean deleteFile(FileInfo fileInfo) {
		if (fileInfo == null) {
			MyLog.e(TAG, "DeleteFile: null parameter");
			return false;
		}
		try {
			// Every entry is opened as an SmbFile, and children are deleted first so the folder is
			// empty when its own delete runs.
			SmbFile file = SmbBuilder.getSmbFile(fileInfo.filePath);
				
			if(file.isDirectory()){
				SmbFile[] files = file.listFiles();
				for (SmbFile file1 : files) {
					deleteFile(FileInfo.getFileInfo(true,file1.getPath()));
				}
			}
			
			MyLog.d(TAG,"file =>>> "+file.getPath()+"  filePath = "+fileInfo.filePath+"    file.isDirectory() = "+file.isDirectory());
			
			file.delete();
			
			progressListener.onFileDeleted(fileInfo);
			// Delete thumbnail cached for this file
			String thumbFilePath = file.getParent() 
					+ ThumbnailUtils.CACHE_DIR + file.getName();
			SmbFile thumbFile = SmbBuilder.getSmbFile(thumbFilePath);
			if (thumbFile.exists()) {
				thumbFile.delete();
			}

			MyLog.v(TAG, "DeleteFile >>> " + fileInfo.filePath);

		} catch (IOException e) {
			e.printStackTrace();
			MyLog.e(TAG, "DeleteFile Error :: " +e.getMessage());
			// The listener is told of the deletion even on failure. The false return is ignored by
			// delete's loop.
			progressListener.onFileDeleted(fileInfo);
			return false;
		}
		return true;
	}

	// Create new Path for copy/move to avoid overwrite
	private String createNewPath(String path, String filename) throws Exception {
		// Tries "name", then "name 1" up to "name 50" until a path does not exist. If "docs" and
		// "docs 1" exist, the result is "docs 2"; if all are taken, "docs 50" is returned as it
		// is.
		String filePath = StringUtils.makePath(path, filename);
		SmbFile to = SmbBuilder.getSmbFile(filePath);
		int index = 1;
		while (to.exists() && index <= 50) {
			filePath = StringUtils.makePath(path, filename + " " + index);
			to = SmbBuilder.getSmbFile(filePath);
			index++;
		}
		return filePath;
	}

}
