/*
 * Builds the background once per size: a themed fill, a faint vertical gloss and a three-line
 * bevel whose top-left strokes are darker than its bottom-right ones, each half clipped by a path.
 * draw copies that bitmap and, for each of eight columns, stacks horizontal lines from the bottom
 * up to a top derived from host ints 128 to 135 divided by host int 136. Host int 138 marks a
 * column for theme colour 10; when it is -1, host int 137 marks one for colour 6; unmarked columns
 * get a glow.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Eight level bars over a background prerendered per size change; draw only blits it and adds
 * the bar lines.
 */
public class SegmentBarSkin extends BaseDialSkin {
	
	/**
	 * Column pitch, (width-6)/8 truncated, e.g. 20 for width 166.
	 */
	private int segmentSpacing;
	/**
	 * Y of each column's top, recomputed on every draw.
	 */
	private int barTops[] = new int[8];
	private Bitmap glossBitmap;

	public SegmentBarSkin(SkinHost sh, SkinTheme st) {
		super(sh, st);
	}

	@Override
	public void setSize(int w, int h, float pxd) {
		super.setSize(w, h, pxd);
		Path p = new Path();
		
		strokePaint.setColor(theme.getColor(0));
		textPaint.setColor(theme.getColor(6));
		Typeface ff = Typeface.MONOSPACE;
		try {
			// Falls back to the monospace face when the asset cannot be loaded.
			ff = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Black.ttf");
		} catch (Exception ex) { ff = Typeface.MONOSPACE; }
		textPaint.setTypeface(ff);
		textPaint.setTextSize(width/11f);
		
		mainGradient = new LinearGradient(width/2, -10f, width/2+3, height, 0x33FFFFFF, 0x22000000, Shader.TileMode.CLAMP);
		
		segmentSpacing = (int) ((width-6)/8f);
		
		// A new bitmap is made on each size change, sized to the view.
		glossBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas gc = new Canvas(glossBitmap);
		fillPaint.setColor(theme.getColor(5));
		gc.drawRect(pxd, pxd, width-2*pxd, height-2*pxd, fillPaint);
		fillPaint.setShader(mainGradient);
		gc.drawRect(0f, 0f, width , height, fillPaint);
		fillPaint.setShader(null);
		// Stroke width is at least 1 px so the bevel stays visible on low density screens.
		int os = (int) (pxd < 1 ?  1 : pxd);
		strokePaint.setStrokeWidth(os);
		
		// Clip region covers the top and left edges, so the three nested strokes there show only
		// on that side.
		p.moveTo(0, 0);
		p.lineTo(width, 0);
		p.lineTo(width-3*pxd, 3*pxd);
		p.lineTo(0, height);
		p.close();
		
		gc.save();
		gc.clipPath(p);
		strokePaint.setColor((int) 0xFF303030);
		gc.drawRect(0f, 0f, width , height, strokePaint);
		strokePaint.setColor((int) 0xFF282828);
		gc.drawRect(os, os, width-os , height-os, strokePaint);
		strokePaint.setColor((int) 0xFF222222);
		gc.drawRect(2*os, 2*os, width-2*os, height-2*os, strokePaint);
		// The path is reset so the same object can hold the bottom-right clip region.
		p.reset();
		gc.restore();
		
		// Mirror region for the bottom and right edges, stroked with lighter grays.
		p.moveTo(0, height);
		p.lineTo(3*pxd, height-3*pxd);
		p.lineTo(width, 0);
		p.lineTo(width, height);
		p.close();
		
		gc.save();
		gc.clipPath(p);
		strokePaint.setColor((int) 0xFF404040);
		gc.drawRect(0f, 0f, width , height, strokePaint);
		strokePaint.setColor((int) 0xFF383838);
		gc.drawRect(os, os, width-os , height-os, strokePaint);
		strokePaint.setColor((int) 0xFF303030);
		gc.drawRect(2*os, 2*os, width-2*os, height-2*os, strokePaint);
		p.reset();
		gc.restore();
	}

	@Override
	public void draw(Canvas c) {
		
		float pxr;
		int cd = host.getInt(137);
		int rat = host.getInt(138);
		
		// Full-scale value for the bars; the division below is in float, so 0 does not throw.
		int sm = host.getInt(136);
		
		c.drawBitmap(glossBitmap, null, bounds, null);
		for (int k=0; k<8; k++) {
			pxr = density*2 + segmentSpacing*k;
			
			int cc = theme.getColor(9);
			// ANDing caps alpha at 0x88 for theme index 0 and 0xBB otherwise, keeping the RGB.
			cc &= theme.getThemeIndex() == 0 ? 0x88ffffff : 0xBBffffff;
			
			// The host 138 index takes precedence; the host 137 index is coloured only when 138 is
			// -1.
			if (rat != -1 && k == rat) cc = theme.getColor(10);
			else if (rat == -1 && k == cd) cc = theme.getColor(6) & 0xBBffffff;
			fillPaint.setColor(cc);
			// Unmarked columns glow in their own colour; a column matching either index gets no
			// shadow.
			if (k != cd && k != rat) fillPaint.setShadowLayer(density*2, 0, 0, cc);
			else fillPaint.clearShadowLayer();
			
			// Top is (height-3) minus the value's share of height-6*density, e.g. height 100,
			// density 2, value 50 of 100 give 97-44 = 53.
			barTops[k] = (height-2*3+3)-(int) ((host.getInt(128+k)/(float) sm) * (height-6*density));
			fillPaint.setStrokeWidth(density < 1 ? 1 : density);
			
			// Lines step up by 2*density from height-4*density; a zero value puts the top below
			// the start, so no lines are drawn.
			for (float m=height-4*density; m>barTops[k]; m-=2*density) {
				c.drawLine(pxr + density*2, m, pxr+segmentSpacing-density*2, m, fillPaint);
			}
		}
		// Clears the glow so it does not carry into later use of fillPaint.
		fillPaint.clearShadowLayer();
	}
}
