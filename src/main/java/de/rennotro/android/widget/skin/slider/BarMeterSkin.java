/*
 * Draws a vertical meter of twelve stacked bars, lit from the bottom up to the count in host value
 * 113. Bars whose index is above host value 114 (nearer the bottom) use the active palette, and
 * the rest use the dim one. setSize must run before draw, because it sizes the bars and builds
 * both gradients.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;

public class BarMeterSkin extends BaseDialSkin {

	public BarMeterSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
		activeOnColor = DebugLog.scaleColor(this.theme.getColor(3), 0.85f);
	}

	int barWidth;
	int barHeight;
	int activeOnColor = 0xff551100;
	int activeOffColor = 0xff2a0a00;
	int dimOnColor = 0xff770808;
	int dimOffColor = 0xff220808;
	int barGap = 4;
	
	LinearGradient activeGradient;
	LinearGradient inactiveGradient;
	
	@Override
	public void setSize(int w, int h, float dens) {
		super.setSize(w, h, dens);
		barGap = (int) (4*dens);
		// Twelve bars share the height left after eleven gaps; for example, height 200 at density
		// 1 gives gap 4 and (200-44)/12 = 13.
		barHeight = (int)((height-11*barGap) / 12f);
		barWidth = width;
		if(this.theme.getThemeIndex() == 1) {
			activeOffColor = 0xff333030;
			dimOffColor =    0xff373030;
		}
		// MIRROR tiling across half the width shades each bar symmetrically about its centre.
		activeGradient = new LinearGradient(0, 0, width/2+dens, 0, theme.getColor(14), DebugLog.scaleColor(theme.getColor(14), 1.15f), Shader.TileMode.MIRROR);
		inactiveGradient = new LinearGradient(0, 0, width/2+dens, 0, theme.getColor(15), DebugLog.scaleColor(theme.getColor(15), 1.15f), Shader.TileMode.MIRROR);
	}
	
	@Override
	public void draw(Canvas canvas) {
		int value = host.getInt(113);
		int peak = host.getInt(114);
		canvas.save();
		int gapOffset = 0;
		for(int i = 0; i < 12; i++) {
			if(i > peak) {
				// Bar i is lit when value >= 12-i, so value 3 lights i = 9, 10 and 11.
				if(value >= 12-i)
					fillPaint.setShader(activeGradient);
				else
					fillPaint.setColor(value >= 12-i ? activeOnColor : activeOffColor);
			} else {
				if(value >= 12-i)
					fillPaint.setShader(inactiveGradient);
				else
					fillPaint.setColor(value >= 12-i ? dimOnColor : dimOffColor);
			}
			// The last bar runs to the full height, taking up the rounding left by the integer bar
			// height.
			canvas.drawRect(0, i*barHeight+gapOffset, barWidth, i == 11 ? height : i*barHeight+barHeight+gapOffset, fillPaint);
			gapOffset += barGap;
			// The shader takes precedence over the colour, so it is cleared before the next bar.
			fillPaint.setShader(null);
		}
		canvas.restore();
	}
	
	
}
