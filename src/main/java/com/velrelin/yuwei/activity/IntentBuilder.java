/*
 * Builds and sends the intents the app uses to open files, web pages and system settings. viewFile
 * sends a path to viewSmbFile or viewSDFile. Both use the MIME type to choose an action: they
 * collect sibling images or audio through the DataProgressListener to open a gallery or a player,
 * or else launch a system ACTION_VIEW or ask the user to pick a type. SMB media is served through
 * NanoStreamer: the bare file name is registered in its static playPathMap, and an http URL ending
 * in that name goes to the player. The private executeIntent and viewHttpStream check that some
 * app can handle an intent before starting it, and show a toast when none can.
 */
package com.velrelin.yuwei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.controller.ApkReader;
import com.velrelin.yuwei.controller.OfficeReader;
import com.velrelin.yuwei.controller.PdfReader;
import com.velrelin.yuwei.controller.StreamReader;
import com.velrelin.yuwei.controller.SubtitleReader;
import com.velrelin.yuwei.controller.VcfReader;
import com.velrelin.yuwei.httpd.NanoStreamer;
import com.velrelin.yuwei.listener.DataProgressListener;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.model.FileInfo;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.CheckTypeUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentBuilder {
    private static final String TAG = IntentBuilder.class.getSimpleName();


    public static void startActivity(Context context, Object clazz) {
        Intent intent = new Intent();
        // The argument must be a Class object; any other value makes this cast throw
        // ClassCastException.
        intent.setClass(context, (Class<?>) clazz);
        context.startActivity(intent);
    }

    /**
     * 跳转到wifi设置界面
     *
     * @param context
     */
    public static void startWifiAction(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * 跳转到无线网络设置界面
     *
     * @param context
     */
    public static void startWirelessAction(Context context) {
        context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }


    /**
     * 启动浏览器
     *
     * @param context
     * @param url
     */
    public static void startBrowser(Context context, String url) {
        // A bad URL, or no app able to handle it, is caught and printed instead of crashing the
        // caller.
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void executeIntent(Context context, String filePath,
                                     String type) {
        executeIntent(context, Uri.fromFile(new File(filePath)), type);
    }

    public static void executeIntent(Context context, Uri data, String type) {
        Intent intent = new Intent();
        // NEW_TASK is added so a context that is not an Activity can still start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // With no type, only the data URI is set and the system resolves the type itself.
        if (type == null) {
            intent.setData(data);
        } else {
            intent.setDataAndType(data, type);
        }
        executeIntent(context, intent);
    }

    private static void executeIntent(Context context, Intent intent) {
        try {
            // The intent is started only if some activity can resolve it. Otherwise the user sees
            // a toast, and any exception is only printed.
            if (AndroidUtils.isIntentAvailable(context, intent))
                context.startActivity(intent);
            else {
                AndroidUtils.showToast(context,
                        R.string.intent_error_message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用系统跳转
     *
     * @param context
     * @param filePath        文件路径
     * @param isSmb           是否是smb共享文件
     * @param dataProgressListener
     */
    public static void viewFile(Context context, String filePath, boolean isSmb, DataProgressListener dataProgressListener) {
        if (isSmb) viewSmbFile(context, filePath, dataProgressListener);
        else viewSDFile(context, filePath, dataProgressListener);
    }

    /**
     * 调用系统app跳转
     *
     * @param context
     * @param filePath               文件路径
     * @param dataProgressListener
     */
    public static void viewSmbFile(final Context context, final String filePath, final DataProgressListener dataProgressListener) {
        // The dedicated readers are tried first, in this order: APK, VCF, PDF, Office. The first
        // match handles the file and ends the method.
        if (CheckTypeUtils.isAPK(filePath)) {
            new ApkReader(context).read(filePath);
            return;
        }
        if (CheckTypeUtils.isVCF(filePath)) {
            new VcfReader(context).read(filePath);
            return;
        }
        if (CheckTypeUtils.isPDF(filePath)) {
            new PdfReader(context).read(filePath);
            return;
        }
        if (CheckTypeUtils.isOffice(filePath)) {
            new OfficeReader(context).read(filePath);
            return;
        }
        String type = MimeUtils.getMimeType(filePath);
        MyLog.d(TAG, "type = " + type + "\tfilePath = " + filePath);
        if (type.startsWith("image")) {
            // A non-empty sibling list opens the SMB image grid at the clicked file. An empty list
            // falls through to the streaming path below.
            ArrayList<String> imagePaths = dataProgressListener.getImages(filePath);
            MyLog.d(TAG, "imagePaths = " + imagePaths);
            if (!imagePaths.isEmpty()) {
                int startPosition = getStartPosition(imagePaths, filePath);
                viewImage(context, imagePaths, type, true, startPosition);
                return;
            }
        } else if (type.startsWith("audio") || CheckTypeUtils.isAudio(filePath)) {
            ArrayList<String> audioPaths = dataProgressListener.getAudios(filePath);
            MyLog.d(TAG, "audioPaths = " + audioPaths);
            if (!audioPaths.isEmpty()) {
                viewAudio(context, audioPaths, type);
                return;
            }
        } else if (type.startsWith("text") || CheckTypeUtils.isText(filePath)) {
            new StreamReader(context).read(filePath);
            return;
        }

        String subtitleFile = null;
        // Only video looks for a matching subtitle file.
        if (type.startsWith("video")) {
            subtitleFile = getSubtitleFile(context, dataProgressListener, filePath);
        }

        String smbPath = filePath;

        //adjust for NanoStreamer: file name without extension
        int nameStart = filePath.lastIndexOf("/") + 1;
        int dotIndex = filePath.lastIndexOf(".");
        String fileName = filePath.substring(nameStart, dotIndex >= nameStart ? dotIndex : filePath.length());
        // The map is cleared first, so afterwards it holds only this one entry, keyed by the same
        // name that ends the URL built below.
        NanoStreamer.playPathMap.clear();
        NanoStreamer.playPathMap.put(fileName, filePath);
        MyLog.d(TAG, "filePath =>> " + filePath + "\tsmbPath = " + smbPath);

        StringBuffer url = new StringBuffer();
        url.append("http://");
        url.append(NanoStreamer.INSTANCE().getIp());
        url.append(":");
        url.append(NanoStreamer.INSTANCE().getPort());
        url.append(File.separator);
        url.append(StringUtils.encodeUTF8(fileName));
        MyLog.d(TAG, "url => " + url);


        // Audio and video are streamed straight to a player. Any other type lets the user choose
        // how to open the file.
        if (type != null && (type.startsWith("audio") || type.startsWith("video"))) {
            viewHttpStream(context, url.toString(), type, subtitleFile);
        } else {
            final String fileUrl = url.toString();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.dialog_select_type);
            CharSequence[] menuItemArray = {context.getString(R.string.dialog_type_text),
                    context.getString(R.string.dialog_type_audio), context.getString(R.string.dialog_type_video),
                    context.getString(R.string.dialog_type_image)};
            dialogBuilder.setItems(menuItemArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectType = "*/*";
                    switch (which) {
                        case 0:
                            selectType = "text/plain";
                            break;

                        case 1:
                            selectType = "audio/*";
                            break;

                        case 2:
                            selectType = "video/*";
                            break;

                        case 3:
                            selectType = "image/*";
                            break;

                        default:
                            break;
                    }
                    // Only the audio and video choices stream over HTTP; the text and image
                    // choices both open the SMB path with StreamReader.
                    if (selectType.equals("audio/*") || selectType.equals("video/*")) {
                        viewHttpStream(context, fileUrl, selectType, null);
                    } else {
                        new StreamReader(context).read(filePath);
                    }
                }
            });
            dialogBuilder.show();
        }

    }

    /**
     * 调用系统app跳转
     *
     * @param context
     * @param filePath               文件路径
     * @param dataProgressListener
     */
    public static void viewSDFile(final Context context, final String filePath, final DataProgressListener dataProgressListener) {
        String type = MimeUtils.getMimeType(filePath);
        if (type.startsWith("image")) {
            ArrayList<String> imagePaths = dataProgressListener.getImages(filePath);
            // A gallery needs more than one image; a single image falls through to a plain
            // ACTION_VIEW intent. The SMB path only requires a non-empty list.
            if (imagePaths.size() > 1) {
                int startPosition = getStartPosition(imagePaths, Uri.fromFile(new File(filePath)).toString());
                viewImage(context, imagePaths, type, false, startPosition);
                return;
            }
        } else if (type.startsWith("audio")) {
            ArrayList<String> audioPaths = dataProgressListener.getAudios(filePath);
            if (!audioPaths.isEmpty()) {
                viewAudio(context, audioPaths, type);
                return;
            }
        }
        if (!TextUtils.isEmpty(type) && !TextUtils.equals(type, "*/*")) {
            MyLog.d(TAG, "type = " + type + "\tfilePath = " + filePath);
            executeIntent(context, filePath, type);
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.dialog_select_type);
            CharSequence[] menuItemArray = {context.getString(R.string.dialog_type_text),
                    context.getString(R.string.dialog_type_audio), context.getString(R.string.dialog_type_video),
                    context.getString(R.string.dialog_type_image)};
            dialogBuilder.setItems(menuItemArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String selectType = "*/*";
                    switch (which) {
                        case 0:
                            selectType = "text/plain";
                            break;

                        case 1:
                            selectType = "audio/*";
                            break;

                        case 2:
                            selectType = "video/*";
                            break;

                        case 3:
                            selectType = "image/*";
                            break;

                        default:
                            break;
                    }
                    executeIntent(context, filePath,
                            selectType);
                }
            });
            dialogBuilder.show();
        }
    }

    private static int getStartPosition(List<String> imagePaths, String currentFilePath) {
        int startPosition = 0;
        for (int i = 0; i < imagePaths.size(); i++) {
            String path = imagePaths.get(i);
            if (path.endsWith(currentFilePath)) {
                startPosition = i;
                break;
            }
        }
        return startPosition;
    }

    /**
     * Works like executeIntent, but can also attach a subtitle extra. A null subtitleFile adds no
     * extra.
     */
    private static void viewHttpStream(Context context, String url, String type, String subtitleFile) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), type);
            if (subtitleFile != null)
                intent.putExtra(GlobalConsts.Extra.SUBTITLE_FILE, subtitleFile);

            if (AndroidUtils.isIntentAvailable(context, intent))
                context.startActivity(intent);
            else {
                AndroidUtils.showToast(context,
                        R.string.intent_error_message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static void viewImage(Context context, ArrayList<String> images, String type, boolean isSmb, int startPosition) {
        Intent intent;
        // SMB images open in the grid activity and local images in the pager; both read the same
        // extras.
        if (isSmb)
            intent = new Intent(context, ImageGridActivity.class);
        else
            intent = new Intent(context, ImagePagerActivity.class);
        MyLog.d(TAG, "viewImage startPosition = " + startPosition);
        intent.putExtra("isSmb", isSmb);
        intent.putExtra("startPosition", startPosition);
        // The data URI is the first image. ImagePagerActivity uses it only when the IMAGES list
        // extra is missing or empty.
        intent.setDataAndType(Uri.parse(images.get(0)), type);
        intent.putStringArrayListExtra(GlobalConsts.Extra.IMAGES, images);
        executeIntent(context, intent);
    }

    private static void viewAudio(Context context, ArrayList<String> audios, String type) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        StringBuilder builder = new StringBuilder();
        // Only the first entry decides the data URI passed to the player.
        String filePath = audios.get(0);
        MyLog.d(TAG, "filePath = " + filePath);
        if (filePath != null && filePath.startsWith("smb")) {
            NanoStreamer.playPathMap.clear();
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
            NanoStreamer.playPathMap.put(fileName, filePath);
            MyLog.d(TAG, "fileName = " + fileName);
            filePath = StringUtils.encodeUTF8(fileName);
            builder = new StringBuilder("http://").append(NanoStreamer.INSTANCE().getIp()).append(":")
                    .append(NanoStreamer.INSTANCE().getPort()).append(File.separator).append(filePath);

        } else {
            // Any path that does not start with "smb" is used as the URI string unchanged.
            builder.append(filePath);

        }
        MyLog.d(TAG, "builder ==> " + builder.toString() + "\ttype => " + type);
        intent.setDataAndType(Uri.parse(builder.toString()), type);
        executeIntent(context, intent);
    }

    /**
     * 发送文件的Intent
     */
    public static Intent buildSendFile(ArrayList<FileInfo> files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimetype = "*/*";

        for (FileInfo file : files) {
            // Directories are skipped; only regular file entries become stream URIs.
            if (!file.isDir) {
                File fileIn = new File(file.filePath);
                // This is overwritten on every file, but it is only used when exactly one file
                // remains, so it is then that file's type.
                mimetype = MimeUtils.getMimeType(file.fileName);
                Uri u = Uri.fromFile(fileIn);
                uris.add(u);
            }
        }

        // Returns null when the selection holds no files, only directories or nothing at all.
        if (uris.size() == 0)
            return null;

        boolean multiple = uris.size() > 1;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND);

        if (multiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        } else {
            intent.setType(mimetype);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        return intent;
    }

    @SuppressLint("DefaultLocale")
    private static String getSubtitleFile(Context context, DataProgressListener dataProgressListener, String filePath) {
        String subtitleFile = null;
        int dotPos = filePath.lastIndexOf('.');
        if (dotPos != -1) {
            try {
                String prefix = filePath.substring(0, dotPos);
                FileInfo fileInfo = dataProgressListener.getSubtitleFile(prefix);
                if (fileInfo != null) {
                    SubtitleReader subtitleReader = new SubtitleReader(context);
                    subtitleFile = subtitleReader.loadSubtitle(fileInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subtitleFile;
    }

    public static void startWebViewActivity(Context context, String webTitle, String webUrl, String webContent, boolean webJavaScriptEnabled) {
        // Passes the title, URL, inline content and JavaScript flag to WebViewActivity as extras.
        Intent mIntent =new Intent(context, WebViewActivity.class);
        mIntent.putExtra(GlobalConsts.Extra.WEB_TITLE, webTitle);
        mIntent.putExtra(GlobalConsts.Extra.WEB_URL, webUrl);
        mIntent.putExtra(GlobalConsts.Extra.WEB_CONTENT, webContent);
        mIntent.putExtra(GlobalConsts.Extra.WEB_JS_ENABLED, webJavaScriptEnabled);
        context.startActivity(mIntent);
    }
}
