/*
 * Draws a round knob as stacked circles, frame, top ring, bottom ring, inner frame and knob face,
 * each smaller one covering the middle of the one before, then a position dot. setSize must run
 * first: it builds mainGradient, dotRadius and markerOffsets, a table of x and y offsets from the
 * center. draw creates its ring shaders on every call, picks a brighter gray set when theme scale
 * exceeds 1.3, and indexes the offset table with host int 81.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

public class KnobSkin extends BaseDialSkin {
	
	/**
	 * Radius of the position dot, width/12 truncated, e.g. 10 for width 120.
	 */
	private int dotRadius;
	private int frameIndex, altFrameIndex;
	private boolean m_toggle;

	public KnobSkin(SkinHost sh, SkinTheme st) {
		super(sh, st);
	}

	@Override
	public void setSize(int w, int h, float pxd) {
		super.setSize(w, h, pxd);
		 mainGradient = new LinearGradient(-20f, -10f, 0f, height, theme.getColor(6), 
				theme.getColor(1), Shader.TileMode.CLAMP);
		 new LinearGradient(-80f, -20f, width, height, 0xFF333333, 0xFF0F0F0F, Shader.TileMode.CLAMP);
		 new LinearGradient(centerX-40, centerX-60, centerX+50, centerX+20, 0xFF232323, 0xFF050505, Shader.TileMode.CLAMP); // knob
		 dotRadius = (int) (width/12f);
		 // The marker circle radius is (width/4-1)*unit using integer division for width, e.g.
		 // width 120 and unit 2 give 58; 180 positions are requested.
		 markerOffsets = buildTicks((int) ((width/2/2-1)*unit), 180);
	}

	@Override
	public void draw(Canvas c) {
		boolean isDark;
		
		// Ring gradient coordinates below scale with density rather than the unit used in setSize.
		unit = density;
		
		int rad1 = 0;
		frameIndex = host.getInt(81);
		// A host value of 180 is read as index 1 rather than used directly.
		if (frameIndex == 180) frameIndex = 1;
		isDark = theme.scale > 1.3f;
		
		fillPaint.setShader(frameShader);
		c.drawCircle(centerX, centerY, centerX, fillPaint); // frame
		// Rings are drawn at rad1 and at 0.85, 0.8 and 0.75 of it, e.g. 56, 47.6, 44.8, 42, so
		// each leaves only an outer band of the previous one visible.
		rad1 = (int) (centerX-density*2);
		if (isDark) fillPaint.setShader(new LinearGradient(-30f*unit, 0f, unit*20f, height/2, 0xFF999999, 0xFF000000, Shader.TileMode.CLAMP)); //top ring
		else fillPaint.setShader(new LinearGradient(-30f*unit, 0f, unit*20f, height/2, 0xFF666666, 0xFF000000, Shader.TileMode.CLAMP)); //top ring
		c.drawCircle(centerX, centerY, rad1, fillPaint);
		if (isDark) fillPaint.setShader(new LinearGradient(0, height/2, unit*20f, height, 0xFF000000, 0xFF444444, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new LinearGradient(0, height/2, 40f*unit, 10*unit+height, 0xFF000000, 0xAA333333, Shader.TileMode.CLAMP));
		c.drawCircle(centerX, centerY, 0.85f*rad1, fillPaint); //bottom ring

		if (isDark) fillPaint.setShader(new LinearGradient(-20f*unit, 0f, 20f*unit, height/2, 0xFF555555, 0xFF000000, Shader.TileMode.CLAMP));
		else fillPaint.setShader(new LinearGradient(-20f*unit, 0f, 20f*unit, height/2, 0xff444444, 0xFF000000, Shader.TileMode.CLAMP));
		c.drawCircle(centerX, centerY, 0.8f*rad1, fillPaint); // inner frame

		if (isDark) {
			fillPaint.setShader(new RadialGradient (width/2-20f*unit, -0.7f*rad1, rad1*2, 0xff555555, 0xFF000000, Shader.TileMode.CLAMP)); //knob
		} else fillPaint.setShader(new RadialGradient (width/2-30f*unit, -0.7f*rad1, rad1*2, 0xFF444444, 0xFF000000, Shader.TileMode.CLAMP)); //knob
		c.drawCircle(centerX, centerY, 0.75f*rad1, fillPaint);
		
		try {
			// Row 0 holds x offsets and row 1 y offsets; an index outside the table throws and the
			// catch skips the dot.
			float cx = centerX+markerOffsets[0][m_toggle ? altFrameIndex : frameIndex];
			float cy = centerY+markerOffsets[1][m_toggle ? altFrameIndex : frameIndex];
			// A dot outside the canvas is not drawn at all.
			if (cx<0 || cx>width || cy<0 || cy>height) return;
			
			fillPaint.setShader(new LinearGradient(cx+dotRadius/2,cy-dotRadius/2,cx+dotRadius,cy+dotRadius,0xFF0A0A0A,0xFF333333,Shader.TileMode.CLAMP)); //specular
			// The dark outer spot is drawn first, then a 90% radius face over it, leaving a thin
			// rim.
			c.drawCircle(cx, cy, dotRadius, fillPaint); //spot
			fillPaint.setShader(new RadialGradient (width/2-20, 0.5f*-rad1, rad1*2, 0xFF444444, 0xFF0A0A0A, Shader.TileMode.CLAMP));
			c.drawCircle(cx, cy, 0.9f*dotRadius, fillPaint);
		} catch (Exception ex) {}
		fillPaint.setShader(null);
	}

}
