/*
 * Draws a wheel in a dark slot. setSize picks the orientation from the longer side and a mirrored
 * gradient across the wheel, so it must precede draw. draw fills the slot, rules ridges along it,
 * then draws the position band and a grey veil.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Pitch or modulation wheel in a slot: ridges across the wheel and a lit band at the host's
 * position (16, float bits, 0 at the top or left). Key 19 insets the wheel further, 0 off dims it.
 */
public class PitchWheelRenderer extends BaseDialSkin {
	private boolean vertical;
	private RectF slot = new RectF(), band = new RectF();

	public PitchWheelRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		vertical = h > w;
		// The gradient runs across the wheel's short side and mirrors beyond it.
		mainGradient = vertical ? new LinearGradient(0, 0, w, 0, 0xff1a1a1a, 0xff3a3a3a, Shader.TileMode.MIRROR)
				: new LinearGradient(0, 0, 0, h, 0xff1a1a1a, 0xff3a3a3a, Shader.TileMode.MIRROR);
	}

	@Override
	public void draw(Canvas c) {
		float inset = (host.getInt(19) > 0 ? 4 : 2) * density;
		slot.set(inset, inset, width - inset, height - inset);
		fillPaint.setColor(0xff080808);
		c.drawRect(bounds, fillPaint);
		fillPaint.setShader(mainGradient);
		c.drawRoundRect(slot, 2 * density, 2 * density, fillPaint);
		fillPaint.setShader(null);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(0xff111111);
		float along = vertical ? slot.height() : slot.width();
		// Ridges start 3 density units in and repeat every 4: at density 2 and a 30 px slot they
		// fall at 6, 14 and 22.
		for (float p = 3 * density; p < along; p += 4 * density) {
			if (vertical) c.drawLine(slot.left, slot.top + p, slot.right, slot.top + p, strokePaint);
			else c.drawLine(slot.left + p, slot.top, slot.left + p, slot.bottom, strokePaint);
		}
		float pos = Float.intBitsToFloat(host.getInt(16));
		// A negative position draws no band.
		if (pos >= 0) {
			// At least 3 density units or a twentieth of the slot: a 200 px slot at density 2
			// gives max(6, 10) = 10.
			float half = Math.max(3 * density, along / 20f);
			// The band is placed on the full view, not the slot: pos 0.5 on a 200 px view centres
			// it at 100.
			if (vertical) band.set(slot.left, height * pos - half, slot.right, height * pos + half);
			else band.set(width * pos - half, slot.top, width * pos + half, slot.bottom);
			fillPaint.setColor(theme.getColor(9));
			c.drawRect(band, fillPaint);
		}
		if (host.getInt(0) == 0) {
			fillPaint.setColor(0x66383838);
			c.drawRect(bounds, fillPaint);
		}
	}
}
