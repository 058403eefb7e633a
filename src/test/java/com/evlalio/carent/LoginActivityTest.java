/*
 * Drives the login screen under Robolectric against the local test server, checking one successful
 * sign-in and each kind of refusal. A success must show the loading dialog during the request,
 * toast success, keep the account in the login cache encrypted in the database, set the global
 * user and hand over to MainActivity. A refusal must give its own toast, start nothing and leave
 * neither a cache nor a user behind.
 */
package com.evlalio.carent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.evlalio.global.Global;
import com.evlalio.sql.DatabaseHelper;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Utils;
import com.evlalio.view.LoadingDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J2: signing in through the login screen against the stand-in server. */
public class LoginActivityTest extends ServerTestBase {

	private LoginActivity login(String account, String password) {
		// This fills both fields and taps the button without waiting; each caller waits for the
		// reply itself through await or settle.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_edit_acc)).setText(account);
		((EditText) activity.findViewById(R.id.login_edit_pwd)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		return activity;
	}

	private void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rightAccountIsStoredEncryptedAndOpensMain() {
		LoginActivity activity = login("shop01", "123456");
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog must already be showing right after the tap, before the reply arrives, and it
		// closes once the success toast appears.
		assertTrue(loading instanceof LoadingDialog && loading.isShowing());
		awaitToast("登陆成功！");
		assertFalse(loading.isShowing());

		// The cache read back holds the typed account and password together with the entId from
		// the server, and the same entId is in Global.entUser.
		Map<String, String> stored = new HttpCache().getCacheForMap("login", true, activity);
		assertEquals("shop01", stored.get("account"));
		assertEquals("123456", stored.get("password"));
		assertEquals("1", stored.get("entId"));
		assertEquals("1", Global.entUser.get("entId"));

		Cursor c = new DatabaseHelper(activity).getReadableDatabase().rawQuery("select content from login", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String raw = c.getString(0);
		c.close();
		// The raw database column must not hold the plain account or key names, yet
		// Utils.AES2String turns it back into JSON that contains the account.
		assertFalse(raw.contains("shop01") || raw.contains("entId"));
		assertTrue(Utils.AES2String(raw).contains("\"account\":\"shop01\""));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// LoginActivity finishes itself once it has started MainActivity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedSignInsGiveTheirToasts() {
		LoginActivity activity = login("shop01", "");
		// An empty password is refused at once, so the toast is checked without waiting, and after
		// settling the server has counted no request.
		assertEquals("账号或密码不能为空！", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(0, server.handled());

		// The next refusals come from the server, so each toast is awaited; each attempt builds a
		// new login screen.
		login("shop01", "654321");
		awaitToast("账号或密码错误！");
		login("clerk01", "123456");
		awaitToast("您没有权限登陆！");
		activity = login("old01", "123456");
		awaitToast("您的账号已经注销！");

		// Only the last screen is checked for a started activity; after all the refusals the login
		// cache and the global user stay empty.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(new HttpCache().getCacheForMap("login", false, activity));
		assertNull(Global.entUser);
	}
}
