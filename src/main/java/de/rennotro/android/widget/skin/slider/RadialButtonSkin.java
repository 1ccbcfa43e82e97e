/*
 * Draws two square buttons, stacked when the view is taller than wide and side by side otherwise.
 * setSize derives a unit from the view size, places both button rects in multiples of it and
 * builds, per button, a pressed gradient and a highlight gradient centred on it. draw picks, for
 * each button from its own state bits, the pressed gradient, the highlight or a flat fill, then
 * adds edge lines. draw reads what setSize builds, so setSize must run first.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

public class RadialButtonSkin extends BaseDialSkin {
	
	private RadialGradient leftGradient, rightGradient, leftHighlight, rightHighlight;
	private Rect leftRect, rightRect;
	private int unitSize, inset;

	public RadialButtonSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
		
	}

	@Override
	public void setSize(int newWidth, int newHeight, float newDensity) {
		super.setSize(newWidth, newHeight, newDensity);
		boolean vertical = newWidth < newHeight;

        int color = theme.getColor(9);
        // Keeps the theme colour's RGB but ANDs its alpha with a small mask, so each highlight
        // fades from the full colour at its centre to a much more transparent rim.
        int mask = theme.getColor(9) & (theme.darkTheme?0x11ffffff: 0x44ffffff);
        int grey = (theme.darkTheme? 0xff333333: 0xff444444);
		if(vertical) {
			// The height is split into 18 units: a height of 360 gives a unit of 20 and buttons 60
			// px square at y 100 to 160 and 260 to 320, both against the left edge.
			unitSize = (int) (height / 18f);
			leftRect = new Rect(0, unitSize * 5, unitSize * 3, unitSize * 8);
			rightRect = new Rect(0, unitSize * 13, unitSize * 3, unitSize * 16);
			
			// Centred on the button (1.5 and 6.5 units, 30,130 in the example) with a two-unit
			// radius; the outer colour has its alpha masked to zero, and CLAMP keeps it beyond the
			// radius.
			leftGradient = new RadialGradient(unitSize * 1.5f, unitSize * 6.5f, unitSize * 2, (theme.getThemeIndex() == 0? grey: 0x00242424), theme.getColor(1) & 0x00ffffff, Shader.TileMode.CLAMP);
			rightGradient = new RadialGradient(unitSize * 1.5f, unitSize * 14.5f, unitSize * 2, grey, theme.getColor(1) & 0x00ffffff, Shader.TileMode.CLAMP);
			
			float inflate = theme.darkTheme? 1.9f: 1.5f;
			leftHighlight = new RadialGradient(unitSize * 1.5f, unitSize * 6.5f, unitSize * inflate, color, mask, Shader.TileMode.CLAMP);
			inflate = theme.darkTheme? 2.1f: 1.7f;
			rightHighlight = new RadialGradient(unitSize * 1.5f, unitSize * 14.5f, unitSize * inflate, color, mask, Shader.TileMode.CLAMP);
		}
		else {
			// Width is split into 10 units with two-unit buttons centred vertically: for 200 by 60
			// the unit is 20 and inset is (60 - 40) / 2 = 10, so the buttons span x 40 to 80 and
			// 120 to 160.
			unitSize = (int) (width / 10f);
			inset = (height - unitSize * 2) / 2;
			leftRect = new Rect(unitSize * 2, inset, unitSize * 4, unitSize * 2 + inset);
			rightRect = new Rect(unitSize * 6, inset, unitSize * 8, unitSize * 2 + inset);
			
			leftGradient = new RadialGradient(unitSize * 3, height / 2, unitSize * 2, (theme.getThemeIndex() == 0? grey: 0x00242424), theme.getColor(1) & 0x00ffffff, Shader.TileMode.CLAMP);
			rightGradient = new RadialGradient(unitSize * 7, height / 2, unitSize * 2, grey, theme.getColor(1) & 0x00ffffff, Shader.TileMode.CLAMP);
			
			float inflate = theme.darkTheme? 1.5f: 1.3f;
			// Highlight centres sit one density unit up and left of the button centre.
			leftHighlight = new RadialGradient(unitSize * 3 - density, height / 2 - density, unitSize * inflate, color, mask, Shader.TileMode.CLAMP);
			inflate = theme.darkTheme? 1.5f: 1.3f;
			rightHighlight = new RadialGradient(unitSize * 7 - density, height / 2 - density, unitSize * inflate, color, mask, Shader.TileMode.CLAMP);
		}
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		// bits from 8 up hold the left button's state, the low bits the right one's
		int state = host.getInt(114);

		canvas.save();

		// Bit value 1 wins over 2; with neither set the shader is cleared so that the flat theme
		// colour takes effect.
		if ((state >> 8 & 1) != 0) {
			fillPaint.setShader(leftGradient);
		} else {
			if ((state >> 8 & 2) != 0)
				fillPaint.setShader(leftHighlight);
			else {
				fillPaint.setShader(null);
				fillPaint.setColor(theme.getThemeIndex() == 0? 0xff282828: 0xaa404044);
			}
		}
		canvas.drawRoundRect(new RectF(leftRect.left, leftRect.top, leftRect.right, leftRect.bottom), density, density, fillPaint);
		// Edge lines appear only in the dark theme or at density 2 or more, without a shader, with
		// stroke width 2 * density capped at 4.
		if(theme.darkTheme || density >= 2) {
			fillPaint.setStrokeWidth(Math.min(4,  2 * density));
			fillPaint.setShader(null);
			fillPaint.setColor(theme.getThemeIndex() == 0? 0x88080808: 0x88303030);
			canvas.drawLine(leftRect.left, leftRect.top, leftRect.right, leftRect.top, fillPaint);
			canvas.drawLine(leftRect.left, leftRect.top, leftRect.left, leftRect.bottom, fillPaint);
			fillPaint.setColor(theme.getThemeIndex() == 0? 0xcc181818: 0xcc383838);
			canvas.drawLine(leftRect.left, leftRect.bottom, leftRect.right, leftRect.bottom, fillPaint);
			canvas.drawLine(leftRect.right, leftRect.top, leftRect.right, leftRect.bottom, fillPaint);
		}

		// The same choice on the low bits, so a state of 0x102 shows the left button pressed and
		// the right one highlighted.
		if ((state & 1) != 0) {
			fillPaint.setShader(rightGradient);
		} else {
			if ((state & 2) != 0) {
				fillPaint.setShader(rightHighlight);
			} else {
				fillPaint.setShader(null);
				fillPaint.setColor(theme.getThemeIndex() == 0? 0xff282828: 0xaa404044);
			}
		}
		canvas.drawRoundRect(new RectF(rightRect.left, rightRect.top, rightRect.right, rightRect.bottom), density, density, fillPaint);
		if(theme.darkTheme || density >= 2) {
			fillPaint.setStrokeWidth(Math.min(4,  2 * density));
			fillPaint.setShader(null);
			fillPaint.setColor(theme.getThemeIndex() == 0? 0x88080808: 0x88303030);
			canvas.drawLine(rightRect.left, rightRect.top, rightRect.right, rightRect.top, fillPaint);
			canvas.drawLine(rightRect.left, rightRect.top, rightRect.left, rightRect.bottom, fillPaint);
			fillPaint.setColor(theme.getThemeIndex() == 0? 0xcc181818: 0xcc383838);
			canvas.drawLine(rightRect.left, rightRect.bottom, rightRect.right, rightRect.bottom, fillPaint);
			canvas.drawLine(rightRect.right, rightRect.top, rightRect.right, rightRect.bottom, fillPaint);
		}

		canvas.restore();
	}

}
