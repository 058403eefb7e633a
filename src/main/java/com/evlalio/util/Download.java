/*
 * Background service that downloads one APK at a time into Global.apkCachePath on external
 * storage. onStartCommand creates a progress notification and starts a worker thread. The worker
 * posts progress, success or failure messages to a Handler on the main looper. That Handler
 * updates the notification, broadcasts the progress and the finished path to DownloadActivity, and
 * on success makes a tap on the notification send the path to InstallNewReceiver.
 * Global.isDownloading is shared with Utils.updateDialog: it is set when a download starts and
 * cleared only by the success and failure messages, which also stop the service.
 */
package com.evlalio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.evlalio.carent.DownloadActivity;
import com.evlalio.carent.R;
import com.evlalio.global.Global;
import com.evlalio.receiver.InstallNewReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载apk：进度以广播发给DownloadActivity，并显示在通知栏，下载完成后点击通知安装
 */
public class Download extends Service {

	private static final String TAG = Download.class.getSimpleName();

	/**
	 * Every update reuses this one id, so progress, completion and cancellation all act on the
	 * same notification.
	 */
	private static final int NOTIFY_ID = 1;

	private static final int DOWN_PROGRESS = 1;
	private static final int DOWN_SUCCESS = 2;
	private static final int DOWN_FAILED = 3;

	private NotificationManager notificationManager;
	private Notification.Builder builder;

	/**
	 * The Handler is bound to the main looper so notification and broadcast work runs on the UI
	 * thread, not on the download thread that posts the messages.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_PROGRESS:
				// arg1 is the percentage from 0 to 100 computed in downloadFile.
				builder.setProgress(100, msg.arg1, false);
				builder.setContentText(msg.arg1 + "%");
				notificationManager.notify(NOTIFY_ID, builder.build());
				Intent progress = new Intent(DownloadActivity.ACTION_DOWNLOAD_PROGRESS);
				progress.putExtra("progress", msg.arg1);
				LocalBroadcastManager.getInstance(Download.this).sendBroadcast(progress);
				break;

			case DOWN_SUCCESS:
				String path = msg.obj.toString();
				// 点击通知交给InstallNewReceiver安装
				Intent install = new Intent(Download.this, InstallNewReceiver.class);
				install.putExtra("path", path);
				// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any earlier
				// pending intent for this receiver, so a tap always carries the latest path.
				PendingIntent pi = PendingIntent.getBroadcast(Download.this, 0, install,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setProgress(0, 0, false);
				builder.setContentText("下载完成，点击安装");
				builder.setContentIntent(pi);
				// Auto-cancel removes the notification once the user taps it.
				builder.setAutoCancel(true);
				notificationManager.notify(NOTIFY_ID, builder.build());
				Intent success = new Intent(DownloadActivity.ACTION_DOWNLOAD_SUCCESS);
				success.putExtra("path", path);
				LocalBroadcastManager.getInstance(Download.this).sendBroadcast(success);
				// The flag is cleared before stopSelf so that the next onStartCommand can start a
				// new download.
				Global.isDownloading = false;
				stopSelf();
				break;

			case DOWN_FAILED:
				notificationManager.cancel(NOTIFY_ID);
				Global.isDownloading = false;
				stopSelf();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 正在下载时不再开始新的下载
		if (Global.isDownloading) {
			// A request that arrives while the flag is set is dropped, not queued.
			return START_NOT_STICKY;
		}
		Global.isDownloading = true;
		final String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		final String name = intent.getStringExtra("name");

		// The builder and the manager are created here, before the thread starts, so every handler
		// message finds them set.
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(title);
		builder.setProgress(100, 0, false);
		notificationManager.notify(NOTIFY_ID, builder.build());

		new Thread() {
			@Override
			public void run() {
				downloadFile(url, name);
			}
		}.start();
		// With START_NOT_STICKY the system does not recreate the service after killing it, so an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
	}

	/** 下载到 SD卡/ycxc/ent/apk/name */
	private void downloadFile(String url, String name) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), Global.apkCachePath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, name);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// getResponseCode sends the request; a reply other than 200 posts a failure and
			// nothing is written to disk.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "download failed: " + conn.getResponseCode());
				mHandler.sendEmptyMessage(DOWN_FAILED);
				return;
			}
			// getContentLength returns -1 when the server sends no length, and progress then stays
			// at 0 until success.
			long total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			long count = 0;
			int last = -1;
			int len;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
				count += len;
				// 进度变化时才更新，避免频繁刷新通知
				int progress = total > 0 ? (int) (count * 100 / total) : 0;
				// last starts at -1, so the first chunk always reports. After that a message goes
				// out only when the integer percentage changes; for example, 50 000 of 1 000 000
				// bytes gives 5.
				if (progress != last) {
					last = progress;
					mHandler.sendMessage(mHandler.obtainMessage(DOWN_PROGRESS, progress, 0));
				}
			}
			fos.close();
			is.close();
			conn.disconnect();
			// The absolute path travels in msg.obj, and the handler reads it with toString.
			mHandler.sendMessage(mHandler.obtainMessage(DOWN_SUCCESS, file.getAbsolutePath()));
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as missing storage or a dropped connection, posts a failure,
			// which cancels the notification and clears the flag.
			mHandler.sendEmptyMessage(DOWN_FAILED);
		}
	}
}
