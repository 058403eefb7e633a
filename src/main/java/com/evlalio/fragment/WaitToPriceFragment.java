/*
 * Builds a tab page of three PriceFragment lists, all for the logged-in entId from Global.entUser,
 * with the second argument "2", "1" and "0" under the tabs all, price and no_price. initView
 * creates the fragments, a pager adapter over them and one tab label each, then gives the pager to
 * SmartTabLayout. Tabs are matched to fragments by list order.
 */
package com.evlalio.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evlalio.carent.R;
import com.evlalio.global.Global;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitToPriceFragment extends BaseFragment{
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public int setContent() {
		return R.layout.price_fragment;
	}
	
	@Override
	public void onResponse(int tag, JSONObject objs) throws JSONException {
		
	}

	@Override
	public void onFailed(int tag, String code) {

	}

	@Override
	public void onError(String message, int status, int tag) {

	}
	
	@Override
	public void initView(View v, LayoutInflater inflater) {
		ViewPager viewPager = (ViewPager)v.findViewById(R.id.price_viewpager);
		SmartTabLayout viewPagerTab = (SmartTabLayout)v.findViewById(R.id.price_viewpagertab);
		List<Fragment> list = new ArrayList<Fragment>();
		// The order of this list must match the order of tabViews below.
		list.add(new PriceFragment(Global.entUser.get("entId"),"2"));
		list.add(new PriceFragment(Global.entUser.get("entId"),"1"));
		list.add(new PriceFragment(Global.entUser.get("entId"),"0"));
		// The pages are held by the activity's fragment manager, not by this fragment's own.
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getActivity().getSupportFragmentManager(),list);
		List<View> tabViews = new ArrayList<View>();
		tabViews.add(getTabView(getString(R.string.all)));
		tabViews.add(getTabView(getString(R.string.price)));
		tabViews.add(getTabView(getString(R.string.no_price)));
		// A limit of 3 keeps all three pages alive once they are created.
		viewPager.setOffscreenPageLimit(3);
		// support-v4 r7's ViewPager measures a page as it is added during layout, which would run
		// this pager's fragment transactions inside the outer pager's; so the adapter is set after.
		// Pages that the activity's fragment manager restored are in the pager already, and only a
		// new layout places them.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				viewPager.setAdapter(adapter);
				viewPager.requestLayout();
			}
		});
		viewPagerTab.setTabView(tabViews,false);
		viewPagerTab.setViewPager(viewPager);
	}
	
	/**
	 * Returns the fragments built in initView. FragmentPagerAdapter calls getItem only for
	 * positions it has not already added.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter{
		List<Fragment> list;
		public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			list = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return list.get(position);
		}
		@Override
		public int getCount() {
			return list.size();
		}
	}
	/**
	 * Inflates one tab label from ser_item_tab and sets its text.
	 */
	private View getTabView(String name){
		View v = getActivity().getLayoutInflater().inflate(R.layout.ser_item_tab, null);
		TextView tv = (TextView) v.findViewById(R.id.ser_item_tab_txt);
		tv.setText(name);
		return v;
	}
	@Override
	public void onClick(View v) {
		
	}
}
