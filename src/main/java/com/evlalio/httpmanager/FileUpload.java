/*
 * Builds and sends a multipart/form-data POST request. Both public post overloads turn their file
 * arguments into an ordered map from field name to file and pass it to upload. upload opens the
 * connection with a fresh boundary, writes all text parameter parts, then all file parts, then the
 * closing boundary, and returns the body read by Server.readBody. The one boundary value is used
 * by the Content-Type header and by every part delimiter, so it is created once per request and
 * passed to each writer.
 */
package com.evlalio.httpmanager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 文件上传（multipart/form-data）
 */
public class FileUpload {

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * 上传多个文件，文件字段名依次为 file1、file2……
	 * @param actionUrl 地址
	 * @param files 文件
	 * @param params 文本参数
	 * @param charset 不用，文本参数总是 UTF-8
	 * @return 返回内容
	 */
	public static String post(String actionUrl, List<File> files, Map<String, String> params, String charset)
			throws IOException {
		// LinkedHashMap keeps the list order, so a list of three files goes out as fields file1,
		// file2 and file3 in that order.
		Map<String, File> named = new LinkedHashMap<String, File>();
		for (int i = 0; i < files.size(); i++) {
			named.put("file" + (i + 1), files.get(i));
		}
		return upload(actionUrl, named, params);
	}

	/**
	 * 上传单个文件
	 * @param actionUrl 地址
	 * @param name 文件字段名
	 * @param file 文件
	 * @param params 文本参数
	 * @param charset 不用，文本参数总是 UTF-8
	 * @return 返回内容
	 */
	public static String post(String actionUrl, String name, File file, Map<String, String> params, String charset)
			throws IOException {
		Map<String, File> named = new LinkedHashMap<String, File>();
		named.put(name, file);
		return upload(actionUrl, named, params);
	}

	/** 文本参数在前，文件（字段名 -> 文件）在后 */
	private static String upload(String actionUrl, Map<String, File> files, Map<String, String> params)
			throws IOException {
		// A random UUID serves as the boundary, and the same value appears in the header and in
		// every delimiter; multipart requires that it not occur inside any part.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = open(actionUrl, boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeParams(out, boundary, params);
			for (Map.Entry<String, File> entry : files.entrySet()) {
				writeFile(out, boundary, entry.getKey(), entry.getValue());
			}
			// The closing delimiter is the boundary with "--" on both sides, followed by CRLF;
			// without it the server cannot tell where the last file part ends.
			out.writeBytes(PREFIX + boundary + PREFIX + LINE_END);
			out.flush();
			out.close();
			// The response is read only after the body has been flushed and closed; readBody
			// returns null for any status other than 200.
			return Server.readBody(conn);
		} finally {
			// disconnect runs even when writing or reading throws, and the IOException still
			// reaches the caller.
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String actionUrl, String boundary) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(actionUrl).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		return conn;
	}

	/** 文本参数 */
	private static void writeParams(DataOutputStream out, String boundary, Map<String, String> params)
			throws IOException {
		// Each parameter becomes its own part: the delimiter line, a disposition header naming the
		// key, a text/plain UTF-8 type, a blank line, then the value and CRLF. An empty map writes
		// nothing.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
			sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
			sb.append(LINE_END);
			sb.append(entry.getValue());
			sb.append(LINE_END);
			// The part is encoded as UTF-8 bytes instead of using writeBytes, which keeps only the
			// low byte of each char and would mangle non-ASCII keys or values.
			out.write(sb.toString().getBytes("UTF-8"));
		}
	}

	/** 文件参数 */
	private static void writeFile(DataOutputStream out, String boundary, String name, File file) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX).append(boundary).append(LINE_END);
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"")
				.append(file.getName()).append("\"").append(LINE_END);
		sb.append("Content-Type: application/octet-stream").append(LINE_END);
		sb.append(LINE_END);
		// Only the part headers are UTF-8 encoded; the file bytes that follow are copied raw in 4
		// KB chunks.
		out.write(sb.toString().getBytes("UTF-8"));
		InputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		// The CRLF after the file bytes ends the part, so the next delimiter or the closing
		// boundary starts on its own line.
		out.writeBytes(LINE_END);
	}
}
