/*
 * Renders a slider pad: a dark framed background, an optional grid, a crosshair at the position
 * the host reports, and optional rings, glow and label. setSize builds the background once per
 * size and shares it through the theme's bitmap cache under key 112, then prepares the gradients
 * that draw reuses. draw reads all live state from host slots 144 to 148 on each call and fills in
 * any geometry or shaders that setSize skipped, so it works after either a cache hit or a fresh
 * build.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

public class GridBackgroundSkin extends BaseDialSkin {
	private int cachedMaxSize;
	private Bitmap backgroundBitmap;
	private LinearGradient horizontalGradient, verticalGradient;
	private RadialGradient centerGlow, outerGlow, highlightGlow;
	private RectF innerRect;
	private int cornerRadius = 4;
	
	public GridBackgroundSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}
	
	/**
	 * Builds the gradients that draw strokes with; it reads innerRect, so innerRect must exist
	 * first. The 0x22ffffff and 0x55ffffff masks keep the theme colour's RGB and cap its alpha, so
	 * an opaque theme colour rises from alpha 0x22 at the inner edge to 0x55 at the middle, and
	 * MIRROR tiling fades it back out past the middle.
	 */
	private void createShaders() {
		try {
			fillPaint.setTextSize(16 * density);
			horizontalGradient = new LinearGradient(innerRect.left, 0, width / 2, 0, 
					theme.getColor(3) & 0x22ffffff, 
					theme.getColor(3) & 0x55ffffff, TileMode.MIRROR);

			verticalGradient = new LinearGradient(0, innerRect.top, 0, height / 2, 
					theme.getColor(3) & 0x22ffffff, 
					theme.getColor(3) & 0x55ffffff, TileMode.MIRROR);
			
			centerGlow = new RadialGradient(width / 2 , height / 2, Math.min(width, height) / 1.5f, 0x20ffbbbb, 0x12ffbbbb, TileMode.CLAMP);
			outerGlow = new RadialGradient(width / 2, height / 2, Math.max(width, height) / 1.5f, 
					theme.getColor(3) & 0x44ffffff, 
					theme.getColor(3) & 0x08ffffff, TileMode.CLAMP);
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void setSize(int w, int h, float d) {
		super.setSize(w, h, d);
		
		try {
			// On a cache hit (key 112) this returns before innerRect, the shaders and
			// cachedMaxSize are set, so draw fills them in lazily.
			backgroundBitmap = theme.getCachedBitmap(112, width, height);
			if (backgroundBitmap != null) return;
			backgroundBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Paint 	p = new Paint();
			p.setAntiAlias(true);
			Canvas bc = new Canvas(backgroundBitmap);
			
			// The frame is three nested rounded rects: the full bounds, then 3d in, then a further
			// 2d in. innerRect ends at the innermost one, which sets the crosshair's extent.
			innerRect = new RectF(bounds);
			p.setShader(new LinearGradient(0, 0, width, height, 0xff333333, 0xff222222, TileMode.CLAMP));
			p.setShader(new LinearGradient(0, 0, width / 1.5f, height / 2, 0xff0b0b0b, 0xff000000, TileMode.CLAMP));
			bc.drawRoundRect(innerRect, cornerRadius * d, cornerRadius * d, p);
			
			innerRect.inset(3 * d, 3 * d);
			p.setShader(new LinearGradient(0, 0, width, height, 0xff161616, 0xff000000, TileMode.CLAMP));
			bc.drawRoundRect(innerRect, cornerRadius * d, cornerRadius * d, p);
			
			innerRect.inset(2 * d, 2 * d);
			p.setShader(new RadialGradient(centerX, centerY, centerX * 1.5f, theme.getColor(12), 0x88000000, TileMode.CLAMP));
			bc.drawRoundRect(innerRect, cornerRadius * d, cornerRadius * d, p);

			theme.cacheBitmap(backgroundBitmap, 112);
			createShaders();
			cachedMaxSize = Math.max(width, height);
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void draw(Canvas canvas) {
		int control = host.getInt(147);

		fillPaint.setColor(0xFF222222);
		if (backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, null, bounds, null);

		int xPos = host.getInt(144);
		int yPos = host.getInt(145);
	
		float gS = Float.intBitsToFloat(host.getInt(146)); 
		
		// Needed after a cache hit in setSize. Here innerRect is the full bounds rather than the
		// inset one, and it must be set before createShaders reads it.
		if (innerRect == null) innerRect = new RectF(bounds);
		if (horizontalGradient == null || verticalGradient == null) createShaders();
		
		// grid line counts are packed into bits 8-11 and 12-15
		if ((control & 0x01) != 0) {
			int hStep = (control >> 8) & 0xf, vStep = (control >> 12) & 0xf;
			strokePaint.setStrokeWidth(density > 2 ? density :  2);
			strokePaint.setShader(centerGlow);
			// The division is integer and comes before the multiply: width 300 with hStep 4 gives
			// lines at 75, 150 and 225. A step of 0 or 1 draws nothing, and for 0 the loop body
			// that divides never runs.
			for (int i = 1; i < hStep; i++) canvas.drawLine(width / hStep * i, innerRect.top, width / hStep * i, innerRect.bottom, strokePaint);
			for (int i = 1; i < vStep; i++) canvas.drawLine(innerRect.left, height / vStep * i, innerRect.right, height / vStep * i, strokePaint);
			strokePaint.setShader(null);
		}
	
		strokePaint.setStrokeWidth(3 * density);
		strokePaint.setShader(verticalGradient);
		canvas.drawLine(xPos, innerRect.top, xPos, innerRect.bottom, strokePaint);
		strokePaint.setShader(horizontalGradient);
		canvas.drawLine(innerRect.left, yPos, innerRect.right, yPos, strokePaint);
		
		// gS is a float carried in the int bits of slot 146; at zero or below no rings are drawn.
		// With cachedMaxSize 400 and gS 0.5, the rings have radii 100 and 50 and the glow fills a
		// radius of 200.
		if (gS > 0) {
			strokePaint.setShader(outerGlow);
			strokePaint.setStrokeWidth(2 * density);
			if (cachedMaxSize <= 0) cachedMaxSize = width > height ? width : height;
			canvas.drawCircle(xPos, yPos, cachedMaxSize / 2 * gS, strokePaint);
			if ((control & 0x02) != 0) {
				// Rebuilt on every draw because it is centred on the current position.
				highlightGlow = new RadialGradient(xPos, yPos, (cachedMaxSize / 1.5f) * gS, theme.getColor(3) & 0x28ffffff, 0, TileMode.CLAMP);
				fillPaint.setShader(highlightGlow);
				canvas.drawCircle(xPos, yPos, cachedMaxSize * gS, fillPaint);
				fillPaint.setShader(null);
			}
			strokePaint.setStrokeWidth(density);
			canvas.drawCircle(xPos, yPos, (cachedMaxSize / 4) * gS, strokePaint);
		}
		
		if ((control & 0x04) != 0) {
			Object labelObject = host.getObject(148);
			String label = labelObject != null ? labelObject.toString() : null;
			if (label != null) {
				fillPaint.setColor(theme.getColor(3));
				canvas.drawText(label, 10 * density, 20 * density, fillPaint);
			}
		}
	}

}
