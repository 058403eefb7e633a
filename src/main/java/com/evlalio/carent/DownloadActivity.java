/*
 * Downloads a new app version and shows its progress. initView registers a local broadcast
 * receiver, then starts the Download service with the url and file name from the launching intent.
 * The service's progress broadcasts update the NumberProgressBar. Its success broadcast hands the
 * saved file to Utils.installNewAPK and closes the screen. The receiver is unregistered in
 * onDestroy.
 */
package com.evlalio.carent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.evlalio.util.Download;
import com.evlalio.util.ResultCode;
import com.evlalio.util.Utils;
import com.evlalio.view.NumberProgressBar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends BaseActivity implements NumberProgressBar.OnProgressBarListener {
    private NumberProgressBar npb;
    private String url;
    private String fileName;
    private boolean cancel;
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.evlalio.carent.download.progress";
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.evlalio.carent.download.success";
    private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so anything that is not success is a
            // progress update; a missing progress extra sets the bar to 0.
            if (intent.getAction().equals(ACTION_DOWNLOAD_SUCCESS)) {
                Utils.installNewAPK(DownloadActivity.this, new File(intent.getStringExtra("path")));
                DownloadActivity.this.finish();
            } else {
                int progress = intent.getIntExtra("progress", 0);
                if (npb != null) {
                    npb.setProgress(progress);
                }
            }
        }
    };

    @Override
    public void onResponse(int tag, JSONObject objs) throws JSONException {

    }

    @Override
    public void onFailed(int tag, String code) {
        // Both version codes start the same download as initView; VERSION_LATEST and any other
        // code start nothing.
        if (code.equals(ResultCode.VERSION_FORBIDDEN) || code.equals(ResultCode.VERSION_EARLIER)) {
            Intent intent = new Intent(this, Download.class);
            intent.putExtra("url", url);
            intent.putExtra("title", "新版本下载");
            intent.putExtra("name", fileName);
            startService(intent);
        } else if (code.equals(ResultCode.VERSION_LATEST)) {

        }
    }

    @Override
    public void onError(String message, int status, int tag) {
    }

    @Override
    public int setContent() {
        return R.layout.download_activity;
    }

    @Override
    public void setTop() {
        top_center.setText(this.getString(R.string.down_title));
    }

    @Override
    public void initView() {
        npb = (NumberProgressBar) findViewById(R.id.download_numberbar);
        npb.setOnProgressBarListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DOWNLOAD_PROGRESS);
        intentFilter.addAction(ACTION_DOWNLOAD_SUCCESS);
        // It is registered before startService so that broadcasts sent once the service runs reach
        // this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(myBroadcastReceiver, intentFilter);
        url = getIntent().getStringExtra("url");
        fileName = getIntent().getStringExtra("name");
        cancel = getIntent().getBooleanExtra("cancel", false);
        // With no url nothing is started, and the bar stays where it was.
        if (url == null || url.equals("")) {
        } else {
            Intent intent = new Intent(this, Download.class);
            intent.putExtra("url", url);
            intent.putExtra("title", "新版本下载");
            intent.putExtra("name", fileName);
            startService(intent);
        }
    }

    @Override
    public void onTopLeftClick() {

    }

    @Override
    public void onTopRightClick() {

    }

    @Override
    public void onOtherClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in initView so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        // Super still receives the event, but the back key is always reported as handled, whatever
        // super returned.
        return keyCode == KeyEvent.KEYCODE_BACK || handled;
    }

	@Override
	public void onProgressChange(int current, int max) {
		
	}
}
