/*
 * Tests looking up an order by its service code and finishing it. The code is either typed into
 * the home screen's edit box with GO, or scanned with CaptureActivity started from the home screen
 * or from an order's detail. start signs in shop01 with no finished orders, popup waits for a
 * newly shown popup window, and confirm taps confirm and waits until the server marks the order
 * with status 3. scan feeds CaptureActivity's camera a blank preview frame and then a synthetic
 * NV21 frame holding a QR code, and returns the result intent. The last test checks that back
 * cancels the scan and that pause releases the camera.
 */
package com.evlalio.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlalio.carent.MainActivity;
import com.evlalio.carent.OrderDetailActivity;
import com.evlalio.carent.R;
import com.evlalio.carent.ServerTestBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CaptureActivityTest extends ServerTestBase {

	/** Home tab of shop01 (login stored as LoginActivity keeps it), no order finished yet today. */
	private MainActivity start() throws Exception {
		// Orders already at status 3, the status confirm waits for, are removed first, so the
		// order confirmed in a test becomes the home list's first row.
		server.table("orders").removeIf(o -> "3".equals(o.get("status")));
		MainActivity main = startAsShop01();
		settle();
		return main;
	}

	private PopupWindow popup(PopupWindow old) {
		// Robolectric keeps the last popup window it saw, so passing the previous one makes this
		// wait for a new window that is showing.
		await(() -> latest() != old && latest().isShowing());
		return latest();
	}

	private PopupWindow latest() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private String text(PopupWindow p, int id) {
		return ((TextView) p.getContentView().findViewById(id)).getText().toString();
	}

	private Map<String, Object> order(String serCode) {
		// get() throws if no order has this code.
		return server.table("orders").stream().filter(o -> serCode.equals(o.get("serCode"))).findFirst().get();
	}

	/** Taps confirm and waits for the server to finish the order. */
	private void confirm(PopupWindow p, String serCode) {
		p.getContentView().findViewById(R.id.scan_confirm).performClick();
		// Tapping confirm dismisses the popup at once, before the server has answered.
		assertFalse(p.isShowing());
		await(() -> "3".equals(order(serCode).get("status")));
	}

	/** The home list's first row once the reload after confirm has listed it. */
	private Map<?, ?> firstRow(MainActivity main) {
		ListView lv = (ListView) main.findViewById(R.id.main_lv);
		// Polls until the adapter's first item is a Map row.
		await(() -> lv.getAdapter().getItem(0) instanceof Map);
		return (Map<?, ?>) lv.getAdapter().getItem(0);
	}

	private ActivityController<CaptureActivity> capture(Intent started) {
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, started).setup();
		SurfaceView view = (SurfaceView) c.get().findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The fake holder does not call its callbacks itself, so surfaceCreated is invoked here to
		// make the activity open the camera. Iterating a copy keeps the loop valid even if a
		// callback changes the holder's list.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return c;
	}

	/** Shows a QR code of the text to the camera of a CaptureActivity started by the intent. */
	private Intent scan(Intent started, String text) throws Exception {
		CaptureActivity capture = capture(started).get();
		// camera is a private field of the activity, so it is read by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The matrix has the preview's size, so each module cell maps to exactly one luma byte.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame holds width*height luma bytes followed by half as many chroma bytes; for
		// example, 640x480 gives 307,200 + 153,600 = 460,800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// Luma is 16 for dark modules and 235 for light ones, with x = i % width and y = i /
			// width. Every chroma byte is 128.
			nv21[i] = (byte) (i >= size.width * size.height ? 128 : m.get(i % size.width, i / size.width) ? 16 : 235);
		}
		// a frame without a code is dropped and the next one decoded
		shadowOf(camera).invokePreviewCallback(new byte[nv21.length]);
		// The blank frame has been processed by this point, and the activity must still be open
		// for the second frame.
		settle();
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(nv21);
		await(capture::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		return shadowOf(capture).getResultIntent();
	}

	@Test
	public void typedCodeGoOpensOrderAndConfirmFinishesIt() throws Exception {
		MainActivity main = start();
		EditText code = (EditText) main.findViewById(R.id.main_edit_code);
		code.setText("10000001");
		code.onEditorAction(EditorInfo.IME_ACTION_GO);
		PopupWindow p = popup(null);
		assertEquals("精致洗车", text(p, R.id.scan_seritem));
		// The expected date is computed relative to today, matching the time stored with the
		// server's order.
		assertEquals(LocalDate.now().minusDays(1) + " 18:20", text(p, R.id.scan_time));
		assertEquals("粤A12345", text(p, R.id.scan_carno));
		confirm(p, "10000001");
		assertEquals("10000001", firstRow(main).get("serCode"));
	}

	@Test
	public void scannedCodeFromHomeAndFromOrderDetail() throws Exception {
		MainActivity main = start();
		main.findViewById(R.id.top_right_img).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		// The scan result is delivered to MainActivity as if CaptureActivity had returned it.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, scan(started, "10000003"));
		PopupWindow p = popup(null);
		assertEquals("打蜡", text(p, R.id.scan_seritem));
		confirm(p, "10000003");

		// the finished order is listed; its detail scans the next customer's code
		assertEquals("10000003", firstRow(main).get("serCode"));
		((ListView) main.findViewById(R.id.main_lv)).performItemClick(null, 0, 0);
		Intent detailIntent = shadowOf(main).getNextStartedActivity();
		OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
		detail.findViewById(R.id.top_right_img).performClick();
		started = shadowOf(detail).getNextStartedActivity();
		shadowOf(detail).receiveResult(started, Activity.RESULT_OK, scan(started, "10000005"));
		// Passing the first popup makes the wait hold until the second lookup's popup appears.
		p = popup(p);
		assertEquals("四轮定位", text(p, R.id.scan_seritem));
		assertEquals(LocalDate.now().minusDays(3) + " 20:10", text(p, R.id.scan_time));
		confirm(p, "10000005");
	}

	@Test
	public void unknownCodeGivesServersFailure() throws Exception {
		MainActivity main = start();
		EditText code = (EditText) main.findViewById(R.id.main_edit_code);
		code.setText("99999999");
		code.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The server's failure message is shown as a toast, and no popup is created.
		await(() -> "订单信息不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(latest());
	}

	@Test
	public void backCancelsAndPauseReleasesCamera() {
		// An empty intent is enough to open the camera and start the preview.
		ActivityController<CaptureActivity> c = capture(new Intent());
		Camera camera = ReflectionHelpers.getField(c.get(), "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		c.get().onBackPressed();
		// Back sets the canceled result and finishes the activity, and pausing releases the
		// camera.
		c.pause();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertTrue(shadowOf(camera).isReleased());
	}
}
