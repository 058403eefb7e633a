package com.evlalio.carent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlalio.global.Global;
import com.evlalio.util.HttpCache;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;

/**
 * Starts the stand-in server on a free port for each test and points the app at it through the
 * JVM's proxy settings, as a device would reach the real server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

	protected AppServer server;
	/** The MainActivity that startAsShop01 started. */
	protected ActivityController<MainActivity> main;

	@Before
	public void startServer() {
		// Port 0 takes any free port.
		server = AppServer.start(0);
		// These properties route plain HTTP through the local server, so request URLs need no
		// change.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// Global is static and outlives a test in the same JVM; reset so one test's sign-in or
		// settings do not reach the next.
		Global.entUser = null;
		Global.noticeType = "0";
		Global.deviceNo = "";
		Global.channelNo = "";
		Global.loadFor3G4G = true;
		Global.isDownloading = false;
		Global.isCancel = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Stores shop01's login as LoginActivity keeps it (the server's entInfo with account and
	 * password) and starts MainActivity, whose re-login sets the shop's name as its title.
	 */
	protected MainActivity startAsShop01() throws Exception {
		// The first users row is shop01. state is dropped because the stored login does not carry
		// it.
		JSONObject ent = new JSONObject(server.table("users").get(0));
		ent.remove("state");
		new HttpCache().setCache("login", ent.toString(), RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = main.get();
		// Waits for the re-login reply, which sets the title to entFullName.
		await(() -> ent.optString("entFullName").equals(a.top_center.getText().toString()));
		return a;
	}

	/** Runs the main looper until the condition holds, as replies arrive from worker threads. */
	protected void await(BooleanSupplier condition) {
		// Gives up after 10 s. The main looper is idled every 10 ms so posted replies run before
		// each check.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets every request in flight finish and its reply reach the main looper. */
	protected void settle() {
		// A fixed 400 ms window, not a condition: for checks that nothing more happens. The last
		// idle runs what arrived at the end.
		long end = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
