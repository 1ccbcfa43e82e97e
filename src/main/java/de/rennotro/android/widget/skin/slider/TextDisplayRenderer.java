package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Display panel behind a text display's text: a dark screen, lit in the accent colour while
 * selected (bit 16 of key 100), with a frame when the border (97) asks for one; its width is in
 * bits 8-15. The host draws the text itself on top.
 */
public class TextDisplayRenderer extends BaseDialSkin {

	public TextDisplayRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		mainGradient = new LinearGradient(0, 0, 0, h, 0xff141414, 0xff060606, Shader.TileMode.CLAMP);
	}

	@Override
	public void draw(Canvas c) {
		int style = host.getInt(100), border = host.getInt(97);
		fillPaint.setShader(mainGradient);
		c.drawRect(bounds, fillPaint);
		fillPaint.setShader(null);
		if ((style & 16) != 0) {
			fillPaint.setColor(theme.getColor(3) & 0x44ffffff);
			c.drawRect(bounds, fillPaint);
		}
		if (border != -1 && (border & 0xff) != 0) {
			float bw = Math.max(1, (border >> 8) & 0xff);
			strokePaint.setStrokeWidth(bw);
			strokePaint.setColor(theme.getColor(2));
			c.drawRect(bw / 2, bw / 2, width - bw / 2, height - bw / 2, strokePaint);
		}
	}
}
