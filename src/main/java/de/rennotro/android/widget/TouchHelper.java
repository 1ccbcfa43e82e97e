/*
 * Static helpers that read pointer state from a motion event, where a negative index means any
 * pointer and a nonnegative one names a single pointer index. getSwipeDirection builds on
 * isPointerUp and getPointerIndex to turn the distance between a remembered down point and the
 * lift point into a direction. A null event yields false, -1 or 0.
 */
package de.rennotro.android.widget;

import android.graphics.Point;
import android.view.MotionEvent;

public class TouchHelper {
	
	public static boolean isPointerDown(MotionEvent event, int index) {
		if (event == null)
			return false;
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		if (index < 0) {
			return action == MotionEvent.ACTION_DOWN ? true : (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN ? true : false;
		} else {
			int ptrIndex = getPointerIndex(event);
			// A primary down returns true whatever index is asked for.
			if (action == MotionEvent.ACTION_DOWN)
				return true;
			else
				return (ptrIndex == index && ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN)) ? true : false;
		}
	}
	
	/**
	 * The index argument is not consulted; any move event matches.
	 */
	public static boolean isMove(MotionEvent event, int index) {
		if (event == null)
			return false;
		
		return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE ? true : false;
	}
	
	/**
	 * Returns true if specified point was lifted. Cancel counts as pointer up when any point is asked for.
	 * @param event MotionEvent.
	 * @param index Specified point or -1 for any point.
	 * @return true if the point was lifted.
	 */
	public static boolean isPointerUp(MotionEvent event, int index) {
		if (event == null)
			return false;
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		if (index < 0) {
			return (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? true : ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) ? true : false;
		} else {
			int ptrIndex = getPointerIndex(event);
			if (action == MotionEvent.ACTION_UP)
				return true;
			else
				return (ptrIndex == index && ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) ? true : false;
		}
	}

	public static int getPointerIndex(MotionEvent event) {
		if (event == null)
			return -1;
		// The pointer index sits in the bits above the action code, so an action of 0x0105 gives
		// index 1.
		return (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT) & 0xff;
	}
	
	/**
	 * Orientation 0 checks horizontal, 1 vertical movement.
	 */
	public static int getSwipeDirection(MotionEvent event, int ptrIndex, Point pointerDownAt, int orient, int minDiff) {
		if (pointerDownAt == null)
			return 0;
		// Returns 1 when the pointer lifts at a larger coordinate: a down at x 100 and a lift at x
		// 160 with minDiff 50 differ by 60 and give 1, while a 40-pixel move gives 0.
		if (isPointerUp(event, ptrIndex)) {
			int upIndex = getPointerIndex(event);
			if (orient == 0 && Math.abs(pointerDownAt.x - (int)event.getX(upIndex)) >= minDiff)
				return pointerDownAt.x <= (int)event.getX(upIndex) ? 1 : -1;
			else if (orient == 1 && Math.abs(pointerDownAt.y - (int)event.getY(upIndex)) >= minDiff)
				return pointerDownAt.y <= (int)event.getY(upIndex) ? 1 : -1;
		}
		
		return 0;
	}
}
