/*
 * Implements a rotary knob control that keeps its position as an arc value from 0 to 270 plus a
 * step index from 0 to 10, derived from a level between 0 and maximum. It draws itself through an
 * attached renderer when one is set; otherwise it draws with its own circles and arcs, with the
 * style chosen by rows, dragging and vpotMode. Knob geometry is cached and recomputed in onDraw
 * only when the clip size changes or has been reset. Touch input follows a fixed order: a down
 * records the start value and posts a delayed long-click message, moves turn finger angle into
 * step events for the change listeners, and an up reports whether anything changed or fires a
 * double-tap event. Nearly every setter ends in refresh() to trigger a redraw.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

/**
 * Drawing fields such as radius, arcRect and circlePoints hold valid values only after onDraw has
 * computed them for the current clip size.
 */
public class Encoder extends MultitouchComponent implements SkinHost	{
	
    /**
     * This constructor does not call initFromAttributes, so paints, baseScale and pressTime keep
     * their field defaults until that method is called.
     */
    public Encoder(Context ctx) {super(ctx);}
    
    public Encoder(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initFromAttributes(attrs);
	}

	public Encoder(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);	
		initFromAttributes(attrs);
	}
	
	/**
	 * Returns a square size in pixels, chosen by screen width and density and tested in order. For
	 * example, width 800 at density 1.5 gives 240x240, and width 1440 at density 3 gives 540x540;
	 * anything matched by no rule gets 100 times density.
	 */
	private float[] getPreferredSize() {
		if (screenWidth>=600 && density>1 && density<2) return new float[] {160*density, 160*density};
		if (screenWidth>=600 && density<=1) return new float[] {190*density, 190*density};
		if (screenWidth>=1400 && density>=3) return new float[] {180*density, 180*density};
		return new float[] {100*density, 100*density};
	}
	
		/**
		 * The initialized guard makes repeated calls do nothing. Attribute names are matched
		 * case-insensitively, and a value that fails to parse leaves its field at the default.
		 */
		@Override
		public void initFromAttributes(AttributeSet atts) {
			if (initialized) return;
			
			super.initFromAttributes(atts);
			int resId;
			
			if (atts != null) for(int i = 0; i<atts.getAttributeCount(); i++) {
				if (atts.getAttributeName(i).equalsIgnoreCase("minWidth")) {
					// minWidth is parsed but not stored
					try {
						Integer.valueOf(atts.getAttributeValue(i)).intValue();
					}
					catch (Exception e) {try {
						if (atts.getAttributeValue(i).indexOf(".")!=-1)	Integer.valueOf(atts.getAttributeValue(i).substring(0, atts.getAttributeValue(i).indexOf("."))).intValue();
						
					}
					catch(Exception ex) {
						atts.getAttributeIntValue(i, 60);
					}
					}
				}
				else if (atts.getAttributeName(i).equalsIgnoreCase("value")) {
					try {
						// This is a level in the 0..maximum range, not an arc value; the setValue
						// call at the end of the method converts it.
						value = Integer.valueOf(atts.getAttributeValue(i));
					}
					catch (Exception e) {}
				}
				else if (atts.getAttributeName(i).equalsIgnoreCase("shadow_bmp")) {
					try {
						// getAttributeResourceValue returns the -1 default when the attribute is
						// not a resource reference, so the bitmap stays null and is never drawn.
						resId = atts.getAttributeResourceValue(i, -1);
						if (resId!=-1) shadowBitmap = BitmapFactory.decodeResource(getResources(), resId);
					}
					catch (Exception e) {}
				}
				else if (atts.getAttributeName(i).equalsIgnoreCase("dot_bmp")) {
					try {
						resId = atts.getAttributeResourceValue(i, -1);
						if (resId!=-1) dotBitmap = BitmapFactory.decodeResource(getResources(), resId);
					}
					catch (Exception e) {}
				}
				else if (atts.getAttributeName(i).equalsIgnoreCase("idLoc")) {
					try {
						// idLocation places the channel number: a negative value picks a corner
						// from dataOffset, 0 and 2 use the left corner and 1 uses the right; only
						// negative values and 2 get a dot behind the number.
						idLocation = Integer.valueOf(atts.getAttributeValue(i));
					}
					catch (Exception e) {}
				}
			}
			
			// The scale starts as the longer side divided by 320 and is then overridden by bands.
			// For example, 320x480 gives 1.5, 480x800 gives 800/370 ≈ 2.16 and 1080x1920 gives
			// 1920/385 ≈ 4.99. A height of 320 or less forces 1.05.
			baseScale = (screenHeight>screenWidth) ? (float)screenHeight/320f : (float)screenWidth/320f;
			if (screenHeight<=320) baseScale = 1.05f;
			else if (Math.max(screenHeight, screenWidth)<=432) baseScale = 1.08f;
			else if (Math.max(screenHeight, screenWidth)>=800 && Math.max(screenHeight, screenWidth)<850) baseScale = (screenHeight>screenWidth) ? (float)screenHeight/370f : (float)screenWidth/370f;
			else if (Math.max(screenHeight, screenWidth)>=850) baseScale = (screenHeight>screenWidth) ? (float)screenHeight/385f : (float)screenWidth/385f;
			
			fillPaint.setARGB(255, 90, 90, 90);
			fillPaint.setAntiAlias(true);
			strokePaint.setAntiAlias(true);
			strokePaint.setARGB(255, 40, 40, 40);
			textPaint.setColor(0xffdddddd);
			Typeface stdFont = ObjectTunnel.getTypeface(getContext(), 0);
			textPaint.setTypeface(stdFont);
			
			// With pressTime at Long.MAX_VALUE, now minus pressTime is negative and passes the
			// under-200 ms test, so move events are ignored until a touch-down stores a real time.
			pressTime = Long.MAX_VALUE;
			

			// value stays at its -1 default unless the value attribute parsed.
			if (value>=0) setValue(value);
		}
		
	    /**
	     * sensitivity multiplies the speed factor to give how many pending steps are swallowed
	     * before one is sent; recalc decides whether the first touch recomputes that speed factor.
	     */
	    public void setSensitivity(int sens, boolean recalc) {
			this.sensitivity = sens;
			this.accelerate = recalc;
		}
		
		/**
		 * Bit layout: bits 0-1 give vpotMode (taken only while vPotEnabled), bit 2 turns on the
		 * center dot, and any bit from 8 upward sets step to -1 so modes 0, 1 and 3 draw no
		 * segment. For example, 0x106 gives step -1, the dot on and mode 2.
		 */
		public void setState(int vpot, boolean noReset) {
			if (vpot<0) return;
			if (vpot>>8 != 0) step = -1;
			centerDotEnabled = ((vpot & 4)!= 0);
			if (vPotEnabled) this.vpotMode = (vpot & 3);
			if (noReset) refresh();
		}
	
	/**
	* Computes x and y coordinates of points on a circle with the given radius for reuse.
	* Both arrays are rotated by half a turn after computing.
	* @param radius radius of the circle
	* @param points number of points (reduced to an even number)
	* @return float [2][points] array
	*/
	float[][] computeCirclePoints(int radius, int points) {
		// An even count lets the two halves swap exactly; for example, 13 becomes 12 points, 30
		// degrees apart.
		if (points%2!=0) points--;
		float step = (float) (2*Math.PI/points);
		float[][] ret = new float[2][points];
		for (int i = -1; ++i<points;) {
			ret[0][i] = (float)(Math.cos(i*step)*radius);
			ret[1][i] = (float)(Math.sin(i*step)*radius);
		}
		// rotate both arrays by half a turn
		int plus = points/2;
		// After the swap, index i holds the point at i*step + 180 degrees. With 180 points, index
		// 0 is (-radius, 0), the left side in canvas coordinates.
		float[] temp = new float[plus];
		
		System.arraycopy(ret[0], plus, temp, 0, plus);
		System.arraycopy(ret[0], 0, ret[0], plus, plus);
		System.arraycopy(temp, 0, ret[0], 0, plus);
		System.arraycopy(ret[1], plus, temp, 0, plus);
		System.arraycopy(ret[1], 0, ret[1], plus, plus);
		System.arraycopy(temp, 0, ret[1], 0, plus);
		
		return ret;
	}		
	
	/**
	 * On a channel change, ringFlag alternates: when set, it is cleared and the old id is stored
	 * in lastId; when clear and lastId is already known, it is set again. Starting from selection
	 * mode 2, changes go true→false→true and so on.
	 */
	public void setIdAndValue(int inputId, int value) {
		if (channelId != inputId) {
			if (ringFlag) {
				lastId = channelId;
				ringFlag = false;
			}
			else if (lastId != -1) {
				ringFlag = true;
			}
		}

		channelId = inputId;
	    // currentId is the id last passed to setActiveValue.
	    active = (currentId == channelId);
	    
		if (value>=0) setValue(value);
		else refresh();
	}
	
	/**
	 * applyStep mode 0 with min as the step divisor; setActiveValue passes 10, which gives 27
	 * degrees per position.
	 */
	public void setIndexedValue(int pos, int min) {
		applyStep(0, pos, min);
	}

	public int getID() {
		return channelId;
	}
	
	public int getMode() {
		return mode;
	}

	public String getText() {
		return (text==null) ? "" : text;
	}
	
	public int getVPotMode() {
		return vpotMode;
	}
	
	/**
	 * Converts the arc back to a level; with maximum 1024, value 135 gives 512, and inverted value
	 * 270 gives 0.
	 */
	@Override
	public int getValue() {		
		return (inverted ? (int)(maximum-(float)value/270f*maximum) : (int)((float)value/270f*maximum));
	}
	
	@Override
	protected void onDraw(Canvas canvas)	{
		try	{
			// A size drift of up to 10 pixels keeps the cached geometry; a larger change forces
			// the recompute below.
			if (Math.abs(clipBottom-getHeight())>10 || Math.abs(clipRight-getWidth())>10) {
				clipBottom = -1;
		    	clipRight = -1;
			}
			
			// If updateClip still leaves no usable size, nothing is drawn this frame.
			if (clipRight<=0 || clipBottom<=0) {
		    	updateClip(canvas);
		    	
		    	if (clipRight<=0 || clipBottom<=0) return;
			    
		    	// All knob geometry derives from the clip width, so the knob is laid out in a
		    	// clipRight-sized square; clipBottom only places the center dot and goes to the
		    	// renderer.
		    	radius = (int) (clipRight/2);
		    	centerY = radius;
		    	innerRadius = radius-1;
		    	// For example, clipRight 200 gives radius 100, innerRadius 99 and stroke 36, so
		    	// arcRect is inset by 19 and the stroke's outer edge sits one pixel inside the
		    	// square.
		    	arcStrokeWidth = (int) (innerRadius/2.7f);
				arcRect = new RectF(arcStrokeWidth/2+1, arcStrokeWidth/2+1, clipRight-arcStrokeWidth/2-1, clipRight-arcStrokeWidth/2-1);
				bounds = new RectF(0, 0, clipRight, clipRight);
				textSize = innerRadius/3.5f;
				labelTextSize = innerRadius/4.9f;
				dotOffset = baseScale*5;
				dotSize = baseScale*9;
				
				labelRadius = labelTextSize/1.4f+density;
			    
			    if (text!=null) {
			    	textWidth = 0;
			    	textPaint.setTextSize(textSize);
			    	textPaint.getTextWidths(text, charWidths);
			    	for (int i=0; i<text.length(); i++) {				    	
			    		textWidth +=charWidths[i];					
			    	}
				}
			    	
			    if (rows!=0) radialShader = new RadialGradient(radius-20, radius, radius*2, 0xff999999, 0xff000000, Shader.TileMode.CLAMP); 
			    // The points lie on the middle of the arc stroke; angleRange (180) points are 2
			    // degrees apart, indexed by the touch angle.
			    circlePoints = computeCirclePoints((int)(innerRadius-arcStrokeWidth/2), angleRange);
			    
			    if (useShader) {
			    	radialShader = new RadialGradient(-40, -20, 260, 0xddc78f00, 0xddf7bf00, Shader.TileMode.CLAMP);
			    	secondaryShader = new RadialGradient(-40, -20, 160, 0xff777777, 0xff595959, Shader.TileMode.CLAMP);
			    }
			    if (renderer!=null) renderer.setSize(clipRight, clipBottom, density);
			}
			
			if (renderer != null) {
				renderer.draw(canvas);
			}
			else if (rows == 0) {	    
	    		// When the id is placed away from the dot, or the knob is disabled, or it is
	    		// neither selected nor active, only the id color changes; otherwise the dot is
	    		// drawn behind the id and the id text turns black.
	    		if (idLocation>=0 && idLocation!=2 || !enabled || (!selected && !active)) textPaint.setColor(colors[enabled ? 6 : 1]);
				else {
					fillPaint.setColor(active && showValue ? colors[4] : colors[3]);
					if (idLocation<0 || idLocation==2 ) {
						// Uses the same corner rule as the id text below, so the dot stays under
						// the number.
						if (idLocation<0) canvas.drawCircle(dataOffset[0]<40 ? dotOffset-4.0f : getWidth() - dotOffset+3.0f, dotOffset-1.0f, dotSize/2, fillPaint);
						else canvas.drawCircle(dotOffset-4.0f, dotOffset-1.0f, dotSize/2, fillPaint);
						textPaint.setColor(0xff000000);
					}
				}
				
				textPaint.setTextSize(labelTextSize);
				// Ids are shown 1-based. A negative idLocation picks the left corner when
				// dataOffset[0] is under 40, else the right.
				if (idLocation<0) canvas.drawText(String.valueOf(channelId+1), dataOffset[0]<40 ? labelRadius/2-2.0f : getWidth() - labelRadius/2-4.0f, labelRadius+3.0f, textPaint);
				else if (idLocation==0 || idLocation==2) canvas.drawText(String.valueOf(channelId+1), labelRadius/2-2.0f, labelRadius+3.0f, textPaint);
				else if (idLocation==1) canvas.drawText(String.valueOf(channelId+1), getWidth() - labelRadius/2-4.0f, labelRadius+3.0f, textPaint);

				// Resets the text color for the main label after the id color was changed above.
				textPaint.setColor(colors[6]);
				
				if (dotBitmap!=null) canvas.drawBitmap(dotBitmap, 0, 0, null);
				if (shadowBitmap!=null) canvas.drawBitmap(shadowBitmap, null , bounds, null);
				fillPaint.setColor(colors[2]);
				if (useShader) fillPaint.setShader(secondaryShader);
				canvas.drawCircle(radius, radius, innerRadius, fillPaint);
				if (useShader) fillPaint.setShader(null); 
				strokePaint.setColor(colors[1]);
				strokePaint.setStrokeWidth(arcStrokeWidth);
				
				// While dragging, a full ring in colors[1] is the track, and the indicator is a
				// pointer line to the center, a dot on the ring, or a 120-degree sweep that starts
				// at angle*2 degrees.
				if (dragging) {
					canvas.drawArc(arcRect, 0, 360, false, strokePaint);
					strokePaint.setColor(colors[active && showValue ? 4 : 3]);
					if (pointerStyle) {
						strokePaint.setStrokeWidth(5.0f);
						// useAngleOffset chooses outputAngle, the angle shifted by angleOffset and
						// wrapped into 0..angleRange, as the circlePoints index.
						canvas.drawLine(radius+circlePoints[0][useAngleOffset ? outputAngle : angle], radius+circlePoints[1][useAngleOffset ? outputAngle : angle], radius, radius, strokePaint);
						fillPaint.setColor(colors[2]);
						canvas.drawCircle(radius, radius, innerRadius/3, fillPaint);
					}
					else if (dotStyle) {
						try {
						canvas.drawCircle(radius+circlePoints[0][useAngleOffset ? outputAngle : angle], radius+circlePoints[1][useAngleOffset ? outputAngle : angle], arcStrokeWidth/2, fillPaint);
						}catch(Exception e) {}
					}	
					else {
						strokePaint.setColor(colors[active && showValue ? 4 : 3]);
						canvas.drawArc(arcRect, angle*2, 120, false, strokePaint);
					}
				}
				else {
					// Android arcs run clockwise from 3 o'clock, so the track goes from lower left
					// at 135 degrees over the top to lower right at 405 degrees.
					canvas.drawArc(arcRect, 135, 270, false, strokePaint);
					
					if (enabled) {
						// A negative alternating dims the value arc to 75 percent; a disabled knob
						// uses colors[6] at 70 percent.
						if (alternating>=0) {
							strokePaint.setColor(colors[active && showValue ? 4 : 3]);
						}
						else strokePaint.setColor(DebugLog.scaleColor(colors[active && showValue ? 4 : 3], 0.75f));
					}
					else strokePaint.setColor(DebugLog.scaleColor(colors[6], 0.7f));
					if (useShader) strokePaint.setShader(radialShader);
				
					// Indexed by step 0..10, with -1 drawing nothing. Mode 0 draws a 26-degree
					// marker starting at arcTable[4][step]. Mode 1 draws from the top outward:
					// step 0 starts at 135 with sweep 135, step 5 has sweep 0, and step 10 starts
					// at 270 with sweep 135. Mode 3 widens around the top, from 27 degrees at step
					// 5 to the full 270 at steps 0 and 10. Mode 2 fills from 135 degrees by value.
					switch (vpotMode) {
						case 0:
							if (step>=0) canvas.drawArc(arcRect, (float)arcTable[4][step], 26, false, strokePaint);
							break;
						case 1:
							if (step>=0) canvas.drawArc(arcRect, (float)arcTable[0][step], (float)arcTable[1][step], false, strokePaint);
							break;
						case 2:
							canvas.drawArc(arcRect, 135, value, false, strokePaint);
							break;
						case 3:
							if (step>=0) canvas.drawArc(arcRect, (float)arcTable[2][step], (float)arcTable[3][step], false, strokePaint);
						default:
							break;
					}
					
					// Draws the active marker as num arcs, each on a rect grown one pixel per
					// side, centered at 145+arcOffset and widening each time. At density 1.5 there
					// are 10 arcs with spans 4, 6, … 22 degrees.
					if (active && enabled) {
						strokePaint.setStrokeWidth(2);
						strokePaint.setColor(0xbb000000 | (colors[6] & 0xffffff));
						tempRect.set(arcStrokeWidth-2.0f, arcStrokeWidth-2.0f, clipRight-arcStrokeWidth+2.0f, clipRight-arcStrokeWidth+2.0f);
						int range = 4;
						int num = 8;
						if (density>=2) num = 15;
						if (density>1 && density<2) num = 10;
						if (density<1) num = 6;
						for (int i =0; i<num; i++) {
							tempRect.left = tempRect.left-1.0f;
							tempRect.top = tempRect.top-1.0f;
							tempRect.right = tempRect.right+1.0f;
							tempRect.bottom = tempRect.bottom+1.0f;
							canvas.drawArc(tempRect, 145+arcOffset-range/2, range, false, strokePaint);
							range += (density>=2) ? 1 : 2;
						}
					}
					
					if (useShader) strokePaint.setShader(null);
					// The dot sits near the bottom of the clip, in the gap left by the 270-degree
					// track.
					if (centerDotEnabled) {
						fillPaint.setColor(colors[0]);
						canvas.drawCircle(radius, clipBottom-(arcStrokeWidth*.67f), arcStrokeWidth*.3f, fillPaint);
					}
				}
				
				// && binds tighter than ||, so ringFlag or noInsertMode alone fills the inner disk
				// with colors[0]; highlightMode takes precedence with colors[3] at 0.8 when
				// selected and 0.5 otherwise.
				if (highlightMode) {
					fillPaint.setColor(DebugLog.scaleColor(colors[3],selected ? 0.8f : 0.5f));
					canvas.drawCircle(radius, radius, innerRadius-arcStrokeWidth, fillPaint);
				}
				else if (switchable && singleChar && text.length()>1 || ringFlag || noInsertMode) {
					fillPaint.setColor(colors[0]);
					canvas.drawCircle(radius, radius, innerRadius-arcStrokeWidth, fillPaint);
				}
				
				// The width is measured again on every draw because setLabel may have measured
				// with an earlier textSize, which is 0 before the first geometry pass.
				if (text!=null) {
			    	textPaint.setTextSize(textSize);
			    	textWidth = 0;
			    	textPaint.getTextWidths(text, charWidths);
			    	for (int i=0; i<text.length(); i++) {					
			    		textWidth +=charWidths[i];			
			    	}
			    	
			    	canvas.drawText(text, radius-textWidth/2, radius+5, textPaint);
				
				}
			}
			else if (rows == 1){					
				// skinPoints holds 12 points 30 degrees apart, so indices 8-10 fall at 60, 90 and
				// 120 degrees, the bottom of the face; those are skipped here, and index 9
				// (straight down) is drawn last on top of the hub.
				fillPaint.setColor(0xff000000);
				canvas.drawCircle(radius, radius, innerRadius+1, fillPaint);
				fillPaint.setColor(colors[2]);
				canvas.drawCircle(radius, radius, innerRadius, fillPaint);
				for(int i = 0; i<skinPoints[0].length; i++) {
					if (i<8 || i >=11) {
						fillPaint.setColor(colors[10]);
						canvas.drawCircle(radius+skinPoints[0][i], radius+skinPoints[1][i], 4f*baseScale, fillPaint);
					}
				}
				Shader shader = new LinearGradient(-10, -10, 300, 200, 0x22000000, 0x44ffffff, Shader.TileMode.CLAMP); 
				fillPaint.setShader(shader);
				canvas.drawCircle(radius, radius, innerRadius, fillPaint);
				fillPaint.setShader(null);
				fillPaint.setColor(colors[0]);
				canvas.drawCircle(radius, clipBottom*1.5f, innerRadius*1.5f, fillPaint);
				canvas.drawCircle(radius, radius, innerRadius/2+2, fillPaint);
				fillPaint.setShader(radialShader);								
				canvas.drawCircle(radius, radius, innerRadius/2, fillPaint);
				fillPaint.setShader(null);
				fillPaint.setColor(colors[10]);
				canvas.drawCircle(radius+skinPoints[0][9], radius+skinPoints[1][9], 4f*baseScale, fillPaint);
			}
			// The edit frame is drawn in every branch, including the renderer path.
			drawEditFrame(canvas);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each axis uses the last EXACTLY size of the other axis when it gets AT_MOST, so a knob sized
	 * exactly on one side stays square.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;
		int height = 0;
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		// For example, an earlier pass with height EXACTLY 300 makes a later AT_MOST width become
		// 300; with no earlier exact height, the preferred size is capped by the spec size.
		if (widthMode == View.MeasureSpec.AT_MOST) {
			// reuse the last exact height to stay square
			width = lastExactHeight;
			if (width == 0) width = (int) Math.min(getPreferredSize()[0], View.MeasureSpec.getSize(widthMeasureSpec));
		}
		else if (widthMode == View.MeasureSpec.UNSPECIFIED) width = (int) getPreferredSize()[0];
		else if (widthMode == View.MeasureSpec.EXACTLY) {
			width = View.MeasureSpec.getSize(widthMeasureSpec);
			lastExactWidth = width;
		}
		else width = 0;
		
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == View.MeasureSpec.AT_MOST) {
			height = lastExactWidth;
			if (height == 0) height = (int) Math.min(getPreferredSize()[1], View.MeasureSpec.getSize(heightMeasureSpec));
		}
		else if (heightMode == View.MeasureSpec.UNSPECIFIED) height = (int) getPreferredSize()[1];
		else if (heightMode == View.MeasureSpec.EXACTLY) {
			height = View.MeasureSpec.getSize(heightMeasureSpec);
			lastExactHeight = height;
		}
		
		// Only when both axes came out 0 does the superclass measure.
		if (width == 0 && height == 0) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			// For example, 300x200 becomes 200x200 from API 22 on; below that, both sizes are
			// kept.
			if (Build.VERSION.SDK_INT >= 22) {
				width = Math.min(width, height);
				height = Math.min(width, height);
			}
			setMeasuredDimension(width, height);
		}
	}
	
	float textSize, labelTextSize, touchOffsetX, touchOffsetY, dotSize, labelRadius, dotOffset, textWidth, lastTouchX, lastTouchY;
	private Bitmap shadowBitmap, dotBitmap;
	protected int radius, centerY, channelId, arcStrokeWidth, touchDownAngle, lastAngle, angleOffset, outputAngle, tapCount, alternating;
	protected int mode, savedVPotMode, speedMultiplier, stepCounter, positiveStepCount, negativeStepCount, pendingStep, lastSpeed, arcOffset;
	/**
	 * angleRange is both the circlePoints count and the scale for touch angles; value -1 means no
	 * level has been set yet, and step -1 means no segment.
	 */
	protected int angle = 2, angleRange = 180, currentId = -1, innerRadius = 8, value = -1, sensitivity = 1, lastId = -1, idLocation = -1, vpotMode = 2, step = -1;
	protected long pressTime, lastDownTime, lastUpTime, noInsertTime;
	protected boolean dragging, relativeMode, ringFlag, highlightMode, switchable, noInsertMode, noInsertPending, active;
	protected boolean changed, inverted, centerDotEnabled, selected, pointerStyle, dotStyle;
	private boolean useShader, singleChar;
	
	private boolean useAngleOffset = true, firstTouch = true, accelerate = true, vPotEnabled = true;
	
	private Shader radialShader, secondaryShader;
	private RectF arcRect = new RectF(6,6,70,70);
	private RectF bounds = new RectF(6,6,70,70);
	private RectF tempRect = new RectF();
	
	/**
	 * The level range, 1024 unless setRelativeMode or setMaximum replaces it.
	 */
	protected float maximum = 1024f;
	private float[] charWidths = new float[12];
	protected float[][] circlePoints, skinPoints;
	/**
	 * Rows 0/1 give the start and sweep for vpotMode 1, rows 2/3 the start and sweep for mode 3,
	 * and row 4 the start for mode 0, each indexed by step.
	 */
	private int[][] arcTable = {{135, 162, 189, 216, 243, 270, 270, 270, 270, 270, 270}, 
							  {135, 108, 81, 54, 27, 0, 27, 54, 81, 108, 135},
							  {135, 162, 189, 216, 243, 257, 243, 216, 189, 162, 135},
							  {270, 216, 162, 108, 54, 27, 54, 108, 162, 216, 270},
							  {135, 159, 184, 209, 233, 257, 283, 307, 321, 346, 19},
							  {27} };
	protected String text;
	/**
	 * Exact sizes from earlier measure passes, used to square the other axis.
	 */
	private int lastExactWidth = 0, lastExactHeight = 0;
	
	private ComponentRenderer renderer;
	
	/**
	 * Resetting the clip forces onDraw to recompute geometry and pass the size to the new
	 * renderer.
	 */
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		clipBottom = -1;
    	clipRight =  -1;
	}	
	
	/**
	 * Redraws only when the flag actually changes.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected != this.selected) {
			this.selected = selected;
			refresh();
		}
	}
	
	/**
	 * Existing value and step are not rescaled; they change only on the next setLevel.
	 */
	@Override
	public void setMaximum(int max) {
		maximum = max;
	}
	
	/**
	 * Keys map to single fields; any key not listed returns -1.
	 */
	@Override
	public int getInt(int key) {
		if (key == 32) return mode;
		if (key == 34) return vpotMode;
		if (key == 35) return (dragging ? angle | step << 16 : step);
		if (key == 36) return arcOffset;
		if (key == 37) return value;
		if (key == 33) return channelId;
		// Key 35, while dragging, packs angle into the low 16 bits and step above them, so angle
		// 90 and step 3 give 0x3005A. Key 38 is a bit set: 1 dragging, 2 center dot, 4 active, 8
		// showValue, 0x10 switchable, 0x20 selected.
		if (key == 38) return (dragging ? 1 : 0) | (centerDotEnabled ? 2 : 0) | (active ? 4 : 0) | (showValue ? 8 : 0) | (switchable ? 0x10 : 0) | (selected ? 0x20 : 0);
		if (key == 0) return (enabled ? 1 : 0); 
		if (key == 40) return idLocation; 
		
		return -1;
	}
	
	@Override
	public String getObject(int key) {
		if (key == 39) return text;
		return null;
	}
	
	
	/**
	 * Only the sign of alternating is read, when choosing the value arc color.
	 */
	public void setAlternating(int radius) {
		alternating = radius;
	}

	
	/**
	 * Goes through setLevel with offset false, so inversion applies.
	 */
	@Override
	public void setValue(int newValue) {
		setLevel(0, newValue, false);
	}
	
	/**
	 * When this knob is not the active one and value is not -1, value is applied as a packed step
	 * code with 27 degrees per position.
	 */
	public void setActiveValue(boolean offset, int newId, int value) {		
		active = newId == getID();	
		currentId = newId;
		if (value!=-1 && !active) setIndexedValue(value, 10);

		refresh();
	}
	
	/**
	 * Ignored while disabled; levels are clamped to 0..maximum. In mode 0, with maximum 1024,
	 * level 300 gives step 2 and value 79, or step 8 and value 191 when inverted; offset true
	 * skips inversion. Any other mode sets only arcOffset, from 0 to 250 degrees, which places the
	 * active marker.
	 */
	public void setLevel(int mode, int lev, boolean offset) {
		if (!enabled) return;	
	    
		if (lev>maximum) lev = (int)maximum;
		if (lev<0) lev = 0;
		
		if (mode==0) {
			dragging = false;

			step = (int)(lev/(maximum/10));
			value = (int) ((float)lev/maximum*270f);
			if (!offset && inverted) {
				step = 10-step;
				value = 270-value;
			}
		}
		else arcOffset = (int) ((float)lev/(float)maximum*250f);
	
		refresh();
	}
	
	/**
	 * Relative mode needs |max| > 2, and only |max| of 127 or more replaces the 1024 maximum.
	 * Entering relative mode or |max| 1 saves vpotMode and forces fill mode 2 (|max| 1 also zeroes
	 * the value); any other case restores the saved mode. Each path passes through setState, so
	 * the center dot is cleared.
	 */
	public void setRelativeMode(boolean relative, int max, boolean invert) {
		relativeMode = relative && Math.abs(max) > 2;
		maximum = Math.abs(max) < 127 ? 1024f : max;
		inverted = invert;
		if (relativeMode) {
			savedVPotMode = vpotMode;
			setState(2, true);
		}
		else if (Math.abs(max) == 1) {
			savedVPotMode = vpotMode;
			setState(2, false);
			setValue(0);
		}
		else setState(savedVPotMode, true);
	}
	
	public void setLabel(String text, boolean uCase) {
		if (text == null) return;
		if (this.text != null && this.text.equalsIgnoreCase(text) && !switchable) return;
		// A label longer than 7 characters that contains "=" keeps only the uppercased part before
		// it, so "Gain=12dB" becomes "GAIN".
		if (text.length()>7 && text.indexOf("=")!=-1) {
			this.text = (text.substring(0, text.indexOf("="))).toUpperCase();			
		}
		else this.text = (uCase ? text.toUpperCase() : text).trim();
		// The width buffer grows to fit the label and never shrinks.
		if (charWidths.length < this.text.length()) charWidths = new float[this.text.length()];
		// A hidden knob stores the text but skips measuring, the singleChar and No Insert
		// handling, and the redraw.
		if (getVisibility() != VISIBLE) return;
		textWidth = 0;
    	textPaint.setTextSize(textSize);
    	textPaint.getTextWidths(this.text, charWidths);
    	for (int i=0; i<this.text.length(); i++) {
    		textWidth +=charWidths[i];
    	}
		
		// singleChar is cleared only by setSwitchable.
		if (switchable && this.text.length()<=1) singleChar = true;
		
		// Receiving "No Insert" turns noInsertMode off and starts a 500 ms window; a different
		// label longer than one character within that window turns the mode back on.
		if (noInsertMode && this.text.equalsIgnoreCase("No Insert")) {
			noInsertMode = false;
			noInsertTime = System.currentTimeMillis();
			noInsertPending = true;
		}
		else if (noInsertPending && this.text.length()>1 && !this.text.equalsIgnoreCase("No Insert")) {
			if (System.currentTimeMillis()-noInsertTime<500) {
				noInsertMode = true;
				noInsertPending = false;
			}
		}
		refresh();
	}
	
	public void setText(String text) {
		setLabel(text, true);
	}

	/**
	 * Clearing singleChar makes the next setLabel decide it again.
	 */
	public void setSwitchable(boolean sw) {
		switchable = sw;
		singleChar = false;
		refresh();
	}
	
	/**
	 * Only mode 0 matters; disabling forces fill mode, and setState then cannot change vpotMode.
	 */
	public void setVPotEnabled(int mode, boolean active) {
		if (mode==0) {
			vPotEnabled = active;
			if (!vPotEnabled) vpotMode = 2;
		}
		refresh();
	}
	
	@Override
	public boolean onTouch2(final MotionEvent e, int pointerIndex) {
		if (!enabled) return true;
		int actionCode = e.getAction();
		final int code = actionCode&MotionEvent.ACTION_MASK;
		int eCode = e.getEdgeFlags();
		
		// An edge-flagged event cancels the long click and reports a release, flagged 1 when the
		// value differs from the value at touch-down.
		if (eCode != 0) {
			cancelMessages(8);
			for (ChangeListener cl : changeListener) {			
				cl.onTouchStateChanged(false, (channelMinor!=value ? 1 : 0));
			}
			return true;			
		}

		// Bit tests on the masked code: ACTION_MOVE (2), UP (1), CANCEL (3) and POINTER_UP (6)
		// enter this branch, while DOWN and POINTER_DOWN (5) go to the touch-down branch.
		if (code != MotionEvent.ACTION_DOWN && (code&MotionEvent.ACTION_POINTER_DOWN) < MotionEvent.ACTION_POINTER_DOWN) {
			// POINTER_UP passes because 6 & 6 = 6, while MOVE fails because 2 & 6 = 2.
			if (code == MotionEvent.ACTION_UP || code == MotionEvent.ACTION_CANCEL || (code&MotionEvent.ACTION_POINTER_UP) >= MotionEvent.ACTION_POINTER_UP) {
				lastUpTime  = System.currentTimeMillis();
				cancelMessages(8);
				
				// lastDownTime set here makes the normal touch-down path drop any down within 300
				// ms.
				if (highlightMode || ringFlag) {
					lastDownTime  = System.currentTimeMillis();
					tapCount = 0;
					return true; // don't check for double clicks
				}
				
				dragging = false;
				// A release after more than 200 ms counts as a drag. A faster release adds a tap;
				// the second one fires onEvent(0, 1), skips the release report, and blocks moves
				// until the next down.
				if (code == MotionEvent.ACTION_CANCEL || (System.currentTimeMillis()-pressTime)>200) tapCount = 0; // not a click, but a drag!
				else { // it may be a double tap
					tapCount ++;					
					if (tapCount>1) {
						for (ChangeListener cl : changeListener) {			
							cl.onEvent(0, 1);
						}
						tapCount = 0;
						pressTime = Long.MAX_VALUE;
						return true;
					}
				}
				refresh();
				
				changed = !switchable && (value!=channelMinor || Math.abs(angle-touchDownAngle)>2);

				for (ChangeListener cl : changeListener) {			
					cl.onTouchStateChanged(false, (changed ? 1 : 0));
				}
			}
			else if (System.currentTimeMillis()-pressTime<200 || switchable || highlightMode || ringFlag);
			else {
				
				// Moves reach here only after the first 200 ms of a press and outside the
				// switchable, highlight and ring modes.
				tapCount = 0;
				final float x = e.getX(pointerIndex);
				final float y = e.getY(pointerIndex);
				// The dominant axis sets the direction: right or up is +1, left or down is -1.
				// Moves under 2 pixels are ignored, and angle steps by 2 within 2..280.
				if (!firstTouch) {				
					int sign = -1;
					float xDist = Math.abs(x - lastTouchX);
					float yDist = Math.abs(y - lastTouchY);
					if (xDist<2 && yDist<2) return true;
					if (xDist>yDist) sign = x>lastTouchX ? 1 : -1;
					else sign = y>lastTouchY ? -1 : 1;			
					
					if (sign<0 && angle>2) angle -= 2;
					else if (sign>0 && angle<280) angle += 2;
					for (ChangeListener cl : changeListener) {			
						cl.onValueChanged(sign);
					}		
		
					lastTouchX = x;
					lastTouchY = y;
					refresh();
				}
				else {
					// Only absolute mode shows the dragging indicator; the touch point is made
					// relative to dataOffset.
					dragging = !relativeMode;			
					touchOffsetX = x-dataOffset[0];
					touchOffsetY = y-dataOffset[1];
					angle = -1;
					
					if (accelerate) {
						// The distance from the center along the larger axis sets the speed:
						// within 1.5 radii it is 0, beyond that it is distance/radius, so 320
						// pixels at radius 100 gives 3. Listeners hear 0x10|speed only when the
						// speed changes.
						int speedIndex = (int) Math.max(Math.abs(touchOffsetX-radius), Math.abs(touchOffsetY-centerY));
						speedMultiplier = (speedIndex<=radius*1.5f ? 0 : speedIndex/radius);
						if (speedMultiplier!=lastSpeed) {
							for (ChangeListener cl : changeListener) {			
								cl.onTouchStateChanged(true, 0x10 | speedMultiplier);
							}
							lastSpeed = speedMultiplier;
						}
					}			

					// quadrant of the touch point around the center
					int arc = touchOffsetX<radius
						? touchOffsetY<radius ? 0 : 3
						: touchOffsetY<radius ? 1 : 2;
					
					// Each quadrant adds 90 degrees so the angle runs clockwise from 9 o'clock:
					// straight left is 0, up 90, right 180, down 270. Scaling by angleRange/360
					// then maps this to 0..180, so a touch straight above gives 45.
					double xOff = radius-touchOffsetX;
					double yOff = radius-touchOffsetY;
					
					double angleOS = Math.toDegrees(Math.atan(xOff/yOff));
					angle = arc*90;
					switch(arc) {
						case 0: angle += (int)(90-angleOS);
							break;
						case 1: angle += (int)(-1*angleOS);
							break;
						case 2: angle += (int)(90-angleOS);
							break;
						case 3: angle += (int)(-1*angleOS);
							break;
					}
					angle = (int)(angle*(angleRange/360f));
					
					// Moving more than 15 dp from the touch-down point cancels the pending long
					// click.
					if (Math.abs(e.getX(pointerIndex)-point.x)>15*density || Math.abs(e.getY(pointerIndex)-point.y)>15*density) cancelMessages(8); 

					if (lastAngle != angle) {
						// A jump of more than 10 onto a multiple of 90 is dropped without updating
						// lastAngle, so the boundary between left-below and left-above does not
						// read as a full turn.
						if (angle%90 == 0 && Math.abs(lastAngle-angle)>10) return true;
						
						changed = true;
						int sign = (lastAngle < angle ? 1 : -1);
						pendingStep = 0;
						// Three consecutive moves in one direction start emitting ±1 (flipped when
						// inverted), and each further move that way emits again; reversing resets
						// the opposite count.
						if (!relativeMode) {
							if (sign<0) {
								negativeStepCount++;
								positiveStepCount = 0;
								if (negativeStepCount>2) pendingStep = (inverted ? 1 : -1);
							}
							else {
								positiveStepCount++;
								negativeStepCount = 0;
								if (positiveStepCount>2) pendingStep = (inverted ? -1 : 1);
							}
							if (useAngleOffset) {
								outputAngle = angle-angleOffset;
								if (outputAngle<0) outputAngle = outputAngle+angleRange;
							}			
							
							// stepCounter advances only for pending steps; with sensitivity 1 and
							// speed 2, every third one is sent, and at speed 0 every one is.
							if (pendingStep!=0 && ++stepCounter>sensitivity*speedMultiplier) {
								for (ChangeListener cl : changeListener) {
									cl.onValueChanged(pendingStep);
								}
								stepCounter = 0;
							}
						}
						else {
							// The window starts at angle 167: 167..180 maps to 0..13 and 0..100
							// maps to 13..113, so angle 50 gives 63, which is 570 with maximum
							// 1024. Listeners get the inverted level, while the arc shows it
							// uninverted through offset true.
							int angleVal = angle + (angle>=167 ? -167 : 13);
							if (angleVal>113) return true;
							pendingStep = (int) ((float)angleVal/113f*maximum);
							for (ChangeListener cl : changeListener) {			
								cl.onValueChanged(inverted ? (int)(maximum-pendingStep) : pendingStep);
							}
							setLevel(0, pendingStep, true);
						}						
						lastAngle = angle;
						refresh();
					}
				}
			}	
		}
		else {
			// These modes report only the press (1 highlight, 2 ring or switchable, 3 No Insert),
			// with no tracking or long click.
			if ((highlightMode || ringFlag) || switchable || noInsertMode) {
				for (ChangeListener cl : changeListener) {			
					cl.onTouchStateChanged(true, (highlightMode ? 1 : ((ringFlag || switchable) ? 2 : 3)));
				}		
				tapCount = 0;			
				return true;				
			}		
			else {
				pressTime = (switchable ? 0 : System.currentTimeMillis());
				
				// A down within 300 ms of the stamp set on a release in highlight or ring mode is
				// swallowed.
				if (pressTime-lastDownTime<300) {
					return true;
				}

				// A gap of more than 500 ms since the last release starts a new double-tap count.
				if (pressTime-lastUpTime>500) tapCount = 0;
				for (ChangeListener cl : changeListener) {			
					cl.onTouchStateChanged(true, (switchable ? 2 : 0));
				}
			}		
			// These snapshots feed the long-click movement check and the change test done at
			// release.
			point = new Point((int)e.getX(pointerIndex), (int)e.getY(pointerIndex));
			channelMinor = value;
			touchDownAngle = angle;
			changed = false;
			
			// Fires after 1000 ms unless it is cancelled by a release, an edge event or movement;
			// handleMessage2 forwards it.
			postMessage(8, "long_click", channelId, 1000);
		}
		return true;
	}	
	
	/**
	 * Only message 8, the long click, is handled; it reaches listeners as onEvent(8, 0).
	 */
	@Override
	protected void handleMessage2(Message msg) {
		switch(msg.what) {
			case 8:
				for (ChangeListener cl : changeListener) {
					cl.onEvent(8, 0);
				}
		}			
	}

	/**
	 * The skin hub shader is built only when onDraw recomputes geometry, so it exists only if rows
	 * was nonzero at that time.
	 */
	public void setSkin(int mode) {
		rows = mode;
		
		if (rows != 0) skinPoints = computeCirclePoints((int)(30f*density), 13);
	}
	
	/**
	 * Mode 3 is allowed only for channel ids up to 4 and falls back to 0 otherwise; the three
	 * flags are exclusive, and clearing lastId restarts the ringFlag alternation.
	 */
	public void setSelectionMode(int val) {
		mode = val;
		if (mode == 3 && channelId>4) mode = 0;
		
    	lastId = -1;
		highlightMode = (mode==1);
		ringFlag = (mode==2);
		noInsertMode = (mode==3);
		if (mode==0) switchable = false;
		refresh();
	}
	
	/**
	 * viewValue packs a position 1..11 in its low nibble (12..15 and negatives are rejected) and
	 * setState bits above it. For example, 0x46 with step 10 turns on the center dot, sets
	 * vpotMode 0 and gives value 135 with step 5; position 0 gives value 0 and step -1.
	 */
	public void applyStep(int mode, int viewValue, int step) {
		try {
			if (viewValue>=0 && !(!enabled || viewValue%16>11)) {
				if (mode ==0) {
					setState(viewValue>>4, false);
					// A step of 0 throws ArithmeticException here, which is caught and printed,
					// and setState has already been applied by then.
					step = 270 / step;
					viewValue &= 0xf;
					value = step*(viewValue-1);
					if (value<0) value = 0;
					else if (value>maximum) value = (int) maximum;
					this.step = viewValue-1;
				}
				else {
					setLevel(1, (int)((float)maximum/10f*((viewValue & 0xf)-1)), false);
				}
				
				if (dragging) return;
				refresh();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
