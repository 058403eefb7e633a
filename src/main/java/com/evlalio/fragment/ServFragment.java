/*
 * Shows orders from the server one page at a time for one filter (entId, isAppoint, payType,
 * keyword), and lets the user call a customer, confirm an appointment or pick a new appointment
 * time. Each request goes through HttpManager, and its answer comes back to onResponse, onFailed
 * or onError by tag. QUERYORDER answers replace or extend list. CONFIRMAPPOINT and
 * CHANGEAPPOINTTIME answers broadcast ACTION_SERV_REFRESH, so every listening instance reloads
 * from page 1. A request sends pageNum and the QUERYORDER response advances it. onCreateView must
 * run before onResume, onLoad or the receiver, because it creates http.
 */
package com.evlalio.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.mobstat.StatService;
import com.evlalio.carent.OrderDetailActivity;
import com.evlalio.carent.R;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.LoadListView;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one filtered page-by-page list of orders for entId, isAppoint, payType and keyword. Every
 * instance also reloads from page 1 whenever ACTION_SERV_REFRESH is broadcast while its view exists.
 */
public class ServFragment extends Fragment implements OnHttpListener,View.OnClickListener,LoadListView.OnLoadListener,AdapterView.OnItemClickListener{
	private final String TAG = getClass().getSimpleName();
	private LoadListView lv;
	private HttpManager http;
	private MyAdapter adapter;
	/**
	 * Rows shown by MyAdapter. Page 1 replaces the whole list and later pages are appended to it.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Filter values sent with every QUERYORDER request; entId is also sent with ConfirmAppoint and
	 * ChangeAppointTime. With the empty constructor and no saved state they stay "0" and empty
	 * strings.
	 */
	private String entId = "0";
	private String isAppoint = "";
	private String payType = "";
	private String keyword = "";
	/**
	 * Next page to request, counted from 1. It is set back to 1 to reload, and each QUERYORDER
	 * response raises it by one, whether or not that response held rows.
	 */
	private int pageNum = 1;
	/**
	 * Rows per page. A response shorter than this tells the list there is no more to load, so 3
	 * rows with pageSize 5 calls haveNoMore.
	 */
	private int pageSize = 5;
	private PopupWindow datePopup;
	/**
	 * Parts of the appointment being edited, held as zero-padded strings so that both picker
	 * listeners and the confirm button build the same "YYYY-MM-DD HH:MM:00" value.
	 */
	private String year;
	private String mon;
	private String day;
	private String hour;
	private String min;
	/**
	 * Makes onResume load page 1 only once per instance. Later reloads come from the broadcast,
	 * search or onRefresh.
	 */
	private boolean first = true;
	/**
	 * Shared by every instance: sending this action makes each one with a live view reload.
	 */
	public static final String ACTION_SERV_REFRESH = "com.evlalio.carent.serv.refresh";

	public ServFragment(){
	}
	/**
	 * These constructors keep the filter only in fields, and onSaveInstanceState carries it across
	 * a rebuild.
	 */
	public ServFragment(String entId,String isAppoint,String payType){
		this.entId = entId;
		this.isAppoint = isAppoint;
		this.payType = payType;
	}
	public ServFragment(String entId,String isAppoint,String payType,String keyword){
		this.entId = entId;
		this.isAppoint = isAppoint;
		this.payType = payType;
		this.keyword = keyword;
	}
	/**
	 * A fragment that the system rebuilds comes through the empty constructor, so its filter is
	 * taken back from the state saved in onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null){
			entId = savedInstanceState.getString("entId");
			isAppoint = savedInstanceState.getString("isAppoint");
			payType = savedInstanceState.getString("payType");
			keyword = savedInstanceState.getString("keyword");
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones onCreate reads back.
		outState.putString("entId", entId);
		outState.putString("isAppoint", isAppoint);
		outState.putString("payType", payType);
		outState.putString("keyword", keyword);
	}
	//MyBroadcastReceiver
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(ServFragment.ACTION_SERV_REFRESH)){
				// Resets to page 1 and passes true as the last flag, the same request onRefresh
				// sends.
				pageNum = 1;
				http.QueryOrder(entId, isAppoint, keyword, payType, pageNum+"", pageSize+"",true);
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Each new view gets a new HttpManager with this fragment as its listener, and onResume,
		// onLoad and the receiver all call through it.
		http = new HttpManager(getActivity());
		http.setListener(this);
		View v = inflater.inflate(R.layout.wait_listview, null);
		lv = (LoadListView) v.findViewById(R.id.wait_ser_lv);
		// LoadListView calls onLoad and onRefresh back through this listener.
		lv.setOnLoadListener(this);
		adapter = new MyAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		IntentFilter intentFilter = new IntentFilter(ServFragment.ACTION_SERV_REFRESH);
		// Registered each time the view is created and unregistered when it is destroyed, so a
		// rebuilt view does not register the receiver twice.
		getActivity().registerReceiver(myBroadcastReceiver, intentFilter);
		return v;
	}
	/**
	 * Replaces the keyword filter and reloads from page 1. The new keyword is also saved by
	 * onSaveInstanceState.
	 */
	public void search(String keyword){
		this.keyword = keyword;
		onRefresh();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		if(first){
			pageNum = 1;
			// The first load passes false as the last flag, while the refresh paths pass true.
			http.QueryOrder(entId, isAppoint, keyword, payType, pageNum+"", pageSize+"", false);
			first = false;
		}
		// Paired with StatService.onPause in onPause for the statistics library's page tracking.
		StatService.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	public void onLoad() {
		// Uses pageNum, which the QUERYORDER response has already moved on to the next page, so
		// this fetches the page after the last one received.
		http.QueryOrder(entId, isAppoint, keyword, payType, pageNum+"", pageSize+"", false);
	}

	@Override
	public void onResponse(int tag, JSONObject objs) throws JSONException {
		switch(tag){
		case HttpConstants.QUERYORDER:
			// Loading ends before the rows are read, so the list leaves its loading state even if
			// getJSONArray throws.
			lv.loadComplete();
			List<Map<String, Object>> temp = Utils.jsonArray2List(objs.getJSONArray("orderList"));
			// Example with pageSize 5: page 1 with 5 rows leaves loading on. Page 2 with 0 rows
			// calls haveNoMore here and again below, and adds nothing.
			if(temp == null || temp.size() < pageSize){
				lv.haveNoMore();
			}
			// Replacing the list on page 1 also drops rows left over from an earlier keyword.
			if(pageNum == 1){
				list = temp;
			}else{
				if(temp == null || temp.isEmpty()){
					lv.haveNoMore();
				}else{
					list.addAll(temp);
				}
			}
			adapter.notifyDataSetChanged();
			// Advances even after an empty page, so the next onLoad asks for the page after it.
			pageNum++;
			break;
		// After CONFIRMAPPOINT or CHANGEAPPOINTTIME succeeds, the broadcast makes every tab
		// reload, so a changed order moves between filters.
		case HttpConstants.CONFIRMAPPOINT:
			getActivity().sendBroadcast(new Intent(ServFragment.ACTION_SERV_REFRESH));
			break;
		case HttpConstants.CHANGEAPPOINTTIME:
			getActivity().sendBroadcast(new Intent(ServFragment.ACTION_SERV_REFRESH));
			break;
		}
	}

	@Override
	public void onFailed(int tag, String code) {
		switch(tag){
		// Only the loading state ends. pageNum is left as it was, so the next load asks for the
		// same page again.
		case HttpConstants.QUERYORDER:
			lv.loadComplete();
			break;
		case HttpConstants.CONFIRMAPPOINT:
		case HttpConstants.CHANGEAPPOINTTIME:
			// The toast text comes from ResultCode, looked up by the server's code.
			Log.makeToast(getActivity(), ResultCode.getFailedMsg(code));
			break;
		}
	}

	@Override
	public void onError(String message, int status, int tag) {
		switch(tag){
		case HttpConstants.QUERYORDER:
			lv.loadComplete();
			break;
		case HttpConstants.CONFIRMAPPOINT:
		case HttpConstants.CHANGEAPPOINTTIME:
			Log.makeToast(getActivity(), message);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The phone button's tag holds the mobile number and the confirm button's tag holds
		// serOrderId, both set in getView. The adapter attaches this listener only to the confirm
		// button.
		case R.id.ser_item_btn_phone:
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+v.getTag().toString()));
			startActivity(intent);
			break;
		case R.id.ser_item_btn_confirm:
			http.ConfirmAppoint(entId, v.getTag().toString());
			break;
		case R.id.ser_popup_confirm:
			datePopup.dismiss();
			break;
		case R.id.ser_popup_cancel:
			datePopup.dismiss();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
		// The null check makes a position without a row map open nothing.
		if(map!=null){
			Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
			// The whole row goes to OrderDetailActivity as a JSON string under "order".
			intent.putExtra("order", Utils.map2JsonString(map));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.left2right_in,
					R.anim.left2right_out);
		}
	}

	private class MyAdapter extends BaseAdapter{
		/**
		 * Call counts per order, keyed by serOrderId and stored as display text: "" before any
		 * call, then "1" through "99", then "99+".
		 */
		SharedPreferences mySharedPreferences= getActivity().getSharedPreferences("ycxc_call_num", getActivity().MODE_PRIVATE);
		@Override
		public int getCount() {
			// list is null until the first QUERYORDER response, and may become null again if page
			// 1 comes back null.
			return list == null ? 0 : list.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			// Has no null guard. The list view calls it only for positions below getCount, which
			// is 0 while list is null.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only for newly
			// inflated rows.
			if(convertView ==null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.ser_lv_item, null);
				holder = new ViewHolder();
				holder.time = (TextView)convertView.findViewById(R.id.ser_item_time);
				holder.time_txt = (TextView)convertView.findViewById(R.id.ser_item_time_txt);
				holder.confirm = (TextView)convertView.findViewById(R.id.ser_item_confirm);
				holder.name = (TextView)convertView.findViewById(R.id.ser_item_name);
				holder.no = (TextView)convertView.findViewById(R.id.ser_item_no);
				holder.price = (TextView)convertView.findViewById(R.id.ser_item_price);
				holder.car = (TextView)convertView.findViewById(R.id.ser_item_car);
				holder.call_num = (TextView)convertView.findViewById(R.id.ser_item_btn_call_num);
				holder.btn_call = (RelativeLayout)convertView.findViewById(R.id.ser_item_btn_phone);
				holder.btn_change = (RelativeLayout)convertView.findViewById(R.id.ser_item_btn_change);
				holder.btn_confirm = (RelativeLayout)convertView.findViewById(R.id.ser_item_btn_confirm);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> map = this.getItem(position);
			// The tags carry this row's number and serOrderId, because the same button views are
			// reused for other rows.
			holder.btn_call.setTag(Utils.getMapString(map, "mobileNo"));
			holder.btn_change.setTag(Utils.getMapString(map, "serOrderId"));
			holder.btn_confirm.setTag(Utils.getMapString(map, "serOrderId"));
			holder.call_num.setText(mySharedPreferences.getString(Utils.getMapString(map, "serOrderId"), ""));
			// isAppoint "0" hides both buttons. Otherwise, isAppointConfirm "0" shows the confirm
			// and change buttons, and any other value hides them.
			if(Utils.getMapString(map, "isAppoint").equals("0")){
				holder.time_txt.setText(getString(R.string.no_appoint));
				holder.confirm.setText("");
				holder.btn_confirm.setVisibility(View.GONE);
				holder.btn_change.setVisibility(View.GONE);
			}else{
				holder.time_txt.setText(getString(R.string.appoint_time));
				if(Utils.getMapString(map, "isAppointConfirm").equals("0")){
					holder.confirm.setText(getString(R.string.no_confirm));
					holder.btn_confirm.setVisibility(View.VISIBLE);
					holder.btn_change.setVisibility(View.VISIBLE);
				}else{
					holder.confirm.setText(getString(R.string.is_confirm));
					holder.btn_confirm.setVisibility(View.GONE);
					holder.btn_change.setVisibility(View.GONE);
				}
			}
			holder.time.setText(Utils.getMapString(map, "appointTime"));
			holder.name.setText(Utils.getMapString(map, "orderName"));
			holder.no.setText(Utils.getMapString(map, "carNo"));
			// Orders with payType "1" get a green text prefix before the amount.
			if(Utils.getMapString(map, "payType").equals("1")){
				holder.price.setText(Html.fromHtml("<font color=\"#7dbf45\">到店付</font>"+getString(R.string.item_money)+Utils.getMapString(map, "payAmt")));
			}else{
				holder.price.setText(getString(R.string.item_money)+Utils.getMapString(map, "payAmt"));
			}
			holder.car.setText(Utils.getMapString(map, "carBrandName")+" "+Utils.getMapString(map, "carSeriesName"));
			// Each getView builds a new listener that captures this row's map and holder. A
			// recycled view gets its listener replaced, so a click always acts on the row now
			// shown.
			View.OnClickListener btnClick = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					case R.id.ser_item_btn_phone:
						String call_number = v.getTag().toString();
						String num = mySharedPreferences.getString(Utils.getMapString(map, "serOrderId"), "");						
						//判断字符串中是否包含"+"
						if(num.indexOf("+")<0){
							if(num.equals("")){
								num = "1";
							}else{
								if(Integer.parseInt(num)+1>99){
									num = "99+";
								}else{
									num = (Integer.parseInt(num)+1)+"";
								}
							}
						}
						Log.d(TAG,num+" ");
						holder.call_num.setText(num);
						// commit writes the count before the dialer starts, so it is stored when
						// the activity goes to the background.
						mySharedPreferences.edit().putString(Utils.getMapString(map, "serOrderId"), num).commit();
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+call_number));
						startActivity(intent);
						break;
					case R.id.ser_item_btn_change:
						Log.d(TAG, map.get("appointTime").toString());
						showDatePopup(Utils.getMapString(map, "serOrderId"), Utils.getMapString(map, "appointTime"));
						break;
					}
				}
			};
			holder.btn_call.setOnClickListener(btnClick);
			holder.btn_change.setOnClickListener(btnClick);
			// Confirm goes through the fragment's onClick, which sends ConfirmAppoint with the
			// serOrderId from the tag.
			holder.btn_confirm.setOnClickListener(ServFragment.this);
			return convertView;
		}

		class ViewHolder{
			TextView time;
			TextView time_txt;
			TextView confirm;
			TextView name;
			TextView no;
			TextView price;
			TextView car;
			TextView call_num;
			RelativeLayout btn_call;
			RelativeLayout btn_change;
			RelativeLayout btn_confirm;
		}
	}

	/**
	 * Opens a full-screen popup whose pickers start at appointTime. Confirm sends
	 * ChangeAppointTime, and when that succeeds the refresh broadcast reloads the lists.
	 */
	private void showDatePopup(final String serOrderId,final String appointTime) {
		// rebuilt on every call so the listeners and pickers belong to the current order
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.ser_popup_datetime, null);
		datePopup = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// PopupWindow needs a background drawable before outside touches and back can dismiss it.
		datePopup.setBackgroundDrawable(new BitmapDrawable());
		datePopup.setOutsideTouchable(true);
		datePopup.setFocusable(true);
		final TextView title = (TextView)v.findViewById(R.id.ser_popup_text);
		title.setText(appointTime);
		DatePicker date = (DatePicker)v.findViewById(R.id.ser_popup_date);
		TimePicker time = (TimePicker)v.findViewById(R.id.ser_popup_time);
		time.setIs24HourView(true);
		// Expects appointTime in the fixed form "YYYY-MM-DD HH:MM" with at least 16 characters. A
		// shorter or differently placed value throws here or in parseInt.
		year = appointTime.substring(0,4);
		mon = appointTime.substring(5,7);
		day = appointTime.substring(8,10);
		hour = appointTime.substring(11,13);
		min = appointTime.substring(14,16);
		// DatePicker months count from 0, so this passes mon - 1 and the listener stores m + 1.
		// For example, "03" becomes index 2, and picking index 11 stores "12".
		date.init(Integer.parseInt(year), Integer.parseInt(mon)-1,Integer.parseInt(day), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int y, int m, int d) {
				year = y+"";
				mon = set2String(m + 1);
				day = set2String(d);
				title.setText(year + "-" + mon + "-" + day + " "+hour+":"+min+":00");
				
			}
		});
		// The pickers are set before their listeners are attached, so these initial values leave
		// the fields as parsed.
		time.setCurrentHour(Integer.parseInt(hour));
		time.setCurrentMinute(Integer.parseInt(min));
		time.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int h, int m) {
				hour = set2String(h);
				min = set2String(m);
				title.setText(year + "-" + mon + "-" + day + " "+hour+":"+min+":00");
			}
		});
		TextView confirm = (TextView)v.findViewById(R.id.ser_popup_confirm);
		TextView cancel = (TextView)v.findViewById(R.id.ser_popup_cancel);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ser_popup_confirm:
					datePopup.dismiss();
					// Sends whatever the fields hold. Pickers the user did not touch keep the
					// parsed parts, so the value is appointTime's date and minute with seconds
					// "00".
					http.ChangeAppointTime(entId, serOrderId, year+"-"+mon+"-"+day+" "+hour+":"+min+":00");
					break;
				case R.id.ser_popup_cancel:
					datePopup.dismiss();
					break;
				}
			}
		};
		confirm.setOnClickListener(click);
		cancel.setOnClickListener(click);
		// Anchored to main_content, so the hosting activity's layout must contain that id.
		datePopup.showAtLocation((View) getActivity().findViewById(R.id.main_content),
				Gravity.CENTER, 0, 0);
	}
	private String set2String(int num){
		// Pads one digit with a zero: 7 gives "07" and 12 gives "12".
		return num >= 10 ? num+"" : "0"+num;
	}
	@Override
	public void onRefresh() {
		// Restarting at page 1 makes the QUERYORDER handler replace the list instead of appending
		// to it.
		pageNum = 1;
		http.QueryOrder(entId, isAppoint, keyword, payType, pageNum+"", pageSize+"",true);
	}
}
