/*
 * Opens the app database using the name and version in Global. Its create and upgrade hooks do
 * nothing, so a new file starts with no tables and a version increase changes no schema.
 */
package com.evlalio.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlalio.global.Global;

/**
 * 数据库帮助类，表由 DatabaseManager 按需创建
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, Global.DB_NAME, null, Global.DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
