/*
 * Drives the list screens of the main tabs and the search screen under Robolectric against the
 * local test server: paging, pull-to-refresh, per-tab filters, row actions, the image viewer,
 * inquiry deletion and pricing. Helpers find each pager page's list through the tag
 * FragmentPagerAdapter gives its fragment, read rows as maps, scroll a row into view and fake a
 * finger drag. Each test waits with await for replies to reach the main looper and checks list
 * contents against the server's tables, which some tests change directly.
 */
package com.evlalio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evlalio.carent.ImageViewActivity;
import com.evlalio.carent.MainActivity;
import com.evlalio.carent.OrderDetailActivity;
import com.evlalio.carent.PriceActivity;
import com.evlalio.carent.R;
import com.evlalio.carent.SearchActivity;
import com.evlalio.carent.ServerTestBase;
import com.evlalio.global.Global;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives decoded bitmaps real pixels, so the viewer's image can be compared with
 * the image files.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListScreensTest extends ServerTestBase {

	private MainActivity start() throws Exception {
		MainActivity a = startAsShop01();
		// Waits for the home list's first page, so every test starts with loaded data.
		await(() -> rows(a.findViewById(R.id.main_lv)) > 0);
		return a;
	}

	/** Taps tab i and lets the pager settle on it. */
	private static void show(MainActivity a, int i) {
		a.viewPagerTab.getChildAt(i).performClick();
		// Idling a second of looper time lets the pager's scroll to the tab finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The list of page i of the pager whose id is given. */
	private static ListView tab(FragmentActivity a, int pager, int i) {
		// FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager id and
		// the page index; each page's list has the id wait_ser_lv.
		return (ListView) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + i)
				.getView().findViewById(R.id.wait_ser_lv);
	}

	private static int rows(ListView lv) {
		// getCount includes footer views, so they are subtracted to count data rows only.
		return lv.getCount() - lv.getFooterViewsCount();
	}

	private static String field(ListView lv, int i, String key) {
		// Rows are maps; String.valueOf turns a missing key into "null" rather than throwing.
		return String.valueOf(((Map<?, ?>) lv.getItemAtPosition(i)).get(key));
	}

	/** The row view of the first row whose key holds value, scrolled into sight. */
	private View rowOf(ListView lv, String key, String value) {
		for (int i = 0; i < rows(lv); i++) {
			if (field(lv, i, key).equals(value)) {
				// Selecting the row scrolls it into view; its view is the child at its offset from
				// the first visible position.
				lv.setSelection(i);
				settle();
				return lv.getChildAt(i - lv.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row with " + key + " " + value);
	}

	private void toEnd(ListView lv) {
		// Scrolling to the last item is what makes the list ask for its next page.
		lv.setSelection(lv.getCount() - 1);
		settle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the live row map, so changing it changes what the server sends next; returns null
	 * when no row matches.
	 */
	private Map<String, Object> rowOnServer(String table, String key, String value) {
		for (Map<String, Object> m : server.table(table)) {
			if (value.equals(m.get(key))) {
				return m;
			}
		}
		return null;
	}

	/** A finger dragged across the view by (dx, dy). */
	private static void drag(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Down at (100, 20), a move halfway, then up 100 ms later: (0, 300) pulls the view down
		// and (-300, 0) swipes left.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx / 2, 20 + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 20 + dy, 0));
	}

	@Test
	public void homeListPagesReloadsAndOpensTheDetail() throws Exception {
		MainActivity a = start();
		ListView lv = a.findViewById(R.id.main_lv);
		View home = a.findViewById(R.id.main_content);
		// The home header shows 7 orders for shop01 at the start.
		assertEquals(String.format(a.getString(R.string.tv_order_num), "7"), text(home, R.id.main_tv_order_num));
		toEnd(lv);
		// After one scroll to the end all 7 rows are in; the second scroll asks the server
		// nothing.
		await(() -> rows(lv) == 7);
		int asked = server.handled();
		toEnd(lv);
		assertEquals("a short page ends the paging", asked, server.handled());

		// Order 101 is marked finished today on the server, so after the pull to refresh the count
		// reads 8 and order 101 comes first.
		rowOnServer("orders", "serOrderId", "101").put("status", "3");
		rowOnServer("orders", "serOrderId", "101").put("finishTime", java.time.LocalDate.now() + " 23:59:59");
		lv.setSelection(0);
		settle();
		drag(lv, 0, 300);
		await(() -> text(home, R.id.main_tv_order_num).contains("8") && field(lv, 0, "serOrderId").equals("101"));

		// Tapping the row starts OrderDetailActivity, and its intent is built into an activity to
		// check the fields.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		OrderDetailActivity d = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
		View v = d.getWindow().getDecorView();
		// The order number is zero-padded to eight digits: 101 shows as 00000101.
		assertEquals("00000101", text(v, R.id.orderdetail_no));
		assertEquals("已完成", text(v, R.id.orderdetail_state));
		assertEquals("精致洗车", text(v, R.id.orderdetail_seritem));
		assertEquals("粤A12345", text(v, R.id.orderdetail_carno));
		// 101, 105, 109, 110, 114 and 118 are this owner's orders at the shop
		await(() -> text(v, R.id.orderdetail_num).equals("6"));
	}

	@Test
	public void ordersTabsFilterPageCallConfirmAndChangeTheTime() throws Exception {
		MainActivity a = start();
		// Tab 1 holds the orders pager with four pages: all, pay type 1, appointed and not
		// appointed.
		show(a, 1);
		ListView all = tab(a, R.id.ser_viewpager, 0), shop = tab(a, R.id.ser_viewpager, 1);
		ListView appointed = tab(a, R.id.ser_viewpager, 2), none = tab(a, R.id.ser_viewpager, 3);
		toEnd(all);
		// Only the all page is scrolled to its end; the filtered pages hold 3, 5 and 2 rows.
		await(() -> rows(all) == 7 && rows(shop) == 3 && rows(appointed) == 5 && rows(none) == 2);
		// Five passes cover every appointed row, while i % 3 and i % 2 wrap round the shorter
		// pages.
		for (int i = 0; i < 5; i++) {
			assertEquals("1", field(shop, i % 3, "payType"));
			assertEquals("1", field(appointed, i, "isAppoint"));
			assertEquals("0", field(none, i % 2, "isAppoint"));
		}

		View r = rowOf(appointed, "serOrderId", "101");
		// The phone button dials the customer; after a second tap its counter reads 2, so each tap
		// is counted.
		r.findViewById(R.id.ser_item_btn_phone).performClick();
		assertEquals("tel:13800000001", shadowOf(a).getNextStartedActivity().getDataString());
		r.findViewById(R.id.ser_item_btn_phone).performClick();
		assertEquals("2", text(r, R.id.ser_item_btn_call_num));

		// Waiting for at least five more requests after the confirm lets the lists reload before
		// order 101's row is read again.
		int asked = server.handled();
		r.findViewById(R.id.ser_item_btn_confirm).performClick();
		await(() -> "1".equals(rowOnServer("orders", "serOrderId", "101").get("isAppointConfirm"))
				&& server.handled() >= asked + 5);
		assertEquals(a.getString(R.string.is_confirm), text(rowOf(appointed, "serOrderId", "101"), R.id.ser_item_confirm));

		// Order 105's time popup opens at its current 09:00; setting 45 minutes changes the popup
		// text to 09:45:00, and confirming stores 09:45 on the server.
		rowOf(appointed, "serOrderId", "105").findViewById(R.id.ser_item_btn_change).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		TimePicker time = popup.findViewById(R.id.ser_popup_time);
		assertEquals(9, time.getHour());
		assertEquals(0, time.getMinute());
		time.setMinute(45);
		assertTrue(text(popup, R.id.ser_popup_text).endsWith(" 09:45:00"));
		int asked2 = server.handled();
		popup.findViewById(R.id.ser_popup_confirm).performClick();
		await(() -> rowOnServer("orders", "serOrderId", "105").get("appointTime").toString().endsWith(" 09:45")
				&& server.handled() >= asked2 + 5);
	}

	/** A screen that the system rebuilds brings back each tab with its own filter. */
	@Test
	public void rebuiltScreenKeepsEachTabsFilter() throws Exception {
		start();
		// recreate rebuilds the activity as the system would, restoring its fragments from saved
		// state.
		MainActivity b = main.recreate().get();
		show(b, 1);
		show(b, 2);
		// The restored last pages still filter: not-appointed orders give 2 rows and unreplied
		// inquiries give 4.
		await(() -> rows(tab(b, R.id.ser_viewpager, 3)) == 2 && rows(tab(b, R.id.price_viewpager, 2)) == 4);
		// and lays the rows out on its pages
		assertTrue(tab(b, R.id.ser_viewpager, 3).getChildCount() > 0 && tab(b, R.id.price_viewpager, 2).getChildCount() > 0);
		assertEquals("0", field(tab(b, R.id.ser_viewpager, 3), 1, "isAppoint"));
		assertEquals("0", field(tab(b, R.id.price_viewpager, 2), 3, "isReply"));
	}

	private static View thumb(ViewGroup gv, int i) {
		return gv.getChildAt(i).findViewById(R.id.price_item_gv_img);
	}

	/** The viewer shows the image. */
	private static boolean shows(ImageView iv, Bitmap image) {
		// A tag of "1" marks a loaded image and "0" one not yet loaded, as the thumbnails below
		// show; sameAs compares pixels.
		return "1".equals(iv.getTag()) && ((BitmapDrawable) iv.getDrawable()).getBitmap().sameAs(image);
	}

	@Test
	public void inquiriesTabsImagesDeleteAndPricing() throws Exception {
		MainActivity a = start();
		show(a, 2);
		ListView all = tab(a, R.id.price_viewpager, 0), replied = tab(a, R.id.price_viewpager, 1);
		ListView open = tab(a, R.id.price_viewpager, 2);
		toEnd(all);
		// The inquiry pages hold 7 rows in all, 3 replied and 4 unreplied.
		await(() -> rows(all) == 7 && rows(replied) == 3 && rows(open) == 4);
		for (int i = 0; i < 4; i++) {
			assertEquals("1", field(replied, i % 3, "isReply"));
			assertEquals("0", field(open, i, "isReply"));
		}
		// images only on tap while on mobile data
		Global.loadFor3G4G = false;
		// Tapping the shop row of inquiry 201 expands its detail with three thumbnails.
		View r = rowOf(open, "serInquiryId", "201");
		View detail = r.findViewById(R.id.price_item_detail_layout);
		r.findViewById(R.id.price_item_ent_layout).performClick();
		assertEquals(View.VISIBLE, detail.getVisibility());
		settle();
		ViewGroup gv = r.findViewById(R.id.price_item_img_gv);
		assertEquals(3, gv.getChildCount());
		// With mobile loading off the thumbnails start unloaded, and only the tapped one loads
		// while its neighbours stay at "0".
		assertEquals("0", thumb(gv, 1).getTag());
		thumb(gv, 1).performClick();
		await(() -> "1".equals(thumb(gv, 1).getTag()));
		assertEquals("0", thumb(gv, 0).getTag());
		// A second tap on a loaded thumbnail opens the viewer.
		thumb(gv, 1).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		// Index 0 is left unused, so img[n] matches the file inq_201_n.png.
		Bitmap[] img = new Bitmap[4];
		for (int n = 1; n < 4; n++) {
			byte[] png = Files.readAllBytes(Paths.get("stubs/appserver/files/inq_201_" + n + ".png"));
			img[n] = BitmapFactory.decodeByteArray(png, 0, png.length);
		}
		ImageViewActivity v = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
		// The viewer's image is the first child of the first child of the content root.
		ImageView iv = (ImageView) ((ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		// The viewer opens on image 2, the one that was tapped.
		await(() -> shows(iv, img[2]));
		// A left swipe with loading still off shows the next image unloaded; with loading on, a
		// right swipe shows image 2 again, a left swipe loads image 3, two right swipes reach
		// image 1, and a downward swipe closes the viewer.
		drag(iv, -300, 0);
		settle();
		assertEquals("0", iv.getTag());
		Global.loadFor3G4G = true;
		drag(iv, 300, 0);
		assertTrue(shows(iv, img[2]));
		drag(iv, -300, 0);
		await(() -> shows(iv, img[3]));
		drag(iv, 300, 0);
		drag(iv, 300, 0);
		await(() -> shows(iv, img[1]));
		drag(iv, 0, 300);
		assertTrue(v.isFinishing());
		// Tapping the shop row again collapses the detail.
		r.findViewById(R.id.price_item_ent_layout).performClick();
		assertEquals(View.GONE, detail.getVisibility());

		// The first replied inquiry is deleted; it must leave the server's table, and the replied
		// list drops to 2 rows.
		String gone = field(replied, 0, "serInquiryId");
		rowOf(replied, "serInquiryId", gone).findViewById(R.id.price_item_del).performClick();
		await(() -> rowOnServer("inquiries", "serInquiryId", gone) == null && rows(replied) == 2);
		assertEquals(a.getString(R.string.del_success), ShadowToast.getTextOfLatestToast());

		// Pricing inquiry 201 opens PriceActivity with an hourly price of 50 and a discount of
		// 8.5.
		rowOf(open, "serInquiryId", "201").findViewById(R.id.price_item_toprice_layout).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		PriceActivity p = Robolectric.buildActivity(PriceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		View pv = p.getWindow().getDecorView();
		TextView confirm = p.findViewById(R.id.toprice_confirm);
		assertEquals("¥50", text(pv, R.id.toprice_manhourprice));
		assertEquals("8.5折", text(pv, R.id.toprice_discount));
		// a lone "." is no number yet: confirm stays off until one is typed
		((EditText) p.findViewById(R.id.toprice_manhour)).setText(".");
		assertFalse(confirm.hasOnClickListeners());
		((EditText) p.findViewById(R.id.toprice_manhour)).setText("2");
		// Two hours at 50 with a discount of 8.5 gives 100 × 0.85 = 85.
		assertEquals("85", text(pv, R.id.toprice_manhourprice_sum));
		assertTrue(confirm.hasOnClickListeners());
		// A new parts row leaves the form unfinished, so confirm stays off until that part is
		// filled in.
		p.findViewById(R.id.toprice_add).performClick();
		assertFalse(confirm.hasOnClickListeners());
		settle();
		View part = ((ListView) p.findViewById(R.id.toprice_lv)).getChildAt(0);
		((EditText) part.findViewById(R.id.parts_name)).setText("油漆");
		((EditText) part.findViewById(R.id.parts_num)).setText("1");
		((EditText) part.findViewById(R.id.parts_price)).setText(".");
		assertFalse(confirm.hasOnClickListeners());
		((EditText) part.findViewById(R.id.parts_price)).setText("30");
		// The total is 85 for the hours plus one part at 30, which makes 115.
		assertEquals("¥115", text(pv, R.id.toprice_sum));
		EditText discount = p.findViewById(R.id.toprice_discount_et);
		discount.requestFocus();
		// A discount of 11 turns confirm off and shows the tip.
		discount.setText("11");
		assertFalse(confirm.hasOnClickListeners());
		assertEquals(View.VISIBLE, p.findViewById(R.id.toprice_discount_tips).getVisibility());
		// Clearing it and moving focus away keeps confirm off and the tip visible.
		discount.setText("");
		p.findViewById(R.id.toprice_manhour).requestFocus();
		assertFalse(confirm.hasOnClickListeners());
		assertEquals(View.VISIBLE, p.findViewById(R.id.toprice_discount_tips).getVisibility());
		discount.requestFocus();
		discount.setText("9");
		// At a discount of 9 the hours give 100 × 0.9 = 90, so the total is 90 + 30 = 120.
		assertEquals("¥120", text(pv, R.id.toprice_sum));
		confirm.performClick();
		// Confirming stores 120 as the reply price, closes the screen, and the unreplied list
		// drops to 3 rows.
		await(() -> p.isFinishing() && rows(open) == 3);
		assertEquals("120", rowOnServer("inquiries", "serInquiryId", "201").get("repyPrice"));
		assertEquals(p.getString(R.string.price_success), ShadowToast.getTextOfLatestToast());
	}

	private SearchActivity search(boolean isSer, String keyword) {
		// isSer true searches orders and false searches inquiries, as the two searches below show.
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("isSer", isSer))
				.setup().get();
		EditText et = a.findViewById(R.id.search_top_edit);
		et.setText(keyword);
		// The GO action starts the search; the wait allows for the result list not being in the
		// layout yet.
		et.onEditorAction(EditorInfo.IME_ACTION_GO);
		await(() -> a.findViewById(R.id.wait_ser_lv) != null && rows(a.findViewById(R.id.wait_ser_lv)) > 0);
		return a;
	}

	@Test
	public void searchListsOrdersThenInquiriesByKeyword() throws Exception {
		// Only entId is set on the global user, and no login is stored for this test.
		Global.entUser = new HashMap<String, String>();
		Global.entUser.put("entId", "1");
		SearchActivity a = search(true, "洗车");
		ListView lv = a.findViewById(R.id.wait_ser_lv);
		// The keyword 洗车 matches two orders.
		assertEquals(2, rows(lv));
		((EditText) a.findViewById(R.id.search_top_edit)).setText("a345");
		a.findViewById(R.id.search_top_search).performClick();
		await(() -> field(lv, 0, "carNo").equals("粤A34567") && field(lv, 1, "carNo").equals("粤A34567"));
		// The typed a345 reaches the server as A345, and both rows found carry the car number
		// 粤A34567.
		assertEquals("A345", server.lastParams("QueryOrder").get("keyword"));
		// a list whose view is rebuilt reloads once on a refresh
		FragmentManager fm = a.getSupportFragmentManager();
		Fragment ser = fm.findFragmentById(R.id.search_content);
		// Detaching and attaching the fragment rebuilds its view; after the refresh broadcast the
		// list still holds 2 rows.
		fm.beginTransaction().detach(ser).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(ser).commit();
		fm.executePendingTransactions();
		a.sendBroadcast(new Intent(ServFragment.ACTION_SERV_REFRESH));
		settle();
		assertEquals(2, rows(ser.getView().findViewById(R.id.wait_ser_lv)));

		SearchActivity b = search(false, "刹车");
		ListView inquiries = b.findViewById(R.id.wait_ser_lv);
		assertEquals(2, rows(inquiries));
		((EditText) b.findViewById(R.id.search_top_edit)).setText("粤c");
		b.findViewById(R.id.search_top_search).performClick();
		// The keyword 粤c narrows the inquiries to number 204 alone.
		await(() -> rows(inquiries) == 1 && field(inquiries, 0, "serInquiryId").equals("204"));
	}
}
