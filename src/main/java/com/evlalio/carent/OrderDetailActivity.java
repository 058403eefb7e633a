/*
 * Shows one order's details inside the BaseActivity frame, filling its setContent, setTop,
 * initView and click hooks. The details come from the JSON string in the "order" intent extra.
 * After filling the fields it asks the server for the customer's visit count; when COUNTTOENTTIMES
 * returns, that count replaces the extra's orderVolume. The top-right QR icon starts a scan; the
 * scanned code is looked up with SCANSERCODE and shown in a popup whose confirm button sends
 * FINISHORDER.
 */
package com.evlalio.carent;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

	/**
	 * Latest scan popup, kept so its confirm button can dismiss it.
	 */
	private PopupWindow orderPopup;
	
	private TextView tv_time;			//预约时间
	private TextView tv_time_txt;
	private TextView tv_order_no;		//订单编号
	private TextView tv_ser;			//服务项目
	private TextView tv_price;			//价格
	private TextView tv_redpack;		//优惠
	private TextView tv_state;			//状态
	private TextView tv_nick;			//客户昵称
	private TextView tv_phone;			//客户电话
	private TextView tv_num;			//累计次数
	private TextView tv_car_no;			//车牌号码
	private TextView tv_model;			//车型
	private TextView tv_last;			//上次里程
	private TextView tv_now;			//当前里程

	@Override
	public void onResponse(int tag, JSONObject response) throws JSONException {
		switch (tag) {
		case HttpConstants.COUNTTOENTTIMES:
			tv_num.setText(response.getString("orderVolume"));
			break;
		case HttpConstants.SCANSERCODE:
			scanPopupWindow(Utils.json2Map(response.getJSONObject("orderInfo")));
			break;
		}
	}

	@Override
	public void onFailed(int tag, String failCode) {
		switch (tag) {
		case HttpConstants.SCANSERCODE:
			Log.makeToast(this, ResultCode.getFailedMsg(failCode));
			break;
		case HttpConstants.FINISHORDER:
			Log.makeToast(this, ResultCode.getFailedMsg(failCode));
			break;
		}
	}

	@Override
	public void onError(String message, int status, int tag) {
		switch (tag) {
		case HttpConstants.SCANSERCODE:
			Log.makeToast(this, message);
			break;
		case HttpConstants.FINISHORDER:
			Log.makeToast(this, message);
			break;
		}
	}

	@Override
	public int setContent() {
		return R.layout.orderdetail_activity;
	}

	@Override
	public void setTop() {
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
		top_center.setText(getString(R.string.order_detail));
		top_right_img.setImageResource(R.drawable.ic_qrcode);
	}

	@Override
	public void initView() {
		tv_time = (TextView) findViewById(R.id.orderdetail_appoint_time);
		tv_time_txt = (TextView) findViewById(R.id.orderdetail_appoint_txt);
		tv_order_no = (TextView) findViewById(R.id.orderdetail_no);
		tv_ser = (TextView) findViewById(R.id.orderdetail_seritem);
		tv_price = (TextView) findViewById(R.id.orderdetail_price);
		tv_redpack = (TextView) findViewById(R.id.orderdetail_redpack);
		tv_state = (TextView) findViewById(R.id.orderdetail_state);
		tv_nick = (TextView) findViewById(R.id.orderdetail_nick);
		tv_phone = (TextView) findViewById(R.id.orderdetail_phone);
		tv_num = (TextView) findViewById(R.id.orderdetail_num);
		tv_car_no = (TextView) findViewById(R.id.orderdetail_carno);
		tv_model = (TextView) findViewById(R.id.orderdetail_model);
		tv_last = (TextView) findViewById(R.id.orderdetail_last);
		tv_now = (TextView) findViewById(R.id.orderdetail_now);
		
		try {
			// A malformed "order" extra throws JSONException, which is caught below; the remaining
			// fields stay empty and no count request is sent.
			Map<String, String> map = Utils.json2Map(new JSONObject(getIntent().getStringExtra("order")));
			tv_time.setText(map.get("appointTime"));
			// An absent or empty appointTime relabels the line as no appointment; the time text is
			// still set to that value.
			if (map.get("appointTime") == null || map.get("appointTime").equals("")){
				tv_time_txt.setText(getString(R.string.no_appoint));
			}
			tv_order_no.setText(orderNo(map.get("serOrderId")));
			tv_ser.setText(map.get("orderName"));
			tv_price.setText(map.get("orderAmt"));
			tv_redpack.setText(map.get("subAmt"));
			tv_state.setText(orderStatus(map.get("status")));
			tv_nick.setText(map.get("nickname"));
			tv_phone.setText(map.get("mobileNo"));
			tv_num.setText(map.get("orderVolume"));
			tv_car_no.setText(map.get("carNo"));
			tv_model.setText(map.get("carBrandName") + " " + map.get("carSeriesName"));
			tv_last.setText(map.get("mileage"));
			tv_now.setText(map.get("nextMileage"));
			
			// The reply arrives in onResponse under COUNTTOENTTIMES.
			httpMgr.CountToEntTimes(Global.entUser.get("entId"), map.get("ownerId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Left-pads with zeros to at least 8 characters: "1234" becomes "00001234", while a
	 * 9-character id comes back unchanged.
	 */
	private String orderNo(String orderNo){
		if (orderNo.length() < 8){
			String no = "";
			for (int i = 0; i < 8 - orderNo.length(); i++){
				no += "0";
			}
			no += orderNo;
			return no;
		}
		return orderNo;
	}
	
	/**
	 * Maps status codes "1" to "7" to their display labels; any other code gives an empty string.
	 */
	private String orderStatus(String status){
		return status.equals("1") ? "待付款" : 
			status.equals("2") ? "已付款" :
			status.equals("3") ? "已完成" :
			status.equals("4") ? "已取消" :
			status.equals("5") ? "已退款" :
			status.equals("6") ? "退款已申请" :
			status.equals("7") ? "退款已审核" : "";
	}

	@Override
	public void onTopLeftClick() {
		// Closes with the same right-to-left slide as the back key.
		this.finish();
		overridePendingTransition(R.anim.right2left_in,R.anim.right2left_out);
	}

	@Override
	public void onTopRightClick() {
		Intent qrIntent = new Intent(OrderDetailActivity.this,
				CaptureActivity.class);
		// onActivityResult does not check request code 111; it treats any RESULT_OK result as a
		// scan.
		startActivityForResult(qrIntent, 111);
	}

	@Override
	public void onOtherClick(View v) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String scanCode = data.getStringExtra("resultCode");
			httpMgr.ScanSerCode(Global.entUser.get("entId"), scanCode);
		}
	}
	
	/**
	 * Same popup as on the home screen: orderTime must parse as epoch milliseconds, and confirm
	 * dismisses the popup before sending FINISHORDER with serCode.
	 */
	public void scanPopupWindow(final Map<String, String> map) {
		View scanView = LayoutInflater.from(OrderDetailActivity.this).inflate(
				R.layout.main_popup_scan, null);
		orderPopup = new PopupWindow(scanView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		TextView tv_ser = (TextView) scanView.findViewById(R.id.scan_seritem);
		TextView tv_price = (TextView) scanView.findViewById(R.id.scan_price);
		TextView tv_time = (TextView) scanView.findViewById(R.id.scan_time);
		TextView tv_car = (TextView) scanView.findViewById(R.id.scan_car);
		TextView tv_phone = (TextView) scanView.findViewById(R.id.scan_phone);
		TextView tv_carNo = (TextView) scanView.findViewById(R.id.scan_carno);

		TextView tv_btn = (TextView) scanView
				.findViewById(R.id.scan_confirm);
		orderPopup.setBackgroundDrawable(new BitmapDrawable());
		// 添加按键事件监听
		orderPopup.setOutsideTouchable(true);
		orderPopup.setFocusable(true);

		tv_ser.setText(map.get("orderName"));
		tv_price.setText(map.get("payAmt"));
		Date date = new Date(Long.parseLong(map.get("orderTime")));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		tv_time.setText(sdf.format(date));
		tv_car.setText(map.get("carBrandName") + " " + map.get("carSeriesName"));
		tv_phone.setText(map.get("mobileNo"));
		tv_carNo.setText(map.get("carNo"));

		tv_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				orderPopup.dismiss();
				httpMgr.FinishOrder(Global.entUser.get("entId"), map.get("serCode"));
			}
		});

		orderPopup.showAtLocation(
				(View) findViewById(R.id.main_content), Gravity.CENTER, 0, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass sees the key first. A back press then finishes with the reverse slide,
		// and back is always reported as consumed.
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN){
			OrderDetailActivity.this.finish();
			overridePendingTransition(R.anim.right2left_in,R.anim.right2left_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || handled;
	}

}
