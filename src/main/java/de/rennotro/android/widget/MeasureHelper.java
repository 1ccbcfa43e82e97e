/*
 * Holds a default width and height and, once measure runs, stores a measured size for a view to
 * read through the getters. Each of the three spec modes resolves to the stored defaults, so the
 * spec sizes never change the result. The getters return 0 until measure is first called.
 */
package de.rennotro.android.widget;

import android.view.View.MeasureSpec;

public class MeasureHelper {
	
	/**
	 * These initial values are overwritten by the only constructor.
	 */
	private int defaultWidth = 30, defaultHeight = 230;
	private int measuredWidth, measuredHeight;
	
	public MeasureHelper(int dfltWidth, int dfltHeight) {
		defaultWidth = dfltWidth; defaultHeight = dfltHeight;
	}
	
	public void measure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
        int width, height;
        
        if (widthMode == MeasureSpec.EXACTLY) {
        	width = computeWidth(widthMode, widthSize);
        } else if (widthMode == MeasureSpec.AT_MOST) {
        	width = computeWidth(widthMode, widthSize);
        } else
        	width = getDefaultWidth();
        
        if (heightMode == MeasureSpec.EXACTLY) {
        	height = computeHeight(heightMode, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
        	height = computeHeight(heightMode, heightSize);
        } else
        	height = getDefaultHeight();
        
        measuredWidth = width; measuredHeight = height;
	}

	/**
	 * Both paths give the default width, so with a default of 30 the result is 30 whatever the
	 * size argument; computeHeight works the same way with the height.
	 */
	private int computeWidth(int mode, int size) {
		int result = getDefaultWidth();
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
			 result = getDefaultWidth();
		
		return result;
	}
	
	private int computeHeight(int mode, int size) {
		int result = getDefaultHeight();
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY)
			 result = getDefaultHeight();
		
		return result;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	private int getDefaultWidth() {
		return defaultWidth;
	}

	private int getDefaultHeight() {
		return defaultHeight;
	}
}
