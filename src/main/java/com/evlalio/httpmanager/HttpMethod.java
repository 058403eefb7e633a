package com.evlalio.httpmanager;

/**
 * 
 * 网络请求方式常量
 *
 */
public class HttpMethod {
	/** 
	 * 传递数据请求方式 (GET)
	 */
	public static final int GET = 0;
	/** 
	 * 传递数据请求方式 (HEAD) 
	 */
	public static final int HEAD = 1;
	/** 
	 * 传递数据请求方式 (PUT) 
	 */
	public static final int PUT = 2;
	/** 
	 * 传递数据请求方式 (DELETE) 
	 */
	public static final int DELETE = 3;
	/** 
	 * 传递数据请求方式 (POST) 
	 */
	public static final int POST = 4;
	/** 
	 * 传递数据请求方式 (OPTIONS) 
	 */
	public static final int OPTIONS=5;
	/** 
	 * 传递数据请求方式 (HTTPS_POST) 
	 */
	public static final int HTTPS_POST=6;
	/** 
	 * 传递数据请求方式 (HTTPS_GET) 
	 */
	public static final int HTTPS_GET = 7;
	/** 
	 * 传递数据请求方式 (UPLOAD_FILES) 
	 */
	public static final int UPLOAD_FILES = 8;
	/** 
	 * 传递数据请求方式 (UPLOAD_FILE) 
	 */
	public static final int UPLOAD_FILE = 9;
}
