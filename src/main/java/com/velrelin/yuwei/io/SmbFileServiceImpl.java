/*
 * Copies single files to SMB shares, from another SMB path or from the local disk, and resumes
 * interrupted transfers. transfer chooses the path by source prefix, and copy always reads over
 * SMB. Each generalXxx method checks the source, calls onStart, picks a target name through
 * createSmbFile, then runs a write overload that streams 512 KiB chunks and reports progress. The
 * inherited state field carries the outcome from write back to the caller, which reacts in its
 * finally block. Progress is stored per source/target pair through fileOperationInfoDao so a later
 * call can continue from the stored offset.
 */
package com.velrelin.yuwei.io;

import android.text.TextUtils;

import com.velrelin.yuwei.activity.SmbBuilder;
import com.velrelin.yuwei.listener.OnFileListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.model.FileOperationInfo;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * 局域网文件传输处理
 */
public class SmbFileServiceImpl extends FileServiceImpl {
	private static final String TAG = SmbFileServiceImpl.class.getSimpleName();
	/**
	 * Chunk size for every read and write: 524288 bytes, so a 1.5 MiB file takes three iterations.
	 */
	static final int BUFFER_COUNT = 512 * 1024;

	@Override
	public String createFolder(String filepath, String filename) {
		MyLog.v(TAG, "Create Folder >>> " + filename);
		try {
			SmbFile file = SmbBuilder
					.getSmbFile(StringUtils.makePath(filepath, filename));
			// Suffixes start at 1: if "Docs" exists, "Docs 1" is tried next, then "Docs 2". After
			// "Docs 50" has been tried, count is 51 and the loop stops.
			int count = 1;
			while (file.exists()) {
				file = SmbBuilder.getSmbFile(StringUtils.makePath(filepath,
						filename + " " + count++));
				if (count > 50) {
					break;
				}
			}
			// This is false only when every name up to "Docs 50" is taken, and then null is
			// returned without creating a folder.
			if (!file.exists()) {
				file.mkdir();
				return file.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.v(TAG, "Create Folder Error >>> " + e.getMessage());
		}
		return null;
	}

	@Override
	public boolean move(String sourcePath, String targetPath) {
		try {
			MyLog.d(TAG, "move sourceFile = " + sourcePath + " targetFile = "
					+ targetPath);
			SmbFile from = SmbBuilder.getSmbFile(sourcePath);
			SmbFile to = SmbBuilder.getSmbFile(targetPath);
			// Success is reported whenever renameTo does not throw; any exception from building
			// either SmbFile or from the rename yields false.
			from.renameTo(to);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "move fail : " + e.getMessage());
			return false;
		}
	}

	@Override
	public void copy(String sourcePath, String targetPath, OnFileListener l) {
		// state: 1 running, 2 cancelled, 3 complete, -1 error
		state = 1;
		generalCopyAccessFile(sourcePath, targetPath, l);
	}

	@Override
	public void transfer(boolean isDelete, String sourcePath, String targetPath,
			OnFileListener listener) {
		// Set before dispatch so that an early return, such as a missing source, leaves state at
		// 1. In that case the finally blocks neither delete the target nor call delete.
		state = 1;
		// smb:// sources are read over SMB. Any other source is treated as a local file.
		if (TextUtils.isEmpty(sourcePath) ? false
				: sourcePath.startsWith(SmbBuilder.SMB_PREFIX)) {
			generalCopyAccessFile(isDelete, sourcePath, targetPath, listener);
		} else {
			generalTransferAccessFile(isDelete, sourcePath, targetPath,
					listener);
		}

	}

	private void generalTransferAccessFile(boolean isDelete,
			String sourcePath, String targetPath, OnFileListener listener) {
		File sourceFile = null;
		SmbFile targetFile = null;
		String target = "";
		try {
			sourceFile = new File(sourcePath);
			// Directories and missing files are skipped silently, with neither onStart nor onFail
			// called.
			if (!sourceFile.exists() || sourceFile.isDirectory()) {
				MyLog.v(TAG, "transferFile: file not exist or is directory, "
						+ sourcePath);
				return;
			}
			listener.onStart();
			// The source path is passed so that createSmbFile can reuse a target that has a stored
			// progress record for this source.
			targetFile = createSmbFile(targetPath, sourceFile.getName(),
					sourceFile.getPath(), listener);
			target = targetFile.getPath();
			MyLog.d(TAG, "target = " + target);

			write(sourceFile, targetFile, listener);

			if (state == 3) {
				listener.onFileChanged(FileInfo.getFileInfo(targetFile));
			}

			// A local source is removed only after a complete write, which is what turns this
			// transfer into a move.
			if (state == 3 && isDelete) {
				if (sourceFile != null && sourceFile.exists()) {
					sourceFile.delete();
				}
			}
		} catch (Exception e) {
			// If createSmbFile throws, state is still 1, so onFail is called but the finally block
			// leaves the target and the record untouched.
			listener.onFail();
			e.printStackTrace();
		} finally {
			try {
				// A cancelled transfer removes its partial target, while an error (state -1) keeps
				// it so that the next attempt can resume into it.
				if (state == 2 && targetFile != null && targetFile.exists()) {
					targetFile.delete();
				}
			} catch (SmbException e) {
				e.printStackTrace();
			}
			// delete runs with the source path and the resolved target path only after a cancel or
			// a completion, never after an error.
			if (state == 2 || state == 3) {
				MyLog.d(TAG, "delete sourceFile = " + sourcePath + "\ttarget = "
						+ target);
				delete(sourcePath, target);
			}
		}
	}

	/**
	 * This is the SMB-to-SMB path used by copy. It never removes the source, and an IOException
	 * while deleting the target is ignored.
	 */
	private void generalCopyAccessFile(String sourcePath, String targetPath,
			OnFileListener listener) {
		SmbFile sourceFile = null;
		SmbFile targetFile = null;
		String target = "";
		try {
			sourceFile = SmbBuilder.getSmbFile(sourcePath);
			if (!sourceFile.exists() || sourceFile.isDirectory()) {
				MyLog.v(TAG, "copyFile: file not exist or is directory, "
						+ sourcePath);
				return;
			}
			listener.onStart();
			targetFile = createSmbFile(targetPath, sourceFile.getName(),
					sourceFile.getPath(), listener);
			target = targetFile.getPath();

			write(sourceFile, targetFile, listener);
			if (state == 3) {
				listener.onFileChanged(FileInfo.getFileInfo(targetFile));
			}
		} catch (Exception e) {
			listener.onFail();
			e.printStackTrace();
		} finally {
			try {
				if (state == 2 && targetFile != null && targetFile.exists()) {
					targetFile.delete();
				}
			} catch (IOException e) {
			}
			if (state == 2 || state == 3) {
				delete(sourcePath, target);
			}
		}
	}

	/**
	 * Same flow as the copy variant, but it also deletes the SMB source after a complete write
	 * when isDelete is set.
	 */
	private void generalCopyAccessFile(boolean isDelete, String sourcePath,
			String targetPath, OnFileListener listener) {
		SmbFile sourceFile = null;
		SmbFile targetFile = null;
		String target = "";
		try {
			sourceFile = SmbBuilder.getSmbFile(sourcePath);
			if (!sourceFile.exists() || sourceFile.isDirectory()) {
				MyLog.v(TAG, "copyFile: file not exist or is directory, "
						+ sourcePath);
				return;
			}
			listener.onStart();
			targetFile = createSmbFile(targetPath, sourceFile.getName(),
					sourceFile.getPath(), listener);
			target = targetFile.getPath();

			write(sourceFile, targetFile, listener);
			if (state == 3) {
				listener.onFileChanged(FileInfo.getFileInfo(targetFile));
			}
			if (state == 3 && isDelete) {
				if (sourceFile != null && sourceFile.exists()) {
					sourceFile.delete();
				}
			}
		} catch (Exception e) {
			listener.onFail();
			e.printStackTrace();
		} finally {
			try {
				if (state == 2 && targetFile != null && targetFile.exists()) {
					targetFile.delete();
				}
			} catch (IOException e) {
			}
			if (state == 2 || state == 3) {
				delete(sourcePath, target);
			}
		}
	}

	private void write(SmbFile sourceFile, SmbFile targetFile,
			OnFileListener listener) throws Exception {

		// A cancel request before the first chunk returns without touching state. The caller then
		// sees 1, so it reports no file change and deletes nothing.
		if (listener.onCancel()) {
			return;
		}

		SmbRandomAccessFile sourceRaf = null;
		SmbRandomAccessFile targetRaf = null;

		String sourcePath = sourceFile.getPath();
		String targetPath = targetFile.getPath();
		long compeleteSize = 0;
		long seek = 0;
		long fileSize = sourceFile.length();
		String fileName = sourceFile.getName();
		try {
			// Both writers call update after every chunk, so a stored record holds the bytes
			// written so far for this exact source and target pair.
			FileOperationInfo info = fileOperationInfoDao.getInfo(sourcePath,
					targetPath);
			state = 1;
			if (info == null) {
				// A new record starts at 0 with end fileSize - 1; a 1000-byte file gets end 999.
				info = new FileOperationInfo(0, (int) (fileSize - 1), 0,
						sourcePath, targetPath);
				fileOperationInfoDao.saveInfo(info);
			} else {
				// resume from the recorded position
				compeleteSize = info.getCompeleteSize();
				// Resume offset: with start 0 and 1048576 bytes already done, both handles seek to
				// 1048576, and copying continues with the third chunk.
				seek = compeleteSize + info.getStartPos();
			}

			sourceRaf = new SmbRandomAccessFile(sourceFile, "r");
			targetRaf = new SmbRandomAccessFile(targetFile, "rw");
			// Source and target are positioned at the same offset so that byte n of the source
			// lands at byte n of the target.
			sourceRaf.seek(seek);
			targetRaf.seek(seek);
			byte[] buffer = new byte[BUFFER_COUNT];
			int len = 0;
			while ((len = sourceRaf.read(buffer, 0, BUFFER_COUNT)) != -1) {

				targetRaf.write(buffer, 0, len);
				compeleteSize += len;
				update(compeleteSize, sourcePath, targetPath);

				listener.execute(fileName, compeleteSize, fileSize);

				// Cancel is checked only after a chunk is written and progress is saved, so up to
				// 512 KiB more may be written after the request.
				if (listener.onCancel()) {
					state = 2;
					break;
				}
			}
			// Reaching here without a cancel means read returned -1, so the copy is complete. One
			// more execute call reports the final count.
			if (state != 2) {
				state = 3;
				listener.execute(fileName, compeleteSize, fileSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = -1;
			throw e;
		} finally {
			try {
				if (sourceRaf != null) {
					sourceRaf.close();
				}
			} catch (IOException e) {
			}
			try {
				if (targetRaf != null) {
					targetRaf.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void write(File sourceFile, SmbFile targetFile,
			OnFileListener listener) throws Exception {

		if (listener.onCancel()) {
			return;
		}
		// This overload clears isStop and calls closeQueue on exit, which the SMB-to-SMB writer
		// does not.
		isStop = false;
		RandomAccessFile sourceRaf = null;
		SmbRandomAccessFile targetRaf = null;

		String sourcePath = sourceFile.getPath();
		String targetPath = targetFile.getPath();
		long seek = 0;
		long compeleteSize = 0;
		long fileSize = sourceFile.length();
		String fileName = sourceFile.getName();
		try {
			// Without a DAO nothing is stored or read, and every transfer starts at offset 0.
			if (fileOperationInfoDao != null) {
				FileOperationInfo info = fileOperationInfoDao.getInfo(
						sourcePath, targetPath);
				MyLog.d(TAG, "info = " + info);
				if (info == null) {
					info = new FileOperationInfo(0, (int) (fileSize - 1), 0,
							sourcePath, targetPath);
					fileOperationInfoDao.saveInfo(info);
				} else {
					// resume from the recorded position
					compeleteSize = info.getCompeleteSize();
					seek = compeleteSize + info.getStartPos();
				}
			}
			state = 1;
			MyLog.d(TAG, "compeleteSize = " + compeleteSize + "\tfileSize = "
					+ fileSize + "\tseek = " + seek);

			sourceRaf = new RandomAccessFile(sourceFile, "r");
			targetRaf = new SmbRandomAccessFile(targetFile, "rw");
			sourceRaf.seek(seek);
			targetRaf.seek(seek);
			byte[] buffer = new byte[BUFFER_COUNT];
			int len = 0;
			while ((len = sourceRaf.read(buffer, 0, BUFFER_COUNT)) != -1) {

				// The returned handle replaces targetRaf, because a retry may open a new one. The
				// finally block then closes the handle that is actually in use.
				targetRaf = write(targetRaf, targetPath, buffer, len, compeleteSize);
				compeleteSize += len;
				update(compeleteSize, sourcePath, targetPath);

				listener.execute(fileName, compeleteSize, fileSize);
				MyLog.d(TAG, "fileName = " + fileName + "\tfileSize = "
						+ fileSize + "\tcompeleteSize = " + compeleteSize);

				if (listener.onCancel()) {
					state = 2;
					break;
				}
			}
			if (state != 2) {
				state = 3;
				listener.execute(fileName, compeleteSize, fileSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
			state = -1;
			throw e;
		} finally {
			try {
				if (sourceRaf != null) {
					sourceRaf.close();
				}
			} catch (IOException e) {
			}
			try {
				if (targetRaf != null) {
					targetRaf.close();
				}
			} catch (IOException e) {
			}
			// This runs after both handles are closed, on success, cancel and error alike.
			closeQueue();
		}
	}

	/**
	 * Writes the buffer; on failure reopens the target and retries at the
	 * given position. Returns the handle that wrote, for the next chunks.
	 */
	private SmbRandomAccessFile write(SmbRandomAccessFile targetAccessFile, String targetPath,
			byte[] buffer, int len, long compeleteSize) throws Exception {
		// Retries once on a reopened handle. If createAccessFile returns null, the first
		// failure is rethrown.
		try {
			targetAccessFile.write(buffer, 0, len);
			return targetAccessFile;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (targetAccessFile != null) {
					targetAccessFile.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The old handle is closed first and a fresh one is opened in read-write mode. If that
			// fails to open, the original write exception is propagated.
			targetAccessFile = createAccessFile(targetPath, "rw");
			if (targetAccessFile != null) {
				try {
					// compeleteSize is the byte count before this chunk, so the retry rewrites the
					// same chunk in the same place. A failed seek is only logged.
					targetAccessFile.seek(compeleteSize);
				} catch (SmbException e1) {
					e1.printStackTrace();
				}
				try {
					targetAccessFile.write(buffer, 0, len);
					return targetAccessFile;
				} catch (Exception e1) {
					targetAccessFile.close();
					throw e1;
				}
			} else {
				throw e;
			}
		}
	}

	private SmbFile createSmbFile(String destPath, String fileName,
			String sourcePath, OnFileListener listener) throws IOException {
		SmbFile destPlace = SmbBuilder.getSmbFile(destPath);
		MyLog.d(TAG, "destPlace = " + destPlace + "\tPath == "
				+ destPlace.getPath());
		// A missing destination folder is created with all its parents, and the listener is told
		// about the new folder.
		if (!destPlace.exists()) {
			destPlace.mkdirs();
			listener.onFileChanged(FileInfo.getFileInfo(destPlace));
		}
		String path = StringUtils.makePath(destPath, fileName);
		SmbFile destFile = SmbBuilder.getSmbFile(path);
		// find a free name: "name 1.ext", "name 2.ext", "name 1", ... A target that a failed
		// transfer of this source left behind keeps its name, so its resume record still matches.
		int count = 1;
		String ext = StringUtils.getExtFromFilename(fileName);
		// A name is kept when it is free or when a record exists for this source and that target.
		// Without a DAO, any existing file forces a new name.
		while (destFile.exists() && (fileOperationInfoDao == null
				|| fileOperationInfoDao.getInfo(sourcePath, destFile.getPath()) == null)) {
			// "report.pdf" becomes "report 1.pdf", then "report 2.pdf". A name with an empty
			// extension, such as "notes", becomes "notes 1".
			String targetFileName = ext.isEmpty() ? fileName + " " + count++
					: StringUtils.getNameFromFilename(fileName) + " " + count++ + "." + ext;
			destFile = SmbBuilder.getSmbFile(StringUtils.makePath(destPath,
					targetFileName));
		}

		// An existing file kept for resume is not recreated, so its bytes already written stay in
		// place for the seek in write.
		if (!destFile.exists()) destFile.createNewFile();

		return destFile;
	}
}
