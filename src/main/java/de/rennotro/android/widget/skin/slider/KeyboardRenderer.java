package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Keybed behind a keyboard's keys: a dark panel with a felt strip along the top, at the alpha
 * the keyboard reports (120); a preview keyboard (115) gets the accent colour on the strip.
 */
public class KeyboardRenderer extends BaseDialSkin {

	public KeyboardRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		mainGradient = new LinearGradient(0, 0, 0, h, 0xff202020, 0xff060606, Shader.TileMode.CLAMP);
	}

	@Override
	public void draw(Canvas c) {
		int alpha = host.getInt(120) & 0xff;
		fillPaint.setShader(mainGradient);
		fillPaint.setAlpha(alpha);
		c.drawRect(bounds, fillPaint);
		fillPaint.setShader(null);
		int strip = theme.getColor(host.getInt(115) > 0 ? 3 : 5);
		fillPaint.setColor((alpha << 24) | (strip & 0x00ffffff));
		c.drawRect(0, 0, width, 3 * density, fillPaint);
	}
}
