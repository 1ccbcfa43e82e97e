/*
 * Renders a skinned slider control, drawn vertically when the view is taller than wide and
 * horizontally otherwise. setSize must run before draw: it creates the shared fill and stroke
 * paints, works out the thumb size and travel length, and builds the background and thumb bitmaps
 * through the theme's bitmap cache. draw then only places the thumb bitmap from the host's
 * progress value, plus the vertical overlays, on each frame. getInt(32) redraws the background
 * when the host's value 20 no longer matches the progress captured at the last render.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;

public class SliderDrawable extends BaseDialSkin {
	
	/**
	 * Inner rectangle of the vertical channel. It is set by renderScale on a fresh render or
	 * restored from the theme cache in setSize, and draw fills it when hint bit 4 is set.
	 */
	RectF fillRect;
	private LinearGradient shader;
	private Bitmap background, knob;
	private Rect bounds, thumbBounds, sourceRect;
	/**
	 * A fillColor of -1 means no backdrop fill; draw skips the fill in that case.
	 */
	private int thumbHeight, thumbWidth, travelLength, range, fillColor=-1,
			fillColorDark;
	/**
	 * Holds the host's value 20 as read by the last vertical render; getInt(32) compares against
	 * it to decide whether to render again.
	 */
	private float progress = .775f;
	private Path arrowPath;
	private boolean vertical;

	public SliderDrawable(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	/**
	 * Returns null for a non-positive size, and a cached bitmap under key 16 if one exists.
	 * Otherwise it draws the scale and caches it together with a copy of fillRect.
	 */
	private Bitmap renderScale(int w, int h) {
		if(w <= 0 || h <= 0) return null;
		Bitmap b = theme.getCachedBitmap(16, w, h);
		if(b != null) return b;
				
		b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try {
			Canvas c;
			Paint p = new Paint();
			int shade = 0;
			// Exact float comparison, so only these three scales lighten the base color. Example:
			// 0xFF666666 + 0x111111 = 0xFF777777. Any other scale adds 0.
			if (theme.scale == 1.3f)
				shade = 0x080808;
			else if (theme.scale == 1.6f)
				shade = 0x111111;
			else if (theme.scale == 1.9f)
				shade = 0x181818;

			p.setAntiAlias(true);
			c = new Canvas(b);

			int baseColor = theme.getThemeIndex() == 0 ? 0xFF666666 : 0xFF2A2A2A;
			int sColor = baseColor + shade;
			strokePaint.setColor(sColor);
			if (shadowEnabled)
				strokePaint.setShadowLayer(density, 0, 0, baseColor);
			int mid = thumbHeight / 2;
			if (!vertical) {
				int endLabel = width - thumbWidth;
				int l = thumbWidth / 2;
				// d is a tenth of the thumb-centre travel, truncated. Example: width 300 and
				// thumbWidth 60 give endLabel 240, d 24 and dd 6, so major ticks fall at x = 30,
				// 54 … 270.
				float d = (int) (endLabel / 10f), dd = d / 4, y = height / 2;
				// There are eleven major ticks, and tick 8 is drawn thicker. The break at 10 stops
				// any minor ticks from being drawn past the last major tick.
				for (int it = 0; it <= 10; it++) {
					if (it == 8) {
						strokePaint.setStrokeWidth(4.0f);
						c.drawLine(l, (density < 1.0f ? 6 * density : 0), l, y
								- (8 * density), strokePaint);
						c.drawLine(l, y + (8 * density), l,
								(density < 1.0f ? height - 6 * density : height),
								strokePaint);
					} else {
						strokePaint.setStrokeWidth(2.0f);
						c.drawLine(l, (density < 1.0f ? 6 * density : 0), l, y
								- (8 * density), strokePaint);
						c.drawLine(l, y + (8 * density), l,
								(density < 1.0f ? height - 6 * density : height),
								strokePaint);
					}
					strokePaint.setStrokeWidth(1);
					if (it == 10)
						break;
					else
						for (int ini = 1; ini <= 3; ini++) {
							float x = l + ini * dd;
							c.drawLine(x, 6 * density, x, y - (16 * density),
									strokePaint);
							c.drawLine(x, y + (16 * density), x, height - 6
									* density, strokePaint);
						}
					l += d;
				}

				// Because width - endLabel equals thumbWidth, hMin is thumbWidth/2, so the groove
				// spans exactly the range the thumb centre can reach (30 to 270 in the example
				// above).
				int hMin = (width - endLabel) / 2, hMax = width - hMin;
				fillPaint.setColor(0xFF333333);
				c.drawRect(hMin, mid - (3 * density), hMax, mid + (3 * density),
						fillPaint);
				fillPaint.setColor(0xFF222222);
				c.drawRect(hMin, mid - (3 * density), hMax - 1 * (density),
						mid - (2 * density), fillPaint);
				// Below density 1 this returns before the black inner groove is drawn and before
				// the bitmap is cached.
				if (density < 1)
					return b;
				fillPaint.setColor(0xFF000000);
				c.drawRect(hMin, mid - (2 * density), hMax - 1 * (density),
						mid + (2 * density), fillPaint);
			} else {
				int cTop = height - thumbHeight;
				int d = (int) (cTop / 10f);
				// Narrow views take the branch below, which changes inset and stripIn.
				int div = d / 4, stripLeft = (w / 2), inset = (int) (10 * density), stripIn = (int) (4 * density);
				
				// Narrow views get a smaller inset and no strip margin. draw uses the same test
				// to pick the small arrow.
				if((density >= 2 && width < 61*density) || (density < 2 && width <45*density)) {
					inset = (int) (6 * density);
					stripIn = 0;
				}
				int tickInset = inset * 2;
				int shortInset = height < 150 * density ? 3 : 0;
				
				// channel is the destination window, cTop tall, into which a slice of the taller
				// tick strip is copied.
				Rect channel = new Rect(0, mid - div/2, w, mid + cTop);
				range = host.getInt(18);
				progress = Float.intBitsToFloat(host.getInt(20));
				
				// The slice offset follows the host's progress. Example: cTop 400, d 40, div 10
				// and progress .5 give prog 200, so the source runs from 155 to 555 inside the
				// 800px strip.
				if(progress <= 0) {
					int prog = (int)((float) h / range * d);
					sourceRect = new Rect(0, 3*d+prog , w, 3*d+prog+cTop);
				} else {
					int prog = (int)(cTop * (1- progress));
					sourceRect = new Rect(0, 9*d-prog - div/2, w, 9*d-prog+cTop -div/2);
				}
				
				if(height > 160*density) {
					fillPaint.setColor((theme.getThemeIndex() == 0 ? 0xFF4A4A4A : 0xFF2A2A2A) + shade);
					for(int pX = stripIn; pX < width - stripIn; pX+=(density>=2 ? 8 : (density==1 ? 2 : 5)))
						for(int pY = 0; pY <= mid-stripIn*2; pY+=(density>=2 ? 8 : (density==1 ? 2 : 5)))
							c.drawRect(pX, pY, pX+(density>=2 ? 3 : 1), pY+(density>=2 ? 3 : 1), fillPaint);
				} else {
					fillPaint.setColor(0x662B2B2B);
					c.drawRect(0, 0, width, mid, fillPaint);
				}
				
				// The strip is 2*cTop tall and holds 21 ticks d apart; 20*d never exceeds 2*cTop.
				// It is cached separately under key 18 at that size.
				Bitmap b2 = theme.getCachedBitmap(18, w, 2*cTop);
				if(b2 == null) {
					b2 =  Bitmap.createBitmap(w, 2*cTop, Bitmap.Config.ARGB_8888);
					Canvas c2 = new Canvas(b2);
					fillPaint.setColor((theme.getThemeIndex() == 0 ? 0xFF444444 : 0xFF222222));
					int j = 0;
					for(int i = 0; i<=20; i++) {
						// Tick 9 is drawn thicker and one pixel higher than the rest.
						if(i != 9) {
							strokePaint.setStrokeWidth((density > 2 ? 3.0f : 2.0f));
							c2.drawLine((stripIn - shortInset), j, stripLeft - inset, j, strokePaint);
							c2.drawLine(stripLeft + inset, j, w - (stripIn - shortInset), j, strokePaint);
						} else {
							strokePaint.setStrokeWidth((density > 2 ? 5.0f : 4.0f));
							c2.drawLine((stripIn - shortInset), j -1, stripLeft - inset, j-1, strokePaint);
							c2.drawLine(stripLeft + inset, j-1, w - (stripIn - shortInset), j-1, strokePaint);
						}
						strokePaint.setStrokeWidth((density > 2 ? 2 : 1));
						
						// On views at least 200px tall, the intervals after ticks 8 and 9 are
						// filled with dashed lines every 3px instead of three minor ticks. Every
						// second line starts 2px further in, and the lines stop 4*density short of
						// each end.
						if((i == 8 || i == 9)&& height >= 200) {
							strokePaint.setColor((theme.getThemeIndex() == 0 ? 0xFF555555 : 0xFF222222) + shade);
							strokePaint.setPathEffect(new DashPathEffect(new float[] {2, 2}, 0));
							int j2 = j+(int)((i == 1 ? 3 :4)*density), k=0;
							int j2Max = j + d - (int)((i == 1 ? 3 :4)*density);
							for(; j2 < j2Max; j2+=3) {
								c2.drawLine(stripIn+ (++k % 2== 1 ? 2 : 0 ), j2, stripLeft - inset, j2, strokePaint);
								c2.drawLine(stripLeft + inset + (k % 2== 1 ? 2 : 0), j2, w - stripIn, j2, strokePaint);
							}
							// The path effect, width and color are restored so that the following
							// ticks draw solid in the scale color.
							strokePaint.setPathEffect(null);
							strokePaint.setStrokeWidth((density > 2 ? 2 : 1));
							strokePaint.setColor(sColor);
						} else
							for(int ini = 1; ini <= 3; ini++) {
								c2.drawLine(stripIn, j+div*ini, stripLeft - tickInset, j+div*ini, strokePaint);
								c2.drawLine(stripLeft + tickInset, j+div*ini, w - stripIn, j+div*ini, strokePaint);
							}
						
						j += d;
					}
					theme.cacheBitmap(b2, 18);
				}
				// The selected window of the strip is scaled into channel if the two sizes differ.
				c.drawBitmap(b2, sourceRect, channel, null);
				
				// The bottom margin repeats the top margin's pattern or translucent band.
				if(height > 160*density) {
					fillPaint.setColor((theme.getThemeIndex() == 0 ? 0xFF4A4A4A : 0xFF2A2A2A) + shade);
					int block = (density>=2 ? 8 : (density==1 ? 2 : 5));
					int hL = height-(mid-stripIn);
					for(int pX = stripIn; pX < width - stripIn; pX+=block)
						for(int pY = hL; pY <= height; pY+=block)
							c.drawRect(pX, pY, pX+(density>=2 ? 3 : 1), pY+(density>=2 ? 3 : 1), fillPaint);
				} else {
					fillPaint.setColor(0x662B2B2B);
					c.drawRect(0, height - mid, width, height, fillPaint);
				}
				
				if(density >= 1) {
					// half is doubled for bitmaps taller than 1000px at density 1.5 or below.
					// Three stacked rectangles are drawn: a dark outer one, a lighter one offset
					// right, and the black inner fillRect.
					int half = 3 * (h > 1000 && density <= 1.5 ? 2 : 1);
					fillPaint.setColor(0xFF292929);
					c.drawRect(stripLeft-density*half, mid-inset, stripLeft+density*half, h-mid+inset, fillPaint);
					fillPaint.setColor(0xFF383838);
					c.drawRect(stripLeft-(half/ 3 )*density, mid-inset+density, stripLeft+density*half, h-mid+inset, fillPaint);
					fillPaint.setColor(0xFF000000);
					// In vertical layouts, fillRect is only assigned here or in the else branch.
					// draw fills it when hint bit 4 is set.
					fillRect = new RectF(stripLeft-(half / 3)*density, mid -inset+half*density,
							stripLeft+(half / 3)*density, h-(mid+(half / 2)*density)+inset);
					c.drawRect(fillRect, fillPaint);
				} else {
					// Below density 1 the fill rectangle is 4px or 2px wide and is drawn in the
					// color last set for the bottom margin.
					int hf = h > 1000 ? 4 : 2;
					fillRect = new RectF(stripLeft-hf, mid, stripLeft+hf, h-mid);
					c.drawRect(fillRect, fillPaint);
				}
				
				// Tall views get a ringed circle near each end, height/26 in from the edge.
				if(height > 160*density) {
					fillPaint.setColor((0xFF333333));
					strokePaint.setColor(0xFF444444);
					strokePaint.setStrokeWidth(1.0f);
					c.drawCircle(stripLeft+1, (int)((height/26f)), (int)(width/15f), strokePaint);
					c.drawCircle(stripLeft+1, (int)((height/26f)), (int)(width/15f-2), fillPaint);
					c.drawCircle(stripLeft+1, (int)((height-height/26f)), (int)(width/15f), strokePaint);
					c.drawCircle(stripLeft+1, (int)((height-height/26f)), (int)(width/15f-2), fillPaint);
				}
			}

			
			RectF fR = null;
			
			// The copy is stored with the bitmap because a later cache hit returns before fillRect
			// is assigned; setSize reads it back from the cache.
			if(fillRect != null) fR = new RectF(fillRect);
			theme.cacheBitmap(b, 16, fR);
		} catch(Exception e) {e.printStackTrace();}
		
		return b;
	}

	@Override
	public void setSize(int w, int h, float dens) {
		super.setSize(w, h, dens);

		// The paints are recreated before renderScale and renderGroove, which both draw with them.
		fillPaint = new Paint();
		strokePaint = new Paint();

		bounds = new Rect(0, 0, w, h);
		vertical = bounds.height() > bounds.width();
		// Example: for 60×400, thumbHeight is 80 and thumbWidth is min(48, 56) = 48, giving a
		// travel of 320. For 300×60, thumbHeight is 12, thumbWidth is 8 and the travel is 292. A
		// square view counts as horizontal.
		thumbHeight = (int) (.2f * h);
		thumbWidth = (int) (Math.min(.8f * w, .7f * thumbHeight));
		if (thumbHeight > 2 * thumbWidth)
			thumbHeight = (int) (2f * thumbWidth);
		travelLength = vertical ? h - thumbHeight : w - thumbWidth;
		range = host.getInt(18);
		// Clearing fillRect keeps a stale rectangle from surviving a resize. On a cache hit, the
		// lookup at the next step supplies it instead.
		fillRect = null;
		background = renderScale(w, h);
		if (fillRect == null) {
			try {
				fillRect = (RectF) theme.getCachedObject(16, w, h, 0);
			} catch (Exception e) {
			}
		}
		knob = renderGroove(thumbWidth, thumbHeight);
		int l = (w - thumbWidth) / 2;
		// The thumb starts bottom-centred; draw overwrites its moving axis on every frame.
		thumbBounds = new Rect(l, h - thumbHeight, l + thumbWidth,
				h);
		fillColor = host.getInt(2);
		fillColorDark = fillColor + (fillColor & 0x00FFFFFF);
		// The two gradient stops are theme color 9 with alpha capped at 0xBF and 0x7F. The
		// gradient shades the vertical fill rectangle in draw.
		shader = new LinearGradient(0, h / 5, w, h * 1.25f, theme
				.getColor(9) & 0xBFFFFFFF, theme
				.getColor(9) & 0x7FFFFFFF,
				Shader.TileMode.MIRROR);
	}

	@Override
	public int getInt(int side) {
		// Key 17 returns the travel length. Key 32 may trigger a re-render. Every other key, and
		// 32 itself, returns 0.
		switch (side) {
		case 17:
			return travelLength;
		case 32:
			if (Float.intBitsToFloat(host.getInt(20)) != progress) {
				theme.invalidate(16, -1, -1);
				background = renderScale(width, height);
			}
			break;
		}

		return 0;
	}

	/**
	 * Builds the thumb bitmap, or returns the one cached under key 17, and caches it only if
	 * drawing finishes without an exception.
	 */
	private Bitmap renderGroove(int thumbW, int thumbH) {
		if (thumbW <= 0 || thumbH <= 0)
			return null;
		Bitmap b = theme.getCachedBitmap(17, thumbW, thumbH);
		if (b != null)
			return b;
		b = Bitmap.createBitmap(thumbW, thumbH, Bitmap.Config.ARGB_8888);

		// Indexed by theme.getThemeIndex(), so the mode must be 0 or 1.
		int[][] cols = new int[2][];
		// Both tables hold 36 entries each.
		cols[0] = new int[] { -11711155, -9539986, -8158333, -6908266,
				-1842205, -7697782, -12434878, -12434878, -8947849,
				-9474193, -10066330, -6184543, -5263441, -6710887,
				-3487030, -1973791, -4473925, -16250872, -4342339,
				-394759, -2763307, -1447447, -394759, -2763307,
				-1513240, -1381654, -5723992, -4868683, -6184543,
				-5066062, -2434342, -11776948, -13224394, -13684945,
				-14013910, -14474461 };
		cols[1] = new int[] { -14474461, -13092808, -11842741, -10066330,
				-12303292, -13421773, -14540254, -15724528, -15592942,
				-15461356, -15329770, -15198184, -15066598, -14935012,
				-14803426, -13092808, -12303292, -4473925, -15198184,
				-15461356, -15198184, -15000805, -14737633, -14606047,
				-14474461, -14408668, -14342875, -14211289, -13619152,
				-13092808, -12303292, -12829636, -13619152, -14671840,
				-15198184, -15724528 };

		try {
			Paint p = new Paint();
			p.setAntiAlias(true);
			
			fillPaint.setShadowLayer(density*2, 1,1, 0x88000000);
			Canvas c = new Canvas(b);
			if (vertical) {
				fillPaint.setColor(0xFF111111);
				c.drawRect(density*2, density*2, thumbW-density*2, thumbH-density*2, fillPaint);
				
				fillPaint.setShadowLayer(0, 0, 0, 0xFF000000);
				// rH divides the thumb into 38 band heights, one margin at each end plus 36 bands.
				// Example: thumbH 80 at density 1 gives rH ≈ 2.05. The same rH also insets each
				// band from the sides.
				float rH = (thumbH - 2*density) / (cols[theme.getThemeIndex()].length + 2), rY = rH;
				
				for (int i = 0; i < cols[theme.getThemeIndex()].length; i++) {
					// Theme 0 colors go through DebugLog.scaleColor with factor .75. Both themes
					// force the alpha to opaque.
					if (theme.getThemeIndex() == 0) {
						fillPaint.setColor(DebugLog.scaleColor(
										cols[theme.getThemeIndex()][i], .75f)
										| 0xFF000000);
					} else
						fillPaint.setColor((cols[theme.getThemeIndex()][i])| 0xFF000000);
					c.drawRect(rH, rY, thumbW - rH, rY + rH, fillPaint);
					rY += rH;
				}
			} else {
				fillPaint.setColor(0xFF111111);
				c.drawRect(0, 4*density, thumbW, thumbH-4*density, fillPaint);
				// rH margins the groove line ends by thumbH/(10*density) pixels plus 4*density.
				int rH = (int)(thumbH/(10*density));

				// indent
				strokePaint.setColor(0xFF999999);
				strokePaint.setStrokeWidth(10*density);
				c.drawLine(thumbW/2, rH+4*density, thumbW/2, thumbH-rH-4*density, strokePaint);
				LinearGradient gradient = new LinearGradient(-10, -10,
				  1.6f*thumbW, 1.4f*thumbH, 0x44FFFFFF, 0x22000000, Shader.TileMode.CLAMP);
				fillPaint.setShader(gradient);
				fillPaint.setShader(null);
				strokePaint.setColor(0xFF000000);
				strokePaint.setStrokeWidth(4*density);
				// A narrower black line over the wider light one leaves a light edge on each side,
				// forming a groove.
				c.drawLine(thumbW/2, rH+4*density, thumbW/2, thumbH-rH-4*density, strokePaint);
				
			}
			theme.cacheBitmap(b, 17);
		} catch (Exception e) {
		}
		return b;
	}

	@Override
	public Object getObject(int dest) {
		switch (dest) {
		case 16:
			// A new Rect is returned on each call, so callers never share the thumb size object.
			return new Rect(0, 0, thumbWidth, thumbHeight);
		}

		return null;
	}

	@Override
	public void draw(Canvas c) {
		if (vertical) {
			// The host's value 16 is read as float bits and inverted. Example: travel 320 and
			// value .25 put the thumb top at 240; a value of 1 puts it at the top.
			float progress = 1
					- Float.intBitsToFloat(host.getInt(16));
			int off = (int) ((travelLength) * progress);
			thumbBounds.top = off;
			thumbBounds.bottom = thumbBounds.top + thumbHeight;

			// Drawing order matters: backdrop, scale, arrow, fill, thumb, and then the translucent
			// overlay when the control is off, so that the overlay covers everything.
			if (fillColor != -1) {
				fillPaint.setColor(theme.getThemeIndex() == 0 ? fillColor : fillColorDark);
				c.drawRect(bounds, fillPaint);
			}

			if (background != null) {
				c.drawBitmap(background, null, bounds, null);
			}
			
			boolean on = host.getInt(0) > 0;
			int hints = host.getInt(19);
			// Hint bits: 1 highlight, 2 arrow, 4 fill.
			boolean hilite = (hints & 1) != 0;
			boolean arrow = (hints & 2) != 0;
			boolean fill = (hints & 4) != 0;
			progress = Float.intBitsToFloat(host.getInt(17));
			if(arrow && progress >= 0 && hilite && on) {
				fillPaint.setColor(0xBB888888);
				
				// The arrow is measured up from the bottom, using the host's value 17 without
				// inversion. Example: height 400, thumbHeight 80, travel 320 and .5 put it at y
				// 200.
				int off2 = height - (int)(thumbHeight/2 + travelLength * progress);
				
				// One Path is kept and rewound, not allocated again on each frame.
				if(arrowPath == null) arrowPath = new Path();
				else arrowPath.rewind();
				// This uses the same narrowness test as renderScale; narrow views get the smaller
				// triangle.
				if(density >= 2 && width < 61*density|| density < 2 && width < 45*density) {
					arrowPath.moveTo(3, off2);
					arrowPath.lineTo(9*density, off2-4*density);
					arrowPath.lineTo(9*density, off2+4*density);
					arrowPath.lineTo(3, off2);
				} else {
					arrowPath.moveTo(5, off2);
					arrowPath.lineTo(15*density, off2-7*density);
					arrowPath.lineTo(15*density, off2+7*density);
					arrowPath.lineTo(5, off2);
				}
				arrowPath.close();
				c.drawPath(arrowPath, fillPaint);
			}
			
			if (fill && fillRect != null) {
				fillPaint.setColor(0xFF000000);
				fillPaint.setShader(shader);
				c.drawRoundRect(fillRect, 2.0f, 2.0f, fillPaint);
				fillPaint.setShader(null);
			}

			if (knob != null) {
				c.drawBitmap(knob, null, thumbBounds, null);
			}
			if(!on) {
				fillPaint.setColor(0x66383838);
				c.drawRect(bounds, fillPaint);
			}
		} else {
			float progress = 1
					- Float.intBitsToFloat(host.getInt(16));
			// off is the thumb centre. Example: thumbWidth 8, travel 292 and a host value of .25
			// give 4 + 219 = 223, so the left edge is 219.
			int off = (int) (thumbWidth / 2 + travelLength * progress);
			thumbBounds.left = off - thumbWidth / 2;
			thumbBounds.right = thumbBounds.left + thumbWidth;

			if (background != null)
				c.drawBitmap(background, null, bounds, null);
			if (knob != null) {
				c.drawBitmap(knob, null, thumbBounds, null);
			}
		}

	}

}
