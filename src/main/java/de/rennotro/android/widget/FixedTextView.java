/*
 * A TextView with empty onLayout and requestLayout, so text changes never send a layout request,
 * and the view keeps the bounds it was last given.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FixedTextView extends TextView {

	public FixedTextView(Context cxt, AttributeSet aSet) {
		super(cxt, aSet);
	}

	public FixedTextView(Context cxt, AttributeSet aSet, int defStyle) {
		super(cxt, aSet, defStyle);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {}
	
	@Override
	public void requestLayout() {}
}
