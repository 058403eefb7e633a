/*
 * Arranges the views an adapter supplies in rows, left to right, starting a new row when the next
 * view would pass the right edge, and reports item clicks by position. setAdapter replaces all
 * children and wires clicks; onMeasure and onLayout then repeat the same wrapping rule, one to
 * size the group and one to place each child. A listener only reaches children built after it is
 * set, so setItemClickListener must be called before setAdapter.
 */
package com.evlalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evlalio.global.Global;
import com.evlalio.util.Utils;

public class ProjectView extends ViewGroup{
	/**
	 * Gap in pixels between items and around the edges; it starts at 3 and is replaced by the dip
	 * conversion of Global.padding in the three-argument constructor and in setAdapter.
	 */
	private int VIEW_MARGIN=3;
	private ItemClickListener itemListener;
	private BaseAdapter mAdapter;
	private Context mContext;

	public ProjectView(Context context) {
		super(context,null);
		mContext=context;
	}

	public ProjectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		VIEW_MARGIN = Utils.dip2px(mContext,Global.padding);
	}

	public ProjectView(Context context, AttributeSet attrs) {
		super(context, attrs,0);
		mContext=context;
	}

	/**********************************************************************************
	 * 函数名称：setItemClickListener
	 * 功能描述：项的点击监听
	 * 输入参数：ItemClickListener listener 监听
	 * 输出参数：null
	 * 返回值：null
	 ***********************************************************************************/
	public void setItemClickListener(ItemClickListener listener) {
		this.itemListener = listener;
		// Children that already exist keep their old click handling; only the next setAdapter
		// applies this listener.
		invalidate();
	}
	
	/**********************************************************************************
	 * 函数名称：setAdapter
	 * 功能描述：设置适配器，为项赋值
	 * 输入参数：BaseAdapter adapter 适配器
	 * 输出参数：null
	 * 返回值：null
	 ***********************************************************************************/
	public void setAdapter(BaseAdapter adapter) {
		// A null adapter leaves the current children and margin unchanged.
		if (adapter != null) {
			mAdapter = adapter;

			this.removeAllViews();
			for (int i = 0; i < adapter.getCount(); i++) {
				final View view = mAdapter.getView(i, null, this);
				// Each handler gets its own copy of the index, so it reports the position of its
				// own item.
				final int position=i;
				if(itemListener!=null){
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemListener.ItemClick(v, position);
						}
					});
				}

				this.addView(view);
			}
			Log.d("ProjectView", "setAdapter()");

			VIEW_MARGIN =  Utils.dip2px(mContext,Global.padding);
			invalidate();
		}
	}
	
	private void initBG() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int lineX = 0;
		int lineY = 0;
		int line = 0;

		int maxX = MeasureSpec.getSize(widthMeasureSpec);
		// Each child is measured before its size is read, so the first pass after setAdapter
		// already sees the children's sizes.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural size.
			child.measure(0, 0);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			lineX += width + VIEW_MARGIN;
			// With width 100, margin 3 and children 40 wide: 43, then 86, then 129; 132 exceeds
			// 100, so the third child starts row 1 at 43.
			if (lineX + VIEW_MARGIN > maxX) {
				lineX = width + VIEW_MARGIN;
				line++;
			}
			// Each child overwrites the height, so the final value is based on the last child: 20
			// tall over two rows gives 23*2+3=49.
			lineY = (height + VIEW_MARGIN) * (line + 1) + VIEW_MARGIN; // +1 for base Y axis
		}
		Log.d("ProjectView", "onMeasure() " + widthMeasureSpec + " : " + heightMeasureSpec);
		setMeasuredDimension(maxX, lineY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int c = getChildCount();

		int lineX = 0;
		int lineY = 0;
		int line = 0;

		for (int i = 0; i < c; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			lineX += width + VIEW_MARGIN;
			lineY = (height + VIEW_MARGIN) * line + VIEW_MARGIN + height; // Y-axis

			// Wrapping is tested against the view's own width, r - l, as onMeasure tests it against
			// the width it was given.
			if (lineX + VIEW_MARGIN > r - l) {
				lineX = width + VIEW_MARGIN;
				line++;

				lineY = (height + VIEW_MARGIN) * line + VIEW_MARGIN + height; // +height for base Y axis
			}

			// lineX is the child's right edge; the first child 40 by 20 lands at (3,3,43,23).
			child.layout(lineX - width, lineY - height, lineX, lineY); // (left,top,right,bottom)
		}
	}

	/**********************************************************************************
	 * 接口名称：ItemClickListener 功能描述：项的点击事件
	 ***********************************************************************************/
	public interface ItemClickListener {
		/**********************************************************************************
		 * 函数名称：ItemClick 功能描述：项点击监件 输入参数：View v 被点击view
		 * 输出参数：int position 项在列表中的位置 返回值：null
		 ***********************************************************************************/
		void ItemClick(View v, int position);
	}
}
