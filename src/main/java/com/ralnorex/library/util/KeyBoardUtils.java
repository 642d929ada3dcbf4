/*
 * Static helpers that show or hide the soft keyboard through the system InputMethodManager, and
 * that focus an EditText and then place the cursor at the end or select all of its text.
 */
package com.ralnorex.library.util;

import android.app.Activity;
import android.content.Context;
import android.text.Selection;
import android.text.Spannable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 键盘相关的操作
 */
public class KeyBoardUtils {

	/**
	 * Throws so that even a call made through reflection cannot create an instance.
	 */
	private KeyBoardUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}
	
	/**
	 * collapseSoftInput 关闭软键盘
	 * 
	 * @param context
	 */
	public static void collapseSoftInput(Activity context) {
		// Hiding needs the focused view's window token, so nothing happens when no view has focus.
		// HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED, which is how
		// showSoftInput opens it. hideSoftInput passes 0 instead.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例
		if (imm.isActive() && context.getCurrentFocus() != null) {
			// 如果开启
			imm.hideSoftInputFromWindow(context.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 打开键盘，即时获取焦点也没有，那也给你弹出来
	 *
	 * @param context
	 * @param input_Text EditText 输入框
	 */
	public static void showSoftInput(Context context, EditText input_Text) {
		// A null EditText makes this a no-op, as it does in hideSoftInput.
		if (input_Text != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(input_Text, InputMethodManager.SHOW_FORCED);
			// toggleSoftInput acts on the keyboard window rather than on input_Text, which is what
			// opens the keyboard even when the field lacks focus.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);  //打开软键盘
		}
	}

	/**
     * 隐藏键盘,只有放弃焦点之前一直有焦点的视图调用才能起到隐藏作用
     * @param context
     * @param input_Text  EditText 输入框
     */
    public static void hideSoftInput(Context context, EditText input_Text) {
		if (input_Text != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input_Text.getWindowToken(), 0);
		}
	}

	/**
	 * 设置EditText焦点，并设置光标的位置到文字结尾
	 * @param editText
	 */
	public static void setFocus(EditText editText) {
		editText.requestFocus();
		CharSequence cs = editText.getText();
		if (cs instanceof Spannable) {
			// For the text "abc" the cursor lands at offset 3, after the last character.
			// requestFocus runs first so the cursor shows in the focused field.
			Selection.setSelection(((Spannable) cs), cs.length());
		}
	}

	/**
	 * 设置EditText获取焦点后，全选文字
	 * @param editText
	 */
	public static void setFocusAndSelection(EditText editText) {
		editText.requestFocus();
		CharSequence cs = editText.getText();
		if (cs instanceof Spannable) {
			// Selects from 0 to the text length, so the next character typed replaces the whole
			// text.
			Selection.selectAll((Spannable) cs);
		}
	}
    
}
