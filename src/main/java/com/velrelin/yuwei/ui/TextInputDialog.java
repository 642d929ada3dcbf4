/*
 * A dialog with one text field, prefilled with inputText and hinted with message, that hands the
 * entered text to an OnFinishListener.
 */
package com.velrelin.yuwei.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.listener.OnFinishListener;
import com.velrelin.yuwei.util.AndroidUtils;

import java.util.Timer;
import java.util.TimerTask;

/** 自定义的文本输入对话框 */
public class TextInputDialog extends AlertDialog
{
	private String message;
	private String inputText;
	private Context context;
	private View view;
	private EditText editText;
	private String title;
	private OnFinishListener finishListener;

	public TextInputDialog(Context context, String title, String message, String inputText, OnFinishListener listener)
	{
		super(context);
		this.context = context;
		this.finishListener = listener;
		this.title = title;
		this.message = message;
		this.inputText = inputText;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view and buttons are set before super.onCreate, where AlertDialog builds its layout
		// from them.
		view = getLayoutInflater().inflate(R.layout.textinput_dialog, null);
		setTitle(title);
		editText = (EditText) view.findViewById(R.id.text);
		editText.setHint(message);
		editText.setText(inputText);
		setView(view);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					inputText = editText.getText().toString();
					// The listener's boolean result decides whether dismiss() is called here.
					if (finishListener.onFinish(inputText))
						dismiss();
				}
			}
		});
		// With a null listener the button only closes the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		
		// Runs once, 300 ms later, on the Timer's background thread to bring up the soft keyboard
		// for editText.
		Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				AndroidUtils.showSoftInput(context, editText);
			}
		}, 300);
		super.onCreate(savedInstanceState);
	}
}
