/*
 * Sizes a horizontal fader. getPreferredSize picks a preferred width and height from the inherited
 * screen width and density, and onMeasure applies it for unbounded or bounded specs. Exact sizes
 * seen in one measure pass are kept in fields and used in later passes to derive the other side in
 * a fixed proportion.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalFader extends SmallFader {

	public HorizontalFader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HorizontalFader(Context context) {
		super(context);
	}

	public HorizontalFader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Most branches scale by density, so width 2400 at density 2.0 gives 500 by 82; density above
	 * 2.0 on a screen at least 1900 wide gets fixed values instead.
	 */
	private float[] getPreferredSize() {
		if (screenWidth >= 2200 && density >= 1.5f && density <= 2.0f)
			return new float[] {250 * density, 41 * density};
		else if (screenWidth >= 1900 && density >= 1.5f && density <= 2.0f)
			return new float[] {230 * density, 38 * density};
		else if (screenWidth >= 1900 && density > 2.0f)
			return new float[] {335, 57};
		else if (screenWidth >= 1200 && density > 1.0f & density < 2.0f)
			return new float[] {190 * density, 32 * density};
		else if (screenWidth >= 1000 && density <= 1.0f)
			return new float[] {230 * density, 38 * density};
		else
			return new float[] {120 * density, 20 * density};
	}
	
	
	/**
	 * Zero means no exact size has been seen yet; once set, each is only replaced by a later exact
	 * spec.
	 */
	private int exactWidth = 0, exactHeight = 0;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int result = 0;
		
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int width;
		switch(mode) {
			case MeasureSpec.AT_MOST: {
				// The width is six times a previously exact height, so 40 gives 240, but never
				// more than the spec bound.
				if (exactHeight != 0)
					result = Math.min(6 * exactHeight, MeasureSpec.getSize(widthMeasureSpec));
				else
					result = (int) Math.min(getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
				break;
			}
			case MeasureSpec.EXACTLY:{
				result = MeasureSpec.getSize(widthMeasureSpec);
				exactWidth = result;
				break;
			}
			case MeasureSpec.UNSPECIFIED: {
				result = (int) getPreferredSize()[0];
				break;
			}
		}
		width = result;
		
		result = 0;
		mode = MeasureSpec.getMode(heightMeasureSpec);
		switch(mode) {
			case MeasureSpec.AT_MOST: {
				if (exactWidth != 0)
					result = Math.min((int) (.18f * exactWidth), MeasureSpec.getSize(heightMeasureSpec));
				else
					result = (int) Math.min(getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
				break;
			}
			case MeasureSpec.EXACTLY:{
				result = MeasureSpec.getSize(heightMeasureSpec);
				exactHeight = result;
				break;
			}
			case MeasureSpec.UNSPECIFIED: {
				result = (int)getPreferredSize()[1];
				break;
			}
		}
		// Falls back to the superclass measurement only when both sides came out as 0.
		if (width == 0 && result == 0)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(width, result);
	}
}
