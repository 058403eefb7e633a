/*
 * Turns one finished touch gesture on an image into one of three callbacks. A left swipe asks for
 * the next image, a right swipe for the previous one, and a downward swipe closes. The start point
 * is saved at ACTION_DOWN and compared with the end point at ACTION_UP. Nothing is called while no
 * listener is set.
 */
package com.evlalio.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evlalio.util.Utils;

/**
 * 查看大图：左滑下一张，右滑上一张，下滑关闭
 */
public class MatrixImageView extends ImageView {

	/** 滑动超过此距离(dp)才算 */
	private static final float SWIPE_DISTANCE = 50f;

	private OnChangeImgBitmap changeListener;
	private float downX;
	private float downY;

	public MatrixImageView(Context context) {
		super(context);
	}

	public void setOnChangeImgBitmap(OnChangeImgBitmap listener) {
		this.changeListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			int distance = Utils.dip2px(getContext(), SWIPE_DISTANCE);
			if (changeListener == null) {
				break;
			}
			// 横向为主时左右切换，纵向向下时关闭
			if (Math.abs(dx) > Math.abs(dy)) {
				if (dx < -distance) {
					changeListener.onNext();
				} else if (dx > distance) {
					changeListener.onPrevious();
				}
			} else if (dy > distance) {
				changeListener.onDown();
			}
			break;
		}
		// Returning true for every action keeps this view receiving the rest of the gesture, so
		// ACTION_UP reaches it.
		return true;
	}

	public interface OnChangeImgBitmap {
		/** 下一张 */
		void onNext();

		/** 上一张 */
		void onPrevious();

		/** 关闭 */
		void onDown();
	}
}
