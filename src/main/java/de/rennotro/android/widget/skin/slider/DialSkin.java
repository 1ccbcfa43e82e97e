/*
 * Draws a round dial control on an Android Canvas. setSize derives the geometry, paints, gradients
 * and label metrics from the view size and density. It also paints the static face art into
 * bitmaps that later frames reuse and that are shared through the theme's bitmap cache. draw reads
 * the control's state from the host by integer keys on every frame and stacks a bezel, a value
 * arc, the pre-rendered face, a knob marker, an inner disc, a numbered badge and a text label.
 * setSize must run before draw, which relies on faceBitmaps, tickCoords, rectF and labelBackground
 * built there. Both methods catch any Exception and print it, so a failure ends only the current
 * pass.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;

public class DialSkin extends BaseDialSkin {
	/**
	 * Base colour for ringGradient and knobGradient; its alpha is scaled by alphaFactor and the
	 * theme scale.
	 */
	protected int accentColor = 0xffaa0a0a;

	/**
	 * Passed to buildTicks when the rim coordinates are built in setSize.
	 */
	protected int startAngle = 180;
	/**
	 * Read from host key 36 in draw; the tick fan is centred at startOffset + 145 degrees.
	 */
	protected int startOffset;
	
	private RadialGradient ringGradient, ringGradientAlt, knobGradient, innerGradient;
	private LinearGradient bezelGradient;
	
	/**
	 * Top-left corner of the centred square of side minDim; for a 200x120 view, minDim is 120,
	 * originX 40 and originY 0.
	 */
	protected int originX, originY;
	/**
	 * Assigned twice in setSize; the earlier value only shapes rectF, and the final minDim / 4 is
	 * what draw strokes with and insets tickBounds by.
	 */
	protected int ringWidth;
	/**
	 * Oval the value arc is stroked along; setSize replaces this initial value.
	 */
	private RectF rectF = new RectF(6f, 6f, 70f, 70f);
	private RectF tickBounds = new RectF();
	
	/**
	 * Two minDim-square face images cached under theme keys 32 and 33; draw shows index 1 when the
	 * range flag is set and index 0 otherwise.
	 */
	private Bitmap faceBitmaps[];
	/**
	 * Two inner-disc images cached under keys 34 and 35, built only when minScreenDim is at least
	 * 540; draw picks one by frameToggle.
	 */
	private Bitmap innerBitmaps[];
	private Rect faceBounds;
	private Rect innerBounds;
	
	/**
	 * Elliptical cut-outs, one per tick position, placed at tickCoords and turned by the matching
	 * tickRotations entry.
	 */
	private Path[] tickPaths;
	private Matrix rotateMatrix;
	private int tickRotations[];
	/**
	 * Flipped once every five draw calls while the range flag is set, alternating the two inner
	 * bitmaps.
	 */
	private boolean frameToggle = false;
	/**
	 * Row 0 holds x offsets and row 1 y offsets from the centre, 28 points at 0.75 of the radius;
	 * point 21 is where the knob is drawn.
	 */
	protected float[][] tickCoords;
	
	protected float alphaFactor = 0.8f;
	
	protected float knobRadius;
	
	/**
	 * Each column is indexed by the host's position: row 4 gives start angles for arc mode 0 and
	 * the range marker, rows 0/1 and 2/3 give start and sweep for modes 1 and 3, and row 6 gives
	 * mode-2 sweeps; rows hold 11 entries, so positions run 0 to 10.
	 */
	private int[][] arcTables = new int[][] {
			{135, 158, 185, 209, 234, 258, 262, 262, 262, 262, 262},
			{144, 120, 93, 69, 45, 25, 42, 67, 94, 120, 144},
			{135, 155, 181, 210, 233, 257, 233, 210, 181, 155, 135},
			{270, 227, 173, 119, 71, 27, 71, 119, 173, 227, 270},
			{133, 159, 184, 209, 233, 257, 283, 312, 336, 365, 23}, 
			{27},
			{24, 49, 75, 101, 127, 151, 170, 195, 220, 246, 270}};
	
	
	private boolean showLabels = true;
	protected int labelMode = -1; // <0: badge on the side facing the screen edge, 0: plain index, 1: badge on the right
	protected float labelTextSize, badgeSize, labelOffsetX, labelInset;
	private RectF labelBackground;
	
	private boolean labelsActive;
	private boolean highlighted;
	
	/**
	 * Packed value from host key 35 in range mode: the low 16 bits set the range arc start, the
	 * high 16 bits the marker index.
	 */
	protected int selection = 2;
	protected int sweepValue;
	protected int frameCounter;
	/**
	 * Smaller screen dimension; below 540 the inner disc is baked into the face bitmaps, otherwise
	 * it comes from innerBitmaps.
	 */
	protected int minScreenDim;
	
	/**
	 * Filled with the view's on-screen position in setSize; x picks the badge side and both
	 * coordinates seed knobShader.
	 */
	private int[] screenLocation = new int[2];

	public DialSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
		new RectF(6f, 6f, 70f, 70f);
	}
	
	
	@Override
	public void setSize(int width, int height, float scale) {
		super.setSize(width, height, scale);
		// Everything sits in one try, so an exception skips the remaining steps and leaves the
		// fields from the previous call in place.
		try {
				minScreenDim = Math.min(screenWidth, screenHeight);
				centerX = width / 2;
				centerY = height / 2;
				minDim = Math.min(width, height);
				radius = Math.min(centerX, centerY);
					
				fillPaint.setARGB(0xff, 0x5a, 0x5a, 0x5a);
				fillPaint.setAntiAlias(true);
				strokePaint.setAntiAlias(true);
				strokePaint.setARGB(0xff,0x28,0x28,0x28);
				strokePaint.setStyle(Paint.Style.STROKE);
				
				textPaint.setColor(0xffdddddd);
				Typeface tf = null;
				
				// A missing or unreadable font asset falls back to the monospace typeface.
				try {
					tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Lato-Black.ttf");
				} catch (Exception tfe) {
					tf = Typeface.MONOSPACE;
				}

				textPaint.setTypeface(tf);
										
				originX = (this.width - minDim) / 2;
				originY = (this.height - minDim) / 2;
				bounds = new Rect(originX, originY, originX + minDim, originY + minDim);
				faceBounds = new Rect(bounds);
				faceBounds.inset((int)density, (int)density);
				radius = Math.min(centerX, centerY);
				// Ring thickness as a share of the dial; for minDim 110 it is 110 / 5.5 = 20 px,
				// or about 21 px on wide low-density screens.
				ringWidth = (int)((float)minDim / ((screenWidth > 1000 && density < 2) ? 5.1f : 5.5f));
				// Insetting by half the ring width plus a 5 dp margin keeps a stroke centred on
				// rectF inside the square; dials under 35 dp or 44 dp use 2.5 dp or 2.7 dp
				// margins, checked in that order.
				rectF = new RectF(originX + (ringWidth / 2f) + (density * 5f), originY + (ringWidth / 2f) + (density * 5f), originX + minDim - (ringWidth / 2f) - (density * 5f), originY + minDim - (ringWidth / 2f) - (density * 5f));
				if (minDim < (density * 35f)) rectF = new RectF(originX + (ringWidth / 2f) + (density * 2.5f), originY + (ringWidth / 2f) + (density * 2.5f), originX + minDim - (ringWidth / 2f) - (density * 2.5f), originY + minDim - (ringWidth / 2f) - (density * 2.5f));
				else if (minDim < (density * 44f)) rectF = new RectF(originX + (ringWidth / 2f) + (density * 2.7f), originY + (ringWidth / 2f) + (density * 2.7f), originX + minDim - (ringWidth / 2f) - (density * 2.7f), originY + minDim - (ringWidth / 2f) - (density * 2.7f));
				new RectF(originX, originY, originX + minDim, originY + minDim);
				
				// buildTicks returns offsets about the centre; the loop converts them to view
				// coordinates.
				rimCoords = buildTicks(radius - ringWidth / 2, startAngle);
				for (int i = 0; i < rimCoords[0].length; i++) {
					rimCoords[0][i] += centerX; rimCoords[1][i] += centerY; 
				}
				
				// Scale against a 200 px reference, used to place the inner-disc gradient centres.
				strokeScale = minDim / 200f;
				bezelGradient = new LinearGradient(centerX - density * 20, - density * 20, centerX, centerY, DebugLog.withAlpha(0xff2f2f2f, theme.scale), DebugLog.withAlpha(0xff161616, theme.scale), Shader.TileMode.CLAMP);
				labelTextSize = minDim/6f;
				textPaint.setTextSize(labelTextSize);
				knobRadius = (float)radius / 12f;
	
				labelInset = minDim / 12f;
				badgeSize = (density * 11f); 
				
				// The text size is shrunk to measure the digit "5" so badge digits can be centred:
				// labelOffsetX = (badgeSize - digitWidth) / 2, e.g. badgeSize 22 and a 9 px digit
				// give 6.5.
				textPaint.setTextSize((badgeSize - density * 3f));
				widths = new float[8];
				textPaint.getTextWidths("5", widths);
				
				labelOffsetX = (badgeSize - widths[0]) / 2f;
				
				// Small high-density dials halve the badge metrics; at density 1.34 or below they
				// are halved under 68 px width, otherwise divided by density, which leaves them
				// unchanged at density 1.
				if (density >= 2f && this.width <= density * 68f) {
					labelOffsetX /= 2f; badgeSize /= 2f; labelInset /= 2f;
                }
					
				else if (density <= 1.34) {
					labelOffsetX /= this.width < 68 ? 2f : density;
					badgeSize /= this.width < 68 ? 2f : density;
					labelInset /= this.width < 68 ? 2f : density; 
				}
				
				// Restores the label size after the digit measurement.
				textPaint.setTextSize(labelTextSize); 
				// Horizontal band centred at 70% of the height; draw replaces only its left and
				// right edges to fit the label.
				labelBackground = new RectF(0, this.height * 0.7f - labelTextSize / 2f - (2 * density), this.width, this.height * 0.7f + labelTextSize / 2f + (2 * density));
				
				labelMode = host.getInt(40);
					
				((View)host).getLocationOnScreen(screenLocation);
				// The background gradient is keyed to the view's screen position, with the y
				// coordinate multiplied by -4.
				knobShader = theme.createBackgroundGradient(screenLocation[0], screenLocation[1] * -4);
				label = null;
										
				// This replaces the minDim / 6 size set earlier. draw measures the label at this
				// size, and clearing label above forces that re-measure.
				labelTextSize = minDim / 7f;
				
				// Falls back to 1 when there is no theme or its scale is not positive.
				float tScale = theme != null && theme.scale > 0 ? theme.scale : 1f;
				
				ringGradient = new RadialGradient(centerX, centerY, Math.min(centerY, centerX), DebugLog.withAlpha(accentColor, alphaFactor * 1.0f * tScale), DebugLog.withAlpha(accentColor, alphaFactor * 0.70f * tScale), Shader.TileMode.REPEAT);
				ringGradientAlt = new RadialGradient(centerX, centerY, Math.min(centerY, centerX), DebugLog.withAlpha(theme.getColor(9), 0.90f * tScale), DebugLog.withAlpha(theme.getColor(9), 0.50f * tScale), Shader.TileMode.REPEAT);
				// knobs
				int knobMkrDist = (int)(radius * 0.75f);
				tickCoords = buildTicks(knobMkrDist, 28);
				// The gradient centre sits 3 px right of and 3 px above tick 21, the knob position
				// used in draw, which puts the highlight off-centre.
				knobGradient = new RadialGradient(centerX + tickCoords[0][21] + 3, centerY + tickCoords[1][21] - 3, knobRadius * 0.95f,	DebugLog.withAlpha(accentColor, alphaFactor * 1.0f * tScale), DebugLog.withAlpha(accentColor, alphaFactor * 0.80f * tScale), Shader.TileMode.CLAMP);				
				
				ringWidth = (int)((float)minDim / 4f);
				// Inset of radius / 2 + density per side; minDim 120 at density 2 gives radius 60
				// and a 56 px square.
				innerBounds = new Rect(bounds); innerBounds.inset((int)(radius / 2 + density), (int)(radius / 2 + density));
				
				// face bitmaps already match this size
				if (faceBitmaps != null && faceBitmaps[0] != null && faceBitmaps[0].getWidth() == minDim) return;
				
				// Everything from here down rebuilds the bitmaps only when they are missing or
				// sized differently; the 28 angles in degrees turn each ellipse about its own
				// centre.
				tickRotations = new int[] {0, 10, 0, 40, 0, 70, 0, 90, 0, 110, 0, 140, 0,
										   -10, 0, 10, 0, 30, 0, 70, 0, 90, 0, -70, 0, -30, 0, -10};
				tickPaths = new Path[28];
				rotateMatrix = new Matrix();
				// Ellipse half-axes before rotation: a fifth and a ninth of the radius.
				int rx = (int)((float)radius / 5f);
				int ry = (int)((float)radius / 9f );
				
				for (int i = 0; i < tickCoords[0].length; i++) {
					// Positions use radius rather than centerX because these paths are drawn into
					// minDim-square bitmaps whose centre is (radius, radius).
					RectF rf = new RectF(radius + tickCoords[0][i] - rx, radius + tickCoords[1][i] - ry, radius + tickCoords[0][i] + rx, radius + tickCoords[1][i] + ry);
					Path path = new Path();
			        path.addOval(rf, Path.Direction.CCW);
			        rotateMatrix.setRotate((float)tickRotations[i], radius + tickCoords[0][i], radius + tickCoords[1][i]);
			        path.transform(rotateMatrix);
			        tickPaths[i] = path;
				}
				
				// Rounded up to even, e.g. radius 46 gives 23 and then 24.
				int innerRadius = radius/2;
				if ((innerRadius % 2) == 1) innerRadius++;
				// Thirty-two points on the inner rim; the dot loops read index j + i with even i,
				// so bitmap 0 gets the even points and bitmap 1 the odd ones.
				float ticks[][] = buildTicks((int)(radius / 2 - density), 32);
				faceBitmaps = new Bitmap[2];
				Rect rectangle = new Rect(0,0,minDim,minDim);
				for (int j = 0; j < 2; ++j) {
					// Only a cache miss renders; the fresh bitmap is stored back under the same
					// key.
					faceBitmaps[j] = theme.getCachedBitmap((32 + j), minDim, minDim);
					if (faceBitmaps[j] == null) {
						faceBitmaps[j] = Bitmap.createBitmap(minDim,minDim,Bitmap.Config.ARGB_8888);
						Canvas bufferCanvas = new Canvas(faceBitmaps[j]);
						if (j == 0) {
							// The disc is drawn into a scratch bitmap, and CLEAR punches the odd
							// ticks out of it; in this branch ticks 19, 21 and 23 are skipped,
							// which keeps the area around the knob's tick 21 solid.
							Paint pt = new Paint();
							Bitmap bmp = Bitmap.createBitmap(minDim,minDim,Bitmap.Config.ARGB_8888);
							Canvas c = new Canvas(bmp);
							
							Paint p = new Paint();
							p.setShader(new LinearGradient(centerX - density * 20, - density * 20, centerX, centerY, 0xff222222, 0xff000000, Shader.TileMode.CLAMP));
							c.drawCircle((minDim/2), (minDim / 2), radius, p);
							p.setShader(null);
							p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							for (int i = 0; i < tickCoords[0].length; ++i) 
								if ((i%2) != 0 && (j != 0 || i < 19 || i > 23))
									c.drawPath(tickPaths[i], p);
							p.setXfermode(null);
									
							bufferCanvas.drawBitmap(bmp, null, rectangle, pt);
							bmp.recycle();
						
							if (j == 0) {
								Bitmap shadeBmp = Bitmap.createBitmap(minDim,minDim,Bitmap.Config.ARGB_8888);
								Canvas shadeCanvas = new Canvas(shadeBmp);
								Paint shadePaint = new Paint();
								
								shadePaint.setAntiAlias(true);
								shadePaint.setColor(0xff1f1f1f);
								// A circle centred at 1.52 * minDim with radius 1.5 * radius
								// reaches up to 1.54 * radius, so only the lower part is shaded.
								shadeCanvas.drawCircle((minDim / 2), (minDim * 1.52f), (radius * 1.5f), shadePaint);
								
								shadePaint.setShader(new LinearGradient((minDim / 2) - 100, -50, (minDim / 2), minDim, 0xff888888, 0xff000000, Shader.TileMode.CLAMP));
								shadeCanvas.drawCircle((minDim / 2), (minDim * 1.52f) + 2, (radius * 1.5f), shadePaint);
								
								shadePaint.setShader(null);
								// SRC_ATOP paints the shade only over existing face pixels, so the
								// punched ticks stay transparent.
								pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
								
								bufferCanvas.drawBitmap(shadeBmp, null, rectangle, pt);
								shadeBmp.recycle();
							}
						} else {
							// Face 1 is drawn straight onto its bitmap and loses every odd tick,
							// including 19 to 23.
							Paint pt = new Paint();
							pt.setShader(new LinearGradient(centerX - density * 20, - density * 20, centerX, centerY, 0xff222222, 0xff000000, Shader.TileMode.CLAMP));
							bufferCanvas.drawCircle((minDim/2), (minDim / 2), radius, pt);
							pt.setShader(null);
							pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							for (int i = 0; i < tickCoords[0].length; ++i) 
								if ((i%2) != 0) bufferCanvas.drawPath(tickPaths[i], pt);
							pt.setXfermode(null);
						}
						
						// On small screens the inner disc, dots and rims are baked into the face;
						// the clip persists on this canvas, which is discarded afterwards.
						if (minScreenDim < 540) {
							Path clip = new Path();
							clip.addCircle(minDim / 2, minDim / 2, innerRadius, Path.Direction.CCW);
							bufferCanvas.clipPath(clip, Region.Op.INTERSECT);	
							clip.reset();
							
							LinearGradient lg = new LinearGradient(-10, -10, 300, 200, 0x22000000, 0x44FFFFFF, Shader.TileMode.CLAMP);
							fillPaint.setShader(lg);
							bufferCanvas.drawCircle((minDim / 2), (minDim / 2), innerRadius, fillPaint);
							fillPaint.setShader(null);
							
							innerGradient = new RadialGradient((minDim / 2) + strokeScale * 12f, (minDim / 2) + strokeScale * 16f, (float)innerRadius * 1.3f, 0xFF333333, 0xFF565454, Shader.TileMode.REPEAT);
							
							fillPaint.setShader(innerGradient);
							bufferCanvas.drawCircle((minDim / 2), (minDim / 2), innerRadius - Math.max(2f,(float)radius / 15f), fillPaint);
							fillPaint.setShader(null);
											
							fillPaint.setColor(0xff000000);
							
							// Dot radius is never below 1 px.
							int pkLinesLength = (int)Math.max(1f, (float)radius / (minDim < 100 ? 11f : 15f));
							for (int i = 0; i < 32; i+=2) {
								bufferCanvas.drawCircle((minDim / 2) + ticks[0][j+i], (minDim / 2) + ticks[1][j+i], pkLinesLength, fillPaint);
							}
							
							strokePaint.setColor(0xff000000);
							strokePaint.setStrokeWidth((float)Math.max(2, minDim/100) );
							// The black rim sits inside the dots; the grey rim is drawn one stroke
							// width further in.
							int rim = (int)((float)innerRadius - density - (pkLinesLength * 2));
							bufferCanvas.drawCircle((minDim / 2), (minDim / 2), rim, strokePaint);
	
							rim -= strokePaint.getStrokeWidth();
							strokePaint.setColor(0xff666666);
							bufferCanvas.drawCircle((minDim / 2), (minDim / 2), rim, strokePaint);
						}
						theme.cacheBitmap(faceBitmaps[j], 32 + j);
					}
				}
				
				// Separate inner bitmaps are only needed on larger screens.
				if (minScreenDim < 540) return;
				
				innerGradient = new RadialGradient((float)innerRadius + 8.0f * strokeScale, (float)innerRadius + 12.0f * strokeScale, (float)innerRadius * 1.3f, 0xFF444444, 0xFF767474, Shader.TileMode.REPEAT);
				LinearGradient ig = new LinearGradient(centerX - density * 20, - density * 20, centerX, this.height, 0x44777777, 0x22000000, Shader.TileMode.CLAMP);
				
				innerBitmaps = new Bitmap[2];
				for (int j = 0; j < 2; ++j) {
					// Side is radius - density; with radius 60 and density 2 it is 58, and a
					// circle of radius 28 at (30, 30) fits it exactly.
					innerBitmaps[j] = theme.getCachedBitmap((34 + j), (int)((float)radius - density), (int)((float)radius - density));
					if (innerBitmaps[j] == null) {
						innerBitmaps[j] = Bitmap.createBitmap((int)((float)radius - density), (int)((float)radius - density), Bitmap.Config.ARGB_8888);
						Canvas bufferCanvas = new Canvas(innerBitmaps[j]);
					
						Path clip = new Path();
						clip.addCircle((float)innerRadius, (float)innerRadius, (float)innerRadius - density, Path.Direction.CCW);
						bufferCanvas.clipPath(clip, Region.Op.INTERSECT);		
						clip.reset();
						
						fillPaint.setShader(ig);
						bufferCanvas.drawCircle((float)innerRadius, (float)innerRadius, (float)innerRadius - density, fillPaint);
						fillPaint.setShader(null);
						
						fillPaint.setShader(innerGradient);
						bufferCanvas.drawCircle((float)innerRadius, (float)innerRadius, (float)innerRadius - Math.max(2f,(float)radius / 15f), fillPaint);
						fillPaint.setShader(null);
										
						// Here the dot radius is at least 2 dp.
						int pkLinesLength = (int)Math.max(2.0f * density, (float)radius / (density * (minDim < 100 ? 11f : 15f)));
						LinearGradient lg = new LinearGradient(centerX * 0.8f, -centerY * 0.2f, centerX, centerY, 0xFF555555, 0xFF222222, Shader.TileMode.CLAMP);
						fillPaint.setShader(lg);
						for (int i = 0; i < 32; i+=2) {
							bufferCanvas.drawCircle(ticks[0][j+i] + (float)innerRadius, ticks[1][j+i] + (float)innerRadius, pkLinesLength, fillPaint);
						}
						fillPaint.setShader(null);

						lg = new LinearGradient(centerX * 0.8f, -centerY * 0.2f, centerX, centerY, 0xFF484848, 0xFF1A1A1A, Shader.TileMode.CLAMP);
						strokePaint.setShader(lg);
						strokePaint.setStrokeWidth(3.0f * density);
						int rim = (int)((float)innerRadius - (4.0f * density));
						// Thin rims get a 2 dp stroke instead of 3 dp; density 3 with innerRadius
						// 40 gives rim 28, below 30, so 6 px is used.
						if (((float)rim) < 0.75f * (float)innerRadius) strokePaint.setStrokeWidth(2f * density);
						bufferCanvas.drawCircle((float)innerRadius, (float)innerRadius, rim, strokePaint);
						strokePaint.setShader(null);
						
						strokePaint.getStrokeWidth();
						strokePaint.setColor(0xff666666);
						theme.cacheBitmap(innerBitmaps[j], j == 0 ? 34 : 35);
					}
				}
				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Holds host object 39, whose text becomes the label.
		Object tmp = null;
		try {
			boolean switchLabels = host.getInt(0) > 0;
			int knobMode = host.getInt(32);
			int arcMode = host.getInt(34);
			// knobMode values 1 to 3 pass through; anything else becomes 0.
			int type = knobMode == 1 ? 1 : 0;
			type = knobMode == 2 ? 2 : type;
			type = knobMode == 3 ? 3 : type;
			
			// Bit flags: 0x1 range, 0x2 knob glow, 0x4 alternate arc, 0x8 arc active, 0x10 ticks,
			// 0x20 highlight.
			int attributes = host.getInt(38);
			boolean showRange = (attributes & 0x1) != 0;
			boolean knobGlow = (attributes & 0x2) != 0;
			boolean showArc = (attributes & 0x4) != 0;
			boolean arcActive = (attributes & 0x8) != 0;
			boolean showTicks = (attributes & 0x10) != 0;
			highlighted = (attributes & 0x20) != 0;
			
			// Shown one-based in the badge.
			int num = host.getInt(33);

			tmp = host.getObject(39);
			String labelText = tmp != null ? tmp.toString() : null;
			// Re-measures only when the text changes. widths grows to fit longer
			// labels.
			if (labelText != null && (label == null || !labelText.equals(label))) {
				label = labelText;
				labelWidth = 0;
				// getTextWidths writes one width per character, so the array must be at least the
				// label length.
				if (widths == null || widths.length < label.length()) widths = new float[label.length()];
				textPaint.setTextSize(labelTextSize);
				textPaint.getTextWidths(label, widths);
				for (int i = 0; i < label.length(); ++i) labelWidth += widths[i];
			}
					
			// A black disc under a bezel disc one density smaller leaves a thin black rim.
			fillPaint.setColor(0xff000000);
			canvas.drawCircle(centerX, centerY, radius, fillPaint);
			fillPaint.setShader(bezelGradient);
			canvas.drawCircle(centerX, centerY, radius - density, fillPaint);
			fillPaint.setShader(null);	
			
			strokePaint.setShader(showArc ? ringGradientAlt : ringGradient);
			strokePaint.setStrokeWidth(ringWidth);
			if (showRange) {
				// For 0x00030014, the low half is 20, so the arc starts at 20 * 2 - 60 = -20
				// degrees with a 120 degree sweep, and marker 3 draws its 24 degree grey arc at
				// 209.
				selection = host.getInt(35);
				int tl = (selection & 0xFFFF);
				canvas.drawArc(rectF, (float)(tl * 2 - 60), 120f, false, strokePaint);
				++frameCounter;
				// The counter reaches 5 and resets, toggling every fifth frame.
				if (frameCounter > 4) {
					frameToggle = !frameToggle;
					frameCounter = 0;
				}
				int marker = selection >> 16;
				if (marker >= 0 && !showArc) {
					strokePaint.setShader(null);
					strokePaint.setColor(0xff777777);
					canvas.drawArc(rectF, arcTables[4][marker], 24, false, strokePaint);
				}
			} else {
				// A negative position draws no arc.
				int position = host.getInt(35);
				if (position >= 0)
					switch (arcMode) {
					case 0:
						canvas.drawArc(rectF, arcTables[4][position], 24, false, strokePaint);
						break;
					case 1:
						canvas.drawArc(rectF, arcTables[0][position], arcTables[1][position], false, strokePaint);
						break;
					case 2:
						sweepValue = host.getInt(37);
						// Multiples of 27 map through row 6, e.g. 54 gives index 2 and a 75 degree
						// sweep; any other value is used as degrees directly.
						canvas.drawArc(rectF, 135, (sweepValue % 27 == 0) ? arcTables[6][sweepValue / 27] : sweepValue, false, strokePaint);
						break;
					case 3:
						canvas.drawArc(rectF, arcTables[2][position], arcTables[3][position], false, strokePaint);
						break;
					}
			}
			
			strokePaint.setShader(null);
			// The face goes on top of the arc, so the arc shows only through the punched ticks.
			canvas.drawBitmap(faceBitmaps[showRange ? 1 : 0], null, faceBounds, null);
			
			fillPaint.setShader(knobShader);
			canvas.drawCircle(centerX, centerY, radius, fillPaint);
			fillPaint.setShader(null);
			
			if (!showRange) {
				// Each of the steps arcs sits one density further out and two degrees longer,
				// giving sweeps 4, 6, 8 and so on.
				if (showArc && switchLabels) {	
					startOffset = host.getInt(36);
					
					strokePaint.setStrokeWidth(2f * density);
					strokePaint.setColor(0x99000000 | (theme.getColor(6) & 0x00FFFFFF));
					tickBounds.set(originX + ringWidth - 2, originY + ringWidth - 2, originX + minDim - ringWidth + 2, originY + minDim - ringWidth + 2);
					int steps = 8;
					// Density 1 gives 8 steps, other densities of 1 or more give 10, and narrow
					// views or density below 1 give 6; at density 2 a 100 px view is under 122, so
					// 6.
					if (density >= 1) steps = density != 1 ? 10 : 8;
					if ((density >= 2 && width < (density * 61f)) || (density < 2 && width < (density * 45f))) steps = 6;
					else if (density < 1) steps = 6;
					int arcLength = 4;
					for (int i = 0; i < steps; ++i) {
						tickBounds.left -= density;
						tickBounds.top -= density;
						tickBounds.right += density;
						tickBounds.bottom += density;
						canvas.drawArc(tickBounds, (startOffset + 145) - arcLength / 2, arcLength, false, strokePaint);
						arcLength += 2;
					}
				}

				if (knobGlow) fillPaint.setShader(knobGradient);
				else fillPaint.setColor(0xff000000);
				// Knob shares tick 21's position with the glow gradient's offset centre.
				canvas.drawCircle(centerX + tickCoords[0][21], centerY + tickCoords[1][21], knobRadius, fillPaint);
				fillPaint.setShader(null);
			}

			int ringPointerX = radius / 2;
			
			if (minScreenDim > 540 || type == 1) {
				fillPaint.setColor(theme.getColor(2));
				fillPaint.setShader(null);
			}
			
			
			
			strokePaint.setColor(0xff111111);
			// Stroke scales with width but never drops below 1 px; 200 px at density 2 gives 1.
			float sw = Math.max(1f, (float)width / (density * 100f));
			strokePaint.setStrokeWidth(sw);
			
			// Inner bitmaps exist only from 540 up, matching where setSize builds them.
			if (minScreenDim >= 540)
				canvas.drawBitmap(innerBitmaps[frameToggle ? 0 : 1], null, innerBounds, null);
			
			// rr is 45% of the inner square's width.
			int rr = (int)((innerBounds.right - innerBounds.left) * 0.45f);
			if (type == 1) {	
				RadialGradient sphereGradient = new RadialGradient(centerX * 1.05f, centerY * 1.05f, (ringPointerX - 4), DebugLog.withAlpha((theme.getColor(3) & 0xAAFFFFFF), highlighted ? 1.0f : 0.6f), DebugLog.withAlpha((theme.getColor(3) & 0x99FFFFFF), highlighted ? 0.85f : 0.45f), Shader.TileMode.CLAMP);
				fillPaint.setShader(sphereGradient);
				canvas.drawCircle(centerX, centerY, 0.9f * rr, fillPaint);
				fillPaint.setShader(null);
				
				strokePaint.setStrokeWidth(0.1f * rr);
				strokePaint.setColor(0xAA111111);
				canvas.drawCircle(centerX, centerY, rr * 0.95f, strokePaint);
			} else if ((showTicks && labelsActive && label.length() > 1) || type == 2 || type == 3) {
				RadialGradient rg = new RadialGradient(centerX, centerY, ringPointerX * 1.2f, 0xff000000, 0x00333333, Shader.TileMode.CLAMP);
				fillPaint.setShader(rg);
				canvas.drawCircle(centerX, centerY, rr, fillPaint);
				fillPaint.setShader(null);
			}
			
			if (this.showLabels) {
				if (highlighted || showArc) {
					fillPaint.setShader(null);
					fillPaint.setColor(this.theme.getColor(showArc && arcActive ? 9 : 2));
					if (!showArc && theme.getThemeIndex() == 1) fillPaint.setColor(0xff777777);
					textPaint.setColor(0xff000000);
				} else {
					fillPaint.setColor((theme.getThemeIndex() == 1) ? 0xaa111111 : 0xff000000);
					if (switchLabels) textPaint.setColor((theme.getThemeIndex() == 1 && theme.darkTheme) ? 0xff222222: this.theme.getColor(2));
					else textPaint.setColor(this.theme.getColor(1));
				}
			
				float ts = (badgeSize - density * 1.0f);
				if (density > 2 && width <= density * 68f) textPaint.setColor(theme.getColor(2));
				textPaint.setTextSize(ts);
								
				if (labelMode < 0) {
					// The badge goes on the left when the view starts within 20 dp of the screen's
					// left edge, otherwise on the right.
					canvas.drawCircle(screenLocation[0] < density * 20 ? badgeSize / 2 + 1 : width - badgeSize / 2, badgeSize / 2 + density, badgeSize / 2 + density, fillPaint);
					canvas.drawText(String.valueOf(num + 1), screenLocation[0] < density * 20 ? labelOffsetX : width - (labelOffsetX + density * 6), badgeSize / 2 + textPaint.getTextSize() / 2  , textPaint);
				} else if (labelMode == 0) {
					if (showArc) textPaint.setColor(DebugLog.withAlpha(theme.getColor(9), 0.75f));
					canvas.drawText(String.valueOf(num + 1), labelOffsetX, badgeSize / 2 + (float)(badgeSize - 2f) / 2f  , textPaint);
				} else if (labelMode == 1) {
					canvas.drawCircle(width - badgeSize / 2 , badgeSize / 2 + 1, badgeSize / 2 + density, fillPaint);
					canvas.drawText(String.valueOf(num + 1), width - (labelOffsetX + density * 6), badgeSize / 2 + (float)(badgeSize - 2) / 2, textPaint);
				}
			}
			
			// The mask lowers the theme colour's alpha for the centre label.
			textPaint.setColor(theme.getColor(6) & 0xAFFFFFFF);
			if (label != null && label.length() > 0) {
				// The background is widened to the measured label plus 5 dp on each side.
				labelBackground.set(centerX - labelWidth / 2 - density * 5, labelBackground.top, centerX + labelWidth / 2 + density * 5, labelBackground.bottom);
				fillPaint.setColor(0x88101010);
				canvas.drawRoundRect(labelBackground, density * 4, density * 4, fillPaint);
				textPaint.setTextSize(labelTextSize);
				canvas.drawText(label, centerX - labelWidth / 2, height * 0.7f + labelTextSize / 2f, textPaint);	
			}
			// When key 0 is not positive, a translucent grey disc dims the whole dial.
			if (!switchLabels) {
				fillPaint.setColor(0x66383838);
				canvas.drawCircle(centerX, centerY, radius, fillPaint);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
