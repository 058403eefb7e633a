// Stand-in for the Baidu statistics SDK (com.baidu.mobstat.StatService): page timing for an
// activity and for a support fragment. Nothing is recorded or sent here.
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}
}
