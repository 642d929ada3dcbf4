/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the previous
 * default handler. When a thread dies, uncaughtException logs the throwable and writes its stack
 * trace through ErrorLog. It then shows a toast from a new Looper thread, calls
 * ActivityManager.exitApp, waits two seconds and kills the process. Nothing takes effect until
 * init is called on the instance from getInstance.
 */
package com.velrelin.yuwei.application;

import android.app.Application;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.lib.ActivityManager;
import com.velrelin.yuwei.log.ErrorLog;
import com.velrelin.yuwei.log.MyLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	public static final String TAG = "CrashHandler";
	
	// 系统默认的UncaughtException处理类 
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private static CrashHandler crashHandler;
	private Application application;

	private CrashHandler() {
	}

	/**
	 * 获取实例 ,单例模式
	 */
	public static CrashHandler getInstance() {
		if (crashHandler == null)
			crashHandler = new CrashHandler();
		return crashHandler;
	}

	/**
	 * The current default handler is saved before this one replaces it, so uncaughtException can
	 * still hand the throwable on to it.
	 */
	public void init(CustomApplication application) {
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.application = application; 
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MyLog.e(TAG, " defaultExceptionHandler.uncaughtException ", ex);
		// handleException returns true for every input, so control goes to the exit branch.
		if (!handleException(ex) && defaultExceptionHandler != null) {
			defaultExceptionHandler.uncaughtException(thread, ex);
		} else {
			ActivityManager.exitApp();
			try {  
				// The pause gives the toast thread time to show its message before the process is
				// killed.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "Error : ", e);
			}
			Log.e(TAG, "=====exit=====");
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * 自定义错误处理,记录错误信息并提示用户.
	 */ 
	private boolean handleException(final Throwable ex) {
		if (ex != null) {
			printlnException(ex);
			new Thread() {
				public void run() {
					// A toast needs a Looper on its thread, so a new thread prepares and runs its
					// own loop. The message can then appear while the crashing thread is shutting
					// down.
					Looper.prepare();
					Toast.makeText(application.getApplicationContext(), R.string.app_error,
							Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}.start();
		}
		return true;
	}
	
	private void printlnException(Throwable ex) {
		try {
			StringWriter writer = new StringWriter();
			PrintWriter pw = new PrintWriter(writer);
			ex.printStackTrace(pw);
			ErrorLog log = new ErrorLog();
			log.println(writer.toString());
			log.close();
		} catch (Exception e) {
			// A failure while writing the error log is only printed, so crash handling still goes
			// on to the toast and the exit.
			e.printStackTrace();
		}
	}
}
