/*
 * Base for screens that share a top bar. onCreate inflates the subclass layout, creates an
 * HttpManager that reports back to this activity, and wires the top-bar views, then calls setTop
 * and initView in that order. Top-bar clicks go to onTopLeftClick or onTopRightClick and all other
 * clicks go to onOtherClick. Page visits are reported to Baidu statistics in onResume and onPause.
 */
package com.evlalio.carent;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;

public abstract class BaseActivity extends Activity implements View.OnClickListener, OnHttpListener {
	
	public HttpManager httpMgr;
	public String TAG = this.getClass().getSimpleName();
	protected TextView top_center;
	protected TextView top_left_txt;
	protected TextView top_right_txt;
	protected ImageView top_left_img;
	protected ImageView top_right_img;
	public abstract int setContent();
	public abstract void setTop();
	public abstract void initView();
	public abstract void onTopLeftClick();
	public abstract void onTopRightClick();
	public abstract void onOtherClick(View v);
	/**
	 * Every layout returned by setContent must contain all five top-bar ids, because each view is
	 * used without a null check.
	 */
	protected void initTop() {
			
		top_center = (TextView) findViewById(R.id.top_center);
		top_left_txt = (TextView) findViewById(R.id.top_left_txt);
		top_right_txt = (TextView) findViewById(R.id.top_right_txt);
		top_left_img = (ImageView) findViewById(R.id.top_left_img);
		top_right_img = (ImageView) findViewById(R.id.top_right_img);
		top_center.setOnClickListener(this);
		top_left_txt.setOnClickListener(this);
		top_left_img.setOnClickListener(this);
		top_right_txt.setOnClickListener(this);
		top_right_img.setOnClickListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();

		StatService.onResume(this);

	}
	@Override
	public void onPause() {

		super.onPause();

		StatService.onPause(this);
	}
	@Override
	public void onClick(View v) {
		// The text and the image on one side share a handler, so either can be the visible
		// control; the centre title is registered but its clicks are ignored.
		switch (v.getId()) {
		case R.id.top_center:
			break;
		case R.id.top_left_txt:
			onTopLeftClick();
			break;
		case R.id.top_right_txt:
			onTopRightClick();
			break;
		case R.id.top_left_img:
			onTopLeftClick();
			break;
		case R.id.top_right_img:
			onTopRightClick();
			break;
		default:
			onOtherClick(v);
			break;

		}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// This must come before setContentView, as Android requires for window features. initTop
		// needs the inflated layout, and setTop and initView may use the top-bar views and
		// httpMgr, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(setContent());
        httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
        initTop();
		setTop();
		initView();
    }
	

}
