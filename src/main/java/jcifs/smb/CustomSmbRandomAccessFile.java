/*
 * Random-access SMB file that keeps its CustomSmbFile, so the caller can close that file's
 * transport when finished.
 */
package jcifs.smb;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

public class CustomSmbRandomAccessFile extends SmbRandomAccessFile {

	private CustomSmbFile file;

	public CustomSmbRandomAccessFile(CustomSmbFile file, String mode)
			throws SmbException, MalformedURLException, UnknownHostException {
		super(file, mode);
		this.file = file;
	}

	public CustomSmbRandomAccessFile(String url, String mode, int shareAccess)
			throws SmbException, MalformedURLException, UnknownHostException {
		// No file is stored on this path, so disConnect does nothing for instances built here.
		super(url, mode, shareAccess);
	}

	public void disConnect() {
		if (file != null) {
			file.disConnect();
		}
	}

}
