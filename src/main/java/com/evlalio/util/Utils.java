/*
 * Collects shared helpers: converting JSON objects and arrays to string maps and back,
 * AES-encrypting request parameters and cached strings through BackAES with Global.AESKEY,
 * querying network, screen and device details, installing a downloaded APK, and showing the update
 * dialog that starts the Download service. The encryption helpers differ only in their failure
 * result: encode returns "", while String2AES and AES2String return null.
 */
package com.evlalio.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.evlalio.carent.R;
import com.evlalio.global.Global;
import com.evlalio.secret.BackAES;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * 取 map 中的字符串，没有或为 null 时返回 ""
	 */
	public static String getMapString(Map<String, ?> map, String key) {
		Object value = map.get(key);
		// Non-null values go through toString, so numbers and booleans come back as text; a
		// missing key and a null value both yield "".
		return value == null ? "" : value.toString();
	}

	/**
	 * JSONObject 转 Map，JSON 的 null 转为 ""
	 */
	public static Map<String, String> json2Map(JSONObject jsonObject) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// isNull is true both for a missing key and for JSON null, so JSON null becomes ""
			// rather than the text "null". Other values, including nested objects and arrays,
			// become their string form through getString.
			map.put(key, jsonObject.isNull(key) ? "" : jsonObject.getString(key));
		}
		return map;
	}

	/**
	 * JSONArray 转 List，每项为一个 Map
	 */
	public static List<Map<String, Object>> jsonArray2List(JSONArray jsonArray) throws JSONException {
		// A null array gives null rather than an empty list. An element that is not a JSON object
		// makes getJSONObject throw JSONException.
		if (jsonArray == null) {
			return null;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, jsonObject.isNull(key) ? "" : jsonObject.getString(key));
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * Map 转 JSON 字符串
	 */
	public static String map2JsonString(Map<String, Object> map) {
		// The JSONObject(Map) constructor wraps each value, so nested maps and collections become
		// nested JSON.
		return new JSONObject(map).toString();
	}

	/**
	 * Map 转 JSON 字符串
	 */
	public static String stringMap2JsonString(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * 请求参数加密
	 */
	public static String encode(String value) {
		try {
			// The final argument 0 selects Base64 text output. On any failure the caller gets ""
			// instead of an exception.
			return BackAES.encrypt(value, Global.AESKEY, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 字符串加密（缓存用）
	 */
	public static String String2AES(String content) {
		try {
			return BackAES.encrypt(content, Global.AESKEY, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解密（缓存用），没有可用内容时返回 null
	 */
	public static String AES2String(String content) {
		// Null or empty input returns null before decryption is attempted. A Base64, key or
		// padding failure also returns null, so callers cannot tell an empty cache from a bad
		// entry.
		if (content == null || content.equals("")) {
			return null;
		}
		try {
			return BackAES.decrypt(content, Global.AESKEY, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// isConnected rules out a network that exists but is still connecting or has dropped.
		return info != null && info.isConnected();
	}

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; for example, 25 dp at density
		// 1.5 gives 37.5 + 0.5, which becomes 38.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕宽度（px）
	 */
	public static int getWidthPX(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度（px）
	 */
	public static int getHeightPX(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 设备号，无权限读取时返回 ""
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId can return null, and it throws SecurityException without the phone-state
			// permission; both cases give "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (SecurityException e) {
			Log.d(TAG, "getIMEI " + e.getMessage());
			return "";
		}
	}

	/**
	 * 安装 apk
	 */
	public static void installNewAPK(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets callers pass a non-Activity context, such as a receiver's.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 版本更新提示框
	 * @param content 更新内容
	 * @param url apk 下载地址
	 * @param name apk 文件名
	 */
	public static void updateDialog(final Context context, String content, final String url, final String name) {
		final Dialog dialog = new Dialog(context, R.style.CustomDialog);
		dialog.setContentView(R.layout.set_version);
		((TextView) dialog.findViewById(R.id.dialog_msg)).setText(content);
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The flag is checked again at tap time, so a download that started after the
				// dialog opened is not duplicated; the Download service checks the same flag once
				// more.
				if (!Global.isDownloading) {
					Intent intent = new Intent(context, Download.class);
					intent.putExtra("url", url);
					intent.putExtra("title", "新版本下载");
					intent.putExtra("name", name);
					context.startService(intent);
				}
			}
		});
		dialog.show();
	}
}
