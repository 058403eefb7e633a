/*
 * A settings screen that shows the service phone and a version label, toggles an image-loading
 * preference, clears cached data or images, collects suggestions, checks for updates and logs out.
 * Clicks land in onOtherClick, which acts directly, calls httpMgr, or opens one of two full-screen
 * popups that are built once and reused on later shows. Network replies come back through
 * onResponse, onFailed and onError, keyed by the request tag. The image-loading choice is held
 * both in Global.loadFor3G4G and in HttpCache under Global.LoadImgTypeTable, and the two are
 * always changed together.
 */
package com.evlalio.carent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpConstants;
import com.evlalio.util.DataCleanManager;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity {

	/**
	 * Built lazily on first show and kept for the activity's lifetime, so the typed text and the
	 * confirm tag survive between shows.
	 */
	private PopupWindow collectPopup;
	/**
	 * Also built only once, so its option views keep their selection across shows.
	 */
	private PopupWindow clearPopup;
	/**
	 * loadType1 and loadType2 form one two-state toggle: exactly one is visible, and loadType1
	 * visible means Global.loadFor3G4G is true.
	 */
	private TextView cache, version, phone, loadType1, loadType2;

	/**
	 * Only the suggestion reply gets feedback; a successful reply for any other tag, including
	 * CHECKVERSION, is ignored here.
	 */
	@Override
	public void onResponse(int tag, JSONObject objs) throws JSONException {
		switch (tag) {
		case HttpConstants.ADVICECOLLECT:
			Log.makeToast(this, getString(R.string.suggest_success));
			break;
		}
	}

	/**
	 * For both tags the server code is turned into a readable message through ResultCode.
	 */
	@Override
	public void onFailed(int tag, String code) {
		switch (tag) {
		case HttpConstants.ADVICECOLLECT:
			Log.makeToast(this, ResultCode.getFailedMsg(code));
			break;

		case HttpConstants.CHECKVERSION:
			Log.makeToast(this, ResultCode.getFailedMsg(code));
			break;
		}
	}

	/**
	 * Transport errors are shown only for suggestions; an update check that errors gives no
	 * feedback here.
	 */
	@Override
	public void onError(String message, int status, int tag) {
		switch (tag) {
		case HttpConstants.ADVICECOLLECT:
			Log.makeToast(this, message);
			break;
		}
	}

	@Override
	public int setContent() {
		return R.layout.set_activity;
	}

	@Override
	public void setTop() {
		top_center.setText(getString(R.string.set_title));
		top_left_img.setImageResource(R.drawable.ic_back_arrow);
	}

	@Override
	public void initView() {
		phone = (TextView) findViewById(R.id.set_server_phone_num);
		cache = (TextView) findViewById(R.id.set_cache);
		version = (TextView) findViewById(R.id.set_check_update_version);
		loadType1 = (TextView) findViewById(R.id.set_load_type_chb1);
		loadType2 = (TextView) findViewById(R.id.set_load_type_chb2);

		findViewById(R.id.set_ser_msg).setOnClickListener(this);
		findViewById(R.id.set_server_phone).setOnClickListener(this);
		findViewById(R.id.set_suggest).setOnClickListener(this);
		findViewById(R.id.set_clear_cache).setOnClickListener(this);
		findViewById(R.id.set_check_update).setOnClickListener(this);
		findViewById(R.id.set_about).setOnClickListener(this);
		findViewById(R.id.set_exit).setOnClickListener(this);
		loadType1.setOnClickListener(this);
		loadType2.setOnClickListener(this);
		version.setText("V1.1");
		phone.setText("4000-123-456");

		// Sets the toggle from the global flag each time the screen opens, so it matches the
		// stored choice.
		if (Global.loadFor3G4G) {
			loadType1.setVisibility(View.VISIBLE);
			loadType2.setVisibility(View.INVISIBLE);
		} else {
			loadType2.setVisibility(View.VISIBLE);
			loadType1.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onTopLeftClick() {
		finish();
		overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
	}

	@Override
	public void onTopRightClick() {

	}

	/**
	 * Handles the ids this activity registers itself on in initView and showCollectPopupWindow,
	 * including the suggestion popup's cancel and confirm.
	 */
	@Override
	public void onOtherClick(View v) {
		HttpCache httpCache = new HttpCache();
		switch (v.getId()) {
		case R.id.set_server_phone:
			// ACTION_CALL places the call directly instead of opening the dialer; the dashes are
			// stripped so the tel: URI carries digits only.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ "4000-123-456".replace("-", "")));
			startActivity(intent);
			break;

		case R.id.set_suggest:
			showCollectPopupWindow();
			break;

		case R.id.set_clear_cache:
			showClearPopupWindow();
			break;

		// Tapping the visible mark flips the toggle: chb1 shown means true, so this stores the
		// JSON with "false", swaps which view is visible and clears the global flag.
		case R.id.set_load_type_chb1:
			httpCache.setCache(Global.LoadImgTypeTable, "{\"type\":\"false\"}", this);
			v.setVisibility(View.INVISIBLE);
			loadType2.setVisibility(View.VISIBLE);
			Global.loadFor3G4G = false;
			break;

		// Mirror of the case above, storing "true" and setting the flag back on.
		case R.id.set_load_type_chb2:
			httpCache.setCache(Global.LoadImgTypeTable, "{\"type\":\"true\"}", this);
			v.setVisibility(View.INVISIBLE);
			loadType1.setVisibility(View.VISIBLE);
			Global.loadFor3G4G = true;
			break;

		case R.id.set_check_update:
			httpMgr.CheckVersion();
			break;

		case R.id.set_about:
			Intent intent_about = new Intent(this, AboutActivity.class);
			startActivity(intent_about);
			break;

		// Logout unregisters the device with the current entId, blanks the cached login entry,
		// reports RESULT_OK to the caller, then opens the login screen and closes this one.
		case R.id.set_exit:
			httpMgr.UnregisterDevice(Global.deviceNo, Global.channelNo, Utils.getIMEI(this), Global.entUser.get("entId"));
			httpCache.setCache("login", "", this);
			setResult(Activity.RESULT_OK);
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
			finish();
			break;

		case R.id.set_collect_cancel:
			collectPopup.dismiss();
			break;

		// The confirm view's tag holds the current suggestion text, kept in step by the
		// TextWatcher; an empty tag shows a hint and leaves the popup open.
		case R.id.set_collect_confirm:
			if (v.getTag().toString().equals("")) {
				Log.makeToast(this, getString(R.string.suggest_null));
				break;
			}
			httpMgr.AdviceCollect(Global.deviceNo, Global.channelNo, Global.UUID, Global.entUser.get("entId"), v
					.getTag().toString());
			collectPopup.dismiss();
			break;
		}
	}

	/**
	 * Setup runs only on the first call; later calls skip it and show the existing popup centred
	 * over set_content.
	 */
	private void showClearPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.set_clean, null);
		if (clearPopup == null) {
			clearPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// A background drawable is set so that outside touches and Back can dismiss the popup.
			clearPopup.setBackgroundDrawable(new BitmapDrawable());
			clearPopup.setOutsideTouchable(true);
			clearPopup.setFocusable(true);
			clearPopup.setAnimationStyle(R.style.popwin_anim_style);

			final TextView tv_data1 = (TextView) view.findViewById(R.id.set_clear_data_chb1);
			final TextView tv_data2 = (TextView) view.findViewById(R.id.set_clear_data_chb2);
			final TextView tv_img1 = (TextView) view.findViewById(R.id.set_clear_img_chb1);
			final TextView tv_img2 = (TextView) view.findViewById(R.id.set_clear_img_chb2);
			final TextView tv_cancel = (TextView) view.findViewById(R.id.set_clear_cancel);
			final TextView tv_confirm = (TextView) view.findViewById(R.id.set_clear_confirm);

			// Each option is a pair of views where chb1 visible means selected, and both options
			// start selected.
			tv_data1.setVisibility(View.VISIBLE);
			tv_data2.setVisibility(View.INVISIBLE);
			tv_img1.setVisibility(View.VISIBLE);
			tv_img2.setVisibility(View.INVISIBLE);

			OnClickListener click = new OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.set_clear_data_chb1:
						v.setVisibility(View.INVISIBLE);
						tv_data2.setVisibility(View.VISIBLE);
						break;

					case R.id.set_clear_data_chb2:
						v.setVisibility(View.INVISIBLE);
						tv_data1.setVisibility(View.VISIBLE);
						break;

					case R.id.set_clear_img_chb1:
						v.setVisibility(View.INVISIBLE);
						tv_img2.setVisibility(View.VISIBLE);
						break;

					case R.id.set_clear_img_chb2:
						v.setVisibility(View.INVISIBLE);
						tv_img1.setVisibility(View.VISIBLE);
						break;

					case R.id.set_clear_cancel:
						clearPopup.dismiss();
						break;

					// The popup is dismissed first, then each selected option is cleared; with
					// both selected, both branches run and two toasts appear.
					case R.id.set_clear_confirm:
						clearPopup.dismiss();
						if (tv_data1.getVisibility() == View.VISIBLE) {
							// After cleanData, the login entry is rewritten from Global.entUser so
							// the stored login matches the in-memory user.
							DataCleanManager.cleanData(getApplicationContext());
							Log.makeToast(SetActivity.this, getString(R.string.clear_data_success));
							HttpCache httpCache = new HttpCache();
							httpCache.setCache("login", Utils.stringMap2JsonString(Global.entUser), SetActivity.this);
						}
						if (tv_img1.getVisibility() == View.VISIBLE) {
							// The image and apk cache folders, both under the external storage
							// root, are cleared together.
							DataCleanManager.cleanCustomCache(Environment.getExternalStorageDirectory() + "/" + Global.imgCachePath);
							DataCleanManager.cleanCustomCache(Environment.getExternalStorageDirectory() + "/" + Global.apkCachePath);
							Log.makeToast(SetActivity.this, getString(R.string.clear_img_success));
						}
						break;
					}
				}
			};

			tv_data1.setOnClickListener(click);
			tv_data2.setOnClickListener(click);
			tv_img1.setOnClickListener(click);
			tv_img2.setOnClickListener(click);
			tv_cancel.setOnClickListener(click);
			tv_confirm.setOnClickListener(click);
		}
		clearPopup.showAtLocation((View) findViewById(R.id.set_content), Gravity.CENTER, 0, 0);
	}

	/**
	 * The popup is built only once; its cancel and confirm go through this activity's click
	 * handling, and the TextWatcher copies every edit into the confirm view's tag so onOtherClick
	 * can read the text without a reference to the EditText.
	 */
	private void showCollectPopupWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.set_collect, null);
		if (collectPopup == null) {
			collectPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			collectPopup.setBackgroundDrawable(new BitmapDrawable());
			collectPopup.setOutsideTouchable(true);
			collectPopup.setFocusable(true);
			collectPopup.setAnimationStyle(R.style.popwin_anim_style);
			EditText et_content = (EditText) view.findViewById(R.id.set_collect_et);
			TextView tv_cancel = (TextView) view.findViewById(R.id.set_collect_cancel);
			final TextView tv_confirm = (TextView) view.findViewById(R.id.set_collect_confirm);
			tv_cancel.setOnClickListener(this);
			tv_confirm.setOnClickListener(this);
			// Starts empty, so pressing confirm before typing anything is rejected.
			tv_confirm.setTag("");
			et_content.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					tv_confirm.setTag(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		collectPopup.showAtLocation((View) findViewById(R.id.set_content), Gravity.CENTER, 0, 0);
	}

	/**
	 * Back is finished here so that the slide-out animation runs. Back is consumed after the
	 * superclass has seen it; other keys, such as volume, go on to the system unless it handled them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
			overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || handled;
	}
}
