/*
 * Runs HTTP GET, POST and file-upload requests on a five-thread pool and delivers each outcome,
 * tagged with the caller's int, back through a Handler to one OnHttpListener. Every public send
 * method checks connectivity first and reports a missing network without starting a task. A worker
 * posts its raw response text as a message; the Handler decrypts it with BackAES, parses it as
 * JSON and routes on its resultCode, including app-update responses. A counter shared by the send
 * methods and the Handler keeps the loading dialog open while any request that asked for it is
 * pending.
 */
package com.evlalio.httpmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.evlalio.carent.DownloadActivity;
import com.evlalio.global.Global;
import com.evlalio.secret.BackAES;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.LoadingDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class HttpUtils {

	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * Once closeHttpRequest sets this, sendMessage drops every later message, including those from
	 * tasks already running; nothing in this class resets it.
	 */
	private boolean isCancel = false;
	private ExecutorService executorService;
	private static final int TAG_DEFAULT = -852165198;
	private int tag = TAG_DEFAULT;
	/**
	 * Used for connectivity checks, the dialog and the update screens; the forced-update path
	 * casts it to Activity, so it must be an Activity there.
	 */
	private Context mContext;
	private Server server = null;
	private OnHttpListener listener;
	private LoadingDialog dialog;
	// Number of requests currently holding the loading dialog open
	private int dialogRequests = 0;

	public HttpUtils(Context context) {
		this.mContext = context;
		// At most five requests run at once; further submissions wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);
		server = new Server(mContext);
		dialog = LoadingDialog.createDialog(mContext);
	}

	/**
	 * Goes through the HTTPS GET branch of ServerRequestTask. With isPD true, the first pending
	 * request shows the dialog and each one raises the counter: two calls take it 0 to 1 (shown)
	 * to 2, and the two responses bring it back to 0, which dismisses it.
	 */
	public void sendGetHttpRequest(String url, int tag, boolean isPD) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			if (isPD) {
				if (dialogRequests == 0 && !dialog.isShowing()) {
					dialog.show();
				}
				dialogRequests++;
			}

			ServerRequestTask requestTask = new ServerRequestTask(HttpMethod.HTTPS_GET, url, tag);
			executorService.submit(requestTask);
		}
	}

	/**
	 * Same flow as sendGetHttpRequest, but posts nameValueList as the body through Server.doPost.
	 */
	public void sendPostHttpRequest(List<NameValuePair> nameValueList,
			String url, int tag, boolean isPD) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			if (isPD) {
				if (dialogRequests == 0 && !dialog.isShowing()) {
					dialog.show();
				}
				dialogRequests++;
			}
			Log.d(TAG, url);
			ServerRequestTask requestTask = new ServerRequestTask(HttpMethod.POST, url,
					nameValueList, tag);
			executorService.submit(requestTask);
		}
	}

	/**
	 * Uploads several files with the given form fields; neither upload overload touches the
	 * loading dialog.
	 */
	public void upLoadImage(String path, Map<String, String> params,
			List<File> list, int tag) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			Log.d(TAG, path);
			ServerRequestTask requestTask = new ServerRequestTask(HttpMethod.UPLOAD_FILES, path,
					params, list, tag);
			executorService.submit(requestTask);
		}
	}

	/**
	 * Single-file variant; portrait is passed to FileUpload.post next to the file and is not
	 * interpreted here.
	 */
	public void upLoadImage(String path, Map<String, String> params,
			String portrait, File file, int tag) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(HttpConstants.FAILD_NETWORK_NOT_EXISTS, null, tag);
		} else {
			Log.d(TAG, path);
			ServerRequestTask requestTask = new ServerRequestTask(HttpMethod.UPLOAD_FILE, path,
					params, portrait, file, tag);
			executorService.submit(requestTask);
		}
	}

	public void addTag(int tag) {
		this.tag = tag;
	}

	public void closeHttpRequest() {
		isCancel = true;
	}

	/**
	 * Called from pool threads and from the caller's thread; the message carries the outcome code
	 * in what, the request tag in arg1 and the raw response in obj.
	 */
	private void sendMessage(int what, Object obj, int tag) {
		if (!isCancel && mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = tag;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs
	 * HttpUtils, and every listener callback runs on that thread. Overriding dispatchMessage takes
	 * over all handling of each message.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			int tag = msg.arg1;
			// While the dialog is visible, each delivered message lowers the counter; the dialog
			// closes only when the count reaches zero.
			if (dialog.isShowing()) {
				dialogRequests--;
				if (dialogRequests == 0) {
					dialog.dismiss();
				}
			}
			try {
				int what = msg.what;
				String json = "";
				// Picks the text for the outcome: the raw response on success, a fixed no-network
				// message, or the message object for connection and session failures.
				switch (what) {
				case HttpConstants.HTTP_SUCCESS:
					json = msg.obj.toString();
					break;
				case HttpConstants.FAILD:
					break;
				case HttpConstants.FAILD_NETWORK_NOT_EXISTS:
					json = "无网络连接";
					break;
				case 3:
					break;
				case HttpConstants.FAILD_CONNECTION_SERVER_FAILD:
					json = msg.obj.toString();
					break;
				case HttpConstants.FAILD_SESSION_TIMEOUT:
					json = msg.obj.toString();
					break;
				}
				if (what == HttpConstants.HTTP_SUCCESS) {
					// A failed decrypt or malformed JSON throws here and ends in the catch below
					// as FAILD_CONNECTION_ERROR.
					json = BackAES.decrypt(json, Global.AESKEY, 0);
					Log.d(TAG, json);
					JSONObject jsonObject = new JSONObject(json);
					String code = jsonObject.getString("resultCode");
					if (code.equals(ResultCode.SUCCESS)) {
						listener.onResponse(tag, jsonObject);
					} else {
						if (code.equals(ResultCode.VERSION_EARLIER)) {// 非强制更新
							JSONObject latestVersion = jsonObject
									.getJSONObject("latestVersion");
							String updateContent = latestVersion
									.getString("updateContent");
							String url = "http://"
									+ latestVersion.getString("appPath");
							String name = Global.APKNAME + latestVersion.getString("appVer")
									+ ".apk";
							Utils.updateDialog(mContext, updateContent, url,
									name);
						} else if (code.equals(ResultCode.VERSION_FORBIDDEN)) {// 强制更新
							// Global.isCancel lets the forced update open DownloadActivity only
							// once; the current Activity is then finished.
							if (!Global.isCancel) {
								Global.isCancel = true;
								JSONObject latestVersion = jsonObject
										.getJSONObject("latestVersion");
								Intent intent = new Intent(mContext,
										DownloadActivity.class);
								intent.putExtra("url", "http://" + latestVersion.getString("appPath"));
								intent.putExtra("title", "新版本下载");
								intent.putExtra("name", Global.APKNAME + latestVersion.getString("appVer")+ ".apk");
								intent.putExtra("cancel", true);
								mContext.startActivity(intent);
								((Activity)mContext).finish();
							}
						} else {
							// Any other result code goes to onFailed unchanged.
							listener.onFailed(tag,
									jsonObject.getString("resultCode"));
						}
					}
				} else {
					// Only the missing-network case passes its own text; every other failure,
					// including FAILD with a null response, reports a generic system-error
					// message.
					if (what == HttpConstants.FAILD_NETWORK_NOT_EXISTS) {
						listener.onError(json, what, tag);
					} else {
						listener.onError("系统异常", what, tag);
					}
				}

			} catch (Exception e) {
				// This also catches the NullPointerException raised when no listener is set; in
				// that case nothing is reported.
				e.printStackTrace();
				if (listener != null) {
					listener.onError("系统异常", HttpConstants.FAILD_CONNECTION_ERROR, tag);
				}
			}
		}
	};

	/**
	 * Looks up this app's package info and discards it; only a NameNotFoundException is printed.
	 */
	protected void sendStartHttpReqeust() {
		try {
			mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void sendEndHttpReqeust() {
		try {
			mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the arguments of one request, and each constructor fills only the fields its method
	 * needs. Although it extends Thread, the pool calls run() directly on one of its own threads.
	 */
	private class ServerRequestTask extends Thread {
		private String url;
		private int method, tag;
		private List<NameValuePair> nameValuesPair;
		private Map<String, String> map;
		private List<File> list;
		private String portrait;
		private File file;

		public ServerRequestTask(int method, String url, int tag) {
			this.url = url;
			this.method = method;
			this.tag = tag;
		}

		public ServerRequestTask(int method, String url,
				List<NameValuePair> valuesPair, int tag) {
			this.url = url;
			this.nameValuesPair = valuesPair;
			this.method = method;
			this.tag = tag;
		}

		public ServerRequestTask(int method, String url,
				Map<String, String> params, List<File> list, int tag) {
			this.url = url;
			this.method = method;
			this.tag = tag;
			this.map = params;
			this.list = list;
		}

		public ServerRequestTask(int method, String url,
				Map<String, String> params, String portrait, File file, int tag) {
			this.url = url;
			this.method = method;
			this.tag = tag;
			this.map = params;
			this.portrait = portrait;
			this.file = file;
		}

		@Override
		public void run() {
			String result = null;
			// An HTTPS GET exception leaves result null and an upload exception makes it empty;
			// both are then sent as FAILD.
			switch (method) {
			case HttpMethod.GET:
				result = server.doGet(url);
				break;
			case HttpMethod.POST:
				result = server.doPost(url, nameValuesPair);
				break;
			case HttpMethod.HTTPS_GET:
				try {
					result = server.doHttpsGet(url);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case HttpMethod.UPLOAD_FILES:
				try {
					result = FileUpload.post(url, list, map, null);
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
				break;
			case HttpMethod.UPLOAD_FILE:
				try {
					result = FileUpload.post(url, portrait, file, map, null);
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
				break;
			}
			Log.d(TAG, result + " ");
			// Only non-empty text counts as success; a method value that matches no case also
			// leaves result null and is sent as FAILD.
			if (result != null && !result.equals("")) {
				sendMessage(HttpConstants.HTTP_SUCCESS, result, tag);
			} else {
				sendMessage(HttpConstants.FAILD, result, tag);
			}
		}

	}

	/**
	 * Must be set before any response is delivered, since the success paths call the listener
	 * without a null check.
	 */
	public void setHttpListener(OnHttpListener listener) {
		this.listener = listener;
	}
}
