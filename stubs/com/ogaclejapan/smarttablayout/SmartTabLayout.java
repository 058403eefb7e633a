// Stand-in for the tab strip com.ogaclejapan.smarttablayout.SmartTabLayout, in the modified form the
// project used: the app gives it ready-made tab views (setTabView) and asks for a dot on a tab
// (setTabViewDot). The tabs sit in a row with equal widths; tab i selects page i of the ViewPager,
// the current tab is marked selected, and page events go on to the listener the app set.
package com.ogaclejapan.smarttablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, which scrolls sideways and draws an indicator under the current tab, this
 * stub is a plain row.
 */
public class SmartTabLayout extends LinearLayout {

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	/** One dot a tab when the tabs were given with dots, else empty. */
	private final List<View> dots = new ArrayList<View>();

	public SmartTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** The tabs, each able to carry a dot. */
	public void setTabView(List<View> tabViews) {
		setTabView(tabViews, true);
	}

	/**
	 * The tabs in a row of equal widths; with withDot each tab gets a hidden dot at its top right
	 * for setTabViewDot.
	 */
	public void setTabView(List<View> tabViews, boolean withDot) {
		removeAllViews();
		dots.clear();
		for (int i = 0; i < tabViews.size(); i++) {
			View tab = tabViews.get(i);
			if (withDot) {
				FrameLayout frame = new FrameLayout(getContext());
				frame.addView(tab, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				frame.addView(newDot());
				tab = frame;
			}
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager != null) {
						viewPager.setCurrentItem(index);
					}
				}
			});
			addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		select(viewPager == null ? 0 : viewPager.getCurrentItem());
	}

	private View newDot() {
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (8 * density);
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(Color.RED);
		circle.setIntrinsicWidth(size);
		circle.setIntrinsicHeight(size);
		View dot = new View(getContext());
		dot.setBackground(circle);
		dot.setVisibility(View.GONE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lp.leftMargin = (int) (16 * density);
		lp.topMargin = (int) (4 * density);
		dot.setLayoutParams(lp);
		dots.add(dot);
		return dot;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * The library builds its tabs here from the adapter's page titles; this stub builds none,
	 * leaving that to setTabView.
	 */
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		// The ViewPager holds one listener: the strip takes it and passes every event on.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				if (listener != null) {
					listener.onPageScrolled(position, offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				select(position);
				if (listener != null) {
					listener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (listener != null) {
					listener.onPageScrollStateChanged(state);
				}
			}
		});
		select(viewPager.getCurrentItem());
	}

	/** Shows (hide false) or hides the dot on a tab; opening the tab hides it too. */
	public void setTabViewDot(int index, boolean hide) {
		if (index < dots.size()) {
			dots.get(index).setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		setTabViewDot(position, true);
	}
}
