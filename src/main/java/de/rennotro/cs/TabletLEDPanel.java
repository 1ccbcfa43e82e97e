/*
 * The row of status LEDs of the tablet layouts (csf_leds). LED 0 follows code 437, LED 1 the dot
 * of the assignment display and device 3. Each LED has a colour and an on/off state; an unlit LED
 * shows its colour dimmed.
 */
package de.rennotro.cs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TabletLEDPanel extends View {
	private final int[] colors = {0xffff2020, 0xffff2020};
	private final boolean[] lit = new boolean[2];
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TabletLEDPanel(Context context) {
		super(context);
	}

	public TabletLEDPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the colour of one LED; numbers outside the row are ignored. */
	public void setLedValue(int led, int color) {
		if (led < 0 || led >= colors.length) return;
		colors[led] = color;
		postInvalidate();
	}

	/** Lights one LED for on > 0 and turns it off otherwise. */
	public void setLed(int led, int on) {
		if (led < 0 || led >= lit.length) return;
		lit[led] = on > 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The LEDs sit side by side along the longer side, each in its own cell.
		boolean horizontal = getWidth() >= getHeight();
		float cell = (horizontal ? getWidth() : getHeight()) / (float)colors.length;
		float radius = Math.min(cell, horizontal ? getHeight() : getWidth()) / 3f;
		for (int i = 0; i < colors.length; i++) {
			paint.setColor(lit[i] ? colors[i] : DebugLog.withAlpha(colors[i], 0.25f));
			float c = cell * i + cell / 2;
			canvas.drawCircle(horizontal ? c : getWidth() / 2f, horizontal ? getHeight() / 2f : c, radius, paint);
		}
	}
}
