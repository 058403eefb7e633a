package com.evlalio.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ProjectViewTest {

	/** Seven 100 x 40 px items in a 320 px wide ProjectView with 10 px margins: two a row. */
	@Test
	public void wrapsItemsIntoRowsAndReportsTheClickedPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProjectView pv = new ProjectView(activity, null);
		final List<Integer> clicks = new ArrayList<Integer>();
		// The listener is read by setAdapter, so it comes first.
		pv.setItemClickListener(new ProjectView.ItemClickListener() {
			@Override
			public void ItemClick(View v, int position) {
				clicks.add(position);
			}
		});
		pv.setAdapter(new BaseAdapter() {
			public int getCount() {
				return 7;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View v = new View(parent.getContext());
				v.setMinimumWidth(100);
				v.setMinimumHeight(40);
				return v;
			}
		});
		activity.setContentView(pv);
		shadowOf(Looper.getMainLooper()).idle();

		for (int i = 0; i < 7; i++) {
			View child = pv.getChildAt(i);
			assertEquals("left of " + i, 10 + (i % 2) * 110, child.getLeft());
			assertEquals("top of " + i, 10 + (i / 2) * 50, child.getTop());
		}
		assertEquals(4 * 50 + 10, pv.getHeight());

		pv.getChildAt(5).performClick();
		pv.getChildAt(0).performClick();
		assertEquals("[5, 0]", clicks.toString());
	}
}
