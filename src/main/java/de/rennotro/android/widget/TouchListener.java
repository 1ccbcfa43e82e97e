package de.rennotro.android.widget;

import android.view.MotionEvent;

/**
 * Touch listener interface for multitouch components.
 * 
 */
public interface TouchListener {

	/**
	 * Notification that the component received a touch event.
	 * @param ev MotionEvent
	 * @param index Pointer id.
	 */
	boolean onTouch2(MotionEvent ev, int index);
}
