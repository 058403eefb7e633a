/*
 * Deletes the files directly inside the app's databases, shared_prefs, files and cache
 * directories, or inside a given path. Each directory is cleared only one level deep:
 * subdirectories and their contents remain, and a missing path or a non-directory is skipped.
 */
package com.evlalio.util;

import android.content.Context;

import com.evlalio.global.Global;

import java.io.File;

/**
 * 清除本应用的数据和缓存
 */
public class DataCleanManager {

	/** 清除本应用的数据库、SharedPreference、files和内部缓存 */
	public static void cleanData(Context context) {
		// /data/data/包名/databases
		deleteFilesByDirectory(context.getDatabasePath(Global.DB_NAME).getParentFile());
		// /data/data/包名/shared_prefs
		deleteFilesByDirectory(new File(context.getFilesDir().getParent(), "shared_prefs"));
		// /data/data/包名/files
		deleteFilesByDirectory(context.getFilesDir());
		// /data/data/包名/cache
		deleteFilesByDirectory(context.getCacheDir());
	}

	/** 清除自定义路径下的文件 */
	public static void cleanCustomCache(String filePath) {
		deleteFilesByDirectory(new File(filePath));
	}

	/** 只删除文件夹里的文件，不删除子文件夹 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				// A failed delete just returns false and the loop continues, so a non-empty
				// subdirectory survives.
				item.delete();
			}
		}
	}
}
