/*
 * Hosts the home screen: a three-tab ViewPager (main, waiting-service, waiting-price fragments)
 * driven by a SmartTabLayout. Page changes retitle the top bar and change what the top-right icon
 * does. Startup stores screen size, device id, cached push ids and the cached login in shared
 * Global holders, and sends the user to login when no login is cached. A QR scan result goes out
 * through httpMgr; the SCANSERCODE reply opens a popup whose confirm button sends FINISHORDER, and
 * that reply refreshes the main fragment. A local broadcast receiver takes push-bind ids and sends
 * them to the server when either stored id is empty.
 */
package com.evlalio.carent;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evlalio.fragment.MainFragment;
import com.evlalio.fragment.WaitServFragment;
import com.evlalio.fragment.WaitToPriceFragment;
import com.evlalio.global.Global;
import com.evlalio.global.Size;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements OnHttpListener,
		View.OnClickListener, ViewPager.OnPageChangeListener {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Index of the selected tab (0 main, 1 service, 2 price). onClick reads it to choose what the
	 * top-right icon opens; onPageSelected and the noticeType branch in onCreate keep it current.
	 */
	private int position = 0;
	private MainFragment mFragment;
	private WaitServFragment sFragment;
	private WaitToPriceFragment pFragment;

	public SmartTabLayout viewPagerTab;
	public HttpManager httpMgr;

	/**
	 * Holds the last popup built by scanPopupWindow; the confirm listener dismisses it through
	 * this field, so a later scan replaces the reference.
	 */
	private PopupWindow orderPopup;
	// 上次按下返回键的时间
	private double time = 0;
	
	/**
	 * Pending-notice flags set by setTabViewDot and cleared in onPageSelected once the server has
	 * been asked to delete that notice type.
	 */
	private boolean orderNotice = false;
	private boolean queryNotice = false;

	/**
	 * Request codes: onActivityResult switches on RESULT_QRCODE and RESULT_SETCODE, while
	 * RESULT_LOGIN only tags the login launch in init.
	 */
	public static final int RESULT_LOGIN = 123;
	public static final int RESULT_SETCODE = 2;
	public static final int RESULT_QRCODE = 12;
	/**
	 * Top bar views bound in initTop; this activity is their click listener, so onClick dispatches
	 * by view id.
	 */
	protected ImageView top_left;
	protected ImageView top_right;
	public TextView top_center;
	
	/**
	 * Binds the top bar and sets its tab-0 state: settings icon on the left, QR icon on the right,
	 * app name in the centre.
	 */
	protected void initTop() {
		top_center = (TextView) findViewById(R.id.top_center);
		top_left = (ImageView) findViewById(R.id.top_left_img);
		top_right = (ImageView) findViewById(R.id.top_right_img);

		top_center.setOnClickListener(this);
		top_left.setOnClickListener(this);
		top_right.setOnClickListener(this);

		top_left.setImageResource(R.drawable.ic_set);
		top_right.setImageResource(R.drawable.ic_qrcode);
		top_center.setText(getString(R.string.app_name));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, or the platform throws.
		setContentView(R.layout.main1_activity);
		initTop();
		// When no login is cached, init starts LoginActivity and calls finish. finish does not
		// return from onCreate, so the tab setup below still runs.
		init();
		initBaidu();
		ViewPager mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
		viewPagerTab = (SmartTabLayout) findViewById(R.id.main_viewpagertab);

		// Fragment order here fixes the tab indices used by position, onPageSelected and
		// noticeType; tabViews must follow the same order.
		ArrayList<Fragment> list = new ArrayList<Fragment>();
		mFragment = new MainFragment();
		sFragment = new WaitServFragment();
		pFragment = new WaitToPriceFragment();
		list.add(mFragment);
		list.add(sFragment);
		list.add(pFragment);
		List<View> tabViews = new ArrayList<View>();
		tabViews.add(getTabView(getString(R.string.tab_main),
				R.drawable.tab_main));
		tabViews.add(getTabView(getString(R.string.tab_ser), R.drawable.tab_ser));
		tabViews.add(getTabView(getString(R.string.tab_price), R.drawable.tab_price));
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager(), list);
		mViewPager.setAdapter(adapter);
		// A limit of 3 covers both other pages from any of the three, so every fragment stays
		// alive once created.
		mViewPager.setOffscreenPageLimit(3);
		viewPagerTab.setTabView(tabViews);
		// The tab layout forwards page events to this activity, which makes onPageSelected the
		// place where the top bar follows the tab.
		viewPagerTab.setOnPageChangeListener(this);
		viewPagerTab.setViewPager(mViewPager);
		
		// Listens on the in-process broadcast bus for the two push actions; the matching
		// unregister is in onDestroy.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(PUSH_INTENTFILTER_BIND);  
		myIntentFilter.addAction(PUSH_INTENTFILTER_CLICK);  
		LocalBroadcastManager.getInstance(this).registerReceiver(myBroadcastReceiver, myIntentFilter); 
		
		// Global.noticeType picks the opening tab: "1" opens the service tab, "2" opens the price
		// tab, and any other value stays on tab 0. Both jumps hide the left and right icons.
		if (Global.noticeType.equals("1")){
			position = 1;
			mViewPager.setCurrentItem(1);
			top_center.setText(getString(R.string.tab_ser));
			top_left.setVisibility(View.INVISIBLE);
			top_right.setVisibility(View.INVISIBLE);
		} else if (Global.noticeType.equals("2")){
			position = 2;
			mViewPager.setCurrentItem(2);
			top_center.setText(getString(R.string.tab_price));
			top_left.setVisibility(View.INVISIBLE);
			top_right.setVisibility(View.INVISIBLE);
		}
	}
	
	private void init(){
		// Screen size and device id go into static holders read by other screens.
		Size.widthVal = Utils.getWidthPX(this);
		Size.heightVal = Utils.getHeightPX(this);
		Global.UUID = Utils.getIMEI(this);
		
		// Every request result comes back to this activity's onResponse, onFailed or onError,
		// keyed by request tag.
		httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
		HttpCache httpCache = new HttpCache();
		
		// A cached "type" of "false" turns off image loading on mobile data. A missing table
		// leaves Global.loadFor3G4G unchanged.
		Map<String, String> loadType = httpCache.getCacheForMap(Global.LoadImgTypeTable, false, this);
		if (loadType != null){
			String type = loadType.get("type");
			if (type.equals("false")){
				Global.loadFor3G4G = false; 
			}
		}
		
		// Restores push ids from an earlier bind; when both are non-empty, the receiver skips
		// re-uploading them.
		Map<String, String> baidu = httpCache.getCacheForMap(Global.PushCacheTable, false, this);
		if (baidu != null){
			Global.channelNo = baidu.get("channelId");
			Global.deviceNo = baidu.get("userId");
		}
		
		// A null or empty cached login counts as no session: login opens and this activity
		// finishes. Otherwise a version check is requested.
		Global.entUser = httpCache.getCacheForMap("login", false, this);
		if (Global.entUser == null || Global.entUser.isEmpty()){
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivityForResult(intent, RESULT_LOGIN);
			finish();
		} else {
			httpMgr.CheckVersion();
		}
		
	}

	private void initBaidu() {
		// Starts push registration with the "api_key" meta-data value read by the push Utils
		// helper.
		PushManager.startWork(getApplicationContext(),
				0, 
				com.evlalio.push.Utils.getMetaValue(MainActivity.this, "api_key"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results act. A QR result sends the scanned code with the enterprise id,
		// and the reply arrives in onResponse. An OK result from settings closes this activity as
		// well.
		if (resultCode == RESULT_OK) {
			String scanCode = null;
			switch (requestCode) {
			case RESULT_QRCODE:
				scanCode = data.getStringExtra("resultCode");
				httpMgr.ScanSerCode(Global.entUser.get("entId"), scanCode);
				break;
			case RESULT_SETCODE:
				this.finish();
				break;

			default:
				break;
			}
		}
	}

	@SuppressLint("NewApi")
	private View getTabView(String desc, int logo) {
		// Inflates one tab cell with its icon drawn above the label; the relative drawable setter
		// needs API 17, which the NewApi suppression covers.
		View v = getLayoutInflater().inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.tabText);
		tv.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(logo), null, null);
		tv.setText(desc);

		return v;
	}

	/**
	 * Serves a fixed list of prebuilt fragments, so getItem hands the same instances to the
	 * fragment manager each time it asks.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

	}

	@Override
	public void onResponse(int tag, JSONObject response) throws JSONException {
		// SCANSERCODE replies carry an orderInfo object that is shown in the scan popup;
		// FINISHORDER replies refresh the main fragment.
		switch (tag) {
		case HttpConstants.SCANSERCODE:
			scanPopupWindow(Utils.json2Map(response.getJSONObject("orderInfo")));
			break;
		case HttpConstants.FINISHORDER:
			if (mFragment != null) {
				mFragment.refresh();
			}
			break;
		}
	}

	@Override
	public void onFailed(int tag, String failCode) {
		// Both request types toast the fail code as translated by ResultCode; other tags are
		// ignored.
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
		// Errors for the same two tags toast the raw message.
		switch (tag) {
		case HttpConstants.SCANSERCODE:
			Log.makeToast(this, message);
			break;
		case HttpConstants.FINISHORDER:
			Log.makeToast(this, message);
			break;
		}
	}

	public void onResume() {
		super.onResume();
		// Statistics sessions need each onResume paired with the onPause below.
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		// Left icon opens settings for a result. The right icon depends on position: QR scan on
		// tab 0, search with isSer true on tab 1, search with isSer false on tab 2.
		switch (v.getId()) {
		case R.id.top_left_img:
			Intent setIntent = new Intent(MainActivity.this, SetActivity.class);
			startActivityForResult(setIntent, RESULT_SETCODE);
			overridePendingTransition(R.anim.left2right_in,
					R.anim.left2right_out);
			break;
		case R.id.top_right_img:
			switch (position) {
			case 0:
				Intent qrIntent = new Intent(MainActivity.this,
						CaptureActivity.class);
				startActivityForResult(qrIntent, RESULT_QRCODE);
				overridePendingTransition(R.anim.left2right_in,
						R.anim.left2right_out);
				break;
			case 1:
				Intent serIntent = new Intent(MainActivity.this,
						SearchActivity.class);
				serIntent.putExtra("isSer", true);
				startActivity(serIntent);
				overridePendingTransition(R.anim.right2left_in,
						R.anim.right2left_out);
				break;
			case 2:
				Intent priceIntent = new Intent(MainActivity.this,
						SearchActivity.class);
				priceIntent.putExtra("isSer", false);
				startActivity(priceIntent);
				overridePendingTransition(R.anim.right2left_in,
						R.anim.right2left_out);
				break;

			}
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Tab 0 is titled with the enterprise's full name from the cached login, not the app name
		// set in initTop. On the first visit to tab 1 or 2 after a dot, the server is asked to
		// delete all notices of type "1" or "2" for the enterprise (empty id); the flag is then
		// cleared, so the request goes out once per dot.
		this.position = position;
		if (position == 0) {
			top_center.setText(Global.entUser.get("entFullName"));
			top_right.setImageResource(R.drawable.ic_qrcode);
		} else if (position == 1) {
			top_center.setText(getString(R.string.tab_ser));
			top_right.setImageResource(R.drawable.top_search);
			if (orderNotice){
				httpMgr.DeleteNoticeByTypeOrId(Global.entUser.get("entId"), "", "1");
				orderNotice = false;
			}
		} else {
			top_right.setImageResource(R.drawable.top_search);
			if (queryNotice){
				httpMgr.DeleteNoticeByTypeOrId(Global.entUser.get("entId"), "", "2");
				queryNotice = false;
			}
			top_center.setText(getString(R.string.tab_price));
		}
	}

	/**
	 * Index 1 sets orderNotice; any other index, for example 0 or 2, sets queryNotice. The dot is
	 * then shown on that tab.
	 */
	public void setTabViewDot(int index) {
		if (index == 1){
			orderNotice = true;
		} else {
			queryNotice = true;
		}
		viewPagerTab.setTabViewDot(index, false);
	}

	/**
	 * Shows a full-screen popup for the scanned order. orderTime must be a decimal count of epoch
	 * milliseconds; a missing or non-numeric value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public void scanPopupWindow(final Map<String, String> map) {
		View scanView = LayoutInflater.from(MainActivity.this).inflate(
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
		// The background drawable together with outside-touchable lets a touch outside or the back
		// key dismiss the popup; focusable lets it take key events.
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
				// Dismisses first, then asks the server to finish the order identified by serCode.
				orderPopup.dismiss();
				httpMgr.FinishOrder(Global.entUser.get("entId"), map.get("serCode"));
			}
		});

		// The main_content view only supplies the window token; CENTER with zero offsets centres
		// the popup.
		orderPopup.showAtLocation(
				(View) findViewById(R.id.main_content), Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Double press to exit. A back press 2000 ms or more after the previous one stores its
		// time, shows a toast and consumes the event. A press within 2000 ms ends the process with
		// System.exit(0). For example, presses at t and t+1500 exit; presses at t and t+2500 only
		// re-arm.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			double now = System.currentTimeMillis();
			if (now - time < 2000) {
				System.exit(0);
			} else {
				time = now;
				Log.makeToast(MainActivity.this, "再按一次退出程序");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * On a bind broadcast, acts only if either stored push id is empty. It then takes userId and
     * channelId from the extras and sends them, with the device id and the cached login's
     * coordinates, as an upload request and a register request; the register request also carries
     * the enterprise id. Click broadcasts only log their customContent.
     */
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
            if (action.equals(PUSH_INTENTFILTER_BIND)){  
            	if (Global.deviceNo.equals("") || Global.channelNo.equals("")){
            		Log.d(TAG, "myBroadcastReceiver deviceNo or channelId is null");
            		Global.deviceNo = intent.getExtras().getString("userId");
    				Global.channelNo = intent.getExtras().getString("channelId");
    				
    				httpMgr.UploadDeviceInfo(Global.deviceNo, Global.channelNo, Global.UUID, 
    						Global.entUser.get("longitude"), Global.entUser.get("latitude"));
    				
    				httpMgr.RegisterDevice(Global.deviceNo, Global.channelNo, Global.UUID, 
    						Global.entUser.get("longitude"), Global.entUser.get("latitude"), Global.entUser.get("entId"));
            	}
            }else if(action.equals(PUSH_INTENTFILTER_CLICK)){
            	String content = intent.getStringExtra("customContent");
            	Log.d(TAG, content);
            }  
        }  
        
    };  
    
    /**
     * Action strings that onReceive compares with equals. Being static, they are set before
     * onCreate builds the filter from them.
     */
    public static String PUSH_INTENTFILTER_BIND = "com.evlalio.carent.push.receiver.bind";  
    public static String PUSH_INTENTFILTER_CLICK = "com.evlalio.carent.push.receiver.click";  
}
