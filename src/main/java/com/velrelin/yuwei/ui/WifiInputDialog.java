/*
 * Lets the user enter or edit an SSID and password for a network and hands the result to an
 * OnConfirmListener. onCreate inflates the layout, prefills the SSID and a stored password for it,
 * and hides the rows the network's type does not use. onStart wires text watchers that re-run
 * initPositiveButton on every edit, so the connect button is enabled only while the input meets
 * the length rules for that type. Warning rows appear when either field contains a character from
 * SPECIAL_PATTERN, but they do not block confirmation.
 */
package com.velrelin.yuwei.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.SharedPreferencesHelper;
import com.velrelin.yuwei.util.AndroidUtils;
import com.velrelin.yuwei.value.WifiInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 自定义的WLAN连接对话框 */
public class WifiInputDialog extends AlertDialog
{
	final static String TAG = "WifiInputDialog";
	private View passWarningView;
	private View ssidWarningView;
	// regex of special characters
	final static Pattern SPECIAL_PATTERN = Pattern.compile("[`~!@#$%^&*()|{}':;'\\[\\]<>/?~！@#￥%……&*（）|{}【】‘；：”“’。，、？]");
	private EditText ssidEditView;
	private EditText passwordEditText;
	private CheckBox passwordCheckBox;
	private Context context;
	private View view;
	private WifiInfo wifiInfo;
	private OnConfirmListener listener;
	private Spinner keyIndexSpinner;
	private TextView passwordTypeView;

	public WifiInputDialog(Context context, WifiInfo wifiInfo, OnConfirmListener listener)
	{
		super(context);
		this.context = context;
		this.wifiInfo = wifiInfo;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		view = getLayoutInflater().inflate(R.layout.wifi_dialog, null);
		setTitle(context.getString(R.string.menu_connect_network));
		setView(view);
		ssidEditView = (EditText) view.findViewById(R.id.ssid_text);
		passwordTypeView = (TextView) view.findViewById(R.id.password_type);
		passwordEditText = (EditText) view.findViewById(R.id.password_text);
		ssidWarningView = view.findViewById(R.id.ssid_warning_view);
		passWarningView = view.findViewById(R.id.pass_warning_view);
		ssidEditView.setText(wifiInfo.SSID);
		// The stored password is looked up by the SSID from wifiInfo, not by what the user types
		// later.
		String password = SharedPreferencesHelper.getPasswordByBridgingSsid(context, wifiInfo.SSID);
		passwordEditText.setText(password);
		passwordCheckBox = (CheckBox) view.findViewById(R.id.password_checkBox);
		keyIndexSpinner = (Spinner) view.findViewById(R.id.key_index_spinner);
		
		if (wifiInfo.type == 0)
		{
			// hide password rows when choose open wifi type
			view.findViewById(R.id.password_type_row).setVisibility(View.GONE);
			view.findViewById(R.id.bridging_password_row).setVisibility(View.GONE);
			view.findViewById(R.id.password_checkBox_row).setVisibility(View.GONE);
		}
		if (wifiInfo.type == 1)
		{
			// hide Key index when choose wpa wifi type
			view.findViewById(R.id.key_index_row).setVisibility(View.GONE);
		}
		
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.wifi_connection), 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Writes the trimmed password and the selected key index into the same WifiInfo
				// object the caller passed in, then hands it back through the listener before
				// closing.
				WifiInputDialog.this.wifiInfo.password = passwordEditText.getText().toString().trim();
				WifiInputDialog.this.wifiInfo.keyIndex = keyIndexSpinner.getSelectedItem().toString().trim();
				listener.onConfirm(WifiInputDialog.this.wifiInfo);
				dismiss();
			}
		});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		// The back key and outside touches do not close the dialog; only the two buttons do.
		setCancelable(false);
		super.onCreate(savedInstanceState);
	}
	
	private boolean checkPassword(String password)
	{
		Pattern p = Pattern.compile("[0-9a-fA-F]+");
		Matcher m = p.matcher(password);
		return m.matches();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Buttons exist only after onCreate, so they are fetched here; the button starts disabled
		// and is re-evaluated at the end of onStart from the stored password.
		final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setEnabled(false);
		
		ssidEditView.addTextChangedListener(new TextWatcher()
		{			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// The SSID is trimmed here while the password is passed as typed;
				// initPositiveButton trims again for its length checks.
				String ssid = s.toString().trim();
				String password = passwordEditText.getText().toString();
				initPositiveButton(positiveButton, ssid, password);
				
				boolean hasSpecialChars = checkSpecialCharacters(ssid);
				if (hasSpecialChars)
					ssidWarningView.setVisibility(View.VISIBLE);
				else
					ssidWarningView.setVisibility(View.GONE);
			}
		});
		
		passwordEditText.addTextChangedListener(new TextWatcher()
		{		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				String password = s.toString().trim();
				String ssid = ssidEditView.getText().toString();
				initPositiveButton(positiveButton, ssid, password);
				
				boolean hasSpecialChars = checkSpecialCharacters(password);
				if (hasSpecialChars)
					passWarningView.setVisibility(View.VISIBLE);
				else
					passWarningView.setVisibility(View.GONE);
			}
		});

		// initialize data
		passwordTypeView.setText(wifiInfo.capabilities);
		passwordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked shows the password as plain text, unchecked masks it; focus then returns
				// to the field.
				passwordEditText.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AndroidUtils.setFocus(passwordEditText);
			}
		});
		
		initPositiveButton(positiveButton, wifiInfo.SSID, 
				SharedPreferencesHelper.getPasswordByBridgingSsid(context, wifiInfo.SSID));
	}
	
	/**
	 * Enables the connect button only if the trimmed SSID is non-empty and the trimmed password
	 * length fits the type. Type 1 needs 8 to 64 characters. Type 2 accepts 5, 13 or 16 characters
	 * of any kind, or 10, 26 or 32 characters only when all are hex digits: a1b2c3d4e5 passes,
	 * password12 does not. Any other type needs only the SSID.
	 */
	private void initPositiveButton(Button positiveButton, String ssid, String password)
	{
		boolean valid = true;
		int len = password.trim().length();
		if (ssid.trim().length() == 0)
			valid = false;
		else if (wifiInfo.type == 1)
		{
			if (len < 8 || len > 64)
				valid = false;
			else
				valid = true;
		}
		else if (wifiInfo.type == 2)
		{
			if (len != 5 && len != 13 && len != 16)
			{
				valid = false;
				if (len == 10 || len == 26 || len == 32)
				{
					if (checkPassword(password))
						valid = true;
					else
						valid = false;
				}
			}
			else
			{
				valid = true;
			}
		}
		positiveButton.setEnabled(valid);
	}
	
	private static boolean checkSpecialCharacters(String str)
	{
		Matcher m = SPECIAL_PATTERN.matcher(str);
		return m.find();
	}
	
	/** 设置当确认按钮被点击时的监听器接口 */
	public interface OnConfirmListener
	{
		/**
		 * Receives the WifiInfo the dialog was built with, now holding the entered password and
		 * key index.
		 */
		void onConfirm(WifiInfo wifiInfo);
	}
}
