/*
 * Uses the settings screen as shop01 and checks each entry against the local test server:
 * feedback, cache clearing, the update check, the about page, the service phone, sign-out, and
 * that the image loading choice survives a restart. open stores a login, loads it into the global
 * user, sets the device number and adds a registered device row on the server before building
 * SetActivity, so sign-out has a device to unregister.
 */
package com.evlalio.carent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evlalio.global.Global;
import com.evlalio.util.HttpCache;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J11: the settings screen, used as a shop's staff would use it. */
public class SetActivityTest extends ServerTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Signed in as shop01, with its device registered on the server. */
	private SetActivity open() {
		// The login is stored and then read back into Global.entUser, as the app holds it after
		// signing in.
		new HttpCache().setCache("login", "{\"entId\":\"1\",\"account\":\"shop01\",\"password\":\"123456\"}", app);
		Global.entUser = new HttpCache().getCacheForMap("login", false, app);
		Global.deviceNo = "dev1";
		// The row is copied into a HashMap so the server can change it, setting registered to 0 on
		// sign-out; its uuid is this device's IMEI.
		server.table("devices").add(new HashMap<String, Object>(Map.of("deviceNo", "dev1", "channelNo", "",
				"uuid", Utils.getIMEI(app), "registered", "1", "userId", "1")));
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	private PopupWindow popup(SetActivity a, int id) {
		a.findViewById(id).performClick();
		// This taps the entry and returns the popup it opened.
		return shadowOf(app).getLatestPopupWindow();
	}

	@Test
	public void settings() throws Exception {
		SetActivity a = open();
		// 意见反馈：空内容不提交
		PopupWindow p = popup(a, R.id.set_suggest);
		p.getContentView().findViewById(R.id.set_collect_confirm).performClick();
		assertEquals(a.getString(R.string.suggest_null), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isShowing());
		((EditText) p.getContentView().findViewById(R.id.set_collect_et)).setText("希望增加夜间服务");
		p.getContentView().findViewById(R.id.set_collect_confirm).performClick();
		List<Map<String, Object>> advices = server.table("advices");
		// The success toast is awaited before the advices table is read; the saved advice carries
		// the user id 1, and the popup closes after sending.
		await(() -> a.getString(R.string.suggest_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("希望增加夜间服务", advices.get(0).get("adviceContent"));
		assertEquals("1", advices.get(0).get("userId"));
		assertFalse(p.isShowing());

		// 清除缓存：数据和图片，登录仍保留
		File img = new File(Environment.getExternalStorageDirectory(), Global.imgCachePath + "/a.png");
		// The files are made first so that their removal shows that clearing covers both the
		// external image cache folder and the app's files folder.
		img.getParentFile().mkdirs();
		assertTrue(img.createNewFile());
		File data = new File(app.getFilesDir(), "a.txt");
		assertTrue(data.createNewFile());
		popup(a, R.id.set_clear_cache).getContentView().findViewById(R.id.set_clear_confirm).performClick();
		assertFalse(img.exists());
		assertFalse(data.exists());
		assertEquals("1", new HttpCache().getCacheForMap("login", false, app).get("entId"));

		// 版本检查：已是最新
		a.findViewById(R.id.set_check_update).performClick();
		// The toast is matched against ResultCode's failure message for the code the server
		// replies with.
		await(() -> ResultCode.getFailedMsg("1101").equals(ShadowToast.getTextOfLatestToast()));

		// 关于
		a.findViewById(R.id.set_about).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		// The intent is built into an AboutActivity to check which page its WebView loads.
		AboutActivity aa = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("http://appserv.company.example/o2oappserv/jsp/about_ent.html",
				shadowOf((WebView) aa.findViewById(R.id.about_web)).getLastLoadedUrl());

		// 客服电话
		a.findViewById(R.id.set_server_phone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		// The service phone entry dials at once with ACTION_CALL rather than opening the dialler.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000123456", call.getDataString());

		// 退出登录
		a.findViewById(R.id.set_exit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// Sign-out clears the stored login at once, while the device's unregistering on the server
		// is awaited.
		assertNull(new HttpCache().getCacheForMap("login", false, app));
		await(() -> "0".equals(server.table("devices").get(0).get("registered")));
	}

	@Test
	public void imageToggleKeptAcrossRestart() {
		SetActivity a = open();
		// Tapping the checkbox turns off image loading on mobile data.
		a.findViewById(R.id.set_load_type_chb1).performClick();
		assertFalse(Global.loadFor3G4G);
		// The global is set back to true so that only MainActivity's init, reading the saved
		// choice, can make it false again.
		Global.loadFor3G4G = true;
		// 重新启动：MainActivity 的 init 读回设置
		Robolectric.buildActivity(MainActivity.class).create();
		assertFalse(Global.loadFor3G4G);
		// Settling lets any requests MainActivity started finish inside this test.
		settle();
	}
}
