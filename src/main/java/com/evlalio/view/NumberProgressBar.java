/*
 * Draws a horizontal progress bar in three pieces along the vertical centre: a thicker reached
 * bar, the percentage text right after it, and a thinner unreached bar after the text. setProgress
 * accepts values from 0 to max, triggers a redraw and reports the change to an optional listener.
 * onDraw derives every position from progress, max, the padding and the current width.
 */
package com.evlalio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evlalio.util.Utils;

/**
 * 带百分比数字的进度条：已完成部分、百分比文字、未完成部分
 */
public class NumberProgressBar extends View {

	/**
	 * No setter changes max here, so onDraw always divides by 100, and setProgress keeps progress
	 * between 0 and max.
	 */
	private int max = 100;
	private int progress = 0;

	private int reachedColor = Color.rgb(66, 145, 241);
	private int unreachedColor = Color.rgb(204, 204, 204);
	private int textColor = Color.rgb(66, 145, 241);

	private float reachedBarHeight;
	private float unreachedBarHeight;
	private float textOffset;

	private Paint reachedPaint;
	private Paint unreachedPaint;
	private Paint textPaint;

	private OnProgressBarListener listener;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		reachedBarHeight = Utils.dip2px(context, 1.5f);
		unreachedBarHeight = Utils.dip2px(context, 1f);
		textOffset = Utils.dip2px(context, 3f);
		reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		reachedPaint.setColor(reachedColor);
		unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unreachedPaint.setColor(unreachedColor);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		float textHeight = textPaint.descent() - textPaint.ascent();
		// The height is the tallest of the text and the two bars plus the vertical padding; the
		// width simply takes whatever size the parent offers.
		int height = (int) Math.max(textHeight, Math.max(reachedBarHeight, unreachedBarHeight))
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Multiplying before dividing keeps the percentage exact in integer maths; progress 67 of
		// 100 gives "67%".
		String text = progress * 100 / max + "%";
		float textWidth = textPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;

		// 已完成部分的终点，文字紧跟其后；到达末尾时文字靠右
		float reachedEnd = left + (right - left) * progress / max;
		// At zero progress the text starts at the left edge with no gap; otherwise it starts
		// textOffset past the end of the reached bar.
		float textStart = progress == 0 ? left : reachedEnd + textOffset;
		// Example: on a 300 px track starting at 0, progress 100 puts reachedEnd at 300, so 30 px
		// of text would run past the end; the text moves back to start at 270 and the reached bar
		// ends textOffset before it.
		if (textStart + textWidth > right) {
			textStart = right - textWidth;
			reachedEnd = textStart - textOffset;
		}
		// The reached bar is skipped at zero progress, and also when pulling the text back leaves
		// the bar no length.
		if (progress > 0 && reachedEnd > left) {
			canvas.drawRect(left, centerY - reachedBarHeight / 2, reachedEnd, centerY + reachedBarHeight / 2,
					reachedPaint);
		}
		// Ascent is negative, so shifting by half of descent plus ascent puts the middle of the
		// text's height on centerY.
		float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, textStart, textY, textPaint);
		float unreachedStart = textStart + textWidth + textOffset;
		// Close to full progress the text reaches the right edge and no unreached bar is drawn.
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - unreachedBarHeight / 2, right,
					centerY + unreachedBarHeight / 2, unreachedPaint);
		}
	}

	/**
	 * 设置进度(0 到 max)，重绘并通知监听
	 */
	public void setProgress(int progress) {
		// Values outside 0..max are ignored with no redraw and no listener call; a value equal to
		// the current one still redraws and notifies.
		if (progress >= 0 && progress <= max) {
			this.progress = progress;
			invalidate();
			if (listener != null) {
				listener.onProgressChange(progress, max);
			}
		}
	}

	public void setOnProgressBarListener(OnProgressBarListener listener) {
		this.listener = listener;
	}

	public interface OnProgressBarListener {
		void onProgressChange(int current, int max);
	}
}
