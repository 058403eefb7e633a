/*
 * Drives HttpManager against the test server from ServerTestBase and records every listener
 * callback in `heard` as a "tag kind payload" string. Each test starts calls and then waits on the
 * size of that list. One test logs in, then sets http.proxyPort to a raw local listener so it can
 * capture the form body on the wire and send back an unreadable reply. Another test clears the
 * active network, another reads and ages HttpCache rows directly in the database, and the last
 * makes several calls, including file uploads, and reads the results back through a listing.
 */
package com.evlalio.httpmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.evlalio.carent.ServerTestBase;
import com.evlalio.secret.BackAES;
import com.evlalio.sql.DatabaseHelper;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J14: encrypted requests and replies, their failures, and the encrypted cache. */
public class HttpManagerTest extends ServerTestBase {

	/**
	 * Each entry starts with the tag and outcome, so a test can strip a known prefix such as "201
	 * ok " and parse the JSON that remains. JUnit creates a new instance for each test method, so
	 * the list starts empty in every test.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Every manager built here reports into the same list, so two managers in one test append
	 * entries in the order their replies arrive.
	 */
	private HttpManager manager(Activity activity) {
		HttpManager http = new HttpManager(activity);
		http.setListener(new OnHttpListener() {
			public void onResponse(int tag, JSONObject json) {
				heard.add(tag + " ok " + json);
			}

			public void onError(String error, int status, int tag) {
				heard.add(tag + " error " + error);
			}

			public void onFailed(int tag, String code) {
				heard.add(tag + " failed " + code);
			}
		});
		return http;
	}

	@Test
	public void valuesGoEncryptedAndRepliesComeBackDecrypted() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager(activity).login("shop01", "123456", false);
		// Replies arrive asynchronously, so the test waits until the listener has recorded one
		// entry before reading it.
		await(() -> heard.size() == 1);
		JSONObject entInfo = new JSONObject(heard.get(0).substring("201 ok ".length())).getJSONObject("entInfo");
		assertEquals("1", entInfo.getString("entId"));

		// A raw listener in place of the server: what goes over the wire, and a reply it can't read.
		final List<String> bodies = new ArrayList<String>();
		HttpServer raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		raw.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "not the protocol".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		raw.start();
		// The listener was bound to port 0, so the port the system chose is read back from its
		// address. The assertions on bodies show that the next request reaches this listener
		// instead of the test server.
		System.setProperty("http.proxyPort", String.valueOf(raw.getAddress().getPort()));
		try {
			// The code mixes non-ASCII text, a space, '&' and '=', so the checks below show it
			// survives both encryption and form encoding.
			manager(activity).ScanSerCode("1", "中文 code&=");
			await(() -> heard.size() == 2);
		} finally {
			// Stopping in finally frees the listener even when the wait fails.
			raw.stop(0);
		}
		// The plaintext reply cannot be decrypted, so tag 215 ends in onError with a generic
		// message instead of a response.
		assertEquals("215 error 系统异常", heard.get(1));
		Map<String, String> form = new HashMap<String, String>();
		// Each pair is split on its first '=' only, so a value that contains '=' stays whole;
		// URLDecoder then reverses the form encoding.
		for (String pair : bodies.get(0).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		// Utils.encode produces exactly the value that was sent, so encrypting the same input
		// twice gives the same text.
		assertEquals(Utils.encode("中文 code&="), form.get("serCode"));
		assertEquals("中文 code&=", BackAES.decrypt(form.get("serCode"), "AES_KEY_16_BYTES", 0));
		assertEquals("1", BackAES.decrypt(form.get("entId"), "AES_KEY_16_BYTES", 0));
		// systemType is sent even though ScanSerCode was not given it.
		assertEquals("2", BackAES.decrypt(form.get("systemType"), "AES_KEY_16_BYTES", 0));
	}

	@Test
	public void noNetworkIsToldWithoutARequest() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, tag 208 reports 无网络连接, and server.handled() staying at 0 shows
		// the check runs before any request is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		manager(activity).CountNotice("1");
		settle();
		assertEquals("[208 error 无网络连接]", heard.toString());
		assertEquals(0, server.handled());
	}

	@Test
	public void cacheGivesBackMapAndListUntilADayOld() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HttpCache cache = new HttpCache();
		// The apostrophe inside the stored JSON checks that the text goes into the database
		// intact.
		cache.setCache("t_map", "{\"entId\":\"1\",\"name\":\"店'铺\"}", activity);
		cache.setCache("t_list", "[{\"serCode\":\"A1\"},{\"serCode\":\"B2\"}]", activity);
		assertEquals("店'铺", cache.getCacheForMap("t_map", true, activity).get("name"));
		List<Map<String, Object>> list = cache.getCacheForList("t_list", true, activity);
		assertEquals("B2", Utils.getMapString(list.get(1), "serCode"));

		// The row is moved back 24 h plus 1 ms, which is 86,400,001 ms before now, just past the
		// one-day limit.
		new DatabaseHelper(activity).getWritableDatabase().execSQL("update t_map set time = ?",
				new Object[] { System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1 });
		// With the age check on, the stale entry reads as null; with it off, the same row is
		// returned regardless of its age.
		assertNull(cache.getCacheForMap("t_map", true, activity));
		assertEquals("1", cache.getCacheForMap("t_map", false, activity).get("entId"));
		// The update named only table t_map, so the list entry keeps its time and still yields two
		// items.
		assertTrue(cache.getCacheForList("t_list", true, activity).size() == 2);
	}

	@Test
	public void otherCallsReachTheServerAndAnswer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HttpManager http = manager(activity);
		// The same three-byte file is uploaded twice as inquiry images and once as a portrait.
		File img = new File(activity.getCacheDir(), "door.png");
		Files.write(img.toPath(), new byte[] { 1, 2, 3 });
		http.uploadInquiryImage("11", "33", "21", "12000", "刹车异响", Arrays.asList(img, img));
		http.ModifyOwnerPortrait("12", img);
		http.GetDredgeCity(false);
		http.DeletEntNotice("1", "51");
		http.QueryByKeyword("刹车", "1", "5");
		// Five calls are queued before the wait, and replies can come in any order, so the checks
		// below search `heard` instead of indexing it.
		await(() -> heard.size() == 5);
		for (String reply : heard) {
			assertTrue(reply, reply.contains(" ok "));
		}
		assertTrue(String.join(" ", heard).contains("广州市"));
		assertTrue(String.join(" ", heard).contains("后刹车片"));
		// The deletion is confirmed in the server's own notices table, not only from the reply.
		assertFalse(server.table("notices").stream().anyMatch(n -> "51".equals(n.get("entNoticeId"))));

		// the uploaded files are listed as the new inquiry's images
		String added = "";
		for (String reply : heard) {
			if (reply.startsWith("149 ok ")) {
				added = new JSONObject(reply.substring("149 ok ".length())).getString("serInquiryId");
			}
		}
		// Clearing the list puts the next reply at index 0.
		heard.clear();
		http.QueryAllInquiry("1", "0", "", "1", "50", false);
		await(() -> heard.size() == 1);
		JSONArray list = new JSONObject(heard.get(0).substring("211 ok ".length())).getJSONArray("inquiryWithCarList");
		JSONObject inquiry = null;
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("serInquiryId").equals(added)) {
				inquiry = list.getJSONObject(i);
			}
		}
		// Two images were sent, so img3 is empty while img2 holds a host path; fetching it returns
		// the three bytes written above.
		assertEquals("", inquiry.optString("img3"));
		assertEquals("[1, 2, 3]", Arrays.toString(new Server(activity).doGet("http://" + inquiry.getString("img2"))
				.getBytes("UTF-8")));
	}
}
