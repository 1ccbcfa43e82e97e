/*
 * Draws a navigation control on a dark gradient disc. setSize derives the arrow size from the
 * smaller side and builds the gradient and a 180-point ring table at 55% of the radius, so it must
 * run before draw. draw reads the mode, pressed mask, flags and ring position from the host on
 * every call.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Navigation cross on a dark disc. Mode 0 (key 48) shows four arrows and a centre button, mode 1
 * a rotary ring with its thumb at position 81 of 180, mode 2 the arrows round an inner ring.
 * Pressed buttons (mask 49: 0 left, 1 right, 2 up, 3 down, 4 centre) light up; flags 50: 1
 * arrows active, 2 highlighted.
 */
public class NavCrossRenderer extends BaseDialSkin {
	private Path arrow = new Path();
	private float[][] ring;
	private float arrowSize;

	public NavCrossRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		// Arrow length and base scale with the smaller side: a 200 px view gives 20 px arrows.
		arrowSize = minDim / 10f;
		mainGradient = new LinearGradient(0, 0, 0, h, 0xff2a2a2a, 0xff0a0a0a, Shader.TileMode.CLAMP);
		// Index 0 is at the left and indices rise clockwise on screen, so 45 is the top, 90 the
		// right and 135 the bottom. draw indexes this table directly with the host's position.
		ring = buildTicks((int) (radius * 0.55f), 180);
	}

	@Override
	public void draw(Canvas c) {
		int mode = host.getInt(48), mask = host.getInt(49), flags = host.getInt(50);
		fillPaint.setShader(mainGradient);
		c.drawCircle(centerX, centerY, radius, fillPaint);
		fillPaint.setShader(null);
		strokePaint.setStrokeWidth(Math.max(2, minDim / 40f));
		strokePaint.setColor(theme.getColor(2));
		// The stroke is centred on its circle, so shrinking the radius by its width keeps the rim
		// inside the disc.
		c.drawCircle(centerX, centerY, radius - strokePaint.getStrokeWidth(), strokePaint);
		int idle = theme.getColor((flags & 1) != 0 ? 3 : 6), lit = theme.getColor(9);
		if (mode != 1) {
			// left, right, up, down
			for (int i = 0; i < 4; i++) {
				// Each tip sits half an arrow inside the rim. dx and dy point back toward the
				// centre, where the base lies one arrowSize away, 2/1.3 arrowSize wide.
				float tipX = i == 0 ? centerX - radius + arrowSize / 2 : i == 1 ? centerX + radius - arrowSize / 2 : centerX;
				float tipY = i == 2 ? centerY - radius + arrowSize / 2 : i == 3 ? centerY + radius - arrowSize / 2 : centerY;
				float dx = i == 0 ? 1 : i == 1 ? -1 : 0, dy = i == 2 ? 1 : i == 3 ? -1 : 0;
				arrow.reset();
				arrow.moveTo(tipX, tipY);
				arrow.lineTo(tipX + dx * arrowSize - dy * arrowSize / 1.3f, tipY + dy * arrowSize - dx * arrowSize / 1.3f);
				arrow.lineTo(tipX + dx * arrowSize + dy * arrowSize / 1.3f, tipY + dy * arrowSize + dx * arrowSize / 1.3f);
				arrow.close();
				// Bit i of the mask lights arrow i.
				fillPaint.setColor((mask & (1 << i)) != 0 ? lit : idle);
				c.drawPath(arrow, fillPaint);
			}
		}
		if (mode == 0) {
			fillPaint.setColor((mask & 16) != 0 ? lit : (flags & 2) != 0 ? theme.getColor(3) : theme.getColor(6));
			c.drawCircle(centerX, centerY, arrowSize * 0.9f, fillPaint);
		} else {
			strokePaint.setColor(theme.getColor(1));
			c.drawCircle(centerX, centerY, radius * 0.55f, strokePaint);
			int pos = host.getInt(81);
			if (pos >= 0 && pos < 180) {
				fillPaint.setColor((flags & 2) != 0 ? lit : theme.getColor(6));
				// Mode 2 uses a thumb of half the arrow size, mode 1 one of 0.9.
				c.drawCircle(centerX + ring[0][pos], centerY + ring[1][pos], arrowSize * (mode == 2 ? 0.5f : 0.9f), fillPaint);
			}
		}
		if (host.getInt(0) == 0) {
			fillPaint.setColor(0x66383838);
			c.drawCircle(centerX, centerY, radius, fillPaint);
		}
	}
}
