/*
 * Adds a way to close the network transport under an SMB file's session, which ends the connection
 * the file used.
 */
package jcifs.smb;

import java.io.IOException;
import java.net.MalformedURLException;

public class CustomSmbFile extends SmbFile {

	public CustomSmbFile(String url) throws MalformedURLException {
		super(url);
	}

	public CustomSmbFile(String url, NtlmPasswordAuthentication auth)
			throws MalformedURLException {
		super(url, auth);
	}

	public void disConnect() {
		// Without a tree there is no session or transport to reach.
		if (tree == null) {
			return;
		}
		SmbTransport tp = tree.session.transport;
		try {
			tp.disconnect(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
