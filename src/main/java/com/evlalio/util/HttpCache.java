/*
 * Keeps one cached string per table name in the local database and reads it back as a list or a
 * map. setCache writes a single row holding the string returned by Utils.String2AES plus the
 * current time in milliseconds. getCacheForList and getCacheForMap read that row, optionally
 * reject it by age, pass the content through Utils.AES2String and parse it as JSON. All three
 * methods open a fresh DatabaseManager and close it before returning, and a JSONException makes a
 * getter return null.
 */
package com.evlalio.util;

import android.content.Context;
import android.database.Cursor;

import com.evlalio.global.Global;
import com.evlalio.sql.DatabaseManager;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCache {

    private final String TAG = HttpCache.class.getSimpleName();

    /**
     * Column names shared by the table definition, the insert and the cursor lookups, so renaming
     * one changes the schema for every cached table.
     */
    private final String content = "content";
    private final String time = "time";

    /**
     * 缓存数据
     */
    public void setCache(String tabName, String strResult, Context activity) {
        Log.d(TAG, "before AES is " + strResult);
        String encrypted = Utils.String2AES(strResult);
        DatabaseManager dbManager = new DatabaseManager(activity);
        dbManager.createTable(tabName, content + " text , " + time + " long");
        // Clearing before the insert leaves the new row as the table's only entry, so the getters
        // find one content and time pair.
        dbManager.delete(tabName, null, null);
        Log.d(TAG, "after AES is " + encrypted);
        // The stored time is wall-clock milliseconds, the same clock the getters subtract it from.
        dbManager.insert(tabName, content + " , " + time, "'" + encrypted + "' , " + System.currentTimeMillis());
        dbManager.close();
    }

    /**
     * 获取缓存 并校验时间
     */
    public List<Map<String, Object>> getCacheForList(String tabName, boolean isCheckTime, Context activity) {

        try {
            String body = "";
            long savedTime = 0;
            DatabaseManager dbManager = new DatabaseManager(activity);
            dbManager.createTable(tabName, content + " text , " + time + " long");
            Cursor cursor = dbManager.select(tabName, null,
                    null, null, null, null, null);
            // If several rows exist, each pass overwrites body and savedTime, so the last row the
            // cursor returns wins.
            while (cursor.moveToNext()) {
                body = cursor.getString(cursor.getColumnIndex(content));
                Log.d(TAG, "body " + body);
                savedTime = cursor.getLong(cursor.getColumnIndex(time));
                Log.d(TAG, "time " + savedTime);
            }
            cursor.close();
            dbManager.close();
            // A table with no rows leaves savedTime at 0, so the entry counts as expired.
            if (System.currentTimeMillis() - savedTime >= Global.cacheDay) {
                // Expiry uses >=: with Global.cacheDay at 1000 and a row exactly 1000 ms old, the
                // check returns null; with isCheckTime false the stale body is still parsed and
                // returned.
                if (isCheckTime) {
                    return null;
                }
            }
            body = Utils.AES2String(body);
            if (body == null) return null;
            JSONArray jsonArray = new JSONArray(body);
            return Utils.jsonArray2List(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取缓存 并校验时间
     */
    public Map<String, String> getCacheForMap(String tabName, boolean isCheckTime, Context activity) {
        try {
            String body = "";
            long savedTime = 0;
            DatabaseManager dbManager = new DatabaseManager(activity);
            dbManager.createTable(tabName, content + " text , " + time + " long");
            Cursor cursor = dbManager.select(tabName, null,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                body = cursor.getString(cursor.getColumnIndex(content));
                Log.d(TAG, "body " + body);
                savedTime = cursor.getLong(cursor.getColumnIndex(time));
                Log.d(TAG, "time " + savedTime);
            }
            cursor.close();
            dbManager.close();
            if (System.currentTimeMillis() - savedTime >= Global.cacheDay) {
                if (isCheckTime) {
                    return null;
                }
            }
            body = Utils.AES2String(body);
            if (body == null) return null;
            JSONObject jsonObject = new JSONObject(body);
            return Utils.json2Map(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
