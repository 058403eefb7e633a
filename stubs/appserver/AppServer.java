/*
 * 代替 Global.url 处的应用服务器（appserv.example/o2oappserv/）。
 * Stands in for the app server at Global.url: every endpoint HttpManager names, at the path it
 * builds, working on in-memory tables seeded from stubs/appserver/data.json. Form values come in
 * as Base64(AES/ECB/PKCS5Padding) with the key "AES_KEY_16_BYTES"; every reply is the JSON
 * encrypted the same way. Multipart uploads carry plain text parts and file parts; the stored
 * files, the seed images and the apk are served under /o2oappserv/files/. The app reaches it
 * through the JVM proxy settings (http.proxyHost / http.proxyPort).
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

	private static final String DATA = "stubs/appserver/data.json";
	private static final String FILES = "stubs/appserver/files/";
	private static final String ROOT = "/o2oappserv/";
	private static final byte[] KEY = "AES_KEY_16_BYTES".getBytes(StandardCharsets.UTF_8);

	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<>();
	private int handled = 0;
	private int nextId = 1000;

	private AppServer(int port) throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts on the given port (0 = a free one), seeded afresh from data.json. */
	public static AppServer start(int port) {
		try {
			return new AppServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
	}

	/** The live rows of a table: users, orders, inquiries, parts, cities, notices, devices, ... */
	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** How many requests have been answered. */
	public synchronized int handled() {
		return handled;
	}

	/** The decrypted params of the last call of an endpoint ("QueryOrder", "login"...), or null. */
	public synchronized Map<String, String> lastParams(String endpoint) {
		return lastParams.get(endpoint);
	}

	/* ------------------------------------------------------------------ 数据 */

	private void load() throws IOException {
		JSONObject data;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
			for (Iterator<String> it = data.keys(); it.hasNext();) {
				String name = it.next();
				List<Map<String, Object>> rows = new ArrayList<>();
				JSONArray array = data.getJSONArray(name);
				for (int i = 0; i < array.length(); i++) {
					rows.add(toMap(array.getJSONObject(i)));
				}
				tables.put(name, rows);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// 日期按“今天”换算：xxxDay 是相对今天的天数
		LocalDate today = LocalDate.now();
		for (Map<String, Object> o : table("orders")) {
			joinOwnerAndCar(o);
			LocalDateTime orderAt = at(today, o.remove("orderDay"), o.remove("orderClock"));
			o.put("orderTime", String.valueOf(orderAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
			LocalDateTime appointAt = at(today, o.remove("appointDay"), o.remove("appointClock"));
			o.put("appointTime", appointAt == null ? "" : appointAt.format(MINUTE));
			LocalDateTime finishAt = at(today, o.remove("finishDay"), o.remove("finishClock"));
			o.put("finishTime", finishAt == null ? "" : finishAt.format(SECOND));
		}
		for (Map<String, Object> q : table("inquiries")) {
			joinService(q);
			joinOwnerAndCar(q);
			q.put("createTime", at(today, q.remove("inquiryDay"), q.remove("inquiryClock")).format(SECOND));
		}
		for (Map<String, Object> f : table("files")) {
			f.put("data", Files.readAllBytes(Paths.get(FILES + f.get("name"))));
		}
	}

	private static LocalDateTime at(LocalDate today, Object day, Object clock) {
		if (day == null) {
			return null;
		}
		return LocalDateTime.of(today.plusDays(((Number) day).longValue()), LocalTime.parse(clock.toString()));
	}

	private static Map<String, Object> toMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			Object value = json.get(key);
			if (value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					list.add(array.get(i) instanceof JSONObject ? toMap(array.getJSONObject(i)) : array.get(i));
				}
				value = list;
			} else if (value == JSONObject.NULL) {
				value = null;
			}
			map.put(key, value);
		}
		return map;
	}

	private void joinOwnerAndCar(Map<String, Object> row) {
		Map<String, Object> owner = find("owners", "ownerId", str(row, "ownerId"));
		Map<String, Object> car = find("cars", "carId", str(row, "carId"));
		row.put("nickname", owner == null ? "" : owner.get("nickname"));
		row.put("mobileNo", owner == null ? "" : owner.get("mobileNo"));
		row.put("carNo", car == null ? "" : car.get("carNo"));
		row.put("carBrandName", car == null ? "" : car.get("carBrandName"));
		row.put("carSeriesName", car == null ? "" : car.get("carSeriesName"));
	}

	private void joinService(Map<String, Object> row) {
		Map<String, Object> ser = find("services", "entSerId", str(row, "entSerId"));
		row.put("serItemName", ser.get("serItemName"));
		row.put("lowPrice", ser.get("lowPrice"));
		row.put("highPrice", ser.get("highPrice"));
	}

	private Map<String, Object> find(String table, String key, String value) {
		for (Map<String, Object> row : table(table)) {
			if (str(row, key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private Map<String, Object> find(String table, String key, String value, String entId) {
		for (Map<String, Object> row : table(table)) {
			if (str(row, key).equals(value) && str(row, "entId").equals(entId)) {
				return row;
			}
		}
		return null;
	}

	private static String str(Map<String, ?> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	/* ------------------------------------------------------------------ 传输 */

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(ROOT + "files/")) {
				serveFile(ex, path.substring((ROOT + "files/").length()));
				return;
			}
			if (!path.startsWith(ROOT) || !path.endsWith(".do")) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = new HashMap<>();
			List<Part> files = new ArrayList<>();
			JSONObject reply;
			boolean ok = true;
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type, params, files);
			} else {
				ok = parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost()
					: ex.getRequestHeaders().getFirst("Host");
			if (ok) {
				reply = answer(path.substring(ROOT.length()), params, files, host);
			} else {
				reply = code("1001");
			}
			if (reply == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "text/plain;charset=UTF-8", encrypt(reply.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
			synchronized (this) {
				handled++;
			}
		}
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		Map<String, Object> file;
		synchronized (this) {
			file = find("files", "name", name);
		}
		if (file == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, str(file, "contentType"), (byte[]) file.get("data"));
		}
	}

	/** URL-decodes and decrypts every form value; false when one is not a valid encrypted value. */
	private static boolean parseForm(String body, Map<String, String> params) {
		if (body.isEmpty()) {
			return true;
		}
		try {
			for (String pair : body.split("&")) {
				int i = pair.indexOf('=');
				String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
				params.put(key, decrypt(value));
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String decrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static class Part {
		String name;
		String fileName;
		byte[] data;
	}

	/** Text parts go to params as they are; parts with a filename are files. */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, List<Part> files) {
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			int dataStart = headerEnd + 4;
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName == null) {
				params.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				Part part = new Part();
				part.name = name;
				part.fileName = fileName;
				part.data = data;
				files.add(part);
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String name) {
		String key = " " + name + "=\"";
		int i = headers.indexOf(key);
		if (i < 0) {
			key = ";" + name + "=\"";
			i = headers.indexOf(key);
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/* ------------------------------------------------------------------ 接口 */

	private synchronized JSONObject answer(String path, Map<String, String> p, List<Part> files, String host)
			throws JSONException {
		String endpoint = path.substring(path.lastIndexOf('/') + 1, path.length() - 3);
		JSONObject reply;
		try {
			switch (path) {
			case "communal/GetDredgeCity.do":
				reply = ok().put("cityList", array(table("cities")));
				break;
			case "communal/UploadDeviceInfo.do":
				reply = keepDevice(p, null);
				break;
			case "communal/RegisterDevice.do":
				reply = keepDevice(p, "1");
				break;
			case "communal/UnregisterDevice.do":
				reply = unregisterDevice(p);
				break;
			case "communal/AdviceCollect.do":
				reply = adviceCollect(p);
				break;
			case "communal/CheckVersion.do":
				reply = checkVersion(p);
				break;
			case "ent/login/login.do":
				reply = login(p);
				break;
			case "ent/login/QueryTodayFinishOrder.do":
				reply = queryTodayFinishOrder(p);
				break;
			case "ent/order/FinishOrder.do":
				reply = finishOrder(p);
				break;
			case "ent/order/ScanSerCode.do":
				reply = scanSerCode(p);
				break;
			case "ent/order/ConfirmAppoint.do":
				reply = confirmAppoint(p);
				break;
			case "ent/order/ChangeAppointTime.do":
				reply = changeAppointTime(p);
				break;
			case "ent/order/QueryOrder.do":
				reply = queryOrder(p);
				break;
			case "ent/order/CountToEntTimes.do":
				reply = countToEntTimes(p);
				break;
			case "ent/notice/CountNotice.do":
				reply = countNotice(p);
				break;
			case "ent/DeletEntNotice.do":
				reply = deletEntNotice(p);
				break;
			case "ent/notice/DeleteNoticeByTypeOrId.do":
				reply = deleteNoticeByTypeOrId(p);
				break;
			case "ent/inquiry/QueryAllInquiry.do":
				reply = queryAllInquiry(p);
				break;
			case "ent/inquiry/ToPriceInquiry.do":
				reply = toPriceInquiry(p);
				break;
			case "ent/inquiry/PriceInquiry.do":
				reply = priceInquiry(p);
				break;
			case "ent/inquiry/DeleteInquiry.do":
				reply = deleteInquiry(p);
				break;
			case "owner/parts/QueryByKeyword.do":
				reply = queryByKeyword(p);
				break;
			case "owner/inquiry/AddInquiry.do":
				reply = addInquiry(p, files, host);
				break;
			case "owner/ModifyOwnerPortrait.do":
				reply = modifyOwnerPortrait(p, files, host);
				break;
			default:
				return null;
			}
		} catch (Fault f) {
			reply = code(f.resultCode);
		}
		lastParams.put(endpoint, p);
		return reply;
	}

	private static JSONObject ok() throws JSONException {
		return code("0000");
	}

	private static JSONObject code(String resultCode) throws JSONException {
		return new JSONObject().put("resultCode", resultCode);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject object(Map<String, Object> row) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			Object value = e.getValue();
			if (value instanceof List) {
				value = array((List<Map<String, Object>>) value);
			} else if (value instanceof Map || value instanceof byte[]) {
				continue;
			}
			json.put(e.getKey(), value == null ? "" : value);
		}
		return json;
	}

	private static JSONArray array(List<Map<String, Object>> rows) throws JSONException {
		JSONArray array = new JSONArray();
		for (Map<String, Object> row : rows) {
			array.put(object(row));
		}
		return array;
	}

	/** Rows of page pageNum (from 1) of pageSize rows. */
	private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Map<String, String> p) {
		int pageNum = Integer.parseInt(p.getOrDefault("pageNum", "1"));
		int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "10"));
		int from = Math.max(0, (pageNum - 1) * pageSize);
		if (from >= rows.size()) {
			return new ArrayList<>();
		}
		return rows.subList(from, Math.min(rows.size(), from + pageSize));
	}

	private static boolean matches(Map<String, Object> row, String keyword, String... keys) {
		if (keyword == null || keyword.isEmpty()) {
			return true;
		}
		for (String key : keys) {
			if (str(row, key).toUpperCase().contains(keyword.toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> shop(String entId) {
		return find("users", "entId", entId);
	}

	/* 设备 */

	private Map<String, Object> device(Map<String, String> p) {
		for (Map<String, Object> d : table("devices")) {
			if (str(d, "deviceNo").equals(p.getOrDefault("deviceNo", ""))
					&& str(d, "uuid").equals(p.getOrDefault("uuid", ""))) {
				return d;
			}
		}
		return null;
	}

	private JSONObject keepDevice(Map<String, String> p, String registered) throws JSONException {
		Map<String, Object> d = device(p);
		if (d == null) {
			d = new LinkedHashMap<>();
			d.put("registered", "0");
			d.put("userId", "");
			table("devices").add(d);
		}
		for (String key : new String[] { "deviceNo", "channelNo", "uuid", "lengthVal", "widthVal", "longitude",
				"latitude" }) {
			d.put(key, p.getOrDefault(key, ""));
		}
		if (registered != null) {
			d.put("registered", registered);
			d.put("userId", p.getOrDefault("userId", ""));
		}
		return ok();
	}

	private JSONObject unregisterDevice(Map<String, String> p) throws JSONException {
		Map<String, Object> d = device(p);
		if (d == null) {
			return code("1004");
		}
		d.put("registered", "0");
		d.put("userId", "");
		return ok();
	}

	private JSONObject adviceCollect(Map<String, String> p) throws JSONException {
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("adviceId", newId());
		for (String key : new String[] { "userId", "adviceContent", "deviceNo", "channelNo", "uuid" }) {
			a.put(key, p.getOrDefault(key, ""));
		}
		a.put("createTime", LocalDateTime.now().format(SECOND));
		table("advices").add(a);
		return ok();
	}

	/* 版本：最新版本是 appVer 最大的那一行 */

	private JSONObject checkVersion(Map<String, String> p) throws JSONException {
		Map<String, Object> latest = null;
		for (Map<String, Object> v : table("versions")) {
			if (latest == null || compareVersion(str(v, "appVer"), str(latest, "appVer")) > 0) {
				latest = v;
			}
		}
		if (latest == null) {
			return code("1104");
		}
		if (compareVersion(p.getOrDefault("appVer", ""), str(latest, "appVer")) >= 0) {
			return code("1101");
		}
		JSONObject info = new JSONObject();
		info.put("appVer", str(latest, "appVer"));
		info.put("appPath", str(latest, "appPath"));
		info.put("updateContent", str(latest, "updateContent"));
		return code(str(latest, "isForce").equals("1") ? "1100" : "1102").put("latestVersion", info);
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
			int n = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (m != n) {
				return m < n ? -1 : 1;
			}
		}
		return 0;
	}

	/* 登录 */

	private JSONObject login(Map<String, String> p) throws JSONException {
		Map<String, Object> u = find("users", "account", p.getOrDefault("userName", ""));
		if (u == null || !str(u, "password").equals(p.get("password"))) {
			return code("1205");
		}
		if (str(u, "state").equals("noRight")) {
			return code("1203");
		}
		if (str(u, "state").equals("cancelled")) {
			return code("1204");
		}
		JSONObject info = new JSONObject();
		for (String key : new String[] { "entId", "entFullName", "position", "longitude", "latitude", "manHourPrice",
				"manHourDiscount" }) {
			info.put(key, str(u, key));
		}
		return ok().put("entInfo", info);
	}

	/* 工单 */

	/**
	 * Why an order can't be served: finished, cancelled, refunded, or waiting for an online
	 * payment. null while it waits for service (paid, or unpaid to be paid at the shop).
	 */
	private static String orderFault(Map<String, Object> o) {
		switch (str(o, "status")) {
		case "1":
			return str(o, "payType").equals("1") ? null : "2203";
		case "2":
			return null;
		case "3":
			return "2202";
		case "4":
			return "2204";
		case "5":
			return "2205";
		default:
			return "2206";
		}
	}

	private static final Comparator<Map<String, Object>> NEWEST_ORDER = (a, b) -> Long.compare(
			Long.parseLong(str(b, "orderTime")), Long.parseLong(str(a, "orderTime")));

	private JSONObject queryTodayFinishOrder(Map<String, String> p) throws JSONException {
		String today = LocalDate.now().toString();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> o : table("orders")) {
			if (str(o, "entId").equals(p.get("entId")) && str(o, "status").equals("3")
					&& str(o, "finishTime").startsWith(today)) {
				rows.add(o);
			}
		}
		rows.sort((a, b) -> str(b, "finishTime").compareTo(str(a, "finishTime")));
		return ok().put("orderVolume", rows.size()).put("orderList", array(page(rows, p)));
	}

	private JSONObject queryOrder(Map<String, String> p) throws JSONException {
		String isAppoint = p.getOrDefault("isAppoint", "2");
		String payType = p.getOrDefault("payType", "");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> o : table("orders")) {
			if (str(o, "entId").equals(p.get("entId")) && orderFault(o) == null
					&& (isAppoint.equals("2") || str(o, "isAppoint").equals(isAppoint))
					&& (payType.isEmpty() || str(o, "payType").equals(payType))
					&& matches(o, p.get("keyword"), "carNo", "serOrderId", "orderName", "mobileNo")) {
				rows.add(o);
			}
		}
		rows.sort(NEWEST_ORDER);
		return ok().put("orderList", array(page(rows, p)));
	}

	/** The shop's order named by p's key, waiting for service; else a Fault with the failing code. */
	private Map<String, Object> openOrder(Map<String, String> p, String key) {
		Map<String, Object> o = find("orders", key, p.getOrDefault(key, ""), p.get("entId"));
		String fault = o == null ? "2200" : orderFault(o);
		if (fault != null) {
			throw new Fault(fault);
		}
		return o;
	}

	/** A request the data refuses, answered with its result code. */
	private static class Fault extends RuntimeException {
		final String resultCode;

		Fault(String resultCode) {
			this.resultCode = resultCode;
		}
	}

	private JSONObject scanSerCode(Map<String, String> p) throws JSONException {
		Map<String, Object> o = openOrder(p, "serCode");
		return ok().put("orderInfo", object(o));
	}

	private JSONObject finishOrder(Map<String, String> p) throws JSONException {
		Map<String, Object> o = openOrder(p, "serCode");
		o.put("status", "3");
		o.put("finishTime", LocalDateTime.now().format(SECOND));
		return ok();
	}

	private JSONObject confirmAppoint(Map<String, String> p) throws JSONException {
		Map<String, Object> o = openOrder(p, "serOrderId");
		o.put("isAppointConfirm", "1");
		return ok();
	}

	/** bookDate comes as "yyyy-MM-dd HH:mm:ss"; appointTime keeps "yyyy-MM-dd HH:mm". */
	private JSONObject changeAppointTime(Map<String, String> p) throws JSONException {
		Map<String, Object> o = openOrder(p, "serOrderId");
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		in.setLenient(false);
		try {
			o.put("appointTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(in.parse(p.getOrDefault("bookDate", ""))));
		} catch (ParseException e) {
			return code("1001");
		}
		return ok();
	}

	private JSONObject countToEntTimes(Map<String, String> p) throws JSONException {
		int n = 0;
		for (Map<String, Object> o : table("orders")) {
			if (str(o, "entId").equals(p.get("entId")) && str(o, "ownerId").equals(p.get("ownerId"))) {
				n++;
			}
		}
		return ok().put("orderVolume", n);
	}

	/* 通知：noticeType 1 工单，2 询价单 */

	private JSONObject countNotice(Map<String, String> p) throws JSONException {
		int orders = 0;
		int inquiries = 0;
		for (Map<String, Object> n : table("notices")) {
			if (str(n, "entId").equals(p.get("entId")) && str(n, "isRead").equals("0")) {
				if (str(n, "noticeType").equals("1")) {
					orders++;
				} else if (str(n, "noticeType").equals("2")) {
					inquiries++;
				}
			}
		}
		return ok().put("noticeOrderCount", orders).put("noticeQueryCount", inquiries);
	}

	private JSONObject deletEntNotice(Map<String, String> p) throws JSONException {
		Map<String, Object> n = find("notices", "entNoticeId", p.getOrDefault("entNoticeId", ""), p.get("entId"));
		if (n == null) {
			return code("1700");
		}
		table("notices").remove(n);
		return ok();
	}

	/** Removes the shop's notices of that type, only the one about destId when it is given. */
	private JSONObject deleteNoticeByTypeOrId(Map<String, String> p) throws JSONException {
		String destId = p.getOrDefault("destId", "");
		String type = p.getOrDefault("noticeType", "");
		table("notices").removeIf(n -> str(n, "entId").equals(p.get("entId"))
				&& (type.isEmpty() || str(n, "noticeType").equals(type))
				&& (destId.isEmpty() || str(n, "destId").equals(destId)));
		return ok();
	}

	/* 询价单 */

	private JSONObject queryAllInquiry(Map<String, String> p) throws JSONException {
		String isReply = p.getOrDefault("isReply", "2");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> q : table("inquiries")) {
			if (str(q, "entId").equals(p.get("entId"))
					&& (isReply.equals("2") || str(q, "isReply").equals(isReply))
					&& matches(q, p.get("keyword"), "serItemName", "carNo", "mobileNo")) {
				rows.add(q);
			}
		}
		rows.sort((a, b) -> str(b, "createTime").compareTo(str(a, "createTime")));
		JSONArray list = new JSONArray();
		for (Map<String, Object> q : page(rows, p)) {
			JSONObject row = object(q);
			row.remove("partsList");
			list.put(row);
		}
		return ok().put("inquiryWithCarList", list);
	}

	private Map<String, Object> inquiry(Map<String, String> p) {
		return find("inquiries", "serInquiryId", p.getOrDefault("serInquiryId", ""), p.get("entId"));
	}

	private JSONObject toPriceInquiry(Map<String, String> p) throws JSONException {
		Map<String, Object> q = inquiry(p);
		if (q == null) {
			return code("2300");
		}
		if (!str(q, "isOwnerDel").equals("0")) {
			return code("2305");
		}
		Map<String, Object> shop = shop(p.get("entId"));
		JSONObject entInfo = new JSONObject();
		entInfo.put("manHourPrice", str(shop, "manHourPrice"));
		entInfo.put("manHourDiscount", str(shop, "manHourDiscount"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> parts = (List<Map<String, Object>>) q.get("partsList");
		return ok().put("entSerName", str(q, "serItemName")).put("partsList", array(parts)).put("entInfo", entInfo);
	}

	/** Stores the reply: repyPrice = manHour × manHourPrice × manHourDiscount + every partsAmt. */
	private JSONObject priceInquiry(Map<String, String> p) throws JSONException {
		Map<String, Object> q = inquiry(p);
		if (q == null) {
			return code("2300");
		}
		if (!str(q, "isOwnerDel").equals("0")) {
			return code("2305");
		}
		List<Map<String, Object>> parts = new ArrayList<>();
		BigDecimal price;
		try {
			price = new BigDecimal(p.get("manHour")).multiply(new BigDecimal(p.get("manHourPrice")))
					.multiply(new BigDecimal(p.get("manHourDiscount")));
			JSONArray array = new JSONArray(p.getOrDefault("partsList", "[]"));
			for (int i = 0; i < array.length(); i++) {
				Map<String, Object> part = toMap(array.getJSONObject(i));
				price = price.add(new BigDecimal(str(part, "partsAmt")));
				parts.add(part);
			}
		} catch (NumberFormatException | NullPointerException | JSONException e) {
			return code("1001");
		}
		q.put("manHour", p.get("manHour"));
		q.put("manHourPrice", p.get("manHourPrice"));
		q.put("manHourDiscount", p.get("manHourDiscount"));
		q.put("partsList", parts);
		q.put("repyPrice", price.stripTrailingZeros().toPlainString());
		q.put("isReply", "1");
		return ok();
	}

	private JSONObject deleteInquiry(Map<String, String> p) throws JSONException {
		Map<String, Object> q = inquiry(p);
		if (q == null) {
			return code("2300");
		}
		table("inquiries").remove(q);
		return ok();
	}

	/** A new unreplied inquiry for the shop of entSerId, its files stored and listed as img1... */
	private JSONObject addInquiry(Map<String, String> p, List<Part> files, String host) throws JSONException {
		Map<String, Object> ser = find("services", "entSerId", p.getOrDefault("entSerId", ""));
		if (ser == null) {
			return code("2000");
		}
		if (find("owners", "ownerId", p.getOrDefault("ownerId", "")) == null) {
			return code("1300");
		}
		if (find("cars", "carId", p.getOrDefault("carId", "")) == null) {
			return code("1500");
		}
		Map<String, Object> q = new LinkedHashMap<>();
		String id = newId();
		q.put("serInquiryId", id);
		q.put("entId", str(ser, "entId"));
		q.put("entSerId", str(ser, "entSerId"));
		q.put("ownerId", p.get("ownerId"));
		q.put("carId", p.get("carId"));
		q.put("mileage", p.getOrDefault("mileage", ""));
		q.put("inquriyContent", p.getOrDefault("inquriyContent", ""));
		q.put("isReply", "0");
		q.put("repyPrice", "");
		q.put("isOwnerDel", "0");
		q.put("manHour", "");
		q.put("manHourPrice", "");
		q.put("manHourDiscount", "");
		q.put("partsList", new ArrayList<Map<String, Object>>());
		for (int i = 0; i < files.size() && i < 10; i++) {
			q.put("img" + (i + 1), storeFile("inq_" + id + "_" + (i + 1), files.get(i), host));
		}
		joinService(q);
		joinOwnerAndCar(q);
		q.put("createTime", LocalDateTime.now().format(SECOND));
		table("inquiries").add(q);
		Map<String, Object> notice = new LinkedHashMap<>();
		notice.put("entNoticeId", newId());
		notice.put("entId", str(ser, "entId"));
		notice.put("noticeType", "2");
		notice.put("destId", id);
		notice.put("noticeContent", "您有新的询价单");
		notice.put("isRead", "0");
		table("notices").add(notice);
		return ok().put("serInquiryId", id);
	}

	private JSONObject modifyOwnerPortrait(Map<String, String> p, List<Part> files, String host)
			throws JSONException {
		Map<String, Object> owner = find("owners", "ownerId", p.getOrDefault("ownerId", ""));
		if (owner == null) {
			return code("1300");
		}
		if (files.isEmpty()) {
			return code("1000");
		}
		owner.put("portrait", storeFile("portrait_" + owner.get("ownerId") + "_" + newId(), files.get(0), host));
		return ok().put("portrait", str(owner, "portrait"));
	}

	/** Keeps the file under files/ and returns its "host/path", as the app's image paths are. */
	private String storeFile(String base, Part part, String host) {
		String ext = part.fileName.lastIndexOf('.') >= 0 ? part.fileName.substring(part.fileName.lastIndexOf('.'))
				: "";
		String name = base + ext.toLowerCase();
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("contentType", ext.equalsIgnoreCase(".png") ? "image/png"
				: ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg") ? "image/jpeg"
						: "application/octet-stream");
		f.put("data", part.data);
		table("files").add(f);
		return host + ROOT + "files/" + name;
	}

	/* 配件 */

	private JSONObject queryByKeyword(Map<String, String> p) throws JSONException {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> part : table("parts")) {
			if (matches(part, p.get("keyword"), "partsName")) {
				rows.add(part);
			}
		}
		return ok().put("partsList", array(page(rows, p)));
	}
}
