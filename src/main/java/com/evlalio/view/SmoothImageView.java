/*
 * A MatrixImageView subclass that adds no behaviour of its own.
 */
package com.evlalio.view;

import android.content.Context;

/**
 * 大图查看所用的图片控件，切换与关闭的手势由 MatrixImageView 处理
 */
public class SmoothImageView extends MatrixImageView {

	public SmoothImageView(Context context) {
		super(context);
	}
}
