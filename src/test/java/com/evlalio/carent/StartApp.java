package com.evlalio.carent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, on Robolectric with the stand-in server: launches
 * MainActivity, follows the activities it hands on to, prints the one it ends on and the texts on
 * its screen, and writes a picture of that screen to target/start.png. Not part of the test run:
 * mvn test -Dtest=StartApp
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

	@Test
	public void start() throws Exception {
		// Follows activities that finish in onCreate, e.g. MainActivity to LoginActivity with no
		// stored login, and stops at the first one that stays.
		Class<? extends Activity> next = MainActivity.class;
		Intent intent = new Intent();
		Activity activity = null;
		while (next != null) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(next, intent).create();
			activity = controller.get();
			if (activity.isFinishing()) {
				// 设备不会显示在 onCreate 中结束的界面，跟随它启动的下一个界面
				intent = shadowOf(activity).getNextStartedActivity();
				controller.destroy();
				// A null intent ends the loop; activity is then the one that finished.
				next = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} else {
				// Runs the rest of the lifecycle and attaches the window so the root gets a size
				// to draw.
				controller.start().postCreate(null).resume().visible();
				next = null;
			}
		}
		settle();
		System.out.println("Activity: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// With w360dp-h640dp at xhdpi (density 2) the root is 720 x 1280 px.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
	}

	private void printTexts(View view) {
		// Invisible views are skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// Empty text prints the hint in parentheses; with neither, nothing is printed.
			String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
			if (!text.isEmpty()) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
