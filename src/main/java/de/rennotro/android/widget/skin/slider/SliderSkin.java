/*
 * Renders a slider from two cached bitmaps, a scaled backdrop and a knob, plus per-frame extras.
 * setSize picks the orientation (vertical only when taller than wide), sizes the knob and track,
 * rebuilds both bitmaps and places the knob rect. draw reads a position from the host as float
 * bits, moves the knob's edges along the track and blits both bitmaps. The vertical layout also
 * draws a triangle marker, a knob shadow and a dimming overlay. setSize must run before draw.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Slider layout with stepped background and button
 */
public class SliderSkin extends BaseDialSkin {

	private Bitmap backgroundBitmap, knobBitmap;
	private Rect bounds, knobRect;
	private boolean vertical;
	private Path arrowPath;
	/**
	 * trackLength is how far the knob's offset can travel; draw adds 4 * density on top of it.
	 */
	private int knobHeight, knobWidth, trackLength;
	
	public SliderSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	/**
	 * Paints a filled rounded panel, a gradient frame, 11 scale markers trackLength / 10 apart and
	 * the knob's slot. Returns null for a non-positive size; on an exception it prints the trace
	 * and returns the partly painted bitmap.
	 */
	private Bitmap createBackground(int bitmapWidth, int bitmapHeight) {
		
		if(bitmapWidth <= 0 || bitmapHeight <= 0) return null;
		
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		try {
			Paint paint  = new Paint();
		paint.setAntiAlias(true);
		Canvas c = new Canvas(bitmap);

		strokePaint.setColor(0xaa666666);

		int cx = (int)((float)knobHeight / 2), cy, step;
		
		if(vertical) {
            // Markers start half a knob in plus half the remainder of the step division: height
            // 500 at density 2 gives knobHeight 100, trackLength 384, step 38 and remainder 4, so
            // markers run from 52 to 432.
            cy = cx + (trackLength - ((int)((float)trackLength / 10) * 10)) / 2;
            step = (int)((float)trackLength / 10);
		
			int x = (width / 2);
		
			fillPaint.setColor(0xff2a2a2a); // Fill
			c.drawRoundRect(new RectF(0, 0, width, height), 3 * density,  3 * density,  fillPaint);
			
			strokePaint.setStrokeWidth(density);
			strokePaint.setShader(new LinearGradient(width / 2, (height / 2) - density, (width / 2) + 2, height, 0xff101010, 0xff222222, Shader.TileMode.CLAMP)); // Frame
			c.drawRoundRect(new RectF(density / 2, density / 2, width - density / 2, height - density / 2), 3 * density,  3 * density,  strokePaint);
			strokePaint.setShader(null);

			// Scale markers
            for (int i = 0; i <= 10; i++) {
                strokePaint.setStrokeWidth(i == 2? 4.0f: 2.0f);
                // Each marker is split around the centre, leaving width / 7 clear on each side for
                // the slot.
                c.drawLine(width / 8, cy, x - width / 7, cy, strokePaint);
                c.drawLine(x + width / 7, cy, width - width / 8, cy, strokePaint);
                cy += step;
            }

            // cx and cy are reused as the track start ((500 - 384) / 2 = 58) and half a step (19),
            // so the slot reaches half a step past each track end.
            cx = (height - trackLength) / 2;
            cy = step / 2;

			// Slider background
			fillPaint.setColor(0xff282828);
			// A dark rect, offset by 1 px, or 2 px above density 2, goes under the line drawn
			// next.
			c.drawRect(x - 2 * density, cx - cy + (density > 2? 2: 1), 
					x + 2 * density + (density > 2? 2: 1), cx + trackLength + cy + (density > 2? 2: 1), fillPaint);
			// Line
			fillPaint.setColor(0xff080808);
			c.drawRect(x - 2 * density, cx - cy, x + 2 * density, cx + trackLength + cy, fillPaint);
		}
		else {
			fillPaint.setColor(0x883a3a3a); // Fill
			c.drawRoundRect(new RectF(0, 0, width, height), 5 * density,  5 * density,  fillPaint);

			strokePaint.setStrokeWidth(density);
			strokePaint.setShader(new LinearGradient(width / 2, (height / 2) - density, (width / 2) + 1, height, 0xff101010, 0xff222222, Shader.TileMode.CLAMP)); // Frame
			c.drawRoundRect(new RectF(density / 2, density / 2, width - density / 2, height - density / 2), 5 * density,  5 * density,  strokePaint);
			strokePaint.setShader(null);
            // Same spacing along x: 400 by 100 at density 2 gives knobWidth 100, trackLength 284,
            // step 28 and markers from 52 to 332; the ninth is thicker.
            cx = knobWidth / 2;
            step = (int)((float)trackLength / 10);
            cx += (trackLength - step *10) / 2;
            cy = height / 2;

			// Scale markers
			strokePaint.setColor(0xff666666);
            for (int i = 0; i <= 10; i++) {
                strokePaint.setStrokeWidth(i == 8? 4.0f: 2.0f);
                c.drawLine(cx, height / 8, cx, cy - height / 7, strokePaint);
                c.drawLine(cx, cy + height / 8, cx, height - height / 8, strokePaint);
                cx += step;
            }

            // cy now holds the track end, so the slot spans 58 - 14 to 342 + 14 in the example.
            cx = (width - trackLength) / 2;
            cy = width - cx;
            int halfStep = (int)((float)step /2);

            // Slider background
            fillPaint.setColor(0xff282828);
            c.drawRect(cx - halfStep + (density > 2? 2: 1), height / 2 - 1.5f * density,
                    cy + halfStep + (density > 2? 2: 1), height / 2 + 1.5f * density + (density > 2? 2: 1), fillPaint);
			// Line
			fillPaint.setColor(0xff080808);
			c.drawRect(cx - halfStep, height / 2 - 1.5f * density, cy + halfStep, height / 2 + 1.5f * density, fillPaint);
			
			
		if(density < 1f) return bitmap;
		 
			fillPaint.setColor(0xff000000);
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void setSize(int width, int height, float density) {
		super.setSize(width, height, density);
		bounds = new Rect(0, 0, width, height);
        vertical = bounds.height() > bounds.width();
        if(vertical) {
        	// Knob height is 20% of the view, its width at most two thirds of both view width and
        	// knob height; the track leaves 4 * density spare at each end.
        	knobHeight = (int)(height * 0.2f);
        	knobWidth = (int)(Math.min(width * 0.66f, knobHeight * 0.66f));
        	trackLength = (int)(height - knobHeight - 8 * density);
        }
        else {
        	knobHeight = (int)(height * 0.8f);
        	knobWidth = (int)(width * 0.25f);
        	trackLength = (int)(width - knobWidth - 8 * density);
        }
        try {
        if(backgroundBitmap != null) backgroundBitmap.recycle();
        if(knobBitmap != null) knobBitmap.recycle();
        } catch (Exception e) {}
        // Both builders read vertical and the sizes set above, so these must be set first.
        backgroundBitmap = createBackground(width, height);
        knobBitmap = createTrack(knobWidth, knobHeight);

        // Initial knob placement only; draw rewrites the moving edges every frame.
        if(vertical) {
        	int l = (width - knobWidth) / 2;
            knobRect = new Rect(l, height - knobHeight, l + knobWidth,
                    height);
        }
        else {
        	int l = (width - knobWidth) / 2;
            knobRect = new Rect(l, (height - knobHeight) / 2, l + knobWidth, 
            		height - (height - knobHeight) / 2);
        }

	}

    @Override
    public int getInt(int what) {
        switch(what) {
            case 17: // track length
                return trackLength;
        }

        return 0;
    }

    /**
     * Paints the knob as two gradient halves split along its travel axis, a light grip band over
     * the middle third and a black centre line. Exceptions are swallowed and the bitmap returned
     * as painted.
     */
    private Bitmap createTrack(int width, int height) {
		
		if(width <= 0 || height <= 0) return null;
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try {
			Paint paint  = new Paint();
		paint.setAntiAlias(true);
		Canvas c = new Canvas(bitmap);
		LinearGradient g;

		if(vertical) {
			// Gradient halves
			fillPaint.setShader(g = new LinearGradient(0, 0, 10 * density, height / 2, 0xffaaaaaa, 0xff888888, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(0, 0, width, height / 2), 3 * density,  3 * density,  fillPaint);
			fillPaint.setShader(g = new LinearGradient(width / 2, height / 2, (width / 2) + 2 * density, height, 0xff555555, 0xff888888, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(0, height / 2, width, height), 3 * density,  3 * density,  fillPaint);
			fillPaint.setShader(null);
			
			// Grip bulges
			fillPaint.setColor(0xffbbbbbb);
			c.drawRoundRect(new RectF(0, height / 3, width, height - height / 3), density,  density,  fillPaint);
			fillPaint.setShader(g = new LinearGradient(0, height / 3, 0, height / 2, 0x00bbbbbb, 0x99cccccc, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(0, height / 3, width, height / 2), density,  density,  fillPaint);
			fillPaint.setShader(g = new LinearGradient(0, height / 2, 0, height - height / 3, 0x88cccccc, 0x00555555, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(0, height / 2, width, height - height / 3), density,  density,  fillPaint);
			fillPaint.setShader(null);
			
			g = new LinearGradient(-10, -10, width * 1.6f, height * 1.4f, 0x44ffffff, 0x22000000, Shader.TileMode.CLAMP);

			fillPaint.setShader(g);
			
			fillPaint.setShader(null);
			
			strokePaint.setColor(0xff000000);
			strokePaint.setStrokeWidth(2 * density);
			c.drawLine(density, height / 2, width - density, height / 2, strokePaint);
		}
		else {
			fillPaint.setShader(g = new LinearGradient(0, 0, width / 2, height, 0xffaaaaaa, 0xff777777, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(0, 0, width / 2, height), 3 * density,  3 * density,  fillPaint);
			fillPaint.setShader(g = new LinearGradient(width / 2, 0, width, height, 0xff444444, 0xff999999, Shader.TileMode.CLAMP));
			c.drawRoundRect(new RectF(width / 2, 0, width, height), 3 * density,  3 * density,  fillPaint);
			fillPaint.setShader(null);
			
			// Grip bulges
			fillPaint.setColor(0xffbbbbbb);
			c.drawRoundRect(new RectF(width / 3, 0, width - width / 3, height), density,  density,  fillPaint);

			g = new LinearGradient(-10, -10, width * 1.6f, height * 1.4f, 0x44ffffff, 0x22000000, Shader.TileMode.CLAMP);

			fillPaint.setShader(g);
			
			fillPaint.setShader(null);
			strokePaint.setColor(0xff000000);
			strokePaint.setStrokeWidth(2 * density);
			c.drawLine(width / 2, density, width / 2, height - density, strokePaint);

		}
		}
		catch (Exception e) {
		}
		
		return bitmap;
	}

	@Override
	public Object getObject(int index) {
		// Gives the knob size as a new Rect at the origin; other keys give null.
		if(index == 16) return new Rect(0,0, knobWidth, knobHeight);
		return null;
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		
		if(vertical) {
			// Inverted so higher values move the knob up: trackLength 384, density 2 and value
			// 0.25 put its top at 384 * 0.75 + 8 = 296.
			float value = Float.intBitsToFloat(host.getInt(16));
			value = (1f - value);
			int k = (int)(trackLength * value + 4*density);
            knobRect.top = k;
            knobRect.bottom = knobRect.top + knobHeight;
			
			if(backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, null, bounds, null);
			boolean active = host.getInt(0) > 0;
			boolean draw = (host.getInt(19) & 1) != 0;
			value = Float.intBitsToFloat(host.getInt(17));
			if (value >= 0 && draw && active) {
				fillPaint.setColor(0xbb888888);
				// The knob centre's y for this value, written from the bottom: 500 - (50 + 96 + 8)
				// = 346, matching 296 + 50.
				k = height - (int) (knobHeight / 2 + trackLength * value + 4 * density);
				if(arrowPath == null) arrowPath = new Path();
				arrowPath.rewind();
				// A left-pointing triangle, tip 5 px from the edge and base 14 * density tall; the
				// path is allocated once and rewound each frame.
				arrowPath.moveTo(5, k);
				arrowPath.lineTo(15 * density, k - 7 * density);
				arrowPath.lineTo(15 * density, k + 7 * density);
				arrowPath.lineTo(5, k);
				arrowPath.close();
				canvas.drawPath(arrowPath, fillPaint);
			}

		    if(knobBitmap != null) {
				canvas.drawBitmap(knobBitmap, null, knobRect, null);
				// Ten black lines with alpha falling from 80 to 8 shade below and right of the
				// knob; from the fifth on, the right shadow covers only 45% to 65% of the knob
				// height.
				for (int i = 0; i < 10; i++) {
					fillPaint.setColor((80 - (i * 8)) << 24);
					canvas.drawLine(knobRect.left + i, knobRect.bottom + i, knobRect.right + i, knobRect.bottom + i, fillPaint);
					if(i < 4) {
						canvas.drawLine(knobRect.right + i, knobRect.top + i, knobRect.right + i, knobRect.bottom + i, fillPaint);
					}
					else {
						canvas.drawLine(knobRect.right + i, (int)(knobRect.top + knobRect.height() * 0.45f) + i, knobRect.right + i, (int)(knobRect.top + knobRect.height() * 0.65f) - i, fillPaint);
					}
				}
		    }
		    
		    // Drawn last so the dimming also covers the knob.
		    if(!active) {
				fillPaint.setColor(0x66383838);
				canvas.drawRect(bounds, fillPaint);
			}
		}
		else {
			float value = Float.intBitsToFloat(host.getInt(16));
			int k = (int)(trackLength * value + 4*density);
            knobRect.left = k;
            knobRect.right = knobRect.left + knobWidth;
			
			if(backgroundBitmap != null) canvas.drawBitmap(backgroundBitmap, null, bounds, null);
			
			if(knobBitmap != null) canvas.drawBitmap(knobBitmap, null, knobRect, null);
		}
	}

}
