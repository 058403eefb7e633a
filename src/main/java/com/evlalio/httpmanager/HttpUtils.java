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

	private boolean isCancel = false;
	private ExecutorService executorService;
	private static final int TAG_DEFAULT = -852165198;
	private int tag = TAG_DEFAULT;
	private Context mContext;
	private Server server = null;
	private OnHttpListener listener;
	private LoadingDialog dialog;
	// Number of requests currently holding the loading dialog open
	private int flag = 0;

	public HttpUtils(Context context) {
		this.mContext = context;
		executorService = Executors.newFixedThreadPool(5);
		server = new Server(mContext);
		dialog = LoadingDialog.createDialog(mContext);
	}

	public void sendGetHttpRequest(String url, int tag, boolean isPD) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(-1, null, tag);
		} else {
			if (isPD) {
				if (flag == 0 && !dialog.isShowing()) {
					dialog.show();
				}
				flag++;
			}

			ServerRequestTask requestTask = new ServerRequestTask(7, url, tag);
			executorService.submit(requestTask);
		}
	}

	public void sendPostHttpRequest(List<NameValuePair> nameValueList,
			String url, int tag, boolean isPD) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(-1, null, tag);
		} else {
			if (isPD) {
				if (flag == 0 && !dialog.isShowing()) {
					dialog.show();
				}
				flag++;
			}
			Log.d(TAG, url);
			ServerRequestTask requestTask = new ServerRequestTask(4, url,
					nameValueList, tag);
			executorService.submit(requestTask);
		}
	}

	public void upLoadImage(String path, Map<String, String> params,
			List<File> list, int tag) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(-1, null, tag);
		} else {
			Log.d(TAG, path);
			ServerRequestTask requestTask = new ServerRequestTask(8, path,
					params, list, tag);
			executorService.submit(requestTask);
		}
	}

	public void upLoadImage(String path, Map<String, String> params,
			String portrait, File file, int tag) {
		if (!Utils.isNetworkAvailable(mContext)) {
			sendMessage(-1, null, tag);
		} else {
			Log.d(TAG, path);
			ServerRequestTask requestTask = new ServerRequestTask(9, path,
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

	private void sendMessage(int what, Object obj, int tag) {
		if (!isCancel && mHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = tag;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			int tag = msg.arg1;
			if (dialog.isShowing()) {
				flag--;
				if (flag == 0) {
					dialog.dismiss();
				}
			}
			try {
				int what = msg.what;
				String json = "";
				switch (what) {
				case 0:
					json = msg.obj.toString();
					break;
				case 1:
					break;
				case -1:
					json = "无网络连接";
					break;
				case 3:
					break;
				case 4:
					json = msg.obj.toString();
					break;
				case -888:
					json = msg.obj.toString();
					break;
				}
				if (what == 0) {
					json = BackAES.decrypt(json, "AES_KEY_16_BYTES", 0);
					Log.d(TAG, json);
					JSONObject jsonObject = new JSONObject(json);
					String code = jsonObject.getString("resultCode");
					if (code.equals("0000")) {
						listener.onResponse(tag, jsonObject);
					} else {
						if (code.equals("1102")) {// 非强制更新
							JSONObject json2 = jsonObject
									.getJSONObject("latestVersion");
							String updateContent = json2
									.getString("updateContent");
							String url = "http://"
									+ json2.getString("appPath");
							String name = "YCXCEnt" + json2.getString("appVer")
									+ ".apk";
							Utils.updateDialog(mContext, updateContent, url,
									name);
						} else if (code.equals("1100")) {// 强制更新
							if (!Global.isCancel) {
								Global.isCancel = true;
								JSONObject json2 = jsonObject
										.getJSONObject("latestVersion");
								Intent intent = new Intent(mContext,
										DownloadActivity.class);
								intent.putExtra("url", "http://" + json2.getString("appPath"));
								intent.putExtra("title", "新版本下载");
								intent.putExtra("name", "YCXCEnt" + json2.getString("appVer")+ ".apk");
								intent.putExtra("cancel", true);
								mContext.startActivity(intent);
								((Activity)mContext).finish();
							}
						} else {
							listener.onFailed(tag,
									jsonObject.getString("resultCode"));
						}
					}
				} else {
					if (what == -1) {
						listener.onError(json, what, tag);
					} else {
						listener.onError("系统异常", what, tag);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onError("系统异常", -99, tag);
				}
			}
		}
	};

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
			switch (method) {
			case 0:
				result = server.doGet(url);
				break;
			case 4:
				result = server.doPost(url, nameValuesPair);
				break;
			case 7:
				try {
					result = server.doHttpsGet(url);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			case 8:
				try {
					result = FileUpload.post(url, list, map, null);
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
				break;
			case 9:
				try {
					result = FileUpload.post(url, portrait, file, map, null);
				} catch (Exception e) {
					e.printStackTrace();
					result = "";
				}
				break;
			}
			Log.d(TAG, result + " ");
			if (result != null && !result.equals("")) {
				sendMessage(0, result, tag);
			} else {
				sendMessage(1, result, tag);
			}
		}

	}

	public void setHttpListener(OnHttpListener listener) {
		this.listener = listener;
	}
}
