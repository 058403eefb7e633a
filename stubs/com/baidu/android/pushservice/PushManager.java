// Stand-in for the Baidu push SDK's entry point (com.baidu.android.pushservice.PushManager).
// startWork binds this app and device: the user id and channel id are derived from the api key
// and the device's id, and the bind result reaches the app's PushMessageReceiver by a broadcast
// (action RECEIVE, method "method_bind"), as the SDK delivers it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {

	/**
	 * Unlike the Baidu SDK, which binds through its server, this stub makes the ids locally and
	 * ignores loginType.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String userId = digits(apiKey + "/" + device + "/user");
		String channelId = digits(device + "/channel");
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_APPID, digits(apiKey));
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID,
				String.valueOf(System.currentTimeMillis()));
		context.sendBroadcast(intent);
	}

	/** A stable decimal id for the given text. */
	private static String digits(String text) {
		UUID uuid = UUID.nameUUIDFromBytes(String.valueOf(text).getBytes());
		return String.valueOf(uuid.getMostSignificantBits() & Long.MAX_VALUE);
	}
}
