/*
 * Handles callbacks from the push SDK. A successful bind caches the user and channel IDs as JSON
 * in the push cache table and broadcasts them to MainActivity. A notification click records the
 * notice type in Global, starts MainActivity and broadcasts the raw custom content. Both hand-offs
 * use LocalBroadcastManager, so only receivers registered in this app's process get them.
 */
package com.evlalio.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.evlalio.carent.MainActivity;
import com.evlalio.global.Global;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度推送接收：绑定结果缓存并通知MainActivity注册设备，点击通知打开对应的页面
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
	private final String TAG = MyPushMessageReceiver.class.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		Log.d(TAG, "onBind errorCode=" + errorCode + " appid=" + appid + " userId="
				+ userId + " channelId=" + channelId + " requestId=" + requestId);
		// 绑定成功
		if (errorCode == 0) {
			try {
				// The object holds userId and channelId so the IDs remain available after this
				// callback. A JSONException skips the caching, but the broadcast below is still
				// sent.
				JSONObject json = new JSONObject();
				json.put("userId", userId);
				json.put("channelId", channelId);
				HttpCache httpCache = new HttpCache();
				httpCache.setCache(Global.PushCacheTable, json.toString(), context);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(MainActivity.PUSH_INTENTFILTER_BIND);
			intent.putExtra("userId", userId);
			intent.putExtra("channelId", channelId);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		Log.d(TAG, "onNotificationClicked title=" + title + " description="
				+ description + " customContent=" + customContentString);
		// 自定义内容 {"noticeType":"1"}：1 工单，2 询价
		if (customContentString != null && !customContentString.equals("")) {
			try {
				JSONObject json = new JSONObject(customContentString);
				// A missing or JSON-null noticeType leaves Global.noticeType at its earlier value.
				// Malformed JSON is logged and ignored, and MainActivity still starts.
				if (!json.isNull("noticeType")) {
					Global.noticeType = json.getString("noticeType");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Intent mainIntent = new Intent(context, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required because this context is a receiver context, not an
		// Activity.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);

		Intent intent = new Intent(MainActivity.PUSH_INTENTFILTER_CLICK);
		intent.putExtra("customContent", customContentString);
		// customContent may be null or empty; the broadcast is sent in every case.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
