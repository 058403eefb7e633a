/*
 * Login screen that does not extend BaseActivity, so it sets up its own layout, HttpManager and
 * statistics calls. Tapping the login button checks that both fields are filled and sends a login
 * request. onResponse stores the returned enterprise info, with the typed account and password, in
 * HttpCache under "login", puts it in Global.entUser and opens MainActivity. Failures become
 * toasts in onFailed and onError. Focus changes recolour each field's underline and show its clear
 * button.
 */
package com.evlalio.carent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.evlalio.global.Global;
import com.evlalio.httpmanager.HttpManager;
import com.evlalio.httpmanager.OnHttpListener;
import com.evlalio.util.HttpCache;
import com.evlalio.util.Log;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/** 登录  **/
public class LoginActivity extends Activity implements OnHttpListener, View.OnClickListener, View.OnFocusChangeListener {
    private HttpManager httpMgr;
	/**
	 * Captured when login is pressed, so onResponse can save the credentials that were actually
	 * sent.
	 */
	private String account = "";
	private String password = "";
    private EditText et_acc, et_pwd;
    private ImageView img_acc_clear, img_pwd_clear, img_acc_line, img_pwd_line;
    private Button btn_login;
    private TextView tv_register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_activity);
        btn_login = (Button) findViewById(R.id.login_btn);
        et_acc = (EditText) findViewById(R.id.login_edit_acc);
        et_pwd = (EditText) findViewById(R.id.login_edit_pwd);
        img_acc_clear = (ImageView) findViewById(R.id.login_acc_clear);
        img_pwd_clear = (ImageView) findViewById(R.id.login_pwd_clear);
        img_acc_line = (ImageView) findViewById(R.id.login_acc_line);
        img_pwd_line = (ImageView) findViewById(R.id.login_pwd_line);
        tv_register = (TextView) findViewById(R.id.login_register);
        // The string resource holds HTML; LinkMovementMethod makes the links in it respond to
        // taps.
        tv_register.setText(Html.fromHtml(getString(R.string.login_register)));
        tv_register.setMovementMethod(LinkMovementMethod.getInstance());
        et_acc.setOnFocusChangeListener(this);
        et_pwd.setOnFocusChangeListener(this);
        img_acc_clear.setOnClickListener(this);
        img_pwd_clear.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        // The manager reports back to this activity, so onResponse, onFailed and onError receive
        // the login result.
        httpMgr = new HttpManager(this);
		httpMgr.setListener(this);
    }

    @Override
    public void onResponse(int tag, JSONObject json) throws JSONException {
        // tag is not checked because login is the only request this screen issues. The response
        // must contain an "entInfo" object, or getJSONObject throws JSONException.
        Log.makeToast(this, "登陆成功！");
        JSONObject jsonObject = json.getJSONObject("entInfo");
        jsonObject.put("account", account);
        jsonObject.put("password", password);
        HttpCache cache = new HttpCache();
        cache.setCache("login", jsonObject.toString(), this);
        Global.entUser = Utils.json2Map(jsonObject);
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        // Called right after finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.right2left_in, R.anim.right2left_out);
    }

    @Override
    public void onFailed(int tag, String resultCode) {
        // Three codes get their own messages; every other code falls back to the text from
        // ResultCode.getFailedMsg.
        if (resultCode.equals(ResultCode.ENT_AUTHORITY_LIMIT)) {
            Log.makeToast(this, "您没有权限登陆！");
        } else if (resultCode.equals(ResultCode.ENT_USER_BEEN_CANCEL)) {
            Log.makeToast(this, "您的账号已经注销！");
        } else if (resultCode.equals(ResultCode.ENT_USER_NOT_EXIST)) {
            Log.makeToast(this, "账号或密码错误！");
        } else {
            Log.makeToast(this, ResultCode.getFailedMsg(resultCode));
        }
    }

    @Override
    public void onError(String message, int status, int tag) {
		Log.makeToast(this, message);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_acc_clear:
                et_acc.setText("");
                break;
            case R.id.login_pwd_clear:
                et_pwd.setText("");
                break;
            case R.id.login_btn:
				 account = et_acc.getText().toString();
				 password = et_pwd.getText().toString();
				// An empty account or password is rejected here without a request. Whitespace-only
				// input is not empty and is sent.
				if (account.equals("") || password.equals("")) {
					Log.makeToast(LoginActivity.this, "账号或密码不能为空！");
				} else {
					httpMgr.login(et_acc.getText().toString(), et_pwd.getText().toString(), true);
				}
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A field's clear button is visible only while that field has focus, so only the field
        // being edited can be cleared. The underline switches between the two colours at the same
        // time.
        switch (v.getId()) {
            case R.id.login_edit_acc:
                if (hasFocus) {
                    img_acc_line.setBackgroundColor(getResources().getColor(R.color.color_tab));
                    img_acc_clear.setVisibility(View.VISIBLE);
                } else {
                    img_acc_line.setBackgroundColor(getResources().getColor(R.color.homepage_line));
                    img_acc_clear.setVisibility(View.GONE);
                }
                break;
            case R.id.login_edit_pwd:
                if (hasFocus) {
                    img_pwd_line.setBackgroundColor(getResources().getColor(R.color.color_tab));
                    img_pwd_clear.setVisibility(View.VISIBLE);
                } else {
                    img_pwd_line.setBackgroundColor(getResources().getColor(R.color.homepage_line));
                    img_pwd_clear.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Reports page visits to Baidu statistics, as BaseActivity does for the other screens.
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {

        super.onPause();

        StatService.onPause(this);
    }

}
