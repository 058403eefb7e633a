package com.evlalio.httpmanager;

import android.content.Context;

/**
 * 网络数据操作业务处理基类
 */
public class BaseManager {
	
	protected Context context;
	protected HttpUtils httpUtils;

	
	/**
	 * 初始化操作
	 * @param context 上下文
	 */
	public BaseManager(Context context) {
		this.context = context;
		// Each manager gets its own HttpUtils, so the listener and tags set below affect only this
		// instance.
		httpUtils = new HttpUtils(this.context);
	}

	/**
	 * 设置返回数据操作的监听
	 * @param httpListener 监听
	 */
	public void setListener(OnHttpListener httpListener) {
		httpUtils.setHttpListener(httpListener);
	}

	/**
	 * 添加单个请求标签
	 * @param tag 请求标签
	 */
	public void addTag(int tag) {
		httpUtils.addTag(tag);
	}
}
