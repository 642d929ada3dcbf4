/*
 * Keeps one process-wide SMB connection profile in static fields and turns paths into jcifs file
 * objects, smb URLs that carry credentials, local-style paths and HTTP streaming URLs.
 * connection() stores the trimmed settings and rebuilds the shared NTLM authentication that both
 * file factories attach. The share root is HOSTNAME + PORT + "/public", so the root-path helpers
 * only agree with one another while these statics stay unchanged.
 */
package com.velrelin.yuwei.activity;

import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.log.MyLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import jcifs.smb.CustomSmbFile;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbBuilder {

    public static final String SMB_PREFIX = "smb://";
    static final  String TAG = "SmbBuilder";
    private static final String DEFAULT_DIRECTORY = "/public";

    public static String HOSTNAME;

    public static String USERNAME;
    public static String DOMAIN;
    public static String PASSWORD;

    /**
     * Appended straight after HOSTNAME with no separator, so any ":" must be part of this value,
     * e.g. HOSTNAME "nas" and PORT ":445" give the root "nas:445/public".
     */
    public static String PORT;



    /**
     * Built in connection() or lazily on first use, then shared by every file this class creates.
     */
    private static NtlmPasswordAuthentication PASSWORD_AUTHENTICATION;

    public static CustomSmbFile getCustomSmbFile (String path) throws MalformedURLException {
        if (!path.startsWith(SMB_PREFIX)) {
            path = SMB_PREFIX + path;
        }
        CustomSmbFile smbFile = new CustomSmbFile(path, getNtlmPasswordAuthentication());
        return smbFile;
    }
    public static SmbFile getSmbFile (String path) throws MalformedURLException {
        if (!path.startsWith(SMB_PREFIX)) {
            path = SMB_PREFIX + path;
        }
        SmbFile smbFile = new SmbFile(path, getNtlmPasswordAuthentication());
        // isDirectory() queries the server; if it fails, the trace is printed and the file is
        // returned without the slash.
        try {
            // Directories need a trailing slash for jcifs to list them
            if (smbFile.isDirectory())  {
                if (!smbFile.getPath().endsWith("/")) {
                    smbFile = new SmbFile(smbFile.getPath() + "/", getNtlmPasswordAuthentication());
                }
            }
        } catch (SmbException e1) {
            e1.printStackTrace();
        }
        return smbFile;
    }

    /**
     * DOMAIN is not set here, so the authentication uses whatever DOMAIN already holds. Returns
     * true, as nothing here contacts the server.
     */
    public static boolean connection(String hostname, String port, String username, String password) {
        HOSTNAME = hostname != null ? hostname.trim() : hostname;
        PORT = port != null ? port.trim() : port;
        USERNAME = username != null ? username.trim() : username;
        PASSWORD = password != null ? password.trim() : password;

        MyLog.i(TAG, "connection >>> HOSTNAME:" + HOSTNAME + "; PORT:" + PORT
                + "; USERNAME:" + USERNAME + "; PASSWORD:" + (PASSWORD != null ? "****" : null)
                + "; DOMAIN:" + DOMAIN);
        PASSWORD_AUTHENTICATION = new NtlmPasswordAuthentication(DOMAIN, USERNAME, PASSWORD);
        MyLog.i(TAG, "connection >>> PASSWORD_AUTHENTICATION::::" + PASSWORD_AUTHENTICATION);

        return true;
    }
    public static String getRootPath(){

        return HOSTNAME + PORT + DEFAULT_DIRECTORY;
    }

    public static String getPath (String url) {
        String path = url.replace(SMB_PREFIX, SMB_PREFIX +
                encodeUserInfo(SmbBuilder.USERNAME) + ":" + encodeUserInfo(SmbBuilder.PASSWORD) + "@");
        return path;
    }

    private static String encodeUserInfo(String value) {
        if (value == null) {
            return null;
        }
        try {
            // URLEncoder writes spaces as "+", which the user part of a URL does not read as a
            // space, so "a b" becomes "a%20b".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAbsolutePath (String url) {
        String path = url.replace(SMB_PREFIX + SmbBuilder.HOSTNAME + SmbBuilder.PORT
                + DEFAULT_DIRECTORY, "/media");
        return path;
    }

    /**
     * Inverse of insertSmbPrefix: strips the share root so only the part below "/public" remains.
     */
    public static String removeSmbPrefix (String url) {
        String path = url.replace(SMB_PREFIX + HOSTNAME + PORT + DEFAULT_DIRECTORY, "");
        return path;
    }

    public static String insertSmbPrefix (String url) {
        String path = SMB_PREFIX + HOSTNAME + PORT + DEFAULT_DIRECTORY + url;
        return path;
    }


    public static NtlmPasswordAuthentication getNtlmPasswordAuthentication(){
        // Covers callers that build files before connection() has run.
        if(PASSWORD_AUTHENTICATION == null){
            PASSWORD_AUTHENTICATION = new NtlmPasswordAuthentication(DOMAIN, USERNAME, PASSWORD);
        }
        return PASSWORD_AUTHENTICATION;
    }

    public final static String CONTENT_EXPORT_URI = "/smb=";

    public static String getHttpUrlFromSmbPath(String smbPath){
        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(NanoStreamer.INSTANCE().getIp());
        url.append(":");
        url.append(NanoStreamer.INSTANCE().getPort());
        url.append(CONTENT_EXPORT_URI);
        url.append(smbPath);

        return url.toString();

    }
}
