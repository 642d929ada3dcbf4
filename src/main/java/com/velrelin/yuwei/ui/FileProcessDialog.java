/*
 * Shows a progress bar, a percentage, the file name and a speed and size line for a file operation
 * that runs elsewhere. Callers report state through onUpdate, onFinish and showError. These store
 * the counters in fields and send a message to the handler, which redraws or dismisses the dialog
 * on its own thread. The view fields are bound in onStart, so text can only reach the screen after
 * the dialog has started. Speed is measured between successive redraws from startTime and
 * progressSize, which initData resets.
 */
package com.velrelin.yuwei.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.log.MyLog;
import com.velrelin.yuwei.util.StringUtils;

/** 文件进度对话框 */
public class FileProcessDialog extends AlertDialog
{
	private final static String TAG = FileProcessDialog.class.getSimpleName();
	private static final int PROCESS_START = 0;
	private static final int PROCESSING = 1;
	private static final int PROCESS_FINISH = 2;
	private static final int PROCESS_ERROR = 3;
	private boolean isUpdate;
	private Context context;
	private View view;

	private long fileSize = 0;
	private long currentSize = 0;

	private long currentTime;
	private long startTime;

	/**
	 * progressSize is the byte count at the previous speed sample, so each sample covers only the
	 * bytes added since then.
	 */
	private long speed;
	private long progressSize = 0;

	private float usedTime = 0;
	private String fileName;
	private ProgressBar progressBar;
	private TextView percentageView;
	private TextView fileNameView;
	private TextView fileSizeView;
	private boolean cancelStatus = false;

	@SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
	{
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
		}
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case PROCESS_START:
					break;
				case PROCESSING:
					updateProgress();
					break;
				// Clearing both counters makes updateProgress skip drawing until onUpdate supplies
				// new values.
				case PROCESS_FINISH:
					fileSize = 0;
					currentSize = 0;
					dismiss();
					break;
				case PROCESS_ERROR:
					Toast toast = Toast.makeText(context, R.string.operation_file_fail, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					fileSize = 0;
					currentSize = 0;
					dismiss();
					break;
				default:
					break;
			}
		}
	};

	private Runnable cancelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.i(TAG, ">>>>>>>>>>> sendEmptyMessage");
		}
	};

	public FileProcessDialog(Context context)
	{
		super(context);
		this.context = context;
		isUpdate = true;
	}
	
	private void updateProgress()
	{
		// Nothing is drawn until onUpdate has set at least one counter. The bar is always updated,
		// but the text only when a positive speed was measured, so a redraw with no new bytes
		// leaves the previous text on screen.
		if (!(currentSize == 0 && fileSize == 0))
		{
			progressBar.setProgress(getProgressValue());
			long speed = getSpeed();
			if (speed > 0)
			{
				StringBuffer buffer = new StringBuffer();
				MyLog.d(TAG, "speed = " + speed + " / " + StringUtils.formetFileSize(speed) + "  currentSize = " 
				+ currentSize + "/" + fileSize + "\t\tprogress = " + getProgressValue());
				buffer.append(StringUtils.formetFileSize(speed));
				buffer.append("/s  ");
				buffer.append(StringUtils.formetFileSize(currentSize));
				buffer.append("/");
				buffer.append(StringUtils.formetFileSize(fileSize));
				updateText(StringUtils.formetPercent(currentSize, fileSize), fileName, buffer.toString());
			}
		}
	}
	
	/**
	 * Posted to the handler so the text is set on its thread; it shows zero speed and zero bytes
	 * against the given size and leaves the percentage empty.
	 */
	public void init(final String fileName, final long fileSize)
	{	
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				StringBuffer buffer = new StringBuffer();
				buffer.append(StringUtils.formetFileSize(0));
				buffer.append("/s  ");
				buffer.append(StringUtils.formetFileSize(0));
				buffer.append("/");
				buffer.append(StringUtils.formetFileSize(fileSize));
				updateText("", fileName, buffer.toString());
			}
		});
	}
	
	/**
	 * Returns 0 when no bytes were added since the last sample. Otherwise, for example, 3,000,000
	 * done, 1,000,000 at the last sample and 2,000 ms elapsed give 2.0 s and 1,000,000 bytes/s.
	 * Zero elapsed milliseconds counts as one second to avoid dividing by zero, and the sample
	 * point then moves forward.
	 */
	private long getSpeed()
	{
		long value = 0;
		if (currentSize > progressSize)
		{
			currentTime = System.currentTimeMillis();
			usedTime = (currentTime - startTime) / 1000.0F;
			usedTime = (usedTime > 0 ? usedTime : 1);
			speed = (long)((currentSize - progressSize) / usedTime);
			progressSize = currentSize;
			startTime = currentTime;
			value = (speed > 0 ? speed : 0);
		}
		return value;
	}
	
	private int getProgressValue()
	{
		// Integer percent: 750 of 1,000 gives 75, and a zero fileSize gives 0 instead of dividing
		// by zero.
		return (int) (fileSize != 0 ? (currentSize * 100 / fileSize) : 0);
	}
	
	private void updateText(String percentage, String fileName, String fileSize)
	{
		// Any exception while setting the text, including views not yet bound by init(), is
		// printed and swallowed.
		try
		{
			percentageView.setText(percentage);
			fileNameView.setText(fileName);
			fileSizeView.setText(fileSize);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// 停止页面更新
	/* （非 Javadoc）
	 * @see android.app.AlertDialog#cancel() */
	@Override
	public void cancel()
	{
		super.cancel();
		isUpdate = false;
	}
	
	/* （非 Javadoc）
	 * @see android.app.Dialog#dismiss() */
	@Override
	public void dismiss()
	{
		super.dismiss();
		isUpdate = false;
	}
	
	/* （非 Javadoc）
	 * @see android.app.Dialog#hide() */
	@Override
	public void hide()
	{
		super.hide();
		isUpdate = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view and the button are set before super.onCreate, where AlertDialog builds its
		// layout from them.
		view = getLayoutInflater().inflate(R.layout.file_process_dialog, null);
		setView(view);
		setCancelable(false);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Records the user's cancel so the caller can read it through onCancel().
						cancelStatus = true;
						dismiss();
					}
				});
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		init();
	}
	
	public boolean onCancel()
	{
		return cancelStatus;
	}
	
	public void showError()
	{
		handler.sendEmptyMessage(PROCESS_ERROR);
	}
	
	public void initData()
	{
		fileSize = 0;
		currentSize = 0;
		progressSize = 0;
		startTime = System.currentTimeMillis();
	}
	
	public void onProcessStart()
	{
		initData();
		if (currentSize >= 524288L && 
				currentSize < fileSize)
		{
			currentSize = fileSize;
			handler.sendEmptyMessage(PROCESSING);
		}
	}
	
	public void onUpdate(String fileName, long currentSize, long fileSize)
	{
		this.currentSize = currentSize;
		this.fileSize = fileSize;
		this.fileName = fileName;
		handler.sendEmptyMessage(PROCESSING);
	}
	
	public void onFinish()
	{
		// The finish message is delayed 1,000 ms, so the last progress stays visible for a second
		// before dismissal.
		handler.sendEmptyMessageDelayed(PROCESS_FINISH, 1000);
	}
	
	private void init()
	{
		progressBar = (ProgressBar) view.findViewById(R.id.progess_bar);
		percentageView = (TextView) view.findViewById(R.id.percentage_view);
		fileNameView = (TextView) view.findViewById(R.id.file_name_view);
		fileSizeView = (TextView) view.findViewById(R.id.file_size_view);
	}
}
