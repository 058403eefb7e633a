/*
 * Tests the update flow that starts from SetActivity's check-update button. checkFor publishes
 * version 1.2 on the test server. An optional update then shows a confirm dialog, while a forced
 * one finishes SetActivity and opens DownloadActivity, and both paths start the Download service.
 * runDownload runs that service by hand until Global.isDownloading clears, and assertInstall
 * checks that the installer intent opens a saved file whose bytes match the server's apk. The last
 * test starts the service twice for a file the server lacks.
 */
package com.evlalio.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.evlalio.carent.DownloadActivity;
import com.evlalio.carent.R;
import com.evlalio.carent.ServerTestBase;
import com.evlalio.carent.SetActivity;
import com.evlalio.global.Global;
import com.evlalio.view.NumberProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J12: a newer version found by the version check is downloaded and handed to the installer. */
public class DownloadTest extends ServerTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used to inspect the notifications the Download service posts.
	 */
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

	/** Publishes version 1.2 and taps "check update" in the settings of a signed-in shop. */
	private SetActivity checkFor(String isForce) {
		// assertInstall shows the saved file is named after the published version
		// (YCXCEnt1.2.apk), even though appPath points at the 1.1 file.
		server.table("versions").add(new HashMap<String, Object>(Map.of("appVer", "1.2", "isForce", isForce,
				"updateContent", "修复问题", "appPath", "appserv.example/o2oappserv/files/YCXCEnt1.1.apk")));
		// A signed-in shop with entId 1 is set before the activity starts, so the check runs as
		// that shop.
		Global.entUser = Map.of("entId", "1");
		SetActivity a = Robolectric.buildActivity(SetActivity.class).setup().get();
		a.findViewById(R.id.set_check_update).performClick();
		return a;
	}

	/** Runs the service the app started, as the system would, until it has stopped. */
	private void runDownload(Activity from) {
		// Robolectric records a started service without running it, so the intent is taken here
		// and the service is created and started by hand.
		Intent started = shadowOf(from).getNextStartedService();
		assertEquals(Download.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(Download.class, started).create().startCommand(0, 1);
		// The flag is already set when startCommand returns, and the download keeps running in the
		// background until the flag is cleared.
		assertTrue(Global.isDownloading);
		await(() -> !Global.isDownloading);
	}

	/** The installer is asked to open the downloaded file, which holds the server's apk. */
	private void assertInstall(Intent install) throws Exception {
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		Uri uri = install.getData();
		assertEquals(new File(Environment.getExternalStorageDirectory(), Global.apkCachePath + "/YCXCEnt1.2.apk"),
				new File(uri.getPath()));
		// The path is relative to the working directory and points at the file the test server
		// serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/appserver/files/YCXCEnt1.1.apk")),
				Files.readAllBytes(Paths.get(uri.getPath())));
	}

	@Test
	public void optionalUpdate() throws Exception {
		SetActivity a = checkFor("0");
		// 先显示的是请求中的LoadingDialog，等到更新提示框
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
		runDownload(a);
		// The first notification holds the finished state; sending its content intent and idling
		// the main looper starts the installer.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新版本下载", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("下载完成，点击安装", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertInstall(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void forcedUpdate() throws Exception {
		SetActivity a = checkFor("1");
		// For a forced update no dialog appears: SetActivity finishes and its started intent opens
		// DownloadActivity.
		await(a::isFinishing);
		Intent intent = shadowOf(a).getNextStartedActivity();
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
		int[] shown = { 0 };
		((NumberProgressBar) d.findViewById(R.id.download_numberbar)).setOnProgressBarListener((c, m) -> shown[0] = c);
		runDownload(d);
		assertEquals(100, shown[0]);
		assertTrue(d.isFinishing());
		assertInstall(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void failedDownloadClearsFlagAndNotification() {
		// The url names a file the server does not have, so the download fails.
		Intent intent = new Intent(app, Download.class).putExtra("title", "新版本下载").putExtra("name", "x.apk")
				.putExtra("url", "http://appserv.example/o2oappserv/files/none.apk");
		Robolectric.buildService(Download.class, intent).create().startCommand(0, 1);
		// 下载中再次启动不会开始第二个下载
		Robolectric.buildService(Download.class, intent).create().startCommand(0, 1);
		await(() -> !Global.isDownloading);
		// After the failure, no notification is left showing.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		// Only one request reached the server, so the second start did not download again.
		assertEquals(1, server.handled());
	}
}
