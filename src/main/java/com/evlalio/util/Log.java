/*
 * Writes debug log lines only when BuildConfig.DEBUG is true, so release builds omit them, and
 * shows short toasts.
 */
package com.evlalio.util;

import android.content.Context;
import android.widget.Toast;

import com.evlalio.carent.BuildConfig;

/**
 * 日志与提示
 */
public class Log {

	/**
	 * 调试日志，只在 debug 版本输出
	 */
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	/**
	 * 弹出提示
	 */
	public static void makeToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
