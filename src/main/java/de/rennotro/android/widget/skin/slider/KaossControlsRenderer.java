package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Square pad grid of the pad controls: columns (and as many rows) from key 160, bit 0x100 for
 * labels (0x100|n). A pad is lit while its state (0x400|n) is set. In edit mode (192 = 1) the
 * second row shows the parameter name (0x1FF) and value (0x1FE), the fourth row the arrow paths
 * (0xB0-0xB3), and the cursor path (0xBF) marks the corner.
 */
public class KaossControlsRenderer extends BaseDialSkin {
	private RectF pad = new RectF();

	public KaossControlsRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void draw(Canvas c) {
		int mode = host.getInt(192), size = host.getInt(160), cols = size & 0xff;
		boolean labels = (size & 0x100) != 0;
		fillPaint.setColor(0xff000000);
		c.drawRect(bounds, fillPaint);
		if (cols <= 0) return;
		int gap = (int) Math.ceil(density * 4f + 0.5f);
		float pw = (float) (width - gap * (cols - 1)) / cols, ph = (float) (height - gap * (cols - 1)) / cols;
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(Math.min(ph / 4, 20 * density));
		for (int row = 0; row < cols; row++) {
			float y = row * (ph + gap);
			if (mode == 1 && row == 1) {
				Object name = host.getObject(0x1FF), value = host.getObject(0x1FE);
				textPaint.setColor(theme.getColor(6));
				c.drawText((name != null ? name : "") + " " + (value != null ? value : ""), width / 2f, y + ph / 2 + textPaint.getTextSize() / 3, textPaint);
				continue;
			}
			for (int col = 0; col < cols; col++) {
				int n = row * cols + col;
				float x = col * (pw + gap);
				pad.set(x, y, x + pw, y + ph);
				fillPaint.setColor(theme.getColor(host.getInt(0x400 | n) > 0 ? 3 : 1));
				c.drawRoundRect(pad, 2 * density, 2 * density, fillPaint);
				Object l = labels ? host.getObject(0x100 | n) : null;
				if (l != null && l.toString().length() > 0) {
					textPaint.setColor(theme.getColor(0));
					c.drawText(l.toString(), pad.centerX(), pad.centerY() + textPaint.getTextSize() / 3, textPaint);
				}
				if (mode == 1 && row == 3 && col < 4) {
					Object p = host.getObject(0xB0 | col);
					if (p instanceof Path) {
						fillPaint.setColor(theme.getColor(0));
						c.drawPath((Path) p, fillPaint);
					}
				}
			}
		}
		Object cursor = mode == 1 ? host.getObject(0xBF) : null;
		if (cursor instanceof Path) {
			fillPaint.setColor(theme.getColor(0));
			c.drawPath((Path) cursor, fillPaint);
		}
	}
}
