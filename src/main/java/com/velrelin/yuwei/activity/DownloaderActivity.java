/*
 * Handles a URL passed in as intent data. It runs as an invisible window and asks, in a dialog,
 * where the file should go. The user can edit the suggested file name, which is taken from the
 * URL's last path segment. A local download is queued with the system `DownloadManager`. A server
 * download is sent with `HttpConnection.postDownload` and then opens `DownloadListActivity`. Each
 * path ends by finishing the activity after a 1000 ms delay.
 */
package com.velrelin.yuwei.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class DownloaderActivity extends BaseActivity {
	
	static final String TAG = "DownloaderActivity";
    
	private String downloadUrl;
	private String downloadFileName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Window window = getWindow();
		final WindowManager.LayoutParams wl = window.getAttributes();
		// Assigning replaces the window's existing flags with keep-screen-on alone.
		wl.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		wl.alpha = 0.0f; // this make transparency
		window.setAttributes(wl);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The intent must carry a data URI; without one `uri` is null and this line throws.
		downloadUrl = uri.toString();
		downloadFileName = getFileNameFromUrl(downloadUrl);
		
		showChoiceDialog();
	}
	
	private void showChoiceDialog() {
		View view = getLayoutInflater().inflate(R.layout.textinput_dialog, null);
		final EditText editText = (EditText)view.findViewById(R.id.text);
		editText.setText(downloadFileName);
		// The dialog cannot be cancelled, so the user must press a button. The neutral button
		// downloads locally and the positive one sends to the server. Both read the possibly
		// edited name from `editText` first.
		Dialog dialog = new AlertDialog.Builder(DownloaderActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("下载文件")
				.setView(view)
				.setCancelable(false)
				.setNeutralButton("下载本地", 
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
							downloadFileName = editText.getText().toString();
							downloadToMyDevice();
						}
		})
		.setNegativeButton("取消下载", 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onActivityFinish();
				}
		})
		.setPositiveButton("下载到苹果盘",
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					 dialog.dismiss();
					downloadFileName = editText.getText().toString();
					downloadToWirelessDevice();
				}
		}).create();

		dialog.show();
	}
	
	
	/**
	 * Item 0 downloads locally and item 1 sends to the server. Both use `downloadFileName` as it
	 * stands, with no chance to edit it.
	 */
	void showSelectDialog() {
		final CharSequence[] items = { getString(R.string.download_to_device), getString(R.string.download_to_pan) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.dismiss();
		    	if(item==0) {
		    		downloadToMyDevice();
		    	} else if(item==1) {
		    		downloadToWirelessDevice();
		    	}
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	private void downloadToWirelessDevice() {
		// The progress dialog stays up until `onFinish`, which runs after either success or
		// failure.
		showProgressDialog("正在添加下载文件....");
		try {
			HttpConnection.postDownload(DownloaderActivity.this, downloadUrl, downloadFileName, new AsyncHttpResponseHandler() {
				// Becomes true only when the response JSON has status 1. An HTTP failure or a
				// parse error leaves it false, so the failure toast shows.
				boolean status = false;
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "postDownload onSuccess" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						if(jsonObject.getInt("status") == 1) {
							status = true;
						} else {	
							status = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "postDownload onFailure, statusCode:" + statusCode+" "+ error.getMessage());
				}
				
				@Override
				public void onFinish() {
					MyLog.d(TAG, "postDownload onFinish, status:" +status);
					AndroidUtils.showCenterToast(DownloaderActivity.this, status ? "添加下载任务成功!" : "添加下载任务失败!");
					hideProgressDialog();
					// Opens the download list whether or not adding the task succeeded.
					toDownloadListActivity();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void downloadToMyDevice() {
		if(isDownloadManagerAvailable(DownloaderActivity.this)) {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			request.setTitle(getString(R.string.download_file));
			request.setDescription(downloadFileName);
			// These two request calls are guarded to SDK 11 and above. On older versions the
			// request keeps its default scanning and notification behaviour.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			}
			// Saves into the public Downloads directory under the name from the dialog.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName);
			DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		} else {
			AndroidUtils.showToast(getApplicationContext(), R.string.download_file_unable);
		}
		// Runs on both branches, so the activity closes even when no download was queued.
		onActivityFinish();
	}
	
	
	private void toDownloadListActivity() {
		// After 1000 ms, opens the list and finishes this activity, so the transparent screen does
		// not stay in the back stack.
		new Handler().postDelayed(new Runnable() {
		    @Override public void run() {
		    	IntentBuilder.startActivity(DownloaderActivity.this, DownloadListActivity.class);
		    	finish();
		    }
		}, 1000);
	}
	
	private void onActivityFinish() {
		new Handler().postDelayed(new Runnable() {
		    @Override public void run() {
		    	finish();
		    }
		}, 1000);
	}
	
	/**
	 * Returns the text after the last '/'. For example, "a/b/c.zip" gives "c.zip", a URL ending in
	 * '/' gives "", and a string with no '/' is returned whole.
	 */
	private static String getFileNameFromUrl(String downloadUrl) {
	    int pos = downloadUrl.lastIndexOf('/');
	    if(pos != -1) {
	    	return downloadUrl.substring(pos+1);
	    } else {
	    	return downloadUrl;
	    }
	}
	
    /**
     * Returns false below Gingerbread, and otherwise when no activity resolves for the downloads
     * UI component. Any exception during the lookup also counts as unavailable.
     */
    private static boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return false;
            }
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
