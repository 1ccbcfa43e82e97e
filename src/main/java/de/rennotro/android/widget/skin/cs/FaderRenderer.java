package de.rennotro.android.widget.skin.cs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Classic fader and drawbar: a groove with ten ticks and a cap at the host's value (16, float
 * bits, 1 at the top or right). Draws the fill colour (2) behind, the calibration row (18) of
 * vertical faders, the live input position (17) when feature bit 2 of 19 is set and a centre
 * mark for pitch bend (0x10) or on request (0x40). Answers the cap size (object 16) and its
 * travel (int 17) the host lays out its touch area with.
 */
public class FaderRenderer extends CsSkinRenderer {
	private boolean vertical;
	private int capWidth, capHeight, travel;
	private RectF cap = new RectF();

	public FaderRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		vertical = h > w;
		int along = vertical ? h : w, across = vertical ? w : h;
		int capAlong = Math.max((int) (along * 0.12f), (int) (12 * density));
		int capAcross = (int) (across * 0.7f);
		capWidth = vertical ? capAcross : capAlong;
		capHeight = vertical ? capAlong : capAcross;
		travel = along - capAlong;
	}

	@Override
	public int getInt(int key) {
		if (key == 17) return travel;
		return 0;
	}

	@Override
	public Object getObject(int key) {
		if (key == 16) return new Rect(0, 0, capWidth, capHeight);
		return null;
	}

	@Override
	public void draw(Canvas c) {
		int fill = host.getInt(2), features = host.getInt(19);
		if (fill != -1) {
			fillPaint.setColor(fill | 0xff000000);
			c.drawRect(bounds, fillPaint);
		}
		float groove = Math.max(2, 4 * density);
		int half = vertical ? capHeight / 2 : capWidth / 2;
		// groove and ticks
		strokePaint.setStrokeWidth(Math.max(1, density));
		strokePaint.setColor(theme.getColor(1) | 0xff000000);
		fillPaint.setColor(0xff000000);
		for (int i = 0; i <= 10; i++) {
			float p = half + travel * i / 10f;
			if (vertical) c.drawLine(width * 0.15f, p, width * 0.85f, p, strokePaint);
			else c.drawLine(p, height * 0.15f, p, height * 0.85f, strokePaint);
		}
		if (vertical) c.drawRect(centerX - groove / 2, half, centerX + groove / 2, half + travel, fillPaint);
		else c.drawRect(half, centerY - groove / 2, half + travel, centerY + groove / 2, fillPaint);
		strokePaint.setColor(theme.getColor(3) | 0xff000000);
		if ((features & 0x50) != 0) {
			if (vertical) c.drawLine(0, half + travel / 2f, width, half + travel / 2f, strokePaint);
			else c.drawLine(half + travel / 2f, 0, half + travel / 2f, height, strokePaint);
		} else if (vertical) {
			int row = host.getInt(18);
			if (row > 0) c.drawLine(0, row, width, row, strokePaint);
		}
		if ((features & 2) != 0) {
			float live = Float.intBitsToFloat(host.getInt(17));
			if (live >= 0) {
				fillPaint.setColor(theme.getColor(9) | 0xff000000);
				float p = vertical ? half + travel * (1 - live) : half + travel * live;
				if (vertical) c.drawRect(0, p - density, width * 0.15f, p + density, fillPaint);
				else c.drawRect(p - density, 0, p + density, height * 0.15f, fillPaint);
			}
		}
		// the cap
		float v = Float.intBitsToFloat(host.getInt(16));
		if (vertical) {
			float top = travel * (1 - v);
			cap.set(centerX - capWidth / 2f, top, centerX + capWidth / 2f, top + capHeight);
		} else {
			float left = travel * v;
			cap.set(left, centerY - capHeight / 2f, left + capWidth, centerY + capHeight / 2f);
		}
		fillPaint.setColor(theme.getColor((features & 0x20) != 0 ? 9 : 6) | 0xff000000);
		c.drawRoundRect(cap, 2 * density, 2 * density, fillPaint);
		strokePaint.setColor(0xff000000);
		if (vertical) c.drawLine(cap.left, cap.centerY(), cap.right, cap.centerY(), strokePaint);
		else c.drawLine(cap.centerX(), cap.top, cap.centerX(), cap.bottom, strokePaint);
		if (host.getInt(0) <= 0) {
			fillPaint.setColor(0x66383838);
			c.drawRect(bounds, fillPaint);
		}
	}
}
