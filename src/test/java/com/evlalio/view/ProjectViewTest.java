package com.evlalio.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h480dp-mdpi")
public class ProjectViewTest {

	/**
	 * Seven 100 x 40 px items in a 330 px wide ProjectView with 10 px margins: two a row. The view
	 * stands 150 px from its parent's left edge, where a third item would still end inside the
	 * parent.
	 */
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
				// Items get only minimum sizes and no layout params, so each measures 100 x 40.
				View v = new View(parent.getContext());
				v.setMinimumWidth(100);
				v.setMinimumHeight(40);
				return v;
			}
		});
		// the first measure after setAdapter already counts the items
		pv.measure(View.MeasureSpec.makeMeasureSpec(330, View.MeasureSpec.EXACTLY), 0);
		// 7 items two a row make 4 rows of 40 + 10 = 50 px, plus the top 10 px margin: 210.
		assertEquals(4 * 50 + 10, pv.getMeasuredHeight());
		FrameLayout parent = new FrameLayout(activity);
		// With 150 px of padding the 330 px view ends exactly at the 480 px edge, so wrapping must
		// follow the view's width.
		parent.setPadding(150, 0, 0, 0);
		parent.addView(pv);
		activity.setContentView(parent);
		shadowOf(Looper.getMainLooper()).idle();

		for (int i = 0; i < 7; i++) {
			View child = pv.getChildAt(i);
			// Each column steps 100 + 10 = 110 px; item 5 sits at left 120, top 110.
			assertEquals("left of " + i, 10 + (i % 2) * 110, child.getLeft());
			assertEquals("top of " + i, 10 + (i / 2) * 50, child.getTop());
		}
		assertEquals(4 * 50 + 10, pv.getHeight());

		pv.getChildAt(5).performClick();
		pv.getChildAt(0).performClick();
		// Positions come back in tap order and as adapter positions.
		assertEquals("[5, 0]", clicks.toString());
	}
}
