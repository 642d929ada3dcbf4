/*
 * Base for popup menus: the subclass supplies the content view through onCreateView. The
 * constructors wrap that view in a focusable PopupWindow, which the show and dismiss methods then
 * drive.
 */
package com.velrelin.yuwei.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/** 显示一个PopupMenu父类，子类需要重写onCreateView方法 */
public abstract class PopupMenu
{
	/**
	 * Semi-transparent black in ARGB, used when no background is given.
	 */
	static final int DEFAULT_BACKGROUND = 0xB0000000;	
	protected PopupWindow mPopupWindow;

	public PopupMenu(final Context context)
	{
		this(context, DEFAULT_BACKGROUND);
	}
	public PopupMenu(final Context context, int backgoundColor)
	{
		this(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, backgoundColor);
	}
	public PopupMenu(final Context context, int width, int height)
	{
		this(context, width, height, DEFAULT_BACKGROUND);
	}

	public PopupMenu(final Context context, int width, int height, int backgroundColor)
	{
		this(context, width, height, new ColorDrawable(backgroundColor));
	}

	public PopupMenu(final Context context, int width, int height, Drawable background)
	{		
		// Called from the base constructor, so subclass fields assigned in their own constructors
		// are still unset when it runs.
		View popupView = onCreateView(context);
		// The view must be focusable in touch mode to receive key events, which lets the menu key
		// close an open popup.
		popupView.setFocusableInTouchMode(true);
		popupView.setOnKeyListener(new View.OnKeyListener()
		{		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				//菜单键也可以把菜单关闭
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& mPopupWindow.isShowing())
				{
					mPopupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		// The final true makes the window focusable so key events reach popupView.
		mPopupWindow = new PopupWindow(popupView, width, height, true);
		mPopupWindow.setBackgroundDrawable(background);
		mPopupWindow.setOutsideTouchable(false);
	}
	
	public void showAsDropDown(View parent) 
	{
		mPopupWindow.showAsDropDown(parent);
	}
	
	public void showAsDropDown(View parent, int xPos, int yPos)
	{
		mPopupWindow.showAsDropDown(parent, xPos, yPos);
	}
	
	public void showAtLocation(View parent, int gravity, int xPos, int yPos) 
	{
		mPopupWindow.showAtLocation(parent, gravity, xPos, yPos);
	}
	
	public void dismiss()
	{
		mPopupWindow.dismiss();
	}
	
	public boolean isShowing()
	{
		return mPopupWindow.isShowing();
	}

	protected abstract View onCreateView(Context context);
}
