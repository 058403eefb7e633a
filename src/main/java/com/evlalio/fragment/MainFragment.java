/*
 * A home-tab fragment that lists orders from QueryTodayFinishOrder page by page and sends typed
 * service codes for verification. initView logs in again with the stored credentials; the LOGIN
 * reply sets entId and the title, then starts the notice count, the first order page, and the
 * device upload and registration. Order replies fill list, which MyAdapter reads directly;
 * LoadListView's load callback asks for the next page and its refresh callback restarts at page
 * one. A failed or erroring login replaces the host with the login screen.
 */
package com.evlalio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlalio.carent.LoginActivity;
import com.evlalio.carent.MainActivity;
import com.evlalio.carent.OrderDetailActivity;
import com.evlalio.carent.R;
import com.evlalio.global.Global;
import com.evlalio.global.Size;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment implements LoadListView.OnLoadListener, AdapterView.OnItemClickListener {

	private String TAG = getClass().getSimpleName();
	/**
	 * Set in onAttach; used for the title, the tab dots and the scan popup.
	 */
	private MainActivity activity;
	/**
	 * Next page to request, counted from 1; it goes up after every order reply and is reset to 1
	 * by refresh and initView.
	 */
	private int pageNum = 1;
	private int pageSize = 5;
	/**
	 * Stays "0" until the LOGIN reply or refresh copies entId from Global.entUser.
	 */
	private String entId = "0";
	private MyAdapter adapter;
	/**
	 * Null until the first order reply, and null again if page one's conversion returns null;
	 * getCount treats null as no rows.
	 */
	private List<Map<String, Object>> list;
	private ImageView img_bg;
	private EditText et_code;
	private LoadListView lv;
	private TextView tv_num;

	@Override
	public void onResponse(int tag, JSONObject json) throws JSONException {
		switch (tag) {
		// 登陆
		case HttpConstants.LOGIN:
			activity.top_center.setText(Global.entUser.get("entFullName"));
			entId = Global.entUser.get("entId");
			http.CountNotice(entId);
			http.QueryTodayFinishOrder(entId, pageNum + "", pageSize + "", true);
			http.UploadDeviceInfo(Global.deviceNo, Global.channelNo, Global.UUID, Global.entUser.get("longitude"),
					Global.entUser.get("latitude"));
			http.RegisterDevice(Global.deviceNo, Global.channelNo, Global.UUID, Global.entUser.get("longitude"),
					Global.entUser.get("latitude"), Global.entUser.get("entId"));
			break;

		// 扫码验证
		case HttpConstants.SCANSERCODE:
			// The scan reply's orderInfo is turned into a string map and handed to the host's
			// popup.
			if (activity != null) {
				Map<String, String> map = Utils.json2Map(json.getJSONObject("orderInfo"));
				activity.scanPopupWindow(map);
			}
			break;

		// 查询订单
		case HttpConstants.QUERYTODAYFINISHORDER:
			lv.loadComplete();
			tv_num.setText(String.format(getActivity().getString(R.string.tv_order_num), json.getString("orderVolume")));
			List<Map<String, Object>> l = Utils.jsonArray2List(json.getJSONArray("orderList"));
			// A page shorter than pageSize ends paging: with pageSize 5, a reply of 3 rows calls
			// haveNoMore, while a reply of 5 rows leaves loading enabled.
			if (l == null || l.size() < pageSize) {
				lv.haveNoMore();
			}
			// Page one replaces the rows, so a refresh drops old data; later pages are appended.
			if (pageNum == 1) {
				list = l;
			} else {
				if (l != null && !l.isEmpty()) {
					list.addAll(l);
				} else {
					lv.haveNoMore();
				}
			}
			adapter.notifyDataSetChanged();
			// Incremented even when the page came back empty, so after the page 1 reply the next
			// onLoad asks for page 2.
			pageNum++;
			break;

		// 查询消息数
		case HttpConstants.COUNTNOTICE:
			// A positive noticeOrderCount marks tab 1 and a positive noticeQueryCount marks tab 2;
			// a zero count leaves the dot untouched.
			if (json.getInt("noticeOrderCount") > 0) {
				activity.setTabViewDot(1);
			}
			if (json.getInt("noticeQueryCount") > 0) {
				activity.setTabViewDot(2);
			}
			break;
		}
	}

	@Override
	public void onFailed(int tag, String code) {
		switch (tag) {
		// 第一个请求，登陆成功后会连续请求查询和未读信息
		case HttpConstants.LOGIN:
			// A failed login replaces the host activity with LoginActivity.
			Log.d(TAG, "failed " + ResultCode.getFailedMsg(code));
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;

		// Only stops the loading footer; pageNum is not advanced, so the next load asks for the
		// same page again.
		case HttpConstants.QUERYTODAYFINISHORDER:
			lv.loadComplete();
			break;

		case HttpConstants.SCANSERCODE:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(code));
			break;

		case HttpConstants.FINISHORDER:
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(code));
			break;
		}
	}

	@Override
	public void onError(String message, int status, int tag) {
		switch (tag) {
		case HttpConstants.LOGIN:
			Log.d(TAG, "error " + message);
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;

		case HttpConstants.QUERYTODAYFINISHORDER:
			lv.loadComplete();
			break;

		case HttpConstants.SCANSERCODE:
			Log.makeToast(getActivity(), message);
			break;

		case HttpConstants.FINISHORDER:
			Log.makeToast(getActivity(), message);
			break;
		}

	}

	@Override
	public void onLoad() {
		http.QueryTodayFinishOrder(entId, pageNum + "", pageSize + "", false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is serialized back to JSON and passed as the "order" extra; a null row or a
		// failed serialization opens nothing.
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
		if (map != null) {
			String order = Utils.map2JsonString(map);
			if (order != null) {
				Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.left2right_in, R.anim.left2right_out);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity.
		this.activity = (MainActivity) activity;
	}

	@Override
	public int setContent() {
		return R.layout.main_fragment;
	}

	@Override
	public void initView(View view, LayoutInflater inflater) {
		img_bg = (ImageView) view.findViewById(R.id.main_bg_img);
		et_code = (EditText) view.findViewById(R.id.main_edit_code);
		tv_num = (TextView) view.findViewById(R.id.main_tv_order_num);
		lv = (LoadListView) view.findViewById(R.id.main_lv);
		lv.setOnLoadListener(this);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		// Re-login with the stored credentials. Its LOGIN reply starts the order and notice
		// queries.
		http.login(Global.entUser.get("account"), Global.entUser.get("password"), false);
		// Reset along with the view, since fields survive when the view is recreated for the same
		// fragment instance.
		pageNum = 1;
		tv_num.setText(String.format(getActivity().getString(R.string.tv_order_num), "0"));
		et_code.setHintTextColor(Color.WHITE);
		img_bg.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Size
				.getMainBgHeight()));
		et_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME Go action submits; blank input is ignored and the field is cleared
				// after sending. Returning false lets the default editor handling continue.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (!et_code.getText().toString().equals("")) {
						http.ScanSerCode(entId, et_code.getText().toString());
						et_code.setText("");
					}
				}
				return false;
			}
		});
	}

	/**
	 * Reads the fragment's list field directly, so notifyDataSetChanged must follow any change to
	 * it.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();

		}

		@Override
		public Map<String, Object> getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Row views are recycled, with a ViewHolder stored in the view's tag so findViewById
			// runs only when a row is first inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.main_lv_item, null);
				vh = new ViewHolder();
				vh.time = (TextView) convertView.findViewById(R.id.main_item_time_txt);
				vh.name = (TextView) convertView.findViewById(R.id.main_item_name);
				vh.no = (TextView) convertView.findViewById(R.id.main_item_no);
				vh.price = (TextView) convertView.findViewById(R.id.main_item_price);
				vh.car = (TextView) convertView.findViewById(R.id.main_item_car);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> map = getItem(position);
			// An empty appointTime falls back to a placeholder string.
			vh.time.setText(Utils.getMapString(map, "appointTime").equals("") ? getActivity().getString(
					R.string.item_time_txt) : Utils.getMapString(map, "appointTime"));
			vh.name.setText(Utils.getMapString(map, "orderName"));
			vh.no.setText(Utils.getMapString(map, "carNo"));
			vh.price.setText(getActivity().getString(R.string.item_money) + Utils.getMapString(map, "payAmt"));
			vh.car.setText(Utils.getMapString(map, "carBrandName") + " " + Utils.getMapString(map, "carSeriesName"));
			return convertView;
		}

		class ViewHolder {
			TextView time, name, no, price, car;
		}
	}

	/**
	 * Rereads entId from Global.entUser, then asks for page one, whose reply replaces the list.
	 */
	public void refresh() {
		pageNum = 1;
		entId = Global.entUser.get("entId");
		http.QueryTodayFinishOrder(entId, pageNum + "", pageSize + "", true);
	}

	@Override
	public void onRefresh() {
		refresh();
	}
}
