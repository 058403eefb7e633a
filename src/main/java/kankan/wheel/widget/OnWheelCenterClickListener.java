package kankan.wheel.widget;

import android.view.View;

/**
 * Wheel central item click listener
 */
public interface OnWheelCenterClickListener {

	/**
	 * Callback method to be invoked when center wheel item was clicked
	 * @param wheel the wheel view
	 * @param currentItem the clicked item
	 */
	public void centerClick(View wheel,int currentItem);
}
