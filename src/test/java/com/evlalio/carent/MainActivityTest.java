/*
 * Checks the main screen under Robolectric against the local test server. Without a stored login
 * it hands over to login; its three tabs switch by tap and by swipe while the title and the
 * top-right button follow; unread notices mark their tabs until viewed; and the push bind
 * registers the device so that tapping a notice opens the matching tab. Most tests begin from
 * startAsShop01, inherited from ServerTestBase, which stores a login and waits for the shop's name
 * in the title.
 */
package com.evlalio.carent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlalio.global.Global;
import com.evlalio.util.HttpCache;
import com.evlalio.zxing.CaptureActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends ServerTestBase {

	/**
	 * The title expected while the home tab is shown.
	 */
	private static final String SHOP = "广州车友汽车服务中心";

	private int rightImage(MainActivity a) {
		ImageView right = (ImageView) a.findViewById(R.id.top_right_img);
		// This compares the resource id that the top-right image's drawable was created from.
		return shadowOf(right.getDrawable()).getCreatedFromResId();
	}

	private long unread(String type) {
		// Counts unread notices of one type for enterprise 1 straight from the server's table, so
		// tests can wait for the server to mark them read.
		return server.table("notices").stream().filter(n -> "1".equals(n.get("entId"))
				&& type.equals(n.get("noticeType")) && "0".equals(n.get("isRead"))).count();
	}

	@Test
	public void noStoredLoginOpensLogin() {
		// Only create runs: with no stored login MainActivity finishes itself and starts
		// LoginActivity from within onCreate.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tabsSwitchByTapAndSwipe() throws Exception {
		MainActivity a = startAsShop01();
		SmartTabLayout tabs = a.viewPagerTab;
		ViewPager pager = (ViewPager) a.findViewById(R.id.main_viewpager);
		assertEquals(3, tabs.getChildCount());
		assertTrue(tabs.getChildAt(0).isSelected());
		assertEquals(R.drawable.ic_qrcode, rightImage(a));
		// before any page change the home tab's right button scans
		a.findViewById(R.id.top_right_img).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());

		// A tap moves the pager and the selection; the title becomes the tab's name and the right
		// button becomes search.
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());
		assertEquals(a.getString(R.string.tab_ser), a.top_center.getText().toString());
		assertEquals(R.drawable.top_search, rightImage(a));

		// the orders tab's own sub-tabs
		SmartTabLayout serTabs = (SmartTabLayout) a.findViewById(R.id.ser_viewpagertab);
		ViewPager serPager = (ViewPager) a.findViewById(R.id.ser_viewpager);
		assertEquals(4, serTabs.getChildCount());
		serTabs.getChildAt(2).performClick();
		assertEquals(2, serPager.getCurrentItem());
		assertTrue(serTabs.getChildAt(2).isSelected());
		// Moving the inner pager directly also moves the inner tab selection.
		serPager.setCurrentItem(3);
		assertTrue(serTabs.getChildAt(3).isSelected());

		// Setting the outer pager directly, as a swipe would, updates the tab strip and the title.
		pager.setCurrentItem(2);
		assertTrue(tabs.getChildAt(2).isSelected());
		assertEquals(a.getString(R.string.tab_price), a.top_center.getText().toString());

		// Back on home, the title returns to the shop name and the button returns to the QR code.
		pager.setCurrentItem(0);
		assertEquals(SHOP, a.top_center.getText().toString());
		assertEquals(R.drawable.ic_qrcode, rightImage(a));
	}

	@Test
	public void unreadNoticesDotTheirTabUntilOpened() throws Exception {
		MainActivity a = startAsShop01();
		SmartTabLayout tabs = a.viewPagerTab;
		// The dots show once the unread counts arrive: tabs 1 and 2 have unread notices, and home
		// has no dot.
		await(() -> dot(tabs, 1).getVisibility() == View.VISIBLE
				&& dot(tabs, 2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, dot(tabs, 0).getVisibility());

		tabs.getChildAt(1).performClick();
		// Opening tab 1 gets its type-1 notices marked read on the server, which hides its dot and
		// leaves the type-2 notice unread.
		await(() -> unread("1") == 0);
		assertEquals(View.GONE, dot(tabs, 1).getVisibility());
		assertEquals(1, unread("2"));

		tabs.getChildAt(2).performClick();
		await(() -> unread("2") == 0);
	}

	private View dot(SmartTabLayout tabs, int i) {
		ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
		// The dot is taken to be the last child of the tab's view.
		return tab.getChildAt(tab.getChildCount() - 1);
	}

	@Test
	public void bindRegistersDeviceAndNoticeTapOpensItsTab() throws Exception {
		startAsShop01();
		Application app = RuntimeEnvironment.getApplication();
		// the bind reply is kept and the device registered on the server with its ids
		HttpCache cache = new HttpCache();
		// Waits until the bind reply is cached and a server device row with a non-empty deviceNo
		// matches its userId and channelId.
		await(() -> {
			Map<String, String> bind = cache.getCacheForMap(Global.PushCacheTable, false, app);
			return bind != null && server.table("devices").stream().anyMatch(d -> !"".equals(d.get("deviceNo"))
					&& bind.get("userId").equals(d.get("deviceNo")) && bind.get("channelId").equals(d.get("channelNo")));
		});

		// Earlier start records are cleared, so the next started activity is the one the notice
		// tap opens.
		shadowOf(app).clearNextStartedActivities();
		Intent tap = new Intent("com.baidu.android.pushservice.action.notification.CLICK");
		tap.setPackage(app.getPackageName());
		tap.putExtra("title", "询价");
		tap.putExtra("description", "您有新的询价单");
		// The click broadcast carries noticeType 2 in its custom content.
		tap.putExtra("custom_content", "{\"noticeType\":\"2\"}");
		app.sendBroadcast(tap);
		settle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// An activity started from a broadcast, outside any activity, needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Built from that intent, MainActivity opens on tab 2, the one for noticeType 2.
		MainActivity b = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
		assertEquals(2, ((ViewPager) b.findViewById(R.id.main_viewpager)).getCurrentItem());
		assertTrue(b.viewPagerTab.getChildAt(2).isSelected());
	}
}
