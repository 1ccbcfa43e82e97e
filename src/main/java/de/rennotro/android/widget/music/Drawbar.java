/*
 * Keeps an integer value from 0 to maximum as a draggable knob on a vertical or horizontal track,
 * with the knob's position held as normalizedValue in 0..1. Constructors set defaults, and
 * initFromAttributes sizes the view from XML attributes and screen metrics. onDraw runs
 * prepareLayout lazily whenever clipRight or clipBottom is zero or less, then draws through
 * renderer if one is set, or else in the built-in style picked by rows. onTouch2 hit-tests
 * pointers against knobRect, and updateFromTouch turns coordinates into normalizedValue, value and
 * ChangeListener calls, while setValueInternal changes value without notifying listeners. The
 * boolean setters mirror their state into modeFlags bits, and getInt hands state to the renderer
 * by numeric property codes.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MeasureHelper;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.cs.CsSkinRenderer;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

/**
 * GUI-Element implementing a "horizontal/vertical slider"-alike UI element. Can be used in custom layouts created in XML or programmatically.
 * Orientation is chosen automatically based on width and height settings. For skinned drawing {@see #setRenderer(ComponentRenderer)}
 **/
public class Drawbar extends MultitouchComponent implements SkinHost {
	
	/**
	 * savedValue is the last applied value, which setMaximum applies again. knobHeight2 and
	 * knobWidth2 are half sizes, used to centre the knob on a track position.
	 */
	protected int tickSpacing, knobMargin, savedValue, knobHeight, knobBaseHeight;
	protected int knobHeight2, knobWidth, knobWidth2, trackOffset;
	protected int paddingX,	paddingY;
	protected int trackStart, trackEnd, trackLength, trackStartX, trackEndX, centerLine;
	
	/**
	 * touchOffset is the distance from the touch point to the knob centre, taken at press time, so
	 * a drag keeps that gap instead of snapping the knob centre under the finger.
	 */
	protected int midiStatus, labelPosition, skinType, touchOffset, stepIndex, referenceWidth, referenceHeight;
	/**
	 * longClickState is 0 after a press and rises to 1 or 2 as a drag moves away from the value
	 * the press started with. Only state 0 lets a long click fire.
	 */
	protected int value, maximum, knobArea, longClickState, alternating;
	protected long lastClickTime;
	protected boolean pressed, flipped, touchHit, vertical, inverted, stepped;
	protected boolean highlighted, allowJumps, pitchWheelEmulation, showLiveInput, outsideMoveable, showCenterMarker;
	protected int fillColor;
	/**
	 * normalizedValue 1 puts the knob at the top of a vertical track. midiValue stays -1 until a
	 * type 1 update. A ratio of -1 makes getInt(20) report defaultRatio.
	 */
	protected float normalizedValue, midiValue, defaultRatio, ratio, scale2;
	private int[] grmrk;
	private Rect vbr, knobRect;
	private Bitmap  vkBmp, vbBmp, activeBmp;
	private int knobBitmapRes;
	public ComponentRenderer renderer;
	/**
	 * Records, for each pointer index, whether its press hit the knob band.
	 */
	private boolean[] lastTouchInside = new boolean[12];
	
	/**
	 * Sets the defaults shared by all three constructors, then calls initialize() instead of
	 * parsing attributes.
	 */
	public Drawbar(Context c) {
		super(c);
		new Path();
		vertical = true;
		outsideMoveable = true;
		showLiveInput = true;
		maximum = 1024;
		// -1 can never equal a clamped value, so the first setValue always passes the change check
		// in setValueInternal.
		value = -1;
		referenceWidth = 80;
		referenceHeight = 270;
		knobArea = 40;
		stepIndex = -1;
		fillColor = -1;
		normalizedValue = 1f;
		midiValue = -1f;
		defaultRatio = 0.775f;
		ratio = -1f;
		scale2 = 1f;
		initialize();
	}
	
	/**
	 * Same defaults as the other constructors, then sizing and styling come from the XML
	 * attributes.
	 */
	public Drawbar(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        new Path();
        vertical = true;
		outsideMoveable = true;
		showLiveInput = true;
		maximum = 1024;
		value = -1;
		referenceWidth = 80;
		referenceHeight = 270;
		knobArea = 40;
		stepIndex = -1;
		fillColor = -1;
		normalizedValue = 1f;
		midiValue = -1f;
		defaultRatio = 0.775f;
		ratio = -1f;
		scale2 = 1f;
        initFromAttributes(attrs);
    }
	
	 public Drawbar(Context c, AttributeSet attrs) {
        super(c, attrs);
        new Path();
        vertical = true;
		outsideMoveable = true;
		showLiveInput = true;
		maximum = 1024;
		value = -1;
		referenceWidth = 80;
		referenceHeight = 270;
		knobArea = 40;
		stepIndex = -1;
		fillColor = -1;
		normalizedValue = 1f;
		midiValue = -1f;
		defaultRatio = 0.775f;
		ratio = -1f;
		scale2 = 1f;
        initFromAttributes(attrs);
    }

	/**
	 * The whole body is wrapped in a catch-all, so a failure part way through leaves later
	 * settings such as paints, padding and highlighted at their earlier values.
	 */
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		try {
			super.initFromAttributes(attrs);
			// A fresh touchRect is made on every attribute pass.
			touchRect = new Rect();
			
			if (attrs != null) for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equalsIgnoreCase("minWidth")) {
					try {
						// minWidth is parsed as an integer first. If that fails and the text has a
						// dot, the part before the dot is used, so "80.5" gives 80. Text without a
						// dot keeps the current width. Only a failing dotted parse falls back to
						// getAttributeIntValue with 80.
						referenceWidth =  Integer.valueOf(attrs.getAttributeValue(i));
					} catch (Exception e) {
						try {
							if (attrs.getAttributeValue(i).indexOf(".") != -1) referenceWidth =  Integer.valueOf(attrs.getAttributeValue(i).substring(0, attrs.getAttributeValue(i).indexOf(".")));
						} catch (Exception e2) {
							referenceWidth = attrs.getAttributeIntValue(i, 80);
						}
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("minHeight")) {
					try {
						referenceHeight =  Integer.valueOf(attrs.getAttributeValue(i));
					} catch (Exception e) {
						try {
							if (attrs.getAttributeValue(i).indexOf(".") != -1) referenceHeight =  Integer.valueOf(attrs.getAttributeValue(i).substring(0, attrs.getAttributeValue(i).indexOf(".")));
						} catch (Exception e2) {
							referenceHeight = attrs.getAttributeIntValue(i, 270);
						}
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("value")) {
					// Kept only as savedValue here. It reaches the knob later, when setMaximum
					// sees it strictly between 0 and the new maximum.
					try { savedValue = Integer.valueOf(attrs.getAttributeValue(i)); } catch (Exception e) { }
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("knob_bmp")) {
					try {
						int id = attrs.getAttributeResourceValue(i, -1);
						// The bitmap is decoded at each layout in onDraw.
						if (id != -1) knobBitmapRes = id;
					} catch (Exception e) { }
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("track_bmp")) {
					try {
						int id = attrs.getAttributeResourceValue(i, -1);
						// The track bitmap is decoded right away, unlike the knob bitmap. Only the
						// rows == 2 drawing style uses it.
						if (id != -1) vbBmp = BitmapFactory.decodeResource(getResources(), id);
					} catch (Exception e) { }
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("midi_status")) {
					try { midiStatus = attrs.getAttributeIntValue(i, 7); } catch (Exception e) { }
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("knob_area")) {
					try { knobArea = attrs.getAttributeIntValue(i, 30); } catch (Exception e) { }
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("fill_bg")) {
					try { fillColor = attrs.getAttributeIntValue(i, -1); } catch (Exception e) { }
				}
			}
			// Percent sizing takes precedence. For example, a 1280x800 screen at 10% width gives
			// 128, which the 1.06 factor turns into 135 because the compound assignment truncates.
			// Orientation then follows whichever reference side is longer.
			if (percentWidth > 0 && percentHeight > 0) {
				referenceWidth = (int) ((screenWidth / 100f) * percentWidth);
				if (density < 1f) referenceWidth *= 0.93f; 
				else {
					if (screenWidth > 800 && screenHeight < 960) referenceWidth *= 1.06f;
					else if (screenWidth >= 960 && screenHeight < 1000) referenceWidth *= 1.08f;
				}
				
				referenceHeight = (int) ((screenHeight / 100f) * percentHeight);
				vertical = referenceHeight > referenceWidth;
			} else {
				vertical = referenceHeight > referenceWidth;
				
				// Horizontal bars get width factors chosen by screen width bands, and baseScale is
				// forced to 1 on screens with a side above 1000.
				if (!vertical) {
					if (screenWidth > 820 && screenWidth < 1000) referenceWidth *= 1.03f;
					else if (screenWidth > 1000 && screenWidth <= 1024) {
						if (density > 1) {
							referenceWidth *= 0.8f;
							referenceHeight *= 0.85f;
						} else referenceWidth *= 0.95f;
					} else if (screenWidth > 1024) referenceWidth *= 1.145f;				
				
					if (screenWidth > 1000 || screenHeight > 1000) baseScale = 1f;
				} else {
					// For vertical bars, baseScale is the longer screen side divided by a constant
					// chosen from screenHeight. For example, 480x800 gives 800 / 361.5 ≈ 2.21.
					if (screenHeight == 480) baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 365f; 
					else if (screenHeight == 800) baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 361.5f;
					else if (screenHeight > 800) baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 362f; 
					else if (screenHeight > 330 && screenHeight < 420) baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 362f;
					else baseScale = (screenHeight > screenWidth ? screenHeight : screenWidth) / 350f;
				
					// scale2 is the shorter side divided by 3 in portrait or 3.25 in landscape,
					// then by 90. For example, 480x800 gives 480 / 3 / 90 ≈ 1.78.
					scale2 = (screenHeight > screenWidth ? screenWidth : screenHeight) / (screenHeight > screenWidth ? (3f) : 3.25f) / 90f;
					if (screenHeight > 330 && screenHeight < 420) scale2 -= 0.05f;
					
				}
			}
			// Vertical bars scale width by scale2 and height by baseScale. With the figures above,
			// 80x270 becomes about 142x597. Horizontal bars swap the two factors.
			if (vertical) renderState = new MeasureHelper((int) (referenceWidth * scale2), (int) (referenceHeight * baseScale));
			else renderState = new MeasureHelper((int) (referenceWidth * baseScale), (int) (referenceHeight * scale2));
			
			fillPaint.setColor(Color.BLACK);
			strokePaint.setARGB(0xff, 0x28, 0x28, 0x28);
			// density is read again from the display metrics here, after the percent-sizing branch
			// above has already used the earlier value.
			density = getContext().getResources().getDisplayMetrics().density;
			textPaint.setColor(-0xcccccd);
			Typeface typ = ObjectTunnel.getTypeface(getContext(), 0);
			// If setting the loaded typeface throws, the built-in monospace face is used instead.
			try { textPaint.setTypeface(typ); } catch (Exception te) {
				textPaint.setTypeface(Typeface.MONOSPACE);
			}
			textPaint.setTextSize(36);
			
			try {
				DebugLog.scaleColor(colors[2], 1.3f);
				DebugLog.scaleColor(colors[3], 1.15f);
			} catch (Exception e) { };
			
			// These paddings and knob heights are early defaults. prepareLayout recomputes them
			// from the real clip size.
			if (vertical) {
				paddingX = (int) (7f * density);
				paddingY = (int) (7f * density);
				knobBaseHeight = 21;
				knobHeight = (int) (knobBaseHeight * density);
				knobHeight2 = knobHeight / 2;
				
			} else {
				paddingX = (int) (4f * density);
				paddingY = (int) (2f * density);
			}
			int id = getId();
			// Ids 0..31 are highlighted unless id % 9 is 2, 3, 5 or 8. For example, id 11 gives 2,
			// so it is not highlighted, while id 10 gives 1, so it is. Other ids keep the current
			// flag.
			if (id >= 0 && id < 32) highlighted = id % 9 == 2 || id % 9 == 3 || id % 9 == 5 || id % 9 == 8 ? false : true;
		} catch (Exception e) {
		}
	}

	/**
	 * @return if pressing at outside ratios is allowed
	 */
	public boolean getAllowJumps() {
		return allowJumps;
	}

	/**
	 * @return if inversion mode active
	 */
	public boolean getInverted() {
		return inverted;
	}


	/**
	 * @return upper value boundary
	 */
	@Override
	public int getMaximum() {
		return maximum;
	}

	/**
	 * @return if emulation mode active
	 */
	public boolean getPitchWheelEmulation() {
		return pitchWheelEmulation;
	}

	/**
	 * @return if stepped mode active
	 */
	public boolean getStepped() {
		return stepped;
	}

	/**
	 * @return current value (knob position as int)
	 */
	@Override
	public int getValue() {
		// Returns -1 until a value has been applied, because of the constructor default.
		return value;
	}

	/**
	 * Main draw method
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
        
        try {
        	
        	// Layout is rebuilt on the next draw whenever the clip has been reset to -1, as
        	// setRenderer does, or has not been computed yet.
        	resetSizeIfChanged(marginX, marginY);
        	
	        // Each relayout recycles the previous knob bitmap and decodes it again from
	        // knobBitmapRes. labelPosition -1 forces prepareLayout to recompute it.
	        if (clipRight <= 0 || clipBottom <= 0) {
	        	if (vkBmp != null) {
	        		vkBmp.recycle();
	        		vkBmp = null;
	        	}
	        	if (knobBitmapRes != 0) vkBmp = BitmapFactory.decodeResource(getResources(), knobBitmapRes);
	    		labelPosition = -1;
	        	prepareLayout(canvas);
	        	// With a skin, the knob size comes from renderer object 16 and the track length
	        	// from renderer int 17, overriding what prepareLayout computed.
	        	if (renderer != null) {
		        	Rect r = (Rect) renderer.getObject(16);
		        	knobWidth = r.width();
		        	knobHeight = r.height();
		        	knobWidth2 = knobWidth / 2;
		        	knobHeight2 = knobHeight / 2;
		        	trackStart = knobHeight2;
		        	trackStartX = knobWidth2;
		        	trackEnd = clipBottom - knobHeight2;
		        	trackLength = renderer.getInt(17);
		        	updateKnobRect();
	        	}
	        }
			// The skinned path restores the canvas before returning, so the save above stays
			// balanced.
			if (renderer != null) {
				renderer.draw(canvas);
				drawEditFrame( canvas );
				canvas.restore();
				return;
			}
			
	        // Orientation is taken again from the clip on every frame, so a view taller than it is
	        // wide always draws vertically.
	        vertical = clipBottom > clipRight;
	        
	        if (vertical) {
	        	// ktop is the knob centre. With clipBottom 600, trackStart 25, trackLength 550 and
	        	// trackOffset 0, a normalizedValue of 0.5 gives 300, 0 gives 575 and 1 gives 25.
	        	int ktop = trackOffset + clipBottom - (int) (trackStart + trackLength * normalizedValue);

	        	// rows picks the built-in style: 0 is a fill bar with a bitmap knob, 1 is a drawn
	        	// track with graduations and a ridged knob, and 2 is a track bitmap.
	        	switch (rows) {
	        	
	        		case 0:
	        			fillPaint.setColor(flipped && showValue ? colors[4] : colors[3]);
        				// Fills the middle half of the width from the top down to the knob.
        				canvas.drawRect(clipRight * 0.25f, 0f, clipRight * 0.75f, ktop, fillPaint);
        				textPaint.setColor(-12303292);
        				textPaint.setTextSize(clipRight * 0.4f);
        				
	        			// The knob spans the full width and is centred on ktop. activeBmp is the
	        			// image built in prepareLayout.
	        			knobRect.top = ktop - knobHeight2;
	        			knobRect.bottom = knobRect.top + knobHeight;
	        			knobRect.left = 0;
	        			knobRect.right = clipRight;
	        			
	        			canvas.drawBitmap(activeBmp, null, knobRect, null);
	        			
	        			if (showCenterMarker) {
		        			fillPaint.setColor(colors[1]);
		        			canvas.drawRect(clipRight * 0.475f, knobRect.top, clipRight * 0.525f, knobRect.bottom, fillPaint);
	        			}
        				
	        			// A knob that is not highlighted gets a translucent white overlay, and its
	        			// number labels turn light grey.
	        			if (highlighted == false) {
	        				fillPaint.setColor(0x66ffffff);
	        				canvas.drawRect(knobRect, fillPaint);
	        				textPaint.setColor(Color.LTGRAY);
	        			}
        				// Draws labels 1 to 8 upward from 30 px above the knob, spaced clipBottom
        				// / 8.9 apart, which is about 67 px for a height of 600.
        				for (int i = 0; i < 8; i++) {
        					canvas.drawText(String.valueOf(i + 1), clipRight * 0.37f, knobRect.top - 30 - i * clipBottom / 8.9f, textPaint);
        				}
	        			break;
	        			
	        		case 1:
	        			fillPaint.setColor(Color.BLACK);
	        			
	        			fillPaint.setColor(colors[8]);
	        			strokePaint.setColor(colors[8]);
	        			// Splits the track into ten bands between y 20 and clipBottom - 20. For
	        			// example, clipBottom 440 gives stepY 40 and stepY4 10, and eleven lines
	        			// are drawn at y 20, 60, … 420.
	        			int stepY = (clipBottom - 40) / 10;
	        			int stepY4 = stepY / 4;
	        			int c = 20;
	        			
	        			for (int i = 0; i <= 10; i++) {
		        			
		        			// The third line is drawn thicker and one pixel higher.
		        			if (i == 2) {
		        				strokePaint.setStrokeWidth(4);
		        				canvas.drawLine(4, c - 1, centerLine - 8, c - 1, strokePaint);
		        				canvas.drawLine(centerLine + 8, c - 1, clipRight - 4, c - 1, strokePaint);
		        			} else {
		        				strokePaint.setStrokeWidth(2);
			        			canvas.drawLine(4, c, centerLine - 8, c, strokePaint);
			        			canvas.drawLine(centerLine + 8, c, clipRight - 4, c, strokePaint);
		        			}
		        			
		        			strokePaint.setStrokeWidth(1);
	        				
	        				// The eleventh line closes the last band, so no band content follows
	        				// it.
	        				if (i == 10) break;
	        				
	        				// Bands 1 and 2 get a dot grid every 3 px. The other bands get three
	        				// quarter-lines with a wider gap around the centre slot.
	        				if (i == 1 || i == 2) {
	        					for (int j = 0; j < centerLine - 8; j += 3) {
	    	        				for (int k = 4; k <= stepY - 4; k += 3) {
	    	        					canvas.drawRect(4 + j, c + k, 4 + j + 1, c + k + 1, fillPaint);
	    	        					if (centerLine + 8 + j < clipRight - 4) canvas.drawRect(centerLine + 8 + j, c + k, centerLine + 8 + j + 1, c + k + 1, fillPaint);
	    	        				}
	        					}
	        				} else {
	        					for (int j = 0; j < 3; j++) {
	        						canvas.drawLine(4, c + stepY4 * (j + 1), centerLine - 16, c + stepY4 * (j + 1), strokePaint);
		        					canvas.drawLine(centerLine + 16, c + stepY4 * (j + 1), clipRight - 4, c + stepY4 * (j + 1), strokePaint);
	        					}
	        				}
	        				c += stepY;
	        			}
	        			
	        			// The centre slot is drawn last, over the band marks.
	        			canvas.drawRect(centerLine - 3, trackStart, centerLine + 3, trackEnd, fillPaint);
	        			
	        			fillPaint.setColor(colors[6]);
	        			// The knob is 44x76 px around ktop. Only knobRect's top and bottom are
	        			// updated to match, so hit tests follow the drawn knob vertically.
	        			canvas.drawRect(centerLine - 22, ktop - 38, centerLine + 22, ktop + 38, fillPaint);
	        			knobRect.top = ktop - 38;
	        			knobRect.bottom = ktop + 38;
	        			
	        			strokePaint.setColor(Color.BLACK);
	        			strokePaint.setStrokeWidth(2);
	        			
	        			// Pairs of ridges sit 8, 15, 22 and 28 px above and below ktop. The bevel
	        			// lines after them join the outer ridges to the knob's corners and sides.
	        			canvas.drawLine(centerLine - 19 ,ktop - 8, centerLine + 19, ktop - 8, strokePaint);
	        			canvas.drawLine(centerLine - 19 ,ktop + 8, centerLine + 19, ktop + 8, strokePaint);
	        			canvas.drawLine(centerLine - 18 ,ktop - 15, centerLine + 18, ktop - 15, strokePaint);
	        			canvas.drawLine(centerLine - 18 ,ktop + 15, centerLine + 18, ktop + 15, strokePaint);
	        			canvas.drawLine(centerLine - 17 ,ktop - 22, centerLine + 17, ktop - 22, strokePaint);
	        			canvas.drawLine(centerLine - 17 ,ktop + 22, centerLine + 17, ktop + 22, strokePaint);
	        			strokePaint.setColor(0xff555555);
	        			canvas.drawLine(centerLine - 17 ,ktop - 28, centerLine + 17, ktop - 28, strokePaint);
	        			canvas.drawLine(centerLine - 17 ,ktop + 28, centerLine + 17, ktop + 28, strokePaint);
	        			
	        			canvas.drawLine(centerLine - 24, ktop - 38, centerLine - 17, ktop - 28, strokePaint);
	        			canvas.drawLine(centerLine + 24, ktop - 38, centerLine + 17, ktop - 28, strokePaint);
	        			canvas.drawLine(centerLine - 17, ktop - 28, centerLine - 21, ktop,  strokePaint);
	        			canvas.drawLine(centerLine + 17, ktop - 28, centerLine + 21, ktop,  strokePaint);
	        			
	        			canvas.drawLine(centerLine - 24, ktop + 38, centerLine - 17, ktop + 28, strokePaint);
	        			canvas.drawLine(centerLine + 24, ktop + 38, centerLine + 17, ktop + 28, strokePaint);
	        			canvas.drawLine(centerLine - 17, ktop + 28, centerLine - 21, ktop,  strokePaint);
	        			canvas.drawLine(centerLine + 17, ktop + 28, centerLine + 21, ktop,  strokePaint);
	        			
	        			fillPaint.setColor(Color.BLACK);
	        			
	        			// The black bar marks the exact value position on the knob.
	        			canvas.drawRect(centerLine - 20, ktop - 2 , centerLine + 20, ktop + 2, fillPaint);
	        			
	        			break;
	        			
	        		case 2:
	        			canvas.drawBitmap(vbBmp, null, vbr, null);
	        			break;
	        	}
	        } else {
	        	// The horizontal knob centre moves right as normalizedValue grows. With
	        	// trackStartX 13 and trackLength 513, a value of 0.5 gives 269.
	        	int xLoc =  (int) (trackStartX + (normalizedValue * (float) trackLength));
	        	switch (rows) {
	        		case 0:
        			  // 224: pitch bend status, filled from the center
        			  if (midiStatus == 224) {
        				  	fillPaint.setColor(colors[2]);
	    	    			canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
        				  	
	    	    			fillPaint.setColor(flipped && showValue ? colors[4] : colors[3]);
	    	    			
	    	    			// Pitch bend fills between the view centre and the knob, on whichever
	    	    			// side the knob is. For example, width 540 and xLoc 200 fill 200..270.
	    	    			if (xLoc < clipRight / 2) {
	    	    				canvas.drawRect(xLoc, 0, clipRight / 2, clipBottom, fillPaint);
	    	    			} else
	    	    				canvas.drawRect(clipRight / 2, 0, xLoc, clipBottom, fillPaint);
        			  } else {
	        				// Fills the value colour left of the knob and colors[2] to its right.
	        				fillPaint.setColor(flipped && showValue ? colors[4] : colors[3]);
	        				canvas.drawRect(0f, 0f, xLoc, clipBottom, fillPaint);
	        				fillPaint.setColor(colors[2]);
		        			canvas.drawRect(xLoc, 0f, clipRight, clipBottom, fillPaint);
		        			
        			  }
        			  // The knob bitmap is centred on xLoc and spans the full height.
        			  knobRect.left = xLoc - knobWidth2;
	        			knobRect.right = knobRect.left + knobWidth;
	        			knobRect.top = 0;
	        			knobRect.bottom = clipBottom;
        			  canvas.drawBitmap(activeBmp, null, knobRect, null);
        			  break;
        			  
	        		case 1:
	        			fillPaint.setColor(Color.BLACK);
	        			canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
	        			fillPaint.setARGB(255, 35, 35, 35);
	        			
	        			// Eight tick lines, tickSpacing apart, starting at trackStart.
	        			for (int i = 0; i < 8; i++) {
        					canvas.drawLine(tickSpacing * i + trackStart, 6, tickSpacing * i + trackStart, clipBottom - 6, strokePaint);
	        			}
	        			
	        			// Half height of the groove, scaled by baseScale. It is 9 px at scale 1.
	        			int bh = (int) (9 * baseScale);
	        			fillPaint.setColor(Color.BLACK);
	        			canvas.drawRect(trackStartX, centerLine - bh, trackEndX, centerLine + bh - 2, fillPaint);
	        			fillPaint.setARGB(255, 70, 70, 70);
	        			canvas.drawRect(trackStartX, centerLine, trackEndX, centerLine + bh / 2, fillPaint);
	        			fillPaint.setARGB(255, 55, 55, 55);
	        			canvas.drawRect(trackStartX, centerLine - 1, trackEndX, centerLine + bh / 2 - 1, fillPaint);
	        			
	        			canvas.drawRect(1, 1, clipRight - 1, clipBottom - 1, strokePaint);

	        			// This style measures the knob from the right edge. With clipRight 540,
	        			// trackStartX 13 and trackLength 513, a value of 0.25 gives 540 - 141 =
	        			// 399.
	        			int knobX = clipRight - (int) (trackStartX + trackLength * normalizedValue);
	        			
	        			// Uses the decoded knob bitmap when there is one. Otherwise it draws a
	        			// grey block with five grooves.
	        			if (vkBmp != null) {
	        				knobRect.left = knobX - knobWidth2;
	        				knobRect.right = knobRect.left + knobWidth;
	        				canvas.drawBitmap(vkBmp, null, knobRect, null);
	        			}
	        			else {
	        				fillPaint.setARGB(0xff, 0x78, 0x78, 0x78);
	        				canvas.drawRect(knobX - knobWidth2, knobMargin, knobX + knobWidth2, clipBottom - knobMargin, fillPaint);
	    	        		fillPaint.setColor(Color.BLACK);
	    					
	    					// Grooves sit at ±grmrk[0], ±grmrk[1] and at the centre. knobWidth2 13
	    					// gives offsets 8 and 4.
	    					canvas.drawRect(knobX - grmrk[0], knobMargin + 4 , knobX - (grmrk[0] + 2), clipBottom - knobMargin - 4, fillPaint);
	    					canvas.drawRect(knobX - grmrk[1], knobMargin + 5, knobX - (grmrk[1] + 2), clipBottom - knobMargin - 5, fillPaint);
	    					canvas.drawRect(knobX - 1, knobMargin + 6, knobX + 1, clipBottom - knobMargin - 6, fillPaint);
	    					canvas.drawRect(knobX + grmrk[1], knobMargin + 5, knobX + grmrk[1] + 2, clipBottom - knobMargin - 5, fillPaint);
	    					canvas.drawRect(knobX + grmrk[0], knobMargin + 4, knobX + grmrk[0] + 2, clipBottom - knobMargin - 4, fillPaint);
	        			}
	        			
	        			break;
	        	}
	        }
	        // A disabled bar is dimmed by a translucent overlay on top of either style.
	        if (!enabled) {
				fillPaint.setColor(0x66383838);
				canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
			}
        }  catch (Exception e) { };
        drawEditFrame( canvas );
        canvas.restore();
	}
	
	
	/**
	 * Enables jumping
	 * @param allowJumps
	 */
	public void setAllowJumps(boolean allowJumps) {
		// Bit 0x02 of modeFlags, which setModeFlags reads back into allowJumps.
		this.allowJumps = allowJumps;
		if (allowJumps) modeFlags |= 2;
		else modeFlags &= ~2;
	}

	public void setAlternating(int index) {
		// Any index above 0 sets bit 0x08 in getInt(19).
		this.alternating = index;
	}

	/**
	 * Enables/disables user interaction/graphics update
	 * @param enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// A disabled bar ignores setValueInternal and onTouch2 and draws dimmed.
		super.setEnabled(enabled);
		this.enabled = enabled;
		this.refresh();
	}

	/**
	 * Sets the flipped state and redraws on change
	 * @param flipped
	 */
	public void setFlipped(boolean flipped) {
		if (this.flipped != flipped) {
			this.flipped = flipped;
			this.refresh();
		}
	}

	/**
	 * Toggles value inversion
	 * @param inverted
	 */
	public void setInverted(boolean inverted) {
		this.inverted = inverted;
		if (inverted) modeFlags |= 1;
		else modeFlags &= ~1;
	}

	/**
	 * Enables/disables long click user feedback
	 */
	@Override
	public void setLongClickable(boolean b) {
		// Stores the flag in pendingRedraw without calling the platform method. The flag gates
		// posting long-click messages in onTouch2 and tracking drag distance in updateFromTouch.
		pendingRedraw = b;
	}
	
	/**
	 * Sets the upper value boundary (1024 is stored as 1023)
	 * @param max
	 */
	@Override
	public void setMaximum(int max) {
		// The early return compares against the stored maximum. For example, setMaximum(1024)
		// stores 1023.
		if (max == maximum) return;
		maximum = max;
		if (maximum == 1024) maximum--;
		// Reapplies the value given as an attribute or set earlier, but only when it lies strictly
		// inside 0..maximum.
		if (savedValue > 0 && savedValue < maximum) setValue( savedValue );
	}
	

	@Override
	public void setModeFlags(int flags) {
		// Bits: 0x01 inverted, 0x02 jumps, 0x10 stepped, 0x20 highlighted, 0x40 centre marker.
		// pitchWheelEmulation keeps its own field and is not derived from 0x08 here.
		modeFlags = flags;
		inverted = (modeFlags & 0x0001) != 0;
		allowJumps = (modeFlags & 0x0002) != 0;
		stepped = (modeFlags & 0x0010) != 0;
		highlighted = (modeFlags & 0x0020) != 0;
		showCenterMarker  = (modeFlags & 0x0040) != 0;
	}
	
	public void setOutsideMoveable(boolean outsideMoveable) {
		// When false, dragging off the view releases the knob and cancels pending messages.
		this.outsideMoveable = outsideMoveable;
	}

	/**
	 * Enables/disables springing back to the center on release
	 * @param pitchWheelEmulation
	 */
	public void setPitchWheelEmulation(boolean pitchWheelEmulation) {
		this.pitchWheelEmulation = pitchWheelEmulation;
		if (pitchWheelEmulation) modeFlags |= 0x0008;
		else modeFlags &= ~8;
 	}
	
	public void setPointerID(int id) {
		this.editSlot = id;
		this.refresh();
	}

	public void setProxyDown(boolean b) {
		// Lets outside code mark the bar as held. While it is held, setValue is ignored unless
		// flag 0x100 is passed.
		pressed = b;
	}

	 @Override
	public void setRenderer(ComponentRenderer skin) {
		// Skins other than CsSkinRenderer get a half knob height of 22% of the current view
		// height. Setting the clip to -1 makes the next onDraw lay out again.
		this.renderer = skin;
		if (skin != null && !(skin instanceof CsSkinRenderer)) knobHeight2 = (int) (getHeight() * 0.22f);
		clipBottom = -1;
		clipRight = -1;
	}

	 public void setShowLiveInput(boolean b) {
		 showLiveInput = b;
	 }

	 /**
		 * Enable/disable stepped mode
		 * @param stepped
		 */
		public void setStepped(boolean stepped) {
			this.stepped = stepped;
			if (stepped) modeFlags |= 0x0010;
			else modeFlags &= ~0x0010;
		}
		
		/**
		 * Sets current value programmatically
		 * @param val
		 */
		@Override
		public void setValue(int val) {
			// Passes no force flag, so this is ignored while the knob is pressed and never
			// notifies listeners.
			setValueInternal(0, val, 0);
		}
		
		/**
		 * Sets current value (on internal basis, doesn't trigger listeners)
		 * @param type 1 -> modify MIDI-in associated value only
		 * @param val
		 * @param flags 0x100 forces the update while pressed
		 */
		public void setValueInternal(int type, final int val, int flags) {
			// Clamps to 0..maximum, so 2000 becomes 1023 with maximum 1023. With inverted false,
			// 256 of 1023 gives normalizedValue 1 - 0.2502 = 0.7498, which places the knob near
			// the top.
			if (!enabled) return;
			try {
				int value = val;
				if (value < 0) value = 0;
				else if (value > maximum) value = maximum;
				
				if (type == 0) {
					// While pressed, only a caller passing 0x100 can move the knob. An unchanged
					// value returns without a refresh.
					if (this.value != value && !(pressed && (flags & 0x100) == 0)) {
						this.value = value;
						savedValue = this.value;
						// A zero value gives normalizedValue 0 directly.
						normalizedValue = this.value == 0 ? 0f : (float) this.value / (float) maximum;
						if (!inverted) normalizedValue = 1 - normalizedValue;
						if (renderer != null) updateKnobRect();
						
					} else return;
				} else if (type == 1) {
					// Type 1 changes only the incoming display value, so 512 of 1023 gives about
					// 0.5. The knob and value stay as they are.
					midiValue = ((float) value / (float) maximum);
				}
				this.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	/**
	 * Moves the value back to the center in small steps on a background thread
	 */
	private void startAnimation() {
		
		// Listener notification is posted to the view's thread, while the stepping loop runs on a
		// new thread.
		final Runnable send = new Runnable() {
			
			@Override
			public void run() {
				for (ChangeListener l : changeListener) l.onValueChanged(getValue());
			}
		};
		
		// Moves the value fraction 0.05 toward 0.5 every 10 ms from either side. From 1.0 it goes
		// 0.95, 0.90 … 0.5. The step is turned back into an int value through setValue.
		final Runnable r = new Runnable() {

			@Override
			public void run() {
			
				try {
					float currVal = 0f, value = getValue() / (float) getMaximum();
					while (value != 0.5f) {
						if (value > 0.5f) {
							currVal = Math.max(0.5f, value - 0.05f);
						} else if (getValue() / getMaximum() < 0.5f) {
							currVal = Math.min(0.5f, value + 0.05f); 
						}
						setValue(Math.round(currVal * maximum));
						
						post(send);
						
						// Once within 0.005 of the centre, it snaps to (maximum + 1) / 2, which is
						// 512 for maximum 1023, notifies once more and stops.
						if (Math.abs(currVal - 0.5f) < 0.005f || currVal == value) {
							setValue((maximum + 1) / 2);
							post(send);
							return;
						}
						Thread.sleep(10);
						// The fraction is read back from the rounded int. 512/1023 never equals
						// 0.5 exactly, so the end check above is what stops the loop.
						value = getValue() / (float) getMaximum();
					}
				} catch (Exception e) {
				}
			}};
		
		new Thread(r).start();
	}
	
	/**
	 * Sets a color and passes the track colors on to DebugLog
	 */
	@Override
	public void setColorAt(int index, int color) {
		// Indices 2 and 3 get the same scaleColor calls, with the same factors, as
		// initFromAttributes.
		super.setColorAt(index, color);
		if (index == 2) DebugLog.scaleColor(colors[2], 1.3f);
		else if (index == 3) DebugLog.scaleColor(colors[3], 1.15f);
	}
	
	/**
	 * Shape-dependent activatable region and rendering structure setup
	 */
	private void prepareLayout(Canvas c) {
		// The vertical layout for clipRight 140 and clipBottom 600 is: knobHeight 50, knobHeight2
		// 25, paddingX 10, paddingY 20, trackStart 25, trackEnd 575, trackLength 550 and
		// tickSpacing 68, with trackOffset 0. The catch-all leaves earlier values if a step fails.
		try {
			updateClip(c);
			vertical = clipBottom > clipRight;
			scale = (float) clipRight / (float) referenceWidth;
			scaleCopy = (float) clipBottom / (float) referenceHeight;
			
			if (vertical) {
				marginY = (int) ((clipBottom * 0.03f));
				knobHeight = (int) (clipBottom / 12f);
				knobHeight2 = knobHeight / 2;
				paddingX = (int) (clipRight / 14f);
				paddingY = (int) (knobHeight / 2.5f);
				
				knobRect = new Rect(0, clipBottom - knobHeight, clipRight, clipBottom);
				
				// A value of 0 keeps the knob rect set just above, at the bottom of the view.
				if (normalizedValue != 0)  updateKnobRect();
				
				trackStart = knobHeight2 + trackOffset;
				trackEnd = (clipBottom  - knobHeight2);  
				trackLength = (clipBottom  - knobHeight2 * 2) - trackOffset;
				tickSpacing = (trackLength) / 8;
				
				// With a skin, it stops after sizing it, before building the bitmap and the label
				// position. getInt(18) computes the label position instead.
				if (renderer != null) {
					renderer.setSize(clipRight, clipBottom, density);
					return;
				}
				
				// The knob image is colors[1] with an inner colors[6] block inset by the padding.
				// At 140x50 that block covers x 10..129 and y 20..29.
				activeBmp = Bitmap.createBitmap(clipRight, knobHeight, Bitmap.Config.ARGB_8888);
				activeBmp.eraseColor(colors[1]);
	        	for (int y = paddingY; y < knobHeight - paddingY; y++) {
	        		for (int x = paddingX; x < clipRight - paddingX; x++) {
	        			activeBmp.setPixel(x, y,  colors[6]);
	        		}
	        	}
	        	
			} else {
				// For 540x80, knobWidth is 27 and knobWidth2 is 13. The grooves are at 8 and 4,
				// paddingY is 5 and paddingX is 9.
				knobWidth =  (int) (clipRight / 20f);
				knobWidth2 = knobWidth / 2;
				// The knob's grooves, two thirds and one third of its half width off its centre.
				grmrk = new int[] { knobWidth2 * 2 / 3, knobWidth2 / 3 };
				paddingY = (int) (clipBottom / 14f);
				paddingX = (int) (knobWidth / 3f);
				
				knobRect = new Rect(0, 0, knobWidth, clipBottom);
				if (normalizedValue != 0) updateKnobRect();
				
				// These give trackStartX 13, trackEndX 527 and trackLength 513.
				trackStartX = knobWidth2;
				trackEndX = clipRight - knobWidth2;
				trackLength = clipRight - knobWidth;

				// Spacing is (540 - 40 × baseScale) / 8, which is 62 at baseScale 1.
				tickSpacing = (int) ((clipRight - baseScale * 40) / 8f);
				
				if (renderer != null) {
					renderer.setSize(clipRight, clipBottom, density);
					return;
				}
				
				activeBmp = Bitmap.createBitmap(knobWidth, clipBottom, Bitmap.Config.ARGB_8888);
				activeBmp.eraseColor(colors[0]);
	        	for (int y = paddingY; y < clipBottom - paddingY; y++) {
	        		for (int x = paddingX; x < knobWidth - paddingX; x++) {
	        			activeBmp.setPixel(x, y,  colors[6]);
	        		}
	        	}
	        	// Pitch bend puts the knob at the centre on every layout without changing value.
	        	if (midiStatus == 224) {
	        		normalizedValue = 0.5f;
	        	}
			}
			
			// The label position is recomputed whenever it is at most knobHeight, which the -1
			// from onDraw guarantees. A set ratio of 0.775 on a 550 px track gives 550 - 426.25 +
			// 25 → 148. Otherwise skinType picks a fixed factor, and skinType 0 gives 137.
			if (labelPosition <= knobHeight) {
				if (ratio > 0) labelPosition = (int) (trackLength - (trackLength * ratio) + knobHeight2);
				else if (skinType == 0) labelPosition = (int) (trackLength - (trackLength * 0.755f));
				else if (skinType == 1) labelPosition = (int) (trackLength - (trackLength * 0.81f));
				else if (skinType == 3) labelPosition = (int) (trackLength - (trackLength * 0.725f));
				else if (skinType == 4 || skinType == 10) labelPosition = (int) (trackLength - (trackLength * 0.765f));
				else if (skinType == 7) labelPosition = (int) (trackLength - (trackLength * 0.71f));
				else labelPosition = (int) (trackLength - (trackLength * 0.8f));
			}
			
			int halfSpacing = tickSpacing / 2;
		} catch (Exception e) {
		}
	}

	/**
	 * Sets current position from screen coordinates
	 * @param event
	 */
	private void updateFromTouch(MotionEvent event, int id) {
		// v is the distance in pixels from trackStart, corrected by touchOffset. For example, y
		// 400, dataOffset[1] 100, trackStart 25 and trackLength 550 give v 275 and normalizedValue
		// 0.5.
		if (vertical) {
			float v = (event.getY(id) + touchOffset - (dataOffset[1] + trackStart));
			normalizedValue = (float) (trackLength - v) / (float) trackLength;
			
		} else {
			normalizedValue = ((event.getX(id) - touchOffset) - (dataOffset[0] + trackStartX)) / (float) trackLength;
		}
		
		// In stepped mode, positions more than 0.01 past a multiple of 0.125 are dropped entirely,
		// so the knob only moves close to the eight step marks.
		if (stepped) if (normalizedValue % 0.125f > .01) return;
		
		if (normalizedValue < 0) normalizedValue = 0;
		if (normalizedValue > 1) normalizedValue = 1;
		
		if (this.value != (int) (maximum * normalizedValue)) {
			
			if (stepped) {
				// The step slot is 0..8, for example 0.25 / 0.125 gives 2.
				int si = (int) (normalizedValue / 0.125f);
				if (si != stepIndex) {
					stepIndex = si;
				}
			}
			// With maximum 1023, 0.5 rounds to 512, and the non-inverted value is then 1023 - 512
			// = 511.
			value = Math.round(normalizedValue * maximum);
			
			if (!inverted) {
				value = maximum - value;
			}
			
			// With long click enabled, a drag more than 5 steps from the value at press (2 on
			// screens wider than 1000) reaches state 2 and cancels the pending long-click message.
			// State 1 marks a smaller drag.
			if (pendingRedraw) {
				if (longClickState < 2 && Math.abs(value - channelMinor) > (screenWidth > 1000 ? 2 : 5)) longClickState = 2;
				if (longClickState < 1 && Math.abs(value - channelMinor) > (screenWidth > 1000 ? 1 : 3)) longClickState = 1;
				if (longClickState > 1) cancelMessages(0x00ff);
			}
			
			if (renderer != null) updateKnobRect();
			
			// Unlike setValueInternal, touch changes always reach the listeners.
			for (ChangeListener l : changeListener) l.onValueChanged(value);
			
			this.refresh();
		}
    }
	
	/**
	 * Positions knobRect's top-left from normalizedValue and leaves a 4 px inset across the track.
	 */
	private void updateKnobRect() {
		if (knobRect == null) return;
		if (vertical) {
			// A value of 1 puts the top at 0, and a value of 0 puts it at trackLength. With 550
			// and 0.5 it is 275.
			knobRect.top = (int) (trackLength * (1f - normalizedValue));  
			knobRect.left = 4;
			knobRect.bottom = knobRect.top + knobHeight;
			knobRect.right = clipRight - 4;
			
        } else {
        	knobRect.left = (int) (trackLength * normalizedValue);
			knobRect.top = 4;
			knobRect.right = knobRect.left + knobWidth;
			knobRect.bottom = clipBottom - 4;
        }
	}
	
	/**
	 * Processes touch events for the given pointer index
	 */
	@Override
	public boolean onTouch2(MotionEvent me, int idx) {	
		
		// No hit testing is possible until layout or a skin has provided knobRect.
		if (!enabled || (renderer == null && knobRect == null))	return false;
		
		// An edge-flagged event reports a release to the listeners before normal handling.
		if (me.getEdgeFlags() != 0) {
			pressed = false;
			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, 0);
		}
		
		// With the mask, MOVE (2), CANCEL (3) and OUTSIDE (4) take the move branch below.
		// POINTER_DOWN (5) matches its bit pattern, and POINTER_UP (6) releases.
		int action = me.getAction() & MotionEvent.ACTION_MASK;
		
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
			int pointerDown = action & MotionEvent.ACTION_POINTER_DOWN;
			
			if (pointerDown != MotionEvent.ACTION_POINTER_DOWN && (action & MotionEvent.ACTION_POINTER_UP) != MotionEvent.ACTION_POINTER_UP) {
				// move
				if (!pressed) {
					// A move without a press only grabs a vertical bar when the pointer is below
					// the view's bottom minus 10 dp and within 40 dp of the knob. Otherwise the
					// event is consumed or ignored.
					if (!vertical || !(me.getY(idx) > (dataOffset[1] + this.getHeight() - 10 * density))) return false;
					touchHit = me.getY(idx) -  dataOffset[1] > knobRect.top  - 40 * density && me.getY(idx) - dataOffset[1] < knobRect.bottom  + 40 * density ;
					if (!touchHit) return true;
					pressed = true;
					for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, pressed || channelMinor == getValue() ? 0 : 1);
					startTime = System.currentTimeMillis();
				} 
				
				boolean inside = isTouchInside(me, idx);
				
				// isTouchInside is read before the drag is applied, so leaving the view can
				// release the knob first.
				if (!outsideMoveable && !inside) {
					pressed = false;
					cancelMessages(0xff);
				    for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, 0);
					return true;
				}
				updateFromTouch(me, idx);
				return true;
			}
			
			// This branch handles secondary pointers: POINTER_DOWN presses and POINTER_UP
			// releases.
			pressed = pointerDown == MotionEvent.ACTION_POINTER_DOWN;

			if (pressed) {
				point.set((int) me.getX(idx), (int) me.getY(idx));
           		channelMinor = getValue();
				final long now = System.currentTimeMillis();
				// A second press within 300 ms sends event 16 and returns before any hit test.
				// Resetting lastClickTime stops a third tap from counting as another double tap.
				if (now - lastClickTime < 300) {
					lastClickTime = 0;
					  for (ChangeListener l : changeListener) l.onEvent(16, 0);
					return true;
				}
				lastClickTime = now;
           		if (pendingRedraw) {
					longClickState = 0;
					// handleMessage2 still requires more than 1000 ms since startTime before it
					// reports the long click.
					postMessage(8, "long_click", channel, 1000);
				}
			} else {
				cancelMessages(0xff);
				editSlot = -1;
			}
			
			if (vertical) {
	 	       	// The hit band reaches knobArea dp beyond the knob on both sides. For example,
	 	       	// knobArea 40 at density 2 gives 80 px.
	 	       	touchHit = me.getY(idx) -  dataOffset[1] > knobRect.top  - knobArea * density && me.getY(idx) - dataOffset[1] < knobRect.bottom  + knobArea * density ;
		        if (touchHit) {
		        	
		        	// Stores the press point's offset from the knob centre, negated, for
		        	// updateFromTouch.
		        	int relPos = (int) (me.getY(idx) - dataOffset[1] - (knobRect.top + (knobRect.bottom - knobRect.top) / 2));
			        touchOffset = -relPos;
		        }
	        } else {
	        	touchHit = me.getX(idx) -  dataOffset[0] > knobRect.left  - knobArea * density && me.getX(idx) - dataOffset[0] < knobRect.right  + knobArea * density;
		        if (touchHit) {
		        	touchOffset = (int) (me.getX(idx) - dataOffset[0] - (knobRect.left + (knobRect.right - knobRect.left) / 2));
		        }
	        }
			// A release with pitch-wheel emulation springs back to the centre, returns true, and
			// sends no touch-state notification.
			if (pressed) lastTouchInside[idx] = touchHit;
			else if (pitchWheelEmulation) {
				startAnimation();
				return true;
			}
			// A press that misses the knob is dropped and not consumed.
			if (!touchHit) {
				pressed = false;
				return false;
			}
			
			// The second argument is 0 while pressed or when the value is unchanged since the
			// press. It is 1 on a release after the value moved.
			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, pressed || channelMinor == getValue() ? 0 : 1);
			startTime = System.currentTimeMillis();
			
		} else {
			// This branch handles the primary pointer, ACTION_DOWN and ACTION_UP.
			pressed = action == MotionEvent.ACTION_DOWN;

			if (pressed) {
				final long now = System.currentTimeMillis();
				if (now - lastClickTime < 300) {
					lastClickTime = 0;
					  for (ChangeListener l : changeListener) l.onEvent(16, 0);
					// On a double tap without jumps, the bar stays pressed only if the tap landed
					// inside the knob band.
					if (!allowJumps) pressed = isInsideKnobArea(vertical ? me.getY(idx) : me.getX(idx));
					return true;
				}
				lastClickTime = now;
				point.set((int) me.getX(idx), (int) me.getY(idx));
           		channelMinor = getValue();
           		if (pendingRedraw) {
					longClickState = 0;
					// The primary pointer waits 1100 ms, against 1000 ms for secondary pointers.
					postMessage(8, "long_click", channel, 1100);
				}
			} else {
				cancelMessages(0xff);
				editSlot = -1;
			}
			
			if (vertical) {
	 	       	touchHit = me.getY(idx) -  dataOffset[1] > knobRect.top  - knobArea * density && me.getY(idx) - dataOffset[1] < knobRect.bottom  + knobArea * density ;
		        if (touchHit) {
		        	
		        	// Here the offset is measured from knobRect.top + knobHeight2, not from the
		        	// rect's own midpoint.
		        	int relPos = (int) (me.getY(idx) - dataOffset[1] - (knobRect.top + knobHeight2));
			        touchOffset = -relPos;
		        }
	        } else {
	        	touchHit = me.getX(idx) -  dataOffset[0] > knobRect.left  - knobArea * density && me.getX(idx) - dataOffset[0] < knobRect.right  + knobArea * density;
		        if (touchHit) {
		        	touchOffset = (int) (me.getX(idx) - dataOffset[0] - (knobRect.left + (knobRect.right - knobRect.left) / 2));
		        }
	        }
			// The primary pointer always records into slot 0.
			if (pressed) lastTouchInside[0] = touchHit;
			else if (pitchWheelEmulation) {
				startAnimation();
				return true;
			}
			if (!touchHit) {
				pressed = false;
				return false;
			}
			
			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, pressed || channelMinor == getValue() ? 0 : 1);
			startTime = System.currentTimeMillis();
		}
		return true;
	}
	
	/**
	 * Tests screen x- or y-coordinate to contain knob area in axis direction
	 */
	private boolean isInsideKnobArea(float screenCoord) {
		// The vertical band uses knobArea dp. The horizontal band uses a fixed 40 dp.
		if (vertical) return screenCoord - dataOffset[1] > knobRect.top  - knobArea * density && screenCoord - dataOffset[1] < knobRect.bottom  + knobArea * density ;
		else return screenCoord - dataOffset[0] > knobRect.left  - 40 * density && screenCoord - dataOffset[0] < knobRect.right  + 40 * density ;
	}

	/**
	 * Float properties are returned as raw IEEE bits via floatToIntBits, for Float.intBitsToFloat
	 * on the reading side. Unknown codes give -1, which is also the default fill colour.
	 */
	@Override
	public int getInt(int property) {
		// 16: normalized value, 17: MIDI-in value, 18: label position, 20: label ratio, 19: mode bits, 0: enabled, 2: fill color
		if (property == 16) return Float.floatToIntBits(normalizedValue);
		else if (property == 17) return Float.floatToIntBits(midiValue);
		else if (property == 18) {
			// Same label formula as prepareLayout, but using the track length reported by the
			// skin.
			if (renderer != null) trackLength = renderer.getInt(17);
			if (labelPosition <= knobHeight) {
				if (ratio > 0) labelPosition = (int) (trackLength - (trackLength * ratio) + knobHeight2);
				else if (skinType == 0) labelPosition = (int) (trackLength - (trackLength * 0.755f));
				else if (skinType == 1) labelPosition = (int) (trackLength - (trackLength * 0.81f));
				else if (skinType == 3) labelPosition = (int) (trackLength - (trackLength * 0.725f));
				else if (skinType == 4 || skinType == 10) labelPosition = (int) (trackLength - (trackLength * 0.765f));
				else if (skinType == 7) labelPosition = (int) (trackLength - (trackLength * 0.71f));
				else labelPosition = (int) (trackLength - (trackLength * 0.8f));
			}
			return labelPosition;
		}
		else if (property == 20) {
			// An unset ratio (-1) reports defaultRatio, 0.775.
			if (ratio < 0) return Float.floatToIntBits(defaultRatio);
			return Float.floatToIntBits(ratio);
		}
		else if (property == 19) {
			// For example, flipped with showValue and highlighted, plus the default showLiveInput,
			// gives 0x01 | 0x02 | 0x04 | 0x20 = 0x27.
			int info = 0;
			if (flipped) info |= 0x00000001;
			if (showLiveInput) info |= 0x00000002;
			if (flipped && showValue) info |= 	0x00000004;
			if (alternating > 0) info |= 0x00000008;
			if (midiStatus == 224) info |= 0x00000010;
			if (highlighted) info |= 0x00000020;
			if (showCenterMarker) info |= 0x00000040;
			return info;
		}
		else if (property == 0) return enabled ? 1 : 0;
		else if (property == 2) return fillColor;
		return -1;
	}
	
	/**
	 * The long click fires only if no drag has raised longClickState and more than 1000 ms have
	 * passed since the press. Setting the state to 2 makes it fire at most once per press.
	 */
	@Override
	protected void handleMessage2(Message msg) {
		// 8: long click
		if (msg.what == 8 && longClickState == 0) {
			if ((System.currentTimeMillis() - startTime) > 1000) {
				for (ChangeListener l : changeListener) l.onEvent(8, 0);
				longClickState = 2;
			}
		} 
	}
	
	@Override
	public String getObject( int type ) {
		// Returns null for every type.
		return null;
	}

}
