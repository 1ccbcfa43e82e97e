/*
 * Gives a horizontal pitch wheel its own preferred size, chosen from the inherited screen width
 * and density and returned in place of the base class's size.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalPitchWheel extends PitchWheel {

	public HorizontalPitchWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public HorizontalPitchWheel(Context context) {
		super(context);
	}
	
	public HorizontalPitchWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected float[] getPreferredSize() {
		// At width 1280 and density 1.5 the fourth branch applies, giving 285 by 54; density above
		// 2.0 on a screen at least 1900 wide gets fixed values.
		if (screenWidth >= 2200 && density >= 1.5f && density <= 2.0f)
			return new float[] {250 * density, 45 * density};
		if (screenWidth >= 1900 && density >= 1.5f && density <= 2.0f)
			return new float[] {230 * density, 43 * density};
		else if (screenWidth >= 1900 && density > 2.0f)
			return new float[] {335, 62};
		else if (screenWidth >= 1200 && density > 1.0f & density < 2.0f)
			return new float[] {190 * density, 36 * density};
		else if (screenWidth >= 1000 && density <= 1.0f)
			return new float[] {230 * density, 44 * density};
		else
			return new float[] {120 * density, 25 * density};
	}
}
