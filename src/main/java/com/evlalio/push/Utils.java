/*
 * Reads a string meta-data entry from the application element of the app's manifest. It returns
 * null when there is no meta-data bundle, no such key, or the package lookup fails.
 */
package com.evlalio.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

public class Utils {

	/**
	 * 读取AndroidManifest中application的meta-data值，没有时返回null
	 */
	public static String getMetaValue(Context context, String name) {
		String value = null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData != null) {
				// Bundle.getString returns null both when the key is absent and when the stored
				// value is not a String, such as an unquoted number.
				value = metaData.getString(name);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}
}
