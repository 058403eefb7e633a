/*
 * Wraps one writable SQLite database opened through DatabaseHelper at construction and kept open
 * until close(). Create and insert statements are built from maps or raw strings, and queries and
 * deletes go straight to SQLiteDatabase.
 */
package com.evlalio.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DatabaseManager {

	SQLiteDatabase db;
	DatabaseHelper dbHelper;

	public DatabaseManager(Context context) {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * @param name 表名
	 * @param map map格式：columnName -> DATATYPES
	 * @return 是否执行了建表
	 */
	public boolean createTable(String name, Map<String, Object> map) {
		boolean flag = false;
		// Each entry becomes "name type ,", so {id: "integer", title: "text"} builds "id integer
		// ,title text ," in map iteration order. The trailing comma is then cut and the result
		// passed to the string overload. Returns true only for a non-empty map; a null value
		// throws on toString.
		if (null != map && !map.isEmpty()) {
			Set<String> set = map.keySet();
			Iterator<String> it = set.iterator();
			String sql = "";
			while (it.hasNext()) {
				String columnName = it.next();
				String dataType = map.get(columnName).toString();
				sql += (columnName + " " + dataType + " ,");

			}
			if (!sql.equals("")) {
				// drop the trailing comma
				sql = sql.substring(0, sql.length() - 1);
				createTable(name, sql);
				flag = true;
			}
		}

		return flag;

	}

	public void createTable(String tableName, String paramsString) {
		// IF NOT EXISTS leaves an existing table unchanged, even if its columns differ from the
		// requested ones.
		String sql = "create table IF NOT EXISTS " + tableName;
		sql += " (";
		sql += paramsString;
		sql += " )";
		db.execSQL(sql);
	}

	/**
	 * 
	 * @param name 表名
	 * @return -1 失败
	 */
	public long insert(String name, Map<String, Object> map) {
		long flag = -1;
		// A null or empty map returns -1 without touching the database; otherwise db.insert
		// returns the new row id, or -1 on error. Every value is stored as its toString text.
		if (null == map || map.isEmpty()) {
			return flag;
		}

		ContentValues cv = new ContentValues();
		Set<String> set = map.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key).toString();
			cv.put(key, value);
		}

		flag = db.insert(name, null, cv);

		return flag;

	}

	/**
	 * columnKey and paramsString are spliced into the SQL verbatim. The method returns -1 in every
	 * case; success shows only as execSQL not throwing.
	 */
	public long insert(String tableName, String columnKey, String paramsString) {
		long flag = -1;
		String sql = "insert into ";
		sql += tableName;
		sql += " (";
		sql += columnKey;
		sql += " ) values (";
		sql += paramsString;
		sql += " )";
		db.execSQL(sql);
		return flag;
	}

	public void delete(String tableName, String where, String[] whereArgs) {
		db.delete(tableName, where, whereArgs);
	}

	/**
	 * @param tableName 表名
	 * @param columns 需要查询的列（为null时，表示查询全部列）
	 * @param selection 查询条件
	 * @param selectionArgs 查询条件对应的值
	 * @param groupBy 　分组列，及得到的数据按照那个字段分组
	 */
	public Cursor select(String tableName, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// The caller owns the returned Cursor and must close it.
		return db.query(tableName, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	/**
	 * 关闭数据库连接
	 */
	public void close() {
		dbHelper.close();
	}

}
