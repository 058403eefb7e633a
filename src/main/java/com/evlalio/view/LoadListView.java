/*
 * ListView that drives paging and pull-to-refresh through an OnLoadListener. onScroll calls onLoad
 * when the last row comes into view, and isLoading and noMore make sure each page is requested
 * only once. The owner must call loadComplete after each page and haveNoMore when the data ends.
 * dispatchTouchEvent watches the raw gesture: a downward drag that begins with the first row fully
 * shown and goes far enough calls onRefresh and clears noMore.
 */
package com.evlalio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlalio.carent.R;
import com.evlalio.util.Utils;

/**
 * 带底部加载更多的列表：最后一行出现时加载下一页，在顶部下拉时刷新
 */
public class LoadListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉超过此距离(dp)才刷新 */
	private static final float PULL_DISTANCE = 60f;

	private View footer;
	private View footer_ll;
	private ProgressBar footer_progress;
	private TextView footer_tv;
	private OnLoadListener listener;
	/** 正在加载下一页 */
	private boolean isLoading = false;
	/** 已无更多数据 */
	private boolean noMore = false;
	/** 按下时位于第一行，可下拉刷新 */
	private boolean isPull = false;
	private float downY;

	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The footer is inflated without a parent and added once as a non-selectable footer view.
		// Its inner layout stays hidden until a load starts or the end of the data is reached.
		footer = LayoutInflater.from(context).inflate(R.layout.listview_footer, null);
		footer_ll = footer.findViewById(R.id.footer_ll);
		footer_progress = (ProgressBar) footer.findViewById(R.id.footer_progress);
		footer_tv = (TextView) footer.findViewById(R.id.footer_tv);
		footer_ll.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * 加载结束，收起底部；是否还有更多由随后的 haveNoMore 决定
	 */
	public void loadComplete() {
		isLoading = false;
		// This also clears noMore, so when the last page arrives haveNoMore must be called after
		// loadComplete, not before it.
		noMore = false;
		footer_ll.setVisibility(View.GONE);
	}

	/**
	 * 没有更多数据，刷新前不再加载
	 */
	public void haveNoMore() {
		noMore = true;
		footer_ll.setVisibility(View.VISIBLE);
		footer_progress.setVisibility(View.GONE);
		footer_tv.setText("没有更多了");
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 只有列表已有数据行，且最后一行(底部)已出现时才加载下一页
		if (listener == null || isLoading || noMore) {
			return;
		}
		// totalItemCount includes header and footer views, so a list holding only the footer
		// counts as empty and fires no load. For example, 20 rows plus the footer give 21, and
		// loading starts once first + visible reaches 21.
		if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			isLoading = true;
			footer_ll.setVisibility(View.VISIBLE);
			footer_progress.setVisibility(View.VISIBLE);
			footer_tv.setText("正在加载...");
			listener.onLoad();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 在分发前记录，按在行内按钮上的拖动也算
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// downY is relative to this view. isPull also needs position 0 on screen with its top
			// at or below the list padding, or no children at all.
			downY = ev.getY();
			// 第一行完整显示时按下才算下拉
			isPull = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
			break;
		case MotionEvent.ACTION_UP:
			// The 60 dp threshold is converted to pixels on release; for example, it is 120 px at
			// density 2. A shorter drag, or one that began mid-list, does nothing.
			if (isPull && ev.getY() - downY > Utils.dip2px(getContext(), PULL_DISTANCE) && listener != null) {
				noMore = false;
				listener.onRefresh();
			}
			isPull = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			isPull = false;
			break;
		}
		// The event is always passed on, so the list still scrolls and rows still receive clicks
		// during a pull.
		return super.dispatchTouchEvent(ev);
	}

	public interface OnLoadListener {
		/** 加载下一页 */
		void onLoad();

		/** 下拉刷新 */
		void onRefresh();
	}
}
