/*
 * Fader is a slider view that holds an integer value from 0 to maximum and draws itself vertically
 * or horizontally, depending on which side of its clip area is longer. Sizes come from XML
 * attributes at construction. On the first draw after a size reset, buildTrack works out the knob
 * and track geometry and either passes the size to a ComponentRenderer or builds a knob body
 * bitmap for the built-in styles. Touches go through onTouch2 and updateValueFromTouch, which turn
 * pointer positions into normalizedValue and value and notify every ChangeListener. Outside
 * callers set the value through applyParameter, which ignores updates while the fader is pressed
 * unless the mask has bit 0x100.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MeasureHelper;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.cs.FaderRenderer;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

/**
 * As a SkinHost, it lets an attached renderer read its state through getInt, where float values
 * come back as raw int bits.
 */
public class Fader extends MultitouchComponent implements SkinHost {
	
	/**
	 * Set only by the horizontal branch of buildTrack. Read only by the horizontal rows == 1 style
	 * when no knob bitmap exists.
	 */
	private int[] grooveOffsets;
	
	/**
	 * knobRect stays null until buildTrack runs. updateKnobRect does nothing before then, and
	 * onTouch2 refuses touches while both it and renderer are null.
	 */
	private Rect trackRect, knobRect;
	private Bitmap trackBitmap, knobBitmap, bodyBitmap;
	/**
	 * Resource id from the knob_bmp attribute, where 0 means none. onDraw decodes it afresh on
	 * each size reset after recycling the previous bitmap.
	 */
	private int knobBitmapRes;
	protected boolean vertical = true, outsideMoveable = true, showLiveInput = true;
	/**
	 * trackStart and trackEnd run along the vertical axis, and trackLeft and trackRight along the
	 * horizontal one. trackLength is the travel of the knob centre in pixels, and
	 * updateValueFromTouch divides by it.
	 */
	protected int centerX, trackStart, trackEnd;
	protected int trackLeft, trackRight, trackLength;
	/**
	 * knobArea is a hit margin that is multiplied by density. value stays -1 until the first
	 * setValue or touch. touchOffset keeps the grab point relative to the knob centre. touchState
	 * is 0 while a long click can still fire, 1 after a small drag and 2 after a larger drag or a
	 * fired long click.
	 */
	protected int tickSpacing, edgeOffset, knobArea = 40, value = -1, initialValue, touchOffset, touchState;
	protected int knobWidth, knobHeight, knobHalfWidth, knobHalfHeight, knobHeightUnits, knobMargin, insetX, insetY;
	protected int midiStatus;
	/**
	 * fillBackground is passed on unchanged through getInt(2). The minimum sizes are overwritten
	 * when percentage sizes are given.
	 */
	protected int minHeight = 270, minWidth = 80, fillBackground = -1;
	protected boolean inverted, flipped, hitKnob, pitchWheelEmulation;
	/**
	 * calibratedPosition is the y coordinate of the calibration mark. Any value at or below
	 * knobHeight, such as the -1 set in onDraw, makes buildTrack or getInt(18) compute it again.
	 */
	protected int calibratedPosition, activeMarkColor, inactiveMarkColor;
	/**
	 * setMaximum turns a maximum of 1024 into 1023. The initial 1024 here is used as it stands
	 * until setMaximum is called with a different value.
	 */
	protected int calibrationType, maximum = 1024;
	protected boolean allowJumps, pressed;
	/**
	 * A negative level darkens the lower fill in the vertical rows == 0 style. A level above zero
	 * sets feature bit 0x8 in getInt(19).
	 */
	protected int alternating;
	/**
	 * normalizedValue is the knob position from 0 to 1, already flipped when inverted. A negative
	 * liveInputPosition hides the live-input marker.
	 */
	protected float normalizedValue = 0, liveInputPosition = -1, sizeScale = 1;
	/**
	 * calibration stays -1 until setCalibration gets a positive ratio. Until then getInt(20)
	 * reports defaultCalibration.
	 */
	protected float defaultCalibration = 0.775f, calibration = -1;
	/**
	 * Two presses less than 300 ms apart count as a double tap in onTouch2. Zero clears it so a
	 * third press does not count again.
	 */
	protected long lastClickTime;
	
	public ComponentRenderer renderer;
	
	/**
	 * Rewound and refilled for each live-input marker that is drawn.
	 */
	private Path path = new Path();
	/**
	 * One flag per pointer index from 0 to 11, telling whether that pointer's press landed on the
	 * knob. It feeds flag bit 2 of onTouchStateChanged.
	 */
	private boolean[] pointerActive = new boolean[12];

    public Fader(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initFromAttributes(attr);
	}
	
	public Fader(Context context, AttributeSet attr) {
		super(context, attr);
		initFromAttributes(attr);
	}
	
	/**
	 * Without an attribute set it calls the inherited initialize() rather than initFromAttributes.
	 */
	public Fader(Context context) {
		super(context);
		initialize();
	}
	
	/**
	 * Moves knobRect to match normalizedValue, keeping a 4 px inset on the cross axis. Vertical
	 * example: trackLength 400 and normalizedValue 0.25 give top 300, so a value of 1 puts the
	 * knob at the top.
	 */
	private void updateKnobRect() {
		if (knobRect == null) return;
		
		if (vertical) {
			knobRect.top = (int) ((float) trackLength * (1f - normalizedValue));
			knobRect.left = 4;
			knobRect.bottom = knobRect.top + knobHeight;
			knobRect.right = clipRight - 4;
		}else {
			knobRect.left = (int) ((float) trackLength * normalizedValue);
			knobRect.top = 4;
			knobRect.right = knobRect.left + knobWidth;
			knobRect.bottom = clipBottom - 4;
		}
	}
	
	@Override
	public void initFromAttributes(AttributeSet attr) {
		try {
		super.initFromAttributes(attr);
		touchRect = new Rect(); 
		if (attr != null) for (int i = 0; i < attr.getAttributeCount(); i++) {
			if (attr.getAttributeName(i).equalsIgnoreCase("minWidth")) {
				// An integer parse comes first. On failure the text before a dot is used, so
				// "120.5" gives 120. Failing that, the attribute's int value is read with default
				// 80.
				try { minWidth = Integer.valueOf(attr.getAttributeValue(i)); } catch(Exception e) {
					try { if (attr.getAttributeValue(i).indexOf(".") != -1) minWidth = Integer.valueOf(attr.getAttributeValue(i).substring(0, attr.getAttributeValue(i).indexOf("."))); } catch(Exception ee) { minWidth = attr.getAttributeIntValue(i, 80); }
				}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("minHeight")) {
				try { minHeight = Integer.valueOf(attr.getAttributeValue(i)); } catch(Exception e) {
					try { if (attr.getAttributeValue(i).indexOf(".") != -1) minHeight = Integer.valueOf(attr.getAttributeValue(i).substring(0, attr.getAttributeValue(i).indexOf("."))); } catch(Exception ee) { minHeight = attr.getAttributeIntValue(i, 270); }
				}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("value")) {
				// Stored only. setMaximum applies it later when it lies strictly between 0 and
				// maximum.
				try { initialValue = Integer.valueOf(attr.getAttributeValue(i)); } catch(Exception e) {}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("knob_bmp")) {
				try { 
					int res = attr.getAttributeResourceValue(i, -1);
					// The bitmap is decoded at each layout in onDraw.
					if (res != -1) knobBitmapRes = res;
				} catch(Exception e) {}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("track_bmp")) {
				try {
					int res = attr.getAttributeResourceValue(i, -1);
					// Decoded at once, unlike knob_bmp. Drawn only by the vertical rows == 2
					// style.
					if (res != -1) trackBitmap = BitmapFactory.decodeResource(this.getResources(), res);
				}catch(Exception e) {}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("midi_status")) {
				try {
					midiStatus = attr.getAttributeIntValue(i, 7);
				}catch(Exception e) {}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("knob_area")) {
				try {
					knobArea = attr.getAttributeIntValue(i, 30);
				}catch(Exception e) {}
			}else if (attr.getAttributeName(i).equalsIgnoreCase("fill_bg")) {
				try {
					fillBackground = attr.getAttributeIntValue(i, 0xffffffff);
				}catch(Exception e) {}
			}
		}
		
		// Percentage sizing uses the screen size. For example, screenWidth 1280 at 10 percent
		// gives minWidth 128. On a density below 1 the compound assignment truncates 128 * 0.93 to
		// 119.
		if (this.percentWidth > 0f && this.percentHeight > 0f) {
			minWidth = (int) ((float) this.screenWidth / 100f * this.percentWidth);
			if (density < 1f) minWidth *= .93f;
			else if (this.screenWidth > 800 && this.screenHeight < 960) minWidth *= 1.06f;
			else if (this.screenWidth >= 960 && this.screenHeight < 1000) minWidth *= 1.08f;
			minHeight = (int) ((float) this.screenHeight / 100f * this.percentHeight);
			vertical = minHeight > minWidth;
		}else {
			// Without percentages the raw minimum sizes decide the orientation. A horizontal fader
			// then has minWidth adjusted by screen-width band, and a vertical one has baseScale
			// derived from the longer screen side.
			vertical = (float) minHeight > (float) minWidth;
			if (!vertical) {
				if (this.screenWidth > 820 && this.screenWidth < 1000) minWidth *= 1.03f;
				else if (this.screenWidth > 1000 && this.screenWidth <= 1024) {
					if (this.density > 1f) {
						minWidth *= .8f;
						minHeight *= .85f;
					}else{
						minWidth *= .95f;
					}
				}else if (this.screenWidth > 1024) minWidth *= 1.145f;
				if (this.screenWidth > 1000 || this.screenHeight > 1000) baseScale = 1f; 
			}else{
				// Each branch divides the longer screen side by a constant chosen by screenHeight.
				// For example, a portrait screenHeight of 480 gives 480 / 365, about 1.32.
				if (this.screenHeight == 480) baseScale = (this.screenHeight > this.screenWidth) ? (float)this.screenHeight / 365f : (float)this.screenWidth / 365f;
				else if (this.screenHeight == 800) baseScale = (this.screenHeight > this.screenWidth) ? (float)this.screenHeight / 361.5f : (float)this.screenWidth / 361.5f;
				else if (this.screenHeight > 800) baseScale = (this.screenHeight > this.screenWidth) ? (float)this.screenHeight / 362f : (float)this.screenWidth / 362f;
				else if (this.screenHeight > 330 && this.screenHeight < 420) baseScale = (this.screenHeight > this.screenWidth) ? (float)this.screenHeight / 362f : (float)this.screenWidth / 362f;
				else baseScale = (this.screenHeight > this.screenWidth) ? (float)this.screenHeight / 350f : (float)this.screenWidth / 350f;
				// Portrait uses a third of the width over 90, so a width of 480 gives about 1.78.
				// Landscape uses the height over 3.25 and then over 90.
				sizeScale = (this.screenHeight > this.screenWidth) ? ((float)this.screenWidth / 3f) / 90f : ((float) this.screenHeight / 3.25f) / 90f;
				if (this.screenHeight > 330 && this.screenHeight < 420) sizeScale -= .05f;
			}
		}
		
		
		// The cross axis is scaled by sizeScale and the track axis by baseScale, so the two
		// orientations swap which factor applies to width.
		if (vertical) renderState = new MeasureHelper((int) ((float) minWidth * sizeScale), (int) ((float) minHeight * baseScale));
		else renderState = new MeasureHelper((int) ((float) minWidth * baseScale), (int) ((float) minHeight * sizeScale));
		
		fillPaint.setColor(0xff000000);
		strokePaint.setARGB(255, 40, 40, 40);
		
		// Re-read here from the display metrics. The density checks above run before this line.
		density = this.getContext().getResources().getDisplayMetrics().density;
		textPaint.setColor(0xff333333);
		Typeface face = ObjectTunnel.getTypeface(this.getContext(), 0);
		try { textPaint.setTypeface(face); } catch(Exception t) { textPaint.setTypeface(Typeface.MONOSPACE); }
		textPaint.setTextSize(36);
		
		// The calibration mark colours are brightened copies of colour slots 2 and 3. setColorAt
		// keeps them in step later, and a failure here leaves them at 0.
		try {
			 	activeMarkColor = DebugLog.scaleColor(colors[2], 1.3f);
				inactiveMarkColor = DebugLog.scaleColor(colors[3], 1.15f);
		}catch(Exception e) {}
		
		// Vertical defaults scaled by density. buildTrack replaces knobHeight, knobHalfHeight and
		// the insets on the first layout.
		if (this.vertical) {
			insetX = (int) (7f * density);
			insetY = (int) (7f * density);
			knobHeightUnits = 21;
			knobHeight = (int) (knobHeightUnits * density);
			knobHalfHeight = knobHeight / 2;
		}else{
			insetX = (int) (4f * density);
			insetY = (int) (2f * density);
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same as applyParameter with mask 0, so it is ignored while the fader is pressed.
     */
    public void setParameter(int key, int val) {
    	applyParameter(key, val, 0);
    }
    
    @Override
    public int getMaximum() {
    	return maximum;
    }
    
    public boolean getPitchWheelEmulation() {
    	return pitchWheelEmulation;
    }
    
    @Override
    public int getValue() {
    	return value;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	canvas.save();
		try {
			resetSizeIfChanged(marginX, marginY);
			
			// A clip size at or below zero marks a pending layout, for example after setRenderer
			// sets both to -1.
			if (clipRight <= 0 || clipBottom <= 0) {
				if (knobBitmap != null) {
					knobBitmap.recycle();
					knobBitmap = null;
				}
				if (knobBitmapRes != 0) knobBitmap = BitmapFactory.decodeResource(this.getResources(), knobBitmapRes);
				
				// -1 is at or below knobHeight, so buildTrack computes the calibration mark again
				// for the new size.
				calibratedPosition = -1;
				
				buildTrack(canvas);
				
				// The renderer's geometry overrides the values from buildTrack. The Rect from
				// getObject(16) gives the knob size and getInt(17) the track length.
				if (renderer != null) {
					Rect r = (Rect) renderer.getObject(16);
					knobWidth = r.width();
					knobHeight = r.height();
					knobHalfWidth = knobWidth / 2;
					knobHalfHeight = knobHeight / 2;
					trackStart = knobHalfHeight;
					trackLeft = knobHalfWidth;
					trackEnd = (clipBottom - knobHalfHeight);
					trackLength = renderer.getInt(17);
					updateKnobRect();
				}
			}
			
			// With a renderer, none of the built-in drawing below runs. The canvas is restored
			// before the early return so save and restore stay paired.
			if (renderer != null) {
				renderer.draw(canvas);
				
				drawEditFrame(canvas);
				canvas.restore();
				return;
			}
			
			// The orientation is taken again from the current clip on every frame.
			vertical = clipBottom > clipRight;
			
			int center, start, tmp, gap, tick;
			
			if (vertical) {
				// y of the knob centre, measured up from the bottom. For example, clipBottom 500,
				// trackStart 12, trackLength 476, edgeOffset 0 and normalizedValue 0.5 give 500 -
				// 250 = 250.
				center = this.edgeOffset + clipBottom - (int) ((float) this.trackStart + ((float) this.trackLength * this.normalizedValue));
				start = 20;
				
				// rows selects the style: 0 is flat fills, 1 a drawn scale with a fixed-size knob,
				// and 2 only the track bitmap.
				switch(rows) {
					case 0:
						fillPaint.setColor(colors[(this.enabled) ? 2 : 1]);
						canvas.drawRect(0, 0, (float) clipRight, (float) center, fillPaint);
						
						if (this.enabled) {
							// The area below the knob shows colour slot 4 when flipped with
							// showValue, otherwise slot 3, darkened to 75 percent for a negative
							// alternating level.
							if (this.alternating >= 0) fillPaint.setColor((this.flipped && this.showValue) ? colors[4] : colors[3]);
							else fillPaint.setColor(DebugLog.scaleColor(((this.flipped && this.showValue) ? colors[4] : colors[3]), .75f));
						}else fillPaint.setColor(colors[2]);
						
						canvas.drawRect(0f, (float) center, (float) clipRight, (float) clipBottom, fillPaint);
						
						// A triangle with its tip 3 px from the left edge and its base 13 dp in,
						// marking the live input level. It uses colour slot 6 with alpha 0xbb.
						if (liveInputPosition >= 0f && flipped && enabled && showLiveInput)
						{
							fillPaint.setColor(0xbb000000 | (colors[6] & 0x00ffffff));
							int ypos = clipBottom - (int) ((float) this.trackStart + ((float) this.trackLength * this.liveInputPosition));
							path.rewind();
							path.moveTo(3f, (float) ypos);
							path.lineTo(13f * density, (float) ypos - 7f * density);
							path.lineTo(13f * density, (float) ypos + 7f * density);
							path.lineTo(3f, (float) ypos);
							path.close();
							canvas.drawPath(path, fillPaint);
						}
						strokePaint.setStrokeWidth((density > 1.0f) ? density : 1.0f);
						// y grows downward, so the active colour means the knob centre sits below
						// the mark.
						strokePaint.setColor((center > calibratedPosition) ? activeMarkColor : inactiveMarkColor);
						if (!flipped && enabled) {
							// Two ticks covering the outer quarters of the width, left clear in
							// the middle for the knob.
							canvas.drawLine(5, calibratedPosition, (float) (clipRight / 4), calibratedPosition, strokePaint);
							canvas.drawLine((float) (clipRight - (clipRight / 4)), calibratedPosition, (float)(clipRight - 5), calibratedPosition, strokePaint);
						}
						
						// The prebuilt body bitmap is stretched across the full width and centred
						// on the knob position.
						knobRect.top = center - knobHalfHeight;
						knobRect.bottom = knobRect.top + knobHeight;
						knobRect.left = 0;
						knobRect.right = clipRight;
						
						canvas.drawBitmap(bodyBitmap, null, knobRect, null);
					break;
					case 1:
						fillPaint.setColor(0xff000000);
						fillPaint.setColor(colors[8]);
						strokePaint.setColor(colors[8]);
						// Eleven scale lines start at y 20, gap pixels apart. For example,
						// clipBottom 440 gives gap 40, tick 10 and lines at 20, 60, up to 420.
						gap = (clipBottom - 40) / 10;
						tick = gap / 4;
						tmp = start;
						for (int i = 0; i <= 10; i++) {
							if (i != 2) {
								strokePaint.setStrokeWidth(2.0f);
								canvas.drawLine(4, tmp, centerX - 8, tmp, strokePaint);
								canvas.drawLine(centerX + 8, tmp, clipRight - 4, tmp, strokePaint);
							}else{
								strokePaint.setStrokeWidth(4.0f);
								canvas.drawLine(4, tmp - 1, centerX - 8, tmp - 1, strokePaint);
								canvas.drawLine(centerX + 8, tmp - 1, clipRight - 4, tmp - 1, strokePaint);
							}
							
							strokePaint.setStrokeWidth(1.0f);
							if (i != 10) {
								if (i != 1 && i != 2) for (int j = 0; j < 3; j++) {
									canvas.drawLine(4, tmp + (tick * (j + 1)), centerX - 16, tmp + (tick * (j + 1)), strokePaint);
									canvas.drawLine(centerX + 16, tmp + (tick * (j + 1)), clipRight - 4, tmp + (tick * (j + 1)), strokePaint);
								}else for (int k = 0; k < centerX - 8; k += 3) {
									for (int j = 4; j <= gap - 4; j += 3) {
										canvas.drawRect(k + 4, tmp + j, k + 5, tmp + j + 1, fillPaint);
										if (centerX + 8 + k < clipRight - 4) canvas.drawRect(centerX + 8 + k, tmp + j, centerX + 8 + k + 1, tmp + j + 1, fillPaint);
									}
								}
								
								tmp += gap;
							}
						}
						
						canvas.drawRect((float) centerX - 3, (float) trackStart, (float) centerX + 3, (float) trackEnd, fillPaint);
						
						fillPaint.setColor(colors[6]);
						// This knob is a fixed 44 by 76 px shape that does not scale with density.
						// Only the top and bottom of knobRect follow it, for hit testing.
						canvas.drawRect((float) centerX - 22, (float) center - 38, (float) centerX + 22, (float) center + 38, fillPaint);
						knobRect.top = center - 38;
						knobRect.bottom = center + 38;
						
							strokePaint.setColor(0xff000000);
							strokePaint.setStrokeWidth(2.0f);
							canvas.drawLine((float) centerX - 19, (float) center - 8, (float) centerX + 19, (float) center - 8, strokePaint);
							canvas.drawLine((float) centerX - 19, (float) center + 8, (float) centerX + 19, (float) center + 8, strokePaint);
							canvas.drawLine((float) centerX - 18, (float) center - 15, (float) centerX + 18, (float) center - 15, strokePaint);
							canvas.drawLine((float) centerX - 18, (float) center + 15, (float) centerX + 18, (float) center + 15, strokePaint);
							canvas.drawLine((float) centerX - 17, (float) center - 22, (float) centerX + 17, (float) center - 22, strokePaint);
							canvas.drawLine((float) centerX - 17, (float) center + 22, (float) centerX + 17, (float) center + 22, strokePaint);
							
							strokePaint.setColor(0xff555555);
						
							canvas.drawLine((float) centerX - 17, (float) center - 28, (float) centerX + 17, (float) center - 28, strokePaint);
							canvas.drawLine((float) centerX - 17, (float) center + 28, (float) centerX + 17, (float) center + 28, strokePaint);
							canvas.drawLine((float) centerX - 24, (float) center - 38, (float) centerX - 17, (float) center - 28, strokePaint);
							canvas.drawLine((float) centerX + 24, (float) center - 38, (float) centerX + 17, (float) center - 28, strokePaint);
							canvas.drawLine((float) centerX - 17, (float) center - 28, (float) centerX - 21, (float) center, strokePaint);
							canvas.drawLine((float) centerX + 17, (float) center - 28, (float) centerX + 21, (float) center, strokePaint);
							canvas.drawLine((float) centerX - 24, (float) center + 38, (float) centerX - 17, (float) center + 28, strokePaint);
							canvas.drawLine((float) centerX + 24, (float) center + 38, (float) centerX + 17, (float) center + 28, strokePaint);
							canvas.drawLine((float) centerX - 17, (float) center + 28, (float) centerX - 21, (float) center, strokePaint);
							canvas.drawLine((float) centerX + 17, (float) center + 28, (float) centerX + 21, (float) center, strokePaint);
							
							fillPaint.setColor(0xff000000);
							canvas.drawRect((float) centerX - 20, (float) center - 2, (float) centerX + 20, (float) center + 2, fillPaint);
					break;
					case 2:
						canvas.drawBitmap(trackBitmap, null, trackRect, null);
					break;
				}
			}else{
				// x of the knob centre, measured from trackLeft.
				int left = (int) ((float) this.trackLeft + ((float) this.trackLength * normalizedValue));
				switch(rows) {
					case 1:
						fillPaint.setColor(0xff000000);
						
							canvas.drawRect(0f, 0f, (float) clipRight, (float) clipBottom, fillPaint);
						
						fillPaint.setARGB(255, 35, 35, 35);
						for (int i = 0; i < 8; i++) {
							canvas.drawLine((float) (tickSpacing * i) + trackStart, 6f, (float) (tickSpacing * i) + trackStart, (float) clipBottom - 6, strokePaint);
						}
						
						// The groove band is centred on centerX, used here as a y coordinate, with
						// a half height of 9 * baseScale.
						tick = (int) (baseScale * 9f);
						fillPaint.setColor(0xff000000);
						canvas.drawRect((float) trackLeft, (float) centerX - tick, (float) trackRight, (float) centerX + tick - 2, fillPaint);
						fillPaint.setARGB(255, 70, 70, 70);
						canvas.drawRect((float) trackLeft, (float) centerX, (float) trackRight, (float) centerX + (tick / 2), fillPaint);
						fillPaint.setARGB(255, 55, 55, 55);
						canvas.drawRect((float) trackLeft, (float) centerX - 1, (float) trackRight, (float) centerX + (tick / 2) - 1, fillPaint);
						canvas.drawRect(1, 1, clipRight - 1, clipBottom - 1, strokePaint);
						
						// Measured from the right edge, so value 0 sits at the right end in this
						// style. For example, clipRight 600, trackLeft 15, trackLength 570 and
						// 0.25 give 600 - 157 = 443.
						left = clipRight - (int) ((float) trackLeft + ((float) trackLength * normalizedValue));
						
						if (knobBitmap != null) {
							knobRect.left = left - knobHalfWidth;
							knobRect.right = knobRect.left + knobWidth;
							canvas.drawBitmap(knobBitmap, null, knobRect, null);
						}else{
							// Without a knob bitmap, a grey block is drawn with five dark grooves:
							// one at the centre and two on each side at grooveOffsets.
							fillPaint.setARGB(255, 120, 120, 120);
							canvas.drawRect((float) left - knobHalfWidth, (float) knobMargin, (float) left + knobHalfWidth, (float) (clipBottom - knobMargin), fillPaint);
							fillPaint.setColor(0xff000000);
							canvas.drawRect((float) left - grooveOffsets[0], (float) knobMargin + 4, (float) left - (grooveOffsets[0] + 2), (float) (clipBottom - (knobMargin + 4)), fillPaint);
							canvas.drawRect((float) left - grooveOffsets[1], (float) knobMargin + 5, (float) left - (grooveOffsets[1] + 2), (float) (clipBottom - (knobMargin + 5)), fillPaint);
							canvas.drawRect((float) left - 1, (float) knobMargin + 6, (float) left + 1, (float) (clipBottom - (knobMargin + 6)), fillPaint);
							canvas.drawRect((float) left + grooveOffsets[1], (float) knobMargin + 5, (float) left + grooveOffsets[1] + 2, (float) (clipBottom - (knobMargin + 5)), fillPaint);
							canvas.drawRect((float) left + grooveOffsets[0], (float) knobMargin + 4, (float) left + grooveOffsets[0] + 2, (float) (clipBottom - (knobMargin + 4)), fillPaint);
						}
					break;
					case 0:
						// With midiStatus 0xe0 the fill runs from the middle of the track to the
						// knob on either side. Otherwise it runs from the left edge to the knob.
						if (midiStatus == 0xe0) {
							fillPaint.setColor(colors[2]);
							canvas.drawRect(0, 0, (float) clipRight, (float) clipBottom, fillPaint);
							fillPaint.setColor((this.flipped && this.showValue) ? colors[4] : colors[3]);
							if (left < clipRight / 2) canvas.drawRect(left, 0, (float) (clipRight / 2), (float) clipBottom, fillPaint);
							else canvas.drawRect((float) (clipRight / 2), 0, left, (float) clipBottom, fillPaint);
						}else{
							fillPaint.setColor((this.flipped && this.showValue) ? colors[4] : colors[3]);
							canvas.drawRect(0, 0f, left, (float) clipBottom, fillPaint);
							fillPaint.setColor(colors[2]);
							canvas.drawRect(left, 0f, (float) clipRight, (float) clipBottom, fillPaint);
						}
						knobRect.left = left - knobHalfWidth;
						knobRect.right = knobRect.left + knobWidth;
						knobRect.top = 0;
						knobRect.bottom = clipBottom;
						
						canvas.drawBitmap(bodyBitmap, null, knobRect, null);
					break;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		drawEditFrame(canvas);
		canvas.restore();
    }
    
    public void setAllowJumps(boolean b) {
    	// Bit 0x2 of modeFlags mirrors allowJumps. The mask 0xfffffffd clears only that bit.
    	allowJumps = b;
    	if (allowJumps) modeFlags |= 0x2;
    	else modeFlags &= 0xfffffffd;
    }
    
    public void setAlternating(int level) {
    	alternating = level;
    }
    
    public void setFlipped(boolean b) {
    	// Skips the redraw when nothing changes.
    	if (flipped == b) return;
    	flipped = b;
		
    	refresh();
    }
    
    public void setInverted(boolean b) {
    	// Only bit 0x1 is updated here. The knob position follows on the next setValue or touch,
    	// which apply the inversion.
    	inverted = b;
    	if (inverted) modeFlags |= 0x1;
    	else modeFlags &= 0xfffffffe;
    }
    
    @Override
    public void setLongClickable(boolean b) {
    	// The flag is stored in pendingRedraw instead of the View flag. onTouch2 then posts the
    	// delayed long_click message on a press.
    	pendingRedraw = b;
    }
    
    @Override
    public void setMaximum(int max) {
    	// An equal maximum changes nothing. A new maximum reapplies initialValue when it fits
    	// strictly inside the range.
    	if (max == this.maximum) return;
    	
    	this.maximum = max;
    	// For example, setMaximum(1024) leaves a range of 0 to 1023.
    	if (maximum == 1024) maximum--;
    	if (initialValue > 0 && initialValue < maximum) setValue(initialValue);
    }
    
    @Override
    public void setModeFlags(int flags) {
    	// Bit 0x1 sets inverted, 0x2 allowJumps and 0x4 pitch-wheel emulation.
    	modeFlags = flags;
    	inverted = (modeFlags & 0x1) != 0;
    	allowJumps = (modeFlags & 0x2) != 0;
    	
    	setPitchWheelEmulation((modeFlags & 0x4) != 0);
    }
    
    public void setOutsideMoveable(boolean b) {
    	outsideMoveable = b;
    }
    
    public void setPitchWheelEmulation(boolean b) {
    	pitchWheelEmulation = b;
    	// The emulation state is recorded in bit 0x8 of modeFlags.
    	if (pitchWheelEmulation) modeFlags |= 0x8;
    	else modeFlags &= 0xfffffff7;
    }
    
    public void setPointerID(int id) {
    	editSlot = id;
    	refresh();
    }
    
    public void setProxyDown(boolean p) {
    	// While pressed is true, applyParameter drops type 0 updates whose mask lacks bit 0x100.
    	pressed = p;
    }
    
    @Override
    public void setRenderer(ComponentRenderer r) {
    	renderer = r;
    	if (renderer != null && !(renderer instanceof FaderRenderer)) {
	    	// Renderers other than FaderRenderer get a half knob height of 22 percent of the view
	    	// height.
	    	knobHalfHeight = (int) ((float) getHeight() * 0.22f);
    	}
    	// Negative clip sizes make the next onDraw rebuild the geometry and read the knob size
    	// from the renderer.
    	clipBottom = -1;
    	clipRight = -1;
    }
    
    public void setShowLiveInput(boolean b) {
    	showLiveInput = b;
    }
    
    @Override
    public void setValue(int val) {
    	applyParameter(0, val, 0);
    }
    
    /**
     * On a background thread, moves the value toward the middle by 0.05 of the range every 10 ms.
     * Each step posts a listener notification to the UI thread, and the loop stops as soon as a
     * setValue does not take, such as while the fader is pressed.
     */
    private void animateToCenter() {
    	final Runnable notifyParent = new Runnable() { @Override public void run() { for (ChangeListener l : changeListener) l.onValueChanged(getValue()); }}; 
    	
    	Runnable rof = new Runnable() {
			@Override
			public void run() {
				try {
					int max = maximum;
					int val = getValue();
					float center = 0f;
					
					float norm = (float)val / (float) max;
					
					while (true) {
						// For example, maximum 1023 and value 900 give norm 0.88, so the first
						// step sets round(1023 * 0.83) = 849.
						if (norm == 0.5f) return;
						if (norm > 0.5f) {
							center = Math.max(0.5f, norm - .05f);
						}else if (getValue() / getMaximum() < 0.5f) {
							center = Math.min(0.5f, norm + .05f);
						}
						
						setValue(Math.round((float) maximum * center));
						if (getValue() != Math.round((float) maximum * center)) return;
						post(notifyParent);
						
						// The loop ends within 0.005 of the middle or when a step makes no
						// progress. The value then snaps to (maximum + 1) / 2, which is 512 for
						// 1023.
						if (Math.abs(center - 0.5f) < 0.005f || center == norm) break;
						Thread.sleep(10);
						
						val = getValue();
						max = getMaximum();
						norm = (float) val / (float) max;
					}
					
					setValue((maximum + 1) / 2);
					post(notifyParent);
				}catch(Exception e) {}
				
			}
    	};
    	
    	new Thread(rof).start();
    }
    
    @Override
    public void setColorAt(int side, int cItem) {
    	super.setColorAt(side, cItem);
    	
    	// Keeps the calibration mark colours derived from slots 2 and 3 in step with the new
    	// colours.
    	if (side == 2) activeMarkColor = DebugLog.scaleColor(colors[2], 1.3f);
		else if (side == 3) inactiveMarkColor = DebugLog.scaleColor(colors[3], 1.15f);
    }
    
	/**
	 * Works out the knob and track geometry for the current clip and builds the knob body bitmap.
	 * It also recomputes the calibration mark when no renderer is attached. Called only from the
	 * size-reset block of onDraw.
	 */
	private void buildTrack(Canvas canvas)
	{
		try {
			updateClip(canvas);
			
			vertical = clipBottom > clipRight;
		
			scale = (float) clipRight / (float) minWidth;
			scaleCopy = (float) clipBottom / (float) minHeight;
			
			
			if (vertical) {
				// Vertical example: clipBottom 440 and edgeOffset 0 give knobHeight 20,
				// knobHalfHeight 10, trackLength 420 and tickSpacing 52.
				marginY = (int) ((float) clipBottom * .03f);
				knobHeight = (int) ((float) clipBottom / 22f);
				knobHalfHeight = knobHeight / 2;
				insetX = (int) ((float) clipRight / 14f);
				insetY = (int) ((float) knobHeight / 3f);
				knobRect = new Rect(0, clipBottom - knobHeight, clipRight, clipBottom);
				trackRect = new Rect(0, 0, clipRight, clipBottom);
				// At value 0 the new rect already sits at the bottom, so only a non-zero position
				// needs moving.
				if (normalizedValue != 0f) updateKnobRect();
				
				//init y offset
				trackStart = knobHalfHeight + edgeOffset;
				trackEnd = (clipBottom - knobHalfHeight);
				trackLength = clipBottom - knobHalfHeight * 2 - edgeOffset;
				tickSpacing = trackLength / 8;
				
				// With a renderer the method returns here. It skips the body bitmap and the
				// calibration mark, which getInt(18) computes on demand.
				if (this.renderer != null) {
					renderer.setSize(clipRight, clipBottom, density);
					return;
				}
					
				// The body bitmap is filled with colour slot 0, with an inner rectangle of slot 6
				// set pixel by pixel inside insetX and insetY.
				bodyBitmap = Bitmap.createBitmap(clipRight, knobHeight, Bitmap.Config.ARGB_8888);
				bodyBitmap.eraseColor(colors[0]);
				
				for (int y = insetY; y < knobHeight - insetY; y++) {
					for (int x = insetX; x < clipRight - insetX; x++) {
						bodyBitmap.setPixel(x, y, colors[6]);
					}
				}
			}else {
				// Horizontal example: clipRight 600 gives knobWidth 30, half 15, grooveOffsets
				// {10, 5} and trackLength 570.
				knobWidth = (int) ((float) clipRight / 20f);
				knobHalfWidth = knobWidth / 2;
				// The knob's grooves, two thirds and one third of its half width off its centre.
				grooveOffsets = new int[] { knobHalfWidth * 2 / 3, knobHalfWidth / 3 };
				insetY = (int) ((float) clipBottom / 14f);
				insetX = (int) ((float) knobWidth / 3f);
				knobRect = new Rect(0, 0, knobWidth, clipBottom);
				if (normalizedValue != 0f) updateKnobRect();
				
				trackLeft = knobHalfWidth;
				trackRight = clipRight - knobHalfWidth;
				trackLength = clipRight - knobWidth;
				
				tickSpacing = (int) ((float) (clipRight - baseScale * 40f) / 8f);
				
				if (this.renderer != null) {
					renderer.setSize(clipRight, clipBottom, density);
					return;
				}
					
				bodyBitmap = Bitmap.createBitmap(knobWidth, clipBottom, Bitmap.Config.ARGB_8888);
				bodyBitmap.eraseColor(colors[0]);
				
				for (int y = insetY; y < clipBottom - insetY; y++) {
					for (int x = insetX; x < knobWidth - insetX; x++) {
						bodyBitmap.setPixel(x, y, colors[6]);
					}
				}
				
				// With midiStatus 0xe0, every horizontal rebuild without a renderer recentres the
				// knob.
				if (midiStatus == 0xe0) normalizedValue = .5f;
			}
			
			// An explicit calibration adds knobHalfHeight, but the per-type presets do not. For
			// example, trackLength 420, calibration 0.775 and half height 10 give 420 - 325.5 +
			// 10, truncated to 104, while type 0 gives 102.
			if (calibratedPosition <= knobHeight) {
				if (calibration > 0f) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * calibration) + knobHalfHeight);
				else if (calibrationType == 0) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .755f));
				else if (calibrationType == 1) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .81f));
				else if (calibrationType == 3) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .725f));
				else if (calibrationType == 4 || calibrationType == 10) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .765f));
				else if (calibrationType == 7) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .71f));
				else calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .8f));
			}
			
			int offset = tickSpacing / 2;
			
		}catch(Exception e) {
		}
	}
	
	@Override
	public boolean onTouch2(MotionEvent event, int pointerIndex) {
		if (!enabled || (renderer == null && knobRect == null)) return false;
			
		// Non-zero edge flags first report a release to every listener with flags 0.
		if (event.getEdgeFlags() != 0) {
			pressed = false;
			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, 0);
		}
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
        		pressed = (action == MotionEvent.ACTION_DOWN);
        		if (pressed) {
        			// A second press within 300 ms sends onEvent(16, 0) and consumes the press.
        			// Without allowJumps, the press stays active only near the knob.
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				lastClickTime = 0;
        				for (ChangeListener l : changeListener) l.onEvent(16, 0);
        				if (!allowJumps) pressed = isTouchNearKnob((vertical) ? event.getY(pointerIndex) : event.getX(pointerIndex)); 
        				return true;
        			}
     				lastClickTime = System.currentTimeMillis();
        			// point and channelMinor keep the press position and value. Later comparisons
        			// with channelMinor decide flag bit 1 on release and the touchState
        			// thresholds.
        			point.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
        			channelMinor = getValue();
        			// Arms a long click after 1100 ms. handleMessage2 fires it only if touchState
        			// is still 0 by then.
        			if (pendingRedraw) {
        				touchState = 0;
        				postMessage(8, "long_click", channel, 1100);
        			}
        		}else cancelMessages(0xff);
        		
       			if (vertical) {
        			// A press counts as on the knob when it lands within knobArea * density pixels
        			// of the knob rect along the track axis. dataOffset converts raw coordinates
        			// to view-local ones.
        			hitKnob = ((event.getY(pointerIndex) - dataOffset[1]) > (knobRect.top) - (knobArea * density)) && ((event.getY(pointerIndex) - dataOffset[1]) < (knobRect.bottom) + knobArea * density);
        			if (hitKnob) {
        				// Negated distance from the touch to the knob centre. For example, knob
        				// top 200, half height 10 and local y 215 give -5, so updateValueFromTouch
        				// adds it back and the knob does not jump.
        				touchOffset = (int) (event.getY(pointerIndex) - dataOffset[1] - (knobRect.top + knobHalfHeight));
        				touchOffset *= -1;
        			}
        		}else {
        			hitKnob = ((event.getX(pointerIndex) - dataOffset[0]) > ((knobRect.left) - (knobArea * density))) && ((event.getX(pointerIndex) - dataOffset[0]) < ((knobRect.right) + (knobArea * density)));
        			if (hitKnob) {
        				// Kept positive here because the horizontal formula in
        				// updateValueFromTouch subtracts it.
        				touchOffset = (int) ((event.getX(pointerIndex) - dataOffset[0]) - ((knobRect.left + ((knobRect.right - knobRect.left) / 2))));
        			}
        		}
        		
        		// On release with pitch-wheel emulation, the value springs back to the middle and
        		// no release is reported to listeners.
        		if (pressed) pointerActive[0] = hitKnob;
        		else if (pitchWheelEmulation) {
        			animateToCenter();
        			return true;
        		}
        		
        		// A miss without allowJumps is rejected, and on release
        		// TouchHelper.getSwipeDirection is called. With allowJumps the value jumps to the
        		// touch point with no offset.
        		if (!hitKnob) {
        			if (!allowJumps) {
        				if (!pressed) TouchHelper.getSwipeDirection(event, pointerIndex, point, 0, this.getWidth());
        				pressed = false;
        				return false;
        			}
        			// Listener flags: 2 when this gesture's press missed the knob, and 1 on a
        			// release that changed the value since the press.
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, (!pointerActive[0] ? 2 : 0) | ((!pressed && channelMinor != getValue()) ? 1 : 0));
        			startTime = System.currentTimeMillis();
        			touchOffset = 0;
        			updateValueFromTouch(event, 0);
        		}else {
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, (!pressed && channelMinor != getValue()) ? 1 : 0);
        			startTime = System.currentTimeMillis();
        		}
        } else if ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
        		// Secondary pointers follow the same path, keyed by pointerIndex. Here the double
        		// tap is checked after recording the press, and the long click waits 1000 ms.
        		pressed = ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN);
        		if (pressed) {
        			point.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
        			channelMinor = getValue();
        			if (System.currentTimeMillis() - lastClickTime < 300) {
        				lastClickTime = 0;
        				for (ChangeListener l : changeListener) l.onEvent(16, 0);
        				return true;
        			}
        			lastClickTime = System.currentTimeMillis();
        			if (pendingRedraw) {
        				touchState = 0;
        				postMessage(8, "long_click", channel, 1000);
        			}
        		}else cancelMessages(0xff);
				if (vertical) {
        			hitKnob = ((event.getY(pointerIndex) - dataOffset[1]) > (knobRect.top) - (knobArea * density)) && ((event.getY(pointerIndex) - dataOffset[1]) < (knobRect.bottom) + (knobArea * density));
        			if (hitKnob) {
        				// Here the knob centre is taken as the middle of knobRect rather than top
        				// plus knobHalfHeight.
        				touchOffset = (int) ((event.getY(pointerIndex) - dataOffset[1]) - ((knobRect.top + ((knobRect.bottom - knobRect.top) / 2))));
        				touchOffset *= -1;
        			}
        		}else {
        			hitKnob = ((event.getX(pointerIndex) - dataOffset[0]) > ((knobRect.left) - (knobArea * density))) && ((event.getX(pointerIndex) - dataOffset[0]) < ((knobRect.right) + (knobArea * density)));
        			if (hitKnob) {
        				touchOffset = (int) ((event.getX(pointerIndex) - dataOffset[0]) - ((knobRect.left + ((knobRect.right - knobRect.left) / 2))));
        			}
        		}
        		
        		if (pressed) pointerActive[pointerIndex] = hitKnob;
        		else if (pitchWheelEmulation) {
        			animateToCenter();
        			return true;
        		}
        		
        		if (!hitKnob) {
        			if (!allowJumps) {
        				if (!pressed) TouchHelper.getSwipeDirection(event, pointerIndex, point, 0, this.getWidth());
            			pressed = false;
        				return false;
        			}
        			
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, ((!pointerActive[pointerIndex]) ? 2 : 0) | ((!pressed && channelMinor != getValue())? 1 : 0));
        			startTime = System.currentTimeMillis();
        			touchOffset = 0;
        			updateValueFromTouch(event, pointerIndex);
        		}else {
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, ((!pressed && channelMinor != getValue()) ? 1 : 0));
        			startTime = System.currentTimeMillis();
        		}
        } else if (action == MotionEvent.ACTION_CANCEL) {
        		// A cancel ends the press and its pending long click. It springs back under
        		// pitch-wheel emulation, or otherwise reports a release with flags 0.
        		pressed = false;
        		cancelMessages(0xff);
        		if (pitchWheelEmulation) {
        			animateToCenter();
        			return true;
        		}
        		for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, 0);
        } else {
        		if (!pressed) {
        			// a move without a preceding press only grabs a vertical knob near the bottom edge
        			if (!vertical || !(event.getY(pointerIndex) > dataOffset[1] + getHeight() - density * 10f)) return false;
        			hitKnob = ((event.getY(pointerIndex) - dataOffset[1]) > knobRect.top - density * 40f) && ((event.getY(pointerIndex) - dataOffset[1]) < knobRect.bottom + density * 40f);
        			if (!hitKnob) return false;
        			pressed = true;
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, (!pressed && channelMinor != getValue()) ? 1 : 0);
        			startTime = System.currentTimeMillis();
        		}
        		boolean inside = isTouchInside(event, pointerIndex);
        		// With outsideMoveable off, leaving the view ends the drag and reports a release.
        		if (!outsideMoveable && !inside) {
        			pressed = false;
        			cancelMessages(0xff);
        			for (ChangeListener l : changeListener) l.onTouchStateChanged(pressed, 0);
        			return false;
        		}
        		updateValueFromTouch(event, pointerIndex);
        }
    
        return true;
	}
	
	/**
	 * Vertical uses the knobArea margin scaled by density, and horizontal a fixed 40 dp.
	 */
	private boolean isTouchNearKnob(float click) {
		return (vertical) ? 
				(click - dataOffset[1] > knobRect.top - knobArea * density) && (click - dataOffset[1] < knobRect.bottom + knobArea * density) :
				(click - dataOffset[0] > knobRect.left - 40 * density) && (click - dataOffset[0] < knobRect.right + 40 * density);
	}
	
	/**
	 * Maps a touch coordinate to 0..1 along the track, then to an integer value. Vertical example:
	 * trackLength 400, trackStart 10, dataOffset[1] 100, y 210, touchOffset 0 gives center 100
	 * and normalizedValue 0.75.
	 */
	private void updateValueFromTouch(MotionEvent event, int pointerIndex) {
		int last = value;
		if (vertical) {
			float center = event.getY(pointerIndex) + touchOffset - (dataOffset[1] + trackStart);
            normalizedValue = ((float) trackLength - center) / (float) trackLength;
		}else {
			normalizedValue = (event.getX(pointerIndex) - touchOffset - (dataOffset[0] + trackLeft)) / (float) trackLength;
		}

        // Clamping keeps drags past the ends at 0 or 1.
        if (normalizedValue < 0f) normalizedValue = 0f;
        if (normalizedValue > 1f) normalizedValue = 1f;
            
        // Returns before notifying when the integer value would not change. For example, maximum
        // 1023 and 0.75 give round(767.25) = 767, or 256 when inverted.
        if (last == (inverted ? maximum - Math.round((float) maximum * normalizedValue) : Math.round((float) maximum * normalizedValue))) return;
            
        value = Math.round((float) maximum * normalizedValue);
        if (inverted) value = maximum - value;
        
        // A change of more than 3 from the press value (1 on screens wider than 1000) stops the
        // long click from firing. More than 5 (or 2) also cancels the pending message.
        if (pendingRedraw) {
        	if (touchState < 2 && Math.abs(value - channelMinor) > ((screenWidth > 1000 ? 2 : 5))) touchState = 2;
        	if (touchState < 1 && Math.abs(value - channelMinor) > ((screenWidth > 1000 ? 1 : 3))) touchState = 1;
        	if (touchState > 1) cancelMessages(0xff);
        }
        
        // The built-in styles place knobRect during onDraw, so only renderer mode needs it updated
        // here.
        if (renderer != null) updateKnobRect(); 
        
        for (ChangeListener l : changeListener) l.onValueChanged(value);
        refresh();
	}
    
	/**
	 * type 0 sets the value and type 1 the live-input marker, both clamped to 0..maximum first.
	 * Any type triggers a redraw while enabled, and exceptions are printed.
	 */
	public void applyParameter(int type, int val, int mask) {
		if (!enabled) return;
		
		try{
			if (val < 0) val = 0;
			else if (val > maximum) val = maximum;
			
			 if (type == 0) {
				if (value == val)  return;
				// While pressed, outside updates are dropped unless mask bit 0x100 is set.
				if ((pressed) & (mask & 0x100) == 0) return;
			
				value = val;
				// initialValue follows, so a later setMaximum reapplies this value.
				initialValue = value;
				// For example, 256 of 1023 gives about 0.25, or about 0.75 when inverted.
				normalizedValue = (value == 0) ? 0f : (float) value / (float) maximum;
            
				if (inverted) normalizedValue = 1f - normalizedValue;
				
				if (renderer != null) updateKnobRect();
			}else if (type == 1) {
				// Not adjusted for inversion.
				liveInputPosition = (float) val / (float) maximum;
			}
			refresh();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
    @Override
    protected void handleMessage2(final Message msg) {
    	// Message 8 is the delayed long_click. It fires onEvent(8, 0) only if no drag has moved
    	// touchState and more than 1000 ms have passed since the press, then sets touchState to 2
    	// so it cannot fire again.
    	if (msg.what == 8) if (touchState == 0 && System.currentTimeMillis() - startTime > 1000) {
    		for (ChangeListener l : changeListener) l.onEvent(8, 0);
    		touchState = 2;
    	}
    }
    
    @Override
    public int getInt(int type) {
    	// Floats come back as raw bits, so readers need Float.intBitsToFloat. Unknown types return
    	// -1.
    	if (type == 16) return Float.floatToIntBits(normalizedValue);
    	else if (type == 17) return Float.floatToIntBits(liveInputPosition);
    	else if (type == 18) {
    		if (renderer != null) trackLength = renderer.getInt(17);
    		
	    	// The same lazy calculation as in buildTrack, so renderer mode, which skips it there,
	    	// gets the mark here.
	    	if (calibratedPosition <= knobHeight) {
	    		if (calibration > 0) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * calibration) + knobHalfHeight);
	    		else if (calibrationType == 0) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .755f));
	    		else if (calibrationType == 1) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .81f));
	    		else if (calibrationType == 3) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .725f));
	    		else if (calibrationType == 4 || calibrationType == 10) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .765f));
	    		else if (calibrationType == 7) calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .71f));
	    		else calibratedPosition = (int) ((float) trackLength - ((float) trackLength * .8f));
	    	}
			
    		return calibratedPosition;
    	}else if (type == 20) {
    		if (calibration < 0) return Float.floatToIntBits(defaultCalibration);
    		else return Float.floatToIntBits(calibration);
    	}else if(type == 19) {
    		// Feature bits: 0x1 flipped, 0x2 live input shown, 0x4 flipped with showValue, 0x8
    		// alternating above zero, 0x10 midiStatus 0xe0.
    		int features = (flipped) ? 0x1 : 0x0;
    		features |= (showLiveInput) ? 0x2 : 0x0;
    		features |= (flipped && showValue) ? 0x4 : 0x0;
    		features |= (alternating > 0) ? 0x8 : 0x0;
    		features |= (midiStatus == 0xe0) ? 0x10 : 0x0;
    		return features;
    	}else if (type == 0) return enabled ? 0x1 : 0x0;
    	else if (type == 2) return fillBackground;
    	
    	return -1;
    }
    
    public void setCalibration(float ratio) {
    	// A ratio of zero or less, or one equal to the current calibration, is ignored. Otherwise
    	// the ratio is stored before the track length check, so a later layout still uses it.
    	if (ratio <= 0 || ratio == calibration) return;
    	if (renderer != null) trackLength = renderer.getInt(17);
    	calibration = ratio;
    	
    	if (trackLength <= 0) return;
    	// For example, trackLength 420, ratio 0.8 and half height 10 give 420 - 336 + 10 = 94.
    	calibratedPosition = (int) ((float) trackLength - ((float) trackLength * ratio) + knobHalfHeight);
    	DebugLog.log(1, "fader calibrate " + ratio + "  " + calibratedPosition + " " + trackLength);
    	
    	// The result of renderer.getInt(32) is discarded.
    	if (renderer != null) renderer.getInt(32);
    	
    	refresh();
    }
    
    public void setCalibrationType(int type, float defaultRatio) {
    	defaultCalibration = defaultRatio;
    	if (renderer != null) trackLength = renderer.getInt(17);
    	// Before the track has a length, only the type is recorded. buildTrack or getInt(18) apply
    	// it later.
    	if (trackLength <= 0) {
    		calibrationType = type;
    		return;
    	}
    	
    	// With no explicit calibration, or a new type, the mark moves to the default ratio without
    	// the half-height term. For example, trackLength 420 and 0.755 give 102.
    	if (calibration <= 0 || calibrationType != type) { 
    		if (calibratedPosition == (int) ((float) trackLength - ((float) trackLength * defaultRatio))) {
    			calibrationType = type;
    			return;
    		}
    		
    		calibratedPosition = (int) ((float) trackLength - ((float) trackLength * defaultRatio));
    		if (renderer != null) renderer.getInt(32);
    		refresh();
    	}
    	
    	calibrationType = type;
    }

	@Override
	public String getObject(final int slot) {
		// No objects are offered to the skin, so every slot returns null.
		return null;
	}
}
