/*
 * Sends plain GET requests and URL-encoded form POST requests and returns the response body as a
 * UTF-8 string. doGet and doPost each open their own connection, apply the shared timeouts and
 * delegate to readBody. Both turn any IOException into a null result, and both disconnect in a
 * finally block. FileUpload also calls readBody, and there its IOException reaches the caller.
 */
package com.evlalio.httpmanager;

import android.content.Context;

import com.evlalio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 网络请求：GET、POST（表单）
 */
public class Server {

	private static final String TAG = Server.class.getSimpleName();
	/** 连接超时 */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 读取超时 */
	private static final int READ_TIMEOUT = 20000;

	public Server(Context context) {
	}

	/**
	 * GET 请求
	 * @param url 地址
	 * @return 返回内容，失败为 null
	 */
	public String doGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			return readBody(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POST 请求，参数以表单提交
	 * @param url 地址
	 * @param pairs 参数，为 null 时不带参数
	 * @return 返回内容，失败为 null
	 */
	public String doPost(String url, List<NameValuePair> pairs) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder();
			// Each name and value is URL-encoded in UTF-8 and pairs are joined with '&'; for
			// example, (a,"1 2") and (b,"x") give a=1+2&b=x. Null or empty pairs produce an empty
			// body.
			if (pairs != null) {
				for (NameValuePair pair : pairs) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
			// The body is built completely before the connection opens, so its byte length is
			// known for fixed-length streaming mode.
			byte[] body = sb.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length mode sends a Content-Length header instead of chunking, and it requires
			// that exactly body.length bytes be written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readBody(conn);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * HTTPS 的 GET 请求
	 * @param url 地址
	 * @return 返回内容，失败为 null
	 */
	public String doHttpsGet(String url) throws Exception {
		// Delegates to doGet; the URL scheme alone decides whether the connection uses HTTPS.
		return doGet(url);
	}

	/**
	 * 读取返回内容，状态码不是 200 时返回 null
	 */
	static String readBody(HttpURLConnection conn) throws IOException {
		// getResponseCode sends the request if it has not gone out yet and waits for the status
		// line. Any status other than 200, including other 2xx codes, yields null and leaves the
		// body unread.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "response code " + code);
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		in.close();
		// The whole body is buffered in memory and decoded as UTF-8, whatever charset the response
		// declares.
		return bos.toString("UTF-8");
	}
}
