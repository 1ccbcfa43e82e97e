package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.RectF;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Touch pad grid: columns and rows from key 160 (low and high nibble), each cell glowing by its
 * state (0x400|n: 10 touched, 9 its neighbours, lower values fading out).
 */
public class KaossPadRenderer extends BaseDialSkin {
	private RectF cell = new RectF();

	public KaossPadRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void draw(Canvas c) {
		int size = host.getInt(160), cols = size & 0xf, rows = (size >> 4) & 0xf;
		fillPaint.setColor(0xff000000);
		c.drawRect(bounds, fillPaint);
		if (cols <= 0 || rows <= 0) return;
		float gap = 2 * density, cw = (width - (cols - 1) * gap) / cols, ch = (height - (rows - 1) * gap) / rows;
		int off = theme.getColor(1), on = theme.getColor(3);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				int state = Math.max(0, Math.min(10, host.getInt(0x400 | (y * cols + x))));
				fillPaint.setColor(blend(off, on, state / 10f));
				cell.set(x * (cw + gap), y * (ch + gap), x * (cw + gap) + cw, y * (ch + gap) + ch);
				c.drawRoundRect(cell, 2 * density, 2 * density, fillPaint);
			}
		}
	}

	/** Mixes two opaque colours, f from 0 (a) to 1 (b). */
	static int blend(int a, int b, float f) {
		int r = (int) (((a >> 16) & 0xff) * (1 - f) + ((b >> 16) & 0xff) * f);
		int g = (int) (((a >> 8) & 0xff) * (1 - f) + ((b >> 8) & 0xff) * f);
		int bl = (int) ((a & 0xff) * (1 - f) + (b & 0xff) * f);
		return 0xff000000 | r << 16 | g << 8 | bl;
	}
}
