/*
 * Installs an APK when this broadcast arrives, reading the file path from the "path" extra and
 * passing it to Utils.installNewAPK.
 */
package com.evlalio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlalio.util.Utils;

import java.io.File;

public class InstallNewReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("path");
        Utils.installNewAPK(context, new File(path));
    }

}
