/*
 * Holds app-wide settings as static fields: fixed server, cache, database and version values, plus
 * mutable fields such as location, device identifiers and download flags that any class can read
 * or overwrite. HttpManager builds every request address by appending a path to url. Its
 * postHttpRequest also sends appVer and systemVer with each form post.
 */
package com.evlalio.global;

import java.util.Map;

public class Global {
	/** 正式服务器地址 */
	public static final String url = "http://appserv.example/o2oappserv/";
	/** 测试服务器地址 */
	public static final String testUrl = "http://test-appserv.example/o2oappserv/";
	/** 图片服务器地址 */
	public final static String imgUrl = "http://";
	/** apk服务器地址 */
	public final static String apkUrl = "";
	public static final String AESKEY = "AES_KEY_16_BYTES";
	public static final String tel = "4000-000-000";

	/**
	 * Relative path with no leading slash, so it needs a base directory before it can be used.
	 */
	public static final String apkCachePath = "ycxc/ent/apk";

	public static final String imgCachePath = "ycxc/ent/cache";

	/** 设备号 */
	public static String deviceNo = "";
	/** 渠道号 */
	public static String channelNo = "";
	public static String UUID = "";
	/** 经度 */
	public static double longitude = 0;
	/** 纬度 */
	public static double latitude = 0;

	/** 应用版本 */
	public static final String appVer = "1.1";
	/** 系统版本 */
	public static final String systemVer = "1.0";
	/** 缓存的有效期，超过有效期的默认重新从网络请求 */
	public static final int cacheDay = 1000 * 60 * 60 * 24;

	/** 推送缓存表 */
	public static final String PushCacheTable = "baiduPushCache_ent";
	/** 加载图像类型缓存表名称 */
	public static final String LoadImgTypeTable = "loadImgTypeCache_ent";
	/**数据库名称*/
	public static final String DB_NAME = "CarEnt_1.0.0.db";
	/** 数据库版本号 */
	public static final int DB_VERSION = 1;
	/** 公共padding距离(10dp) */
	public static float padding = 10f;

	/** 是否正在下载apk */
	public static boolean isDownloading = false;

	public static boolean loadFor3G4G = true;

	public static final String APKNAME = "YCXCEnt";

	public static boolean isCancel=false;

	/**
	 * 0 表示工单数据
	 * 1表示通知数据
	 * **/
	public static String noticeType="0";
	
	/**
	 * Starts as null, so any reader must check for null before using it.
	 */
	public static Map<String,String> entUser=null;
}
