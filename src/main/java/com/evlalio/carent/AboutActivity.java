/*
 * Shows the "about us" page. BaseActivity inflates the layout, setTop titles the bar and adds a
 * back arrow, and initView loads a fixed remote HTML page into the WebView. The back arrow
 * finishes the activity, and the HTTP callbacks and other click hooks are empty because this
 * screen sends no request.
 */
package com.evlalio.carent;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/** 关于  **/
public class AboutActivity extends BaseActivity {

    WebView web;

    @Override
    public int setContent() {
        return R.layout.activity_about;
    }

    @Override
    public void setTop() {
        top_center.setText("关于我们");
        top_left_img.setImageResource(R.drawable.ic_back_arrow);
    }

    @Override
    public void initView() {
        web = (WebView)findViewById(R.id.about_web);
        web.loadUrl("http://appserv.company.example/o2oappserv/jsp/about_ent.html");
    }

    @Override
    public void onTopLeftClick() {
        finish();
    }

    @Override
    public void onTopRightClick() {

    }

    @Override
    public void onOtherClick(View v) {

    }

    @Override
    public void onResponse(int tag, JSONObject objs) throws JSONException {

    }

    @Override
    public void onFailed(int tag, String code) {

    }

    @Override
    public void onError(String message, int status, int tag) {

    }



}
