/*
 * Draws a square touch control and turns touches into listener events: arrow and center presses go
 * out through onEvent, rotary movement through onValueChanged as signed steps, and touch and speed
 * changes through onTouchStateChanged. On its first draw, and again after setRenderer clears the
 * clip fields, onDraw derives all sizes from the clip bounds and builds ring point tables.
 * touchAngle maps a touch to the same clockwise-from-left index that the tables use, so the drawn
 * thumb and the finger share positions. onTouch2 hit-tests on down and up, and on down and move it
 * converts angle changes into steps. Those steps are scaled by the finger's distance and by a
 * SpeedMonitor thread that samples the angle every 100 ms while a rotary drag is held.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.cs.DebugLog;

/**
 * Touch component combining directional buttons and a rotary ring.
 *
 * NavCross differentiates between three modes:
 * <ol><li>up / down / left / right and center buttons</li>
 * <li>rotary ring, the step speed follows the distance from the center and the turning speed</li>
 * <li>up / down / left / right buttons with an inner rotary ring</li></ol>
 */
public class NavCross extends MultitouchComponent implements SkinHost {
	
	/**
	 * currentAngle is the last touch index from touchAngle; prevAngle is the index of the previous
	 * step; lastWipeIndex is the index seen at the previous draw and sets the direction of
	 * animFrame; stateValue is the raw state of flag 64.
	 */
	protected int centerX, centerY, prevAngle, direction, stepCounter, currentAngle, lastWipeIndex, stateValue;
	protected float touchX, touchY;
	private RadialGradient gradient;

	protected float[][] ringPoints, dotPoints;
	protected Path path;
	public ComponentRenderer renderer;
	
	/**
	 * positions is the number of ring steps per full turn (180, so one index is 2 degrees);
	 * dotCount is the number of dots on the outer pressed ring; targetIndex is the thumb index in
	 * relative mode; pressedMask holds one bit per arrow or center index 0..4.
	 */
	protected int positions = 180, dotCount = 120,
			thumbRadius = 4, buttonIndex, targetIndex = 0,
			angleOffset = 0, radius, innerRadius = 5, outerRingStrokeWidth = 8,
			ringStrokeWidth, ringOffset, strokeInset = 4, dotRadius,
			pressedMask, stepSize = 0, arrowSize = 12, sizeUnit = 0,
			knobRadius;
	/**
	 * relativeMode moves the thumb by the finger's change in angle instead of jumping to the
	 * finger; centerTouched gates rotary input in mode 2; sampling keeps SpeedMonitor running
	 * until release.
	 */
	protected boolean pressed, relativeMode = true, centerTouched, sendStepEvents = true,
			pulseFlag, needsLocation, arrowsActive, sssEnabled = false,
			highlighted, changeOnWipe, sampling;
	private int[] buttonTimers = new int[]{200, 200, 200, 200, 200};
	
	protected int mode = 0, speedFactor = 1, prevSpeedFactor = 1, 
	speed = 1, lastButton = -1, pressedButton, lastAction = -1, lastAngleSample, edgeInset;
	private int cachedWidth = 0, cachedHeight = 0;
	/**
	 * Set after onDraw asks for one extra refresh because the size check cleared the clip fields,
	 * so the next pass does not request another.
	 */
	boolean redrawPending = false;
	/**
	 * Volatile so the running monitor sees a replacement, or the null written on release, and ends
	 * its loop.
	 */
	private volatile SpeedMonitor speedMonitor;
	
	/**
	 * Returns the index on a 0..positions scale, clockwise from the left edge: left 0, top 45,
	 * right 90, bottom 135 when positions is 180. At the exact center the ratio is 0/0, atan
	 * yields NaN, the int cast makes it 0, and quadrant 2 gives 180 degrees, that is index 90.
	 */
	private int touchAngle(MotionEvent e, int index) {
		int angle;		
		// compute cartesian coordinates
		float x = e.getX(index);
		float y = e.getY(index);
		if (needsLocation) {
			getLocationOnScreen(this.dataOffset);
		}
		touchX = x - dataOffset[0];				
		touchY = y - dataOffset[1];
		// Both axes are compared against centerX; onMeasure always sets a square size, so the
		// centers match.
		int quad;
		// get quadrant, clockwise from top left
		if (touchX < centerX) {
			quad = (touchY < centerX) ? 0:3;
		} else {
			quad = (touchY < centerX) ? 1:2;
		}
		// map to an angle and scale it to the number of positions
		double deltaX = (centerX - touchX), deltaY = (centerX - touchY);
		// Worked example: a touch up and to the right on the diagonal gives deltaX = -d and deltaY
		// = d, so atan(-1) = -45 degrees. Quadrant 1 then adds 90 + 45 = 135 degrees, which scales
		// by 0.5 to index 67.
		double angle360 = Math.toDegrees(Math.atan(deltaX / deltaY));
		angle = quad * 90;
		switch(quad) {
		case 0:
		case 2: angle += (int)(90 - angle360);	break;
		default: angle += (int)(-1 * angle360);	break;
		}
		return (int)(angle * (positions/360F));
	}

	/**
	 * 160 dp square, used when the parent gives no exact size.
	 */
	private float[] getPreferredSize() {
		return new float[]{160 * density, 160 * density};
	}

	/**
	 * Only this constructor calls initialize(); the inflating constructors go through
	 * initFromAttributes.
	 */
	public NavCross(Context context) {
		super(context);
		initialize();
	}

    public NavCross(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initFromAttributes(attrs);
    }

    public NavCross(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		initFromAttributes(attrs);
    }
    
    @Override
    public void initFromAttributes(AttributeSet attrs) {
		
		// Makes repeated calls no-ops once the base class marks the component initialized.
		if (initialized) return;

		super.initFromAttributes(attrs);
		
		if (attrs != null) {
	        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            	// A value that does not parse, such as a non-numeric mode, is swallowed and the
            	// field keeps its default.
            	try {
	        		if (attrs.getAttributeName(i).equalsIgnoreCase("changeOnWipe")) {
	        			changeOnWipe = Boolean.valueOf(attrs.getAttributeValue(i));
	        		} else if (attrs.getAttributeName(i).equalsIgnoreCase("sss")) {
	        			sssEnabled = Boolean.valueOf(attrs.getAttributeValue(i));
	        		} else if (attrs.getAttributeName(i).equalsIgnoreCase("mode")) {
	        			mode = Integer.parseInt(attrs.getAttributeValue(i));
	        		}
            	} catch(Exception iae) {}
	        }
        }
        
		// 10 dp, passed to resetSizeIfChanged in onDraw.
		sizeUnit = (int)(10 * density);
    }
 
	/**
	 * Returns x offsets in row 0 and y offsets in row 1, relative to the center, for n evenly
	 * spaced points. An odd n is reduced by one, so the arrays can be shorter than requested.
	 */
	float[][] buildRingPoints(int _r, int _positions) {
		// make sure we have an even number of positions
		if (_positions % 2 != 0) {
			_positions--;
		}
		float step = (float)(2*Math.PI / (double)_positions);
		float[][] buf = new float[2][_positions]; 
		for (int i=-1; ++i<_positions;) {
			buf[0][i] = (float)(_r * Math.cos(i*step));
			buf[1][i] = (float)(_r * Math.sin(i*step));
		}
		// The halves are swapped, so index i holds angle (i + n/2) * step. Index 0 is then (-r,
		// 0), the left point, and with n = 180 index 45 is at angle 3π/2, which is (0, -r) and
		// lies above the center on screen because y grows downward. This matches touchAngle's
		// clockwise-from-left order.
		int i=_positions/2;
		float[] temp = new float[i];
		// copy & switch
		System.arraycopy(buf[0], i, temp, 0, i);
		System.arraycopy(buf[0], 0, buf[0], i, i);
		System.arraycopy(temp, 0, buf[0], 0, i);
		System.arraycopy(buf[1], i, temp, 0, i);
		System.arraycopy(buf[1], 0, buf[1], i, i); 
		System.arraycopy(temp, 0, buf[1], 0, i);
		return buf;
	}
		
	/**
	 * Flags 16, 32 and 64 set highlighted, arrowsActive and pulseFlag; any state above 0 counts as
	 * on. Flag 64 also keeps the raw state, which the mode 1 ring colour checks against 2. Other
	 * flag values only trigger a redraw.
	 */
	public void setFlags(int flag, int state) {
		if (flag == 16) {
			highlighted = (state > 0);
		}
		if (flag == 32) {
			arrowsActive = (state > 0);
		}
		if (flag == 64) {
			pulseFlag = (state > 0);
			stateValue = state;
		}	
		invalidate();
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Negative clipRight or clipBottom means the layout must be recomputed from the canvas clip;
	 * otherwise the cached geometry is reused after a size check.
	 */
	@Override
	protected void onDraw(Canvas canvas) {	
		super.onDraw(canvas);
		
		if (clipRight >= 0 && clipBottom >= 0) {
			resetSizeIfChanged(sizeUnit, sizeUnit);
			// bounds were reset by the size check: redraw once
			if (!redrawPending && (clipRight < 0 || clipBottom < 0)) {
				redrawPending = true;
				refresh();
				return;
			}
		} else {
			// Sizes below follow min(clipRight, clipBottom); clipRight and clipBottom are 2 px
			// inside the clip rectangle.
			canvas.getClipBounds(clipRect);
			clipRight = clipRect.right - 2;
			clipBottom = clipRect.bottom - 2;

			if (screenWidth >= 600 && density < 1.5) {
				innerRadius *= 2;
				arrowSize *= 2;
			}
			
        	// All sizes follow the shorter side. For 300 px: radius 150, innerRadius 13, arrowSize
        	// 30, knobRadius 27, thumbRadius 28, edgeInset 75, outerRingStrokeWidth 15.
        	radius = Math.min(clipRight, clipBottom) / 2;
        	innerRadius = (int)(Math.min(clipRight, clipBottom) / 23F);
        	int buttonRadius = (innerRadius / 2);
        	arrowSize = (int)(Math.min(clipRight, clipBottom) / 10F);
        	knobRadius = (int)(arrowSize * .9F);
        	thumbRadius = (int)(arrowSize * .95F);
        	edgeInset = (int)(arrowSize * 2.5F);
            fillPaint.setAntiAlias(true);
            outerRingStrokeWidth = (int)(Math.min(clipRight, clipBottom)/20F);
            if (density >= 3) outerRingStrokeWidth *= 1.2F;
            strokeInset = outerRingStrokeWidth/2;
            dotRadius = (int)(2*density);
            ringStrokeWidth = (int)(3*density);
            ringOffset = (int)(4*density);
        	centerX = clipRight /2;
        	centerY = clipBottom /2;  
        	path = new Path();
        	path.setFillType(Path.FillType.EVEN_ODD);
			getLocationOnScreen(dataOffset);
			
			// For 300 px the clip is 298 and thumbRadius is 29, so knobRadius becomes 29, or 14 in
			// mode 2; on screens wider than 1000 the compound assignment truncates 29 * 1.15 to
			// 33.
			knobRadius = (mode == 2) ? thumbRadius / 2 : thumbRadius;
			if (screenWidth > 1000) knobRadius *= 1.15F;
			
			// The tables are built only while ringPoints is null. Later layouts, and mode changes
			// made through setMode, reuse the first radii. For a 298 px clip, centerX is 149, and
			// modes 0 and 1 use (149/2 - 1) = 73 times baseScale.
			if (ringPoints == null) {
				if (mode < 2) {
					ringPoints = buildRingPoints((int)((centerX/2-1) * baseScale), positions);
				} else {
					ringPoints = buildRingPoints((int)((centerX/2.4F) * baseScale), positions);
				}
        		dotPoints = buildRingPoints((int)((centerX+1) * baseScale), dotCount);
        	}
			
			// The renderer receives the new size once per layout, before its first draw.
			if (renderer != null) {
				renderer.setSize(clipRight, clipBottom, density);
			}
		}
		
		redrawPending = false;
		
		// With a renderer attached, it draws everything and the built-in styles below are skipped.
		if (renderer != null) {
			renderer.draw(canvas);
			return;
		}
		
		final int[] c = colors;

		try {
		
			// rows 0 draws the flat style sized from the computed geometry; rows 1 draws a
			// gradient style whose button offsets are fixed pixel values.
			if (rows == 0) {
				if (mode == 0 || mode == 2) {
					strokePaint.setColor(c[2]);
					// A stroke of 2 * innerRadius centered on radius - innerRadius puts the ring's
					// outer edge at radius.
					strokePaint.setStrokeWidth(innerRadius * 2);
					canvas.drawCircle(centerX, centerY, radius -innerRadius, strokePaint);
					fillPaint.setColor(arrowsActive ? c[3] : c[6]);
					// The up arrow's tip is at the clip top and its base lies at y = arrowSize;
					// the down arrow mirrors it about centerX * 2 + 1, which works because the
					// view is square.
					path.moveTo(centerX, clipRect.top);
					path.lineTo(centerX + arrowSize/1.3F, arrowSize);
					path.lineTo(centerX - arrowSize/1.3F, arrowSize);
					path.lineTo(centerX, clipRect.top);
					path.close();
					canvas.drawPath(path, fillPaint);
					path.reset();
					path.moveTo(centerX, centerX*2+1);
					path.lineTo(centerX + arrowSize/1.3F, centerX*2+1-arrowSize);
					path.lineTo(centerX - arrowSize/1.3F, centerX*2+1-arrowSize);
					path.lineTo(centerX, centerX*2+1);
					path.close();
					canvas.drawPath(path, fillPaint);
					path.reset();
					fillPaint.setColor(c[3]);
					path.moveTo(clipRect.left, centerY);
					path.lineTo(clipRect.left + arrowSize, centerY+arrowSize/1.3F);
					path.lineTo(clipRect.left + arrowSize, centerY-arrowSize/1.3F);
					path.lineTo(clipRect.left, centerY);
					path.close();
					canvas.drawPath(path, fillPaint);
					path.reset();
					// The right arrow sits on the clip's right edge when that edge extends past
					// 1.8 * centerX, otherwise at twice centerX.
					if (clipRect.right > centerX*1.8F) {
						path.moveTo(clipRect.right, centerY);
						path.lineTo(clipRect.right - arrowSize, centerY+arrowSize/1.3F);
						path.lineTo(clipRect.right - arrowSize, centerY-arrowSize/1.3F);
						path.lineTo(clipRect.right, centerY);
					} else {
						path.moveTo(centerX*2, centerY);
						path.lineTo(centerX*2 - arrowSize, centerY+arrowSize/1.3F);
						path.lineTo(centerX*2 - arrowSize, centerY-arrowSize/1.3F);
						path.lineTo(centerX*2, centerY);
					}
					path.close();
					canvas.drawPath(path, fillPaint);
					path.reset(); 
					if (mode != 2) {
						fillPaint.setColor(highlighted ? c[3] : c[6]);
						canvas.drawCircle(centerX, centerY, knobRadius, fillPaint);
					} else {
						// inner rotary ring
						strokePaint.setColor(DebugLog.scaleColor(c[1], 0.8F));
						strokePaint.setStrokeWidth(innerRadius - (screenWidth > 1024 ? 1 : 0));
						canvas.drawCircle(centerX, centerX, centerX - innerRadius * 2.5F, strokePaint);
						fillPaint.setColor(c[6]);
						// animFrame steps through 0..3 in the direction the angle moved since the
						// last draw and wraps at both ends; mode 1 uses it to choose which dots to
						// draw.
						if (currentAngle > lastWipeIndex) {
							animFrame ++;
							if (animFrame > 3) {
								animFrame = 0;
							}
						} else if (currentAngle < lastWipeIndex) {
							animFrame --;
							if (animFrame < 0) {
								animFrame = 3;
							}
						}
						int angle = currentAngle > ringPoints[0].length - 1 ? ringPoints[0].length - 1 : currentAngle;
						if (targetIndex > ringPoints[0].length - 1) {
							targetIndex = ringPoints[0].length - 1;
						}
						lastWipeIndex = angle;
						
						try {
							// The thumb index is clamped into the table, so an index past the end,
							// such as 179 with 178 points, draws at the last point.
							int pos = relativeMode ? targetIndex : angle;
							if (pos < 0) {
								pos = 0;
							} else if (pos >= ringPoints[0].length) {
								pos = ringPoints[0].length - 1;
							}
							canvas.drawCircle(centerX + ringPoints[0][pos], centerX + ringPoints[1][pos], thumbRadius / 1.5F, fillPaint);
						} catch(Exception npe) {
							DebugLog.log(-1, targetIndex + " " + angle);
							npe.printStackTrace();
						}
						fillPaint.setShader(null);
					}
				} else if (mode == 1) {
					// High-density or narrower screens (except exactly 800x600) colour the ring by
					// pulse state, and by c[6] once stateValue is 2 or more; other screens always
					// use c[3].
					if (density >= 3 || screenWidth < 1000 && !(screenWidth == 800 && screenHeight==600)) {
						if (stateValue <2) {
							strokePaint.setColor(pulseFlag ? c[2] : c[3]);
						} else {
							strokePaint.setColor(c[6]);
						}
						strokePaint.setStrokeWidth(outerRingStrokeWidth);
						canvas.drawCircle(centerX, centerX, centerX-strokeInset*1.2F, strokePaint);
					} else {
						strokePaint.setColor(c[3]);
						strokePaint.setStrokeWidth(outerRingStrokeWidth);
						canvas.drawCircle(centerX, centerX, centerX-strokeInset*1.2F, strokePaint);
					}
					// While pressed, every fourth dot is drawn starting at animFrame, so a change
					// of animFrame shifts the pattern one dot.
					if (pressed) {
						fillPaint.setColor(c[0]);
						for (int i = animFrame;i<dotCount;i+=4) {
							canvas.drawCircle(centerX+dotPoints[0][i], centerX+dotPoints[1][i], dotRadius, fillPaint);
						}
						strokePaint.setColor(c[0]);	
						strokePaint.setStrokeWidth(ringStrokeWidth);
						canvas.drawCircle(centerX, centerX, centerX + ringOffset, strokePaint);
					}
					fillPaint.setColor(screenWidth >= 1000 && !(density >= 3) ? c[6] : pulseFlag ? c[3] : c[6]);
					if (currentAngle > lastWipeIndex) {
						animFrame ++;
						if (animFrame > 3) {
							animFrame = 0;
						}
					} else if (currentAngle < lastWipeIndex) {
						animFrame --;
						if (animFrame < 0) {
							animFrame = 3;
						}
					}
					lastWipeIndex = currentAngle;
					
					try {
						// Same clamping as in mode 2, so a stale targetIndex cannot index past the
						// table.
						int pos = relativeMode ? targetIndex : currentAngle;
						if (pos < 0) {
							pos = 0;
						} else if (pos >= ringPoints[0].length) {
							pos = ringPoints[0].length - 1;
						}
						float x = centerX + ringPoints[0][pos];
						float y = centerX + ringPoints[1][pos];
						if (screenWidth < 1000) {
							canvas.drawCircle(x, y, density < 1? thumbRadius : thumbRadius / 1.2F, fillPaint);
						} else {
							canvas.drawCircle(x, y, thumbRadius, fillPaint);
						}
					} catch(Exception npe) {
						DebugLog.log(-1, targetIndex + " " + currentAngle);
						npe.printStackTrace();
					}
					fillPaint.setShader(null);
				}
			} else if (rows == 1) {	
				if (mode == 0 || mode == 2) {
					// Keeps c[1]'s colour bits and lowers its alpha to 0x77 for a translucent
					// diamond.
					fillPaint.setColor(c[1] & 0x77ffffff); 
					path.moveTo(centerX, clipRect.top+38);
					path.lineTo(clipRect.right-38, centerX);
					path.lineTo(centerX, clipRect.bottom - 38);
					path.lineTo(clipRect.left+38, centerX);
					path.lineTo(centerX, clipRect.top+38);
					path.close();
					canvas.drawPath(path, fillPaint);
					path.reset();
					fillPaint.setColor(0xff000000);
					// Each button is a 21 px black disc under a 20 px gradient disc, which leaves
					// a 1 px dark rim.
					canvas.drawCircle(centerX, clipRect.top + 20, 21, fillPaint);
					
					gradient = new RadialGradient(centerX+5, clipRect.top+25, 20, c[2], 0xff333333, Shader.TileMode.CLAMP);
					fillPaint.setShader(gradient);
					canvas.drawCircle(centerX, clipRect.top + 20, 20, fillPaint);
					fillPaint.setShader(null);
					fillPaint.setColor(!arrowsActive ? c[6] : c[0]);
					path.moveTo(centerX, clipRect.top+6);
					path.lineTo(centerX+arrowSize/1.7F, arrowSize * 1.5F);
					path.lineTo(centerX-arrowSize/1.7F, arrowSize * 1.5F);
					path.lineTo(centerX, clipRect.top+6);
					path.close();					
					canvas.drawPath(path, fillPaint);
					path.reset();
					
					fillPaint.setColor(0xff000000);
					canvas.drawCircle(centerX, clipRect.bottom - 20, 21, fillPaint);
			
					gradient = new RadialGradient(centerX+5, clipRect.bottom-15, 20, c[2], 0xff333333, Shader.TileMode.CLAMP);
					fillPaint.setShader(gradient);
					canvas.drawCircle(centerX, clipRect.bottom - 20, 20, fillPaint);
					fillPaint.setShader(null);
					
					fillPaint.setColor(!arrowsActive ? c[6] : c[0]);
					path.moveTo(centerX, clipRect.bottom -6);
					path.lineTo(centerX+arrowSize/1.7F, clipRect.bottom - arrowSize * 1.5F);
					path.lineTo(centerX-arrowSize/1.7F, clipRect.bottom - arrowSize * 1.5F);
					path.lineTo(centerX, clipRect.bottom-6);
					path.close();
					canvas.drawPath(path, fillPaint);  
					path.reset();
					
					fillPaint.setColor(0xff000000);
					canvas.drawCircle(clipRect.left + 20, centerX, 21, fillPaint);
						
					gradient = new RadialGradient(clipRect.left + 25, centerX+5, 10, c[2], 0xff333333, Shader.TileMode.CLAMP);
					fillPaint.setShader(gradient);
					canvas.drawCircle(clipRect.left + 20, centerX, 20, fillPaint);
					fillPaint.setShader(null);
					
					fillPaint.setColor(!arrowsActive ? c[6] : c[0]);
					path.moveTo(clipRect.left+6, centerX);
					path.lineTo(clipRect.left + arrowSize * 1.5F, centerX + arrowSize/1.7F);
					path.lineTo(clipRect.left + arrowSize * 1.5F, centerX - arrowSize/1.7F);
					path.lineTo(clipRect.left+6, centerX);
					path.close();
					canvas.drawPath(path, fillPaint);  
					path.reset();
					
					fillPaint.setColor(0xff000000);
					canvas.drawCircle(clipRect.right - 20, centerX, 21, fillPaint);
					
					gradient = new RadialGradient(clipRect.right-15, centerX+5, 10, c[2], 0xff333333, Shader.TileMode.CLAMP);
					fillPaint.setShader(gradient);
					canvas.drawCircle(clipRect.right - 20, centerX, 20, fillPaint);
					fillPaint.setShader(null);
					
					fillPaint.setColor(!arrowsActive ? c[6] : c[0]);
					path.moveTo(clipRect.right - 6, centerX);
					path.lineTo(clipRect.right -arrowSize * 1.5F, centerX + arrowSize/1.7F);
					path.lineTo(clipRect.right - arrowSize * 1.5F, centerX - arrowSize/1.7F);
					path.lineTo(clipRect.right- 6, centerX);
					path.close();
					canvas.drawPath(path, fillPaint);  
					path.reset();
					
					if (mode != 2) {
						fillPaint.setColor(0xff000000);
						canvas.drawCircle(centerX, centerX, 21, fillPaint);
						gradient = new RadialGradient(centerX+5, centerX+5, 20, c[2], 0xff333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						canvas.drawCircle(centerX, centerX, knobRadius, fillPaint);
						gradient = new RadialGradient(centerX+1, centerX+1, 8, c[!highlighted ? 3 : 10], 0xff333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(gradient);
						canvas.drawCircle(centerX, centerX, 8, fillPaint);
					} else {
						// inner disc with rotary thumb
						int rDisc = (int)(centerX * .68F);
						fillPaint.setShader(null);
						fillPaint.setColor(0xff222222);
						canvas.drawCircle(centerX, centerX, rDisc, fillPaint);
						fillPaint.setColor(0xff333333);
						canvas.drawCircle(centerX, centerX, rDisc-1, fillPaint);
						
						fillPaint.setShader(new LinearGradient(centerX-40, centerX-60, centerX+20, centerX, 0xff111111, 0xff333333, Shader.TileMode.CLAMP));
						canvas.drawCircle(centerX, centerX, rDisc-3, fillPaint);
						fillPaint.setShader(null);
						if (currentAngle > lastWipeIndex) {
							animFrame ++;
							if (animFrame > 3) {
								animFrame = 0;
							}
						} else if (currentAngle < lastWipeIndex) {
							animFrame --;
							if (animFrame < 0) {
								animFrame = 3;
							}
						}
						lastWipeIndex = currentAngle;
						// This table lookup is not clamped and sits outside the inner try, so an
						// out-of-range currentAngle ends the frame in the outer catch.
						fillPaint.setShader(new RadialGradient(centerX+ringPoints[0][currentAngle], centerX+ringPoints[1][currentAngle], thumbRadius, 0xff666666, 0xff000000, Shader.TileMode.CLAMP));
						try {
							float x1 = centerX + ringPoints[0][relativeMode ? targetIndex : currentAngle];
							float y1 = centerX + ringPoints[1][relativeMode ? targetIndex : currentAngle];
							// A thumb outside the clip ends the draw before the shader reset
							// below.
							if (x1 < 0 || x1 >clipRight || y1 <0 || y1>clipBottom) return;
							canvas.drawCircle(x1, y1, thumbRadius / 1.5F, fillPaint);
						} catch(Exception npe) {}
						fillPaint.setShader(null);
					}
				} else if (mode == 1) {
					if (stateValue < 2) {
						strokePaint.setColor(pulseFlag ? c[2] : c[3]);
					} else {
						strokePaint.setColor(c[6]);
					}
					strokePaint.setStrokeWidth(outerRingStrokeWidth);
					canvas.drawCircle(centerX, centerX, centerX-strokeInset, strokePaint);
					if (pressed) {
						fillPaint.setColor(c[0]);
						for (int i = animFrame;i<dotCount;i+=4) {
							canvas.drawCircle(centerX+dotPoints[0][i], centerX+dotPoints[1][i], dotRadius, fillPaint);
						}
						strokePaint.setColor(c[0]);	
						strokePaint.setStrokeWidth(ringStrokeWidth);
						canvas.drawCircle(centerX, centerX, centerX + ringOffset, strokePaint);
					}
					fillPaint.setColor(pulseFlag ? c[3] : c[6]);
					if (currentAngle > lastWipeIndex) {
						animFrame ++;
						if (animFrame > 3) {
							animFrame = 0;
						}
					} else if (currentAngle < lastWipeIndex) {
						animFrame --;
						if (animFrame < 0) {
							animFrame = 3;
						}
					}
					lastWipeIndex = currentAngle;
					
					try {
						float x1 = centerX + ringPoints[0][relativeMode ? targetIndex : currentAngle];
						float y1 = centerX + ringPoints[1][relativeMode ? targetIndex : currentAngle];
						if (x1 < 0 || x1 >clipRight || y1 <0 || y1>clipBottom) return;
						canvas.drawCircle(x1, y1, thumbRadius / 1.5F, fillPaint);
					} catch(Exception npe) {}
					fillPaint.setShader(null);
				}	
			} 
		} catch (NullPointerException npe) {
			// A NullPointerException anywhere in drawing clears initialized and reruns
			// initialize(); any other exception is dropped, leaving the frame partly drawn.
			initialized = false;
			try {
				initialize();
			} catch (Exception e) {}
		} catch (Exception e) {}
	}
	
	/**
	 * Dot animation phase, always kept in 0..3 by the wrap checks in onDraw.
	 */
	protected int animFrame;   

	/**
	 * An EXACTLY size is cached so that an AT_MOST size on the other axis can match it. Example:
	 * width EXACTLY 400 and height AT_MOST 1000 give height min(400, 1000), so the view is
	 * 400x400.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		// Measure Width
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				width = MeasureSpec.getSize(widthMeasureSpec);
				this.cachedWidth = width;
				break;

			case MeasureSpec.AT_MOST:
				// cachedHeight comes from an earlier pass, because width is measured before
				// height.
				if (this.cachedHeight != 0) {
					width = Math.min(this.cachedHeight, MeasureSpec.getSize(widthMeasureSpec));
				} else {
					width = Math.min((int) getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
				}
				break;

			case MeasureSpec.UNSPECIFIED:
				width = (int) getPreferredSize()[0];
				break;
		}

		// Measure Height
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.EXACTLY:
				height = MeasureSpec.getSize(heightMeasureSpec);
				this.cachedHeight = height;
				break;

			case MeasureSpec.AT_MOST:
				if (this.cachedWidth != 0) {
					height = Math.min(this.cachedWidth, MeasureSpec.getSize(heightMeasureSpec));
				} else {
					height = Math.min((int) getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
				}
				break;

			case MeasureSpec.UNSPECIFIED:
				height = (int) getPreferredSize()[1];
				break;
		}

		if (height == 0 && width == 0) {
			// no size - parent will resolve
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The smaller side wins, so the view is always square.
			int size = Math.min(width, height);
			setMeasuredDimension(size, size);
		}
	}
	
	/**
	 * Values outside 0..2 are ignored; the ring tables are not rebuilt for the new mode.
	 */
	public void setMode(int mode) {
		if (mode<0 || mode>2) return;
		this.mode = mode;
		invalidate();
	}
	
	@Override
	public void setRenderer(ComponentRenderer crs) {
		this.renderer = crs;
		// Negative clip fields force onDraw to recompute the layout and hand the new size to the
		// renderer.
		this.clipBottom = this.clipRight = -1;
		refresh();
	}

    /**
     * stepSize is at least 1 here; until this is called it stays 0, and every angle change then
     * fires a step.
     */
    public void setStepSettings(int _step, boolean sendStepEvents) {
    	this.sendStepEvents = sendStepEvents;
    	stepSize = Math.max(_step, 1);
    }
    
    // wiping from a corner to another position switches between mode 0 and 1
    protected void handleButtonClick(int index) {
		// Runs on release over a corner. Releasing on the corner pressed on down only cancels.
		// Pressing one corner and releasing on another toggles between modes 0 and 1; mode 2 is
		// left unchanged.
		if (!changeOnWipe) {
			return;
		}
    	
		if (pressedButton == index) {
			pressedButton = -1;
			return;
		}
				
		if ((pressedButton == 5 || pressedButton == 6 
				|| pressedButton == 7 || pressedButton == 8)) {
			if (mode == 0) {
				mode = 1;
			} else if (mode == 1) {
				mode = 0;
			}
			invalidate();
		}
		pressedButton = -1;
	}
    
    /**
     * Down and up events handle buttons and set up the drag; down then falls through to the rotary
     * code below, like a move. Moves are ignored in mode 0, while a button index from down is
     * held, or while a corner press is open.
     */
    @Override
    public boolean onTouch2(MotionEvent e, int index) {  
    	// A negative x offset means the screen location was never fetched.
    	if (dataOffset[0] < 0) {
    		this.getLocationOnScreen(dataOffset); 
    	}
    	
		if (TouchHelper.isPointerDown(e, index) || TouchHelper.isPointerUp(e, index)) {
			pressed = TouchHelper.isPointerDown(e, index);    
			buttonIndex = hitTestButton(e, index, pressed);
			
			if (pressed) {
				 // Only arrows and center (0..4) get a mask bit; corners are tracked through
				 // pressedButton.
				 if (buttonIndex >=0 && buttonIndex <=4) {
					 pressedMask |= 1 << buttonIndex;
					 lastButton = buttonIndex;
				 }
				 if (mode == 1) {
					 // double tap toggles the pulse flag
					 if (System.currentTimeMillis() - lastTime <300) {
					 	// This return skips the lastTime update below, so a third tap is timed
					 	// from the first tap's down.
					 	setFlags(64, pulseFlag ? 0 : 1);						 
						for (ChangeListener cl : changeListener) {
							cl.onEvent(-1, 1);
						}
						invalidate();
						return true;
					 }
				 } else if (mode == 2) {
					 // In mode 2 an arrow press never counts as touching the center; other presses
					 // count when they are within centerX of the center.
					 centerTouched = (buttonIndex >= 0 && buttonIndex <= 3) ? false 
							 : DebugLog.isWithinRadius((int)(e.getX(index)-dataOffset[0]), 
							 (int)(e.getY(index)-dataOffset[1]), centerX);
				 }
				 // Each rotary press starts a new monitor; storing it in speedMonitor ends any
				 // older one, whose loop checks identity.
				 if (buttonIndex < 0 && (mode == 1 || mode == 2)) {
					 speedMonitor = new SpeedMonitor();
					 speedMonitor.start();
				 }
				 lastTime = startTime = System.currentTimeMillis();
				 // Only corner indices 5..8 are kept; arrows and center are tracked by lastButton.
				 pressedButton = buttonIndex > 4 ? buttonIndex : -1;

				for (int i=0;i<buttonTimers.length;i++) {
					buttonTimers[i] = 200;
				}
				 System.currentTimeMillis();
			} else {
				// Clearing sampling and speedMonitor stops the monitor at its next wake-up.
				sampling = false;
				speedMonitor = null;
				
				// On release an arrow or the center pressed on down is reported as released even if the finger
				// slid off it. An arrow under the finger that was not pressed on down is ignored.
				buttonIndex = (lastButton >= 0 && lastButton <=4) ? lastButton :
    				(buttonIndex >= 0 && buttonIndex <=3 && lastButton < 0) ? -1 : buttonIndex;
				// Worked example: arrow 2 pressed, finger slid onto a corner, then released:
				// buttonIndex becomes 2 and bit 4 is cleared. Release over arrow 1 with no button
				// pressed gives -1.
				pressedMask = (buttonIndex >= 0 && buttonIndex <=4) ? pressedMask & ~(1 << buttonIndex) : pressedMask;
				lastButton = -1;
				centerTouched = false;
				if (buttonIndex > 4) {

					handleButtonClick(buttonIndex);
					buttonIndex = -1;
					return true;
				} else {
					pressedButton = -1;
				}
			}
			
			// Modes 0 and 2 report arrow and center as onEvent(index, 1 on down, 0 on up); mode 0
			// has no rotary input, so any other touch ends here.
			if (mode == 0 || mode == 2) {
				if (buttonIndex >= 0 && buttonIndex <=4) {
					for (ChangeListener cl : changeListener) {
						cl.onEvent(buttonIndex, pressed ? 1 : 0);
					}
					buttonIndex = -1;
					invalidate();
					return true;
				} else if (mode == 0) {
					return true;
				}
			}					
			
			// On down, channelMinor records the angle at which the drag starts.
			if (pressed) {
				channelMinor = currentAngle;
			}
			
			// Repeated events with the same action and unchanged angle are dropped; pointer
			// actions carry the pointer index, so different pointers differ.
			if (e.getAction() == lastAction && currentAngle == lastAngleSample)  {
				return true;
			} else {
				lastAction = e.getAction();
				lastAngleSample = currentAngle;
			}
						
			// The second argument is 0 when the touch lands on the current angle and 1 otherwise.
			int pushAngle = touchAngle(e, index);
			for (ChangeListener cl : changeListener) {
				cl.onTouchStateChanged(pressed,  currentAngle == pushAngle ? 0 : 1);
			}
			
			// Keeps the thumb where it was and moves it by the finger's change. Example:
			// targetIndex 30 and a press at 100 give offset -70, stored as 110; at angle 100 the
			// target is 210 - 180 = 30.
			if (relativeMode && pressed) {
				angleOffset = targetIndex - pushAngle;
				if (angleOffset < 0) {
					angleOffset = positions + angleOffset;
				}
			}
			
			// Release ends here, after the redraw request.
			if (!pressed) {
				invalidate();
				return true;
			} 
		} else if (mode == 0 || buttonIndex >= 0) {
			return true;
		}
	
		if (pressedButton >= 0) {  
			return true;
		}
		
		// In mode 2 a drag only turns the ring once the finger enters centerX - edgeInset of the
		// center; after that it stays active until release.
		if (mode == 2) {
			if (!centerTouched) {
				getLocationOnScreen(dataOffset); 
				centerTouched = DebugLog.isWithinRadius((int)(e.getX(index)-dataOffset[0]), 
						(int)(e.getY(index)-dataOffset[1]), centerX-edgeInset);
			}
			if (!centerTouched) {
				return true;
			}
		} else {
			centerTouched = true;
		}
		
		// Speed factor changes are announced as the factor ORed with 0x10.
		if (sendStepEvents) {					
			// touchX and touchY still hold the position from the previous touchAngle call. The
			// Chebyshev distance exceeds centerX only outside the view; example: 320 px right with
			// centerX 149 gives factor 320 / 149 = 2.
			int maxDist = (int)Math.max(Math.abs(touchX-centerX), Math.abs(touchY-centerX));
			speedFactor = (maxDist <= centerX) ? 1:  (maxDist / centerX);
						
			if (speedFactor != prevSpeedFactor) {
				for (ChangeListener cl : changeListener) {
				 	cl.onTouchStateChanged(true, (speedFactor | 0x10));
				}
				prevSpeedFactor = speedFactor;
			}	
		}

		
		currentAngle = touchAngle(e, index);
		// An index of 0 or 90 (left or right edge) reached by a jump of more than 10 is only
		// recorded, without a step or redraw.
		if (prevAngle != currentAngle) {
			// quadrant shift
			if (currentAngle % 90 == 0 && Math.abs(prevAngle-currentAngle) > 10) {
				prevAngle = currentAngle;
				return true;
			} 
			// targetIndex wraps into 0..positions - 1 because angleOffset is at most positions -
			// 1.
			if (relativeMode) {
				targetIndex = currentAngle + angleOffset;
				if (targetIndex >= positions) {
					targetIndex = targetIndex - positions;
				}
			}

			// Positive means clockwise. Crossing the left edge is corrected: prevAngle 178 and
			// currentAngle 2 would give -1 but becomes +1.
			direction = (prevAngle < currentAngle) ? 1 : -1;
			if (currentAngle <= 10 && prevAngle > positions -10) {
				direction = 1;
			} else if (currentAngle >= positions -10 && prevAngle <= 10) {
				direction = -1;
			}
			
			if (direction == 0) {
				direction = 1;
			}
			// speed is written by SpeedMonitor, so a fast turn sends larger steps.
			direction *= speed;
										
			// Post-increment makes a step fire every stepSize * speedFactor + 1 changes; with both
			// at 1 that is every second change, and with stepSize 0 every change.
			if (stepCounter ++ >= stepSize * speedFactor) {
				for (ChangeListener cl : changeListener) {
					cl.onValueChanged(direction);
				}
				stepCounter =0 ;
			} 
			prevAngle = currentAngle;
			invalidate();
		}
		
		return true;
   }
			
   // 0 / 1: left / right, 2 / 3: up / down, 4: center, 5 - 8: corners, -1: none
   private int hitTestButton(MotionEvent e, int index, boolean down) {
		// With a 298 px clip, knobRadius is 29 and edgeInset 75. The vertical band is within 60.9
		// px of centerX: center in mode 0, up within 75 px of the top, down within 75 px of the
		// bottom, otherwise -1. The horizontal band, tested only outside the vertical band, is
		// within 72.5 px of centerY.
		if (needsLocation) {
			getLocationOnScreen(dataOffset);
		}
			
		float x = e.getX(index) - dataOffset[0];					
		float y = e.getY(index) - dataOffset[1];
 	   
		if (mode != 1 && Math.abs(x - centerX) <= knobRadius * 2.1F) {
			if (mode == 0 && Math.abs(y - centerY) <= knobRadius * 2.1F) {
				return 4;
			} else if (y <= edgeInset) {
				return 2;
			} else if (y >= clipBottom - edgeInset) {
				return 3;
			}
		} else if (mode != 1 && Math.abs(y - centerY) <= knobRadius * 2.5F) {
			if (x <= edgeInset) {
				return 0;
			} else if (x >= clipRight - edgeInset) {
				return 1;
			}
		} else {
			// Mode 1 has no arrows; its corners are the outer thirds of each axis, and on down
			// they must also pass isInsideRing.
			if (mode == 2) {
				return -1;
			} else if (x < clipRight / 3F && y < clipBottom / 3F
					&& (!down || isInsideRing(x, y))) {
				return 5;
			} else if (x > clipRight * .66F && y < clipBottom /3F
					&& (!down || isInsideRing(x, y))) {
				return 6;
			} else if (x < clipRight / 3F && y > clipBottom * .66F
					&& (!down || isInsideRing(x, y))) {
				return 7;
			} else if (x > clipRight * .66F && y > clipBottom * .66F
					&& (!down || isInsideRing(x, y))) {
				return 8;
			} 
		}

		return -1;
   }
   
   /**
    * Outside mode 1 every point passes.
    */
   private boolean isInsideRing(float x, float y) {
	   if (mode != 1) {
		   return true;
	   }
	   
	   // Measured from the nearest corner, so each corner button is tested from its own corner.
	   double radPressed =  Math.sqrt(Math.pow(Math.min(x, clipRight - x),  2) + Math.pow(Math.min(y, clipBottom - y), 2));
	   // Example: a 298 px clip gives radFrame = sqrt(149² + 149²) ≈ 210.7 and a limit of 69.5. A
	   // touch at (40, 30) is 50 from its corner and passes.
	   double radFrame =  Math.sqrt(Math.pow(clipRight/2, 2) + Math.pow(clipBottom/2, 2));
	   
	   return radPressed < radFrame * 0.33F;
   }
	
   /**
    * Index 48 returns mode, 81 the thumb index, 49 the pressed mask, 50 a flag field and 0 the
    * enabled state; any other index returns -1.
    */
   @Override
   public int getInt(int index) {
	   switch(index) {
	   case 48:  return mode;
	   case 81: return relativeMode ? targetIndex : currentAngle;
	   case 49: return pressedMask;
	   case 50: 
		   // Bit 0 is arrowsActive, bit 1 highlighted; bits 2 and 3 (pulse, sss) are set only in
		   // mode 1. Example: mode 1, pulsing and highlighted gives 2 | 4 = 6.
		   int res = (arrowsActive ? 1 : 0) | (highlighted ? 2 : 0); 
		   res |= (mode == 1 && pulseFlag ? 4 : 0);
		   res |= (mode == 1 && sssEnabled ? 8 : 0);
		   return res;
	   case 0: return enabled ? 1 : 0;
	   }
	   
	   return -1;
   }
   
   /**
    * No index has an object value.
    */
   @Override
   public String getObject(int part) {
	   return null;
   }
   
   /**
    * Polls the angle every 100 ms and smooths its rate of change into the step multiplier speed
    * (1..6). It stops when released, when replaced, or after a long pause.
    */
   private class SpeedMonitor extends Thread {
	   
		private int[] speedHistory, deltaHistory;
		private int lastDelta, stableCount;
		
		/**
		 * Sets sampling on construction, before the thread starts, so its loop condition holds on
		 * the first check.
		 */
		private SpeedMonitor() {
			deltaHistory = new int[8];
			speedHistory = new int[6];
			sampling = true;
		}  
		
		@Override
		public void run() {   
			while(sampling && speedMonitor == this) {   			
				// The measure is the distance from index 90, so a move from 80 to 100 reads 10
				// both times and counts as no change.
				int delta = Math.abs(currentAngle-90);    
				int deltaDelta = Math.abs(delta - lastDelta);			
				// 51 unchanged polls in a row, about 5.1 s, end sampling and reset speed to 1.
				if (deltaDelta == 0) {
					stableCount++;
					if (stableCount > 50) {
						sampling = false;
						speed = 1;
						return;
					}
					lastDelta = delta;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					continue;
				}
				stableCount = 0;
				// Shifts an 8-sample window of per-poll changes; it starts zeroed, so a single
				// change of 40 averages to 5 and maps to level 1.
				for (int i=1;i<deltaHistory.length; i++) {
					deltaHistory[i-1] = deltaHistory[i];
				}
				deltaHistory[deltaHistory.length-1] = deltaDelta;				
				int sum = 0;
				for (int i=0;i<deltaHistory.length; i++) {
					sum += deltaHistory[i];
				}

				sum = Math.round((float)sum/deltaHistory.length);
				for (int i=1;i<speedHistory.length; i++) {
					speedHistory[i-1] = speedHistory[i];
				}
				// Average change per poll maps to levels: below 9 is 1, below 22 is 2, below 33 is
				// 3, below 45 is 4, below 55 is 5, else 6.
				if (sum < 9) {
					speedHistory[speedHistory.length-1] = 1;
				} else if (sum < 22) {
					speedHistory[speedHistory.length-1] = 2;
				}  else if (sum < 33) {
					speedHistory[speedHistory.length-1] = 3;
				} else if (sum < 45) {
					speedHistory[speedHistory.length-1] = 4;
				} else if (sum < 55) {
					speedHistory[speedHistory.length-1] = 5;
				} else {
					speedHistory[speedHistory.length-1] = 6;
				}
						
				sum =0;
				for (int i=0;i<speedHistory.length; i++) {
					sum += speedHistory[i];
				}	    
				
				// speed is the rounded mean of the last six levels, at least 1; a sustained level
				// 6 needs six polls to reach full speed.
				speed = Math.max(1, Math.round((float)sum/speedHistory.length));
				lastDelta = delta;			
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
			}
		}
	}
   
	
}
