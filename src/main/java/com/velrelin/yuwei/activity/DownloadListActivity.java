/*
 * Shows the single download task reported by the server and lets the user pause, resume or delete
 * it. While the activity is in the foreground it polls the server through
 * `HttpConnection.getDownloadList`. `onResume` starts a chain of requests. Each response's
 * `onFinish` redraws the list and schedules the next request 3000 ms later, but only while
 * `mPolling` is true. Row clicks and long presses send operation codes through
 * `operationDownLoad`. The next poll then shows the new state.
 */
package com.velrelin.yuwei.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralnorex.library.adapter.CustomAdapter;
import com.ralnorex.library.adapter.ViewHolder;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.http.HttpConnection;
import com.velrelin.yuwei.icon.FileIconHelper;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.util.MimeUtils;
import com.velrelin.yuwei.util.StringUtils;
import com.velrelin.yuwei.value.DownloadInfo;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * `mDownloadList` backs `mAdapter` and holds at most one entry, because each refresh clears it and
 * adds back only the latest parsed task.
 */
public class DownloadListActivity extends BaseActivity {
	final static String TAG = "DownloadListActivity";
	
	private ListView mListView;
	private CustomAdapter<DownloadInfo> mAdapter;
	private ArrayList<DownloadInfo> mDownloadList = new ArrayList<DownloadInfo>();
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		progressView = findViewById(R.id.progress_view);
		mListView = (ListView)findViewById(R.id.download_list);
		// Rows are bound from `DownloadInfo.state`. A state of 0 shows the text label. A state of
		// 1 shows the pause icon. Any other state shows the play icon.
		mAdapter = new CustomAdapter<DownloadInfo>(this, R.layout.download_list_item, mDownloadList) {
			@Override
			public void convert(ViewHolder helper, int position, final DownloadInfo info) {
				helper.setImageResource(R.id.download_icon, FileIconHelper.getDownloadIcon(MimeUtils.getMimeType(info.fileName)));
				helper.setText(R.id.download_filename, info.fileName);
				// Formats the progress as downloaded size over total size, both passed through
				// `formetFileSizeForK`.
				helper.setText(R.id.download_statistic, 
						StringUtils.formetFileSizeForK(info.downloadSize)+"/"+
				        StringUtils.formetFileSizeForK(info.fileSize));
				// Speed is shown only while downloading with a non-empty value; for example "120K"
				// becomes "120K/s". The parser defaults the speed to "", so it is never null here.
				helper.setText(R.id.download_speed, 
						info.state==1 && !info.downloadSpeed.equals("") ? info.downloadSpeed+"/s" : "");
				
				ImageView stateImage = (ImageView) helper.getView(R.id.download_state_image);
				TextView stateText = (TextView) helper.getView(R.id.download_state_text);
				
				if(info.state == 0) {
					stateImage.setVisibility(View.GONE);
					stateText.setVisibility(View.VISIBLE);
					stateText.setText("下载完毕");
				} else {
					stateText.setVisibility(View.GONE);
					stateImage.setVisibility(View.VISIBLE);
					stateImage.setImageResource(info.state==1 ? R.drawable.ic_pause : R.drawable.ic_play);
					// A listener is set on every bind, so a click acts on the `info` bound to this
					// row now. Only states -4 and 1 react; other non-zero states such as -3 show
					// the play icon but ignore clicks.
					stateImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(info.state == -4) {
								startDownload(info.fileName);
							} else if(info.state == 1){
								stopDownload(info.fileName);
							}
						}
					});
				}
				
			}
		};
		mListView.setAdapter(mAdapter);
		// A long press on the row removes the download from the box.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteDownload(mAdapter.getItem(position).fileName);
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag stops an in-flight request's `onFinish` from rescheduling. Removing
		// callbacks drops an already queued poll.
		mPolling = false;
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPolling = true;
		// Removing first keeps a pending delayed poll from running alongside the new one, so only
		// one polling chain exists.
		handler.removeCallbacks(updateRunnable);
		handler.post(updateRunnable);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(updateRunnable);
	}
	
	public void onBack(View v) {
		finish();
	}
	
	private void updateListView(final DownloadInfo info) {
		// The list and adapter are views' data, so they are changed on the UI thread. A null
		// `info` empties the list and still hides the progress view.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mDownloadList.clear();
				if(info != null) {
				    mDownloadList.add(info);
				}
				progressView.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			}	
		});
	}
	
	/**
	 * Delay in milliseconds between the end of one poll and the start of the next.
	 */
	private static final int UPDAT_TIME = 3000;
	private boolean mPolling = false;
	private Runnable updateRunnable = new Runnable() {
		public void run() {
			getDownloadList();
		}
	};
	
	private void getDownloadList() {
		MyLog.d(TAG, "getDownloadList >>>>>>>>>>>>>>>>>");
		try {
			HttpConnection.getDownloadList(DownloadListActivity.this, new AsyncHttpResponseHandler() {
				// Each poll creates a new handler, so `info` starts as null. It stays null on
				// failure, on a parse error or on an unaccepted status, and the list is then
				// cleared.
				DownloadInfo info = null;
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "getDownloadList onSuccess response" + result);
					try {
						JSONObject jsonObject = new JSONObject(result);
						int status = jsonObject.getInt("status");
						// Only statuses 1, -4 and -3 produce a task. Missing sizes default to 0.
						// For example, totalSize 1000 with partSize 1000 gives state 0 even when
						// status is 1. Both sizes missing also gives 0.
						if(status == 1 ||
							status == -4 ||
							status == -3) {
							info = new DownloadInfo();
							info.fileName = jsonObject.optString("fileName", "UNKNOW");
							info.fileSize = jsonObject.optLong("totalSize");
							info.downloadSize = jsonObject.optLong("partSize");
							info.downloadSpeed = jsonObject.optString("speed", "");
							//下载状态和下载完毕状态不一致时，以下载大小为标准依据
							info.state = (info.fileSize == info.downloadSize ? 0 : status);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					MyLog.d(TAG, "getDownloadList onFailure, statusCode:" + statusCode+" "+ error.getMessage());
				}
				
				@Override
				public void onFinish() {
					MyLog.d(TAG, "getDownloadList onFinish");
					updateListView(info);
					// Rescheduling here, after success or failure alike, keeps polling going
					// through network errors as long as the activity is resumed.
					if(mPolling) {
						handler.removeCallbacks(updateRunnable);
						handler.postDelayed(updateRunnable, UPDAT_TIME);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			MyLog.e(TAG, "getDownloadList exception " + e.getMessage());
		}
	}
	
	private void stopDownload(String fileName) {
		operationDownLoad(fileName, 1);
	}
	
	void deleteDownload(String fileName) {
		operationDownLoad(fileName, 2);
	}
	
	private void startDownload(String fileName) {
		operationDownLoad(fileName, 3);
	}
	
	/**
	 * `request` is the operation code sent to the server: 1 for stop, 2 for delete and 3 for
	 * start. Success means the response JSON has status 1. The list is not refreshed here, so the
	 * result shows on the next poll.
	 */
	private void operationDownLoad(String fileName, final int request) {
		try {
			HttpConnection.postDownloadOperation(DownloadListActivity.this, fileName, request, new AsyncHttpResponseHandler() {
				boolean status = false;
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String result = new String(responseBody);
					MyLog.d(TAG, "postDownloadOperation onSuccess" + result);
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
					MyLog.d(TAG, "postDownloadOperation onFailure, statusCode:" + statusCode+" "+ error.getMessage());
				}
				
				@Override
				public void onFinish() {
					// `status` is still false after an HTTP failure or unparseable JSON, so a
					// toast for the matching operation is shown in those cases as well.
					if(status== false) {
						if(request == 1) {
							AndroidUtils.showCenterToast(getApplicationContext(), "暂时下载失败！");
						} else if(request == 2) {
							AndroidUtils.showCenterToast(getApplicationContext(), "删除下载失败！");
						} else if(request == 3) {
							AndroidUtils.showCenterToast(getApplicationContext(), "开始下载失败！");
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
