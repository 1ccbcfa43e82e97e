/*
 * A touch slider, vertical or horizontal, that maps a finger position along its track to an
 * integer value from 0 to maximum and reports changes to the registered ChangeListeners. Touch
 * input arrives through onTouch2, which hit-tests the thumb and either starts a drag that keeps
 * the finger-to-thumb offset or jumps the value through updateValueFromTouch. In centered mode,
 * releasing the thumb calls animateSnapBack, which moves the value back to the middle on a worker
 * thread and posts listener updates to the UI thread; a new touch cancels it through stopSnapBack.
 * onDraw either hands drawing to a ComponentRenderer or paints gradients itself, and updateLayout
 * must run first (triggered by a negative clipRight or clipBottom) before thumbRect and
 * trackLength are valid.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MeasureHelper;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

public class PitchWheel extends MultitouchComponent implements SkinHost {
	/**
	 * offsetY is subtracted with dataOffset[1] when a vertical touch is turned into a track
	 * position; trackLength is the extent minus an 8 pixel margin; dragOffset holds the distance
	 * between finger and thumb centre so a drag does not make the thumb jump; snapBackMode picks
	 * an animated return (1 to 3) or an instant one (4).
	 */
	protected int offsetY, trackLength, centeredMode, dragOffset, snapBackMode;
	
	/**
	 * touching makes setValue ignore outside updates while a finger is down, so they do not fight
	 * the drag.
	 */
	protected boolean touching, highlightDisabled, hitThumb, inverted, dynInsets;
	/**
	 * Taken from the "value" attribute and applied only once setMaximum gives a range that
	 * contains it.
	 */
	protected int initialValue;
	protected boolean vertical = true, allowJumps = true, outsideMoveable = true, touchEnabled = true;
	/**
	 * value starts at -1 so the first setValue with any in-range number counts as a change.
	 */
	protected int maximum = 1024, value = -1, thumbHeight, thumbWidth, thumbHalfHeight, thumbHalfWidth,
			baseWidth = 80, baseHeight = 270, touchSlop = 15, animationDelay = 12;
	/**
	 * position is the thumb location as a fraction 0..1 of the track from the top or left edge; -1
	 * means not yet placed and is replaced by a default in updateLayout. normalizedValue and
	 * animationStep are used by the snap-back animation.
	 */
	protected float position = -1, normalizedValue, animationStep, scale3 = 1.0f;
	private Paint gradientPaint;
	private Shader primaryShader, secondaryShader;
	/**
	 * Divisors for the snap-back step, indexed by snapBackMode-1: mode 1 moves 1/18 of the
	 * starting distance per step, mode 3 moves 1/6.
	 */
	float[] snapFactors = {18f, 12f, 6f};
	private ComponentRenderer renderer;
	private Rect thumbRect;
	/**
	 * Last EXACTLY sizes; onMeasure derives the other dimension from them when that one is
	 * AT_MOST.
	 */
	private int measuredWidthSpec = 0;
	private int measuredHeightSpec = 0;
	/**
	 * The only thread allowed to write animation results; clearing or replacing it makes a running
	 * animation return at its next step.
	 */
	private Thread snapBackThread;
		
	public PitchWheel(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		initFromAttributes(attributes);
	}
	
	public PitchWheel(Context context, AttributeSet attributes) {
		super(context, attributes);
		initFromAttributes(attributes);
			}
	
	public PitchWheel(Context context) {
			super(context);
			initialize();
		}
	
	/**
	 * Clamps the position derived from the event to 0..1, turns it into a value and notifies
	 * listeners; with a null event it only re-derives the value from the current position.
	 * Example, vertical, trackLength 200, tPos 50: position = 1-(150/200) = 0.25, and with maximum
	 * 1023 value = (int)(1023*0.75) = 767, so the top of the track gives high values.
	 */
	private void updateValueFromTouch(MotionEvent event, int pId) {
		if(event != null) {
			if(vertical) {
				// Adding dragOffset moves the touch point back to the thumb centre that was
				// grabbed.
				float tPos = event.getY(pId) + dragOffset - (dataOffset[1] + offsetY);
				position = 1-(((float)trackLength - tPos)/(float) trackLength);
			} else {
				float tPos = (event.getX(pId)-dataOffset[0] - dragOffset);
				position = (tPos/(float) trackLength);
			}
		}
		if(position <= 0) position = 0;
		if(position >= 1) position = 1;			
		int newValue = vertical ? (int)(maximum * (1-position)) : (int)(maximum * position);
		if(inverted) newValue = maximum - newValue;
		// Listeners and redraw run only when the integer value actually changes.
		if(value != newValue) {
			value = newValue;
			if(renderer != null) updateThumbRect();
			for(ChangeListener l : changeListener) l.onValueChanged(value);
			invalidate();
		}
	}
	
	/**
	 * Modes 1 to 3 run a worker loop of at most (4-mode)*20+1 steps, 21 for mode 3 and 61 for mode
	 * 1, each moving normalizedValue toward 0.5 by |startOffset|/divisor and stopping within
	 * 0.0005 of the centre. Example, mode 3 from 0.8: step 0.3/6 = 0.05, so about six steps. The
	 * sleep starts at 12 ms and drops by one per step, not below 3, once the remaining distance is
	 * under startOffset divided by 4/mode. Mode 4 resets at once; other modes do nothing.
	 */
	private void animateSnapBack() {
		try {
			normalizedValue = (float)getValue()/(float)maximum;			
			animationDelay = 12;
			if(snapBackMode == 1 || snapBackMode == 2 || snapBackMode == 3) {
			Runnable r = new Runnable() {
				public void run() {
					// snap to center
					float startOffset = normalizedValue-0.5f;
					animationStep = startOffset/snapFactors[snapBackMode-1];
					for(int i = 0; i <= (4-snapBackMode)*20; i++) {
						if(!(Math.abs(normalizedValue-0.5f) > 0.0005)) break;
						if(normalizedValue > 0.5f) normalizedValue -= Math.abs(animationStep);
						else {
							normalizedValue += Math.abs(animationStep);
						}
						if(Math.abs(normalizedValue-0.5f) < startOffset/(4f/snapBackMode)) {
							if(animationDelay > 3) animationDelay--;
						}
						if(normalizedValue < 0) normalizedValue = 0;
						else if(normalizedValue > 1) normalizedValue = 1;
						// Checking ownership under the same lock as stopSnapBack ensures a
						// cancelled or replaced animation writes no further position or value;
						// returning here also skips the final notification.
						synchronized(PitchWheel.this) {
							if(snapBackThread != Thread.currentThread()) return;
							position = normalizedValue;
							value = (int)(maximum * position);
							if(vertical) position = 1-position;
						}
						// Listener calls and the thumb update are posted because this loop runs
						// off the UI thread.
						Runnable r = new Runnable() {
							public void run() {
								for(ChangeListener l : changeListener) l.onValueChanged(value);
								if(renderer != null) updateThumbRect();
								postInvalidate();
							}
						};
						post(r);
						try {
							Thread.sleep(animationDelay);
						} catch(InterruptedException e) {}
					}
					// Final notification with maximum*0.50005, e.g. 1023 gives (int)511.55 = 511.
					Runnable r2 = new Runnable() {
						public void run() {
							for(ChangeListener l : changeListener) l.onValueChanged((int)(maximum*0.50005f));
						}
					};
					post(r2);					
				}
			};
			Thread t = new Thread(r);
			// Registered under the lock before start, so the first ownership check inside run
			// already sees this thread.
			synchronized(this) { snapBackThread = t; }
			t.start();
			}
			else if (snapBackMode == 4) {
				// setValue ignores the call while touching is true; the release paths in onTouch2
				// have cleared it before calling here.
				setValue(maximum/2);
				for(ChangeListener l : changeListener) l.onValueChanged((int)(maximum * (0.50005f)));
			}
		} catch(Exception e) {}
	}
	 


	/**
	 * Shares the lock with the ownership check in the animation loop, so after this returns the
	 * loop stops writing.
	 */
	private synchronized void stopSnapBack() {
		snapBackThread = null;
	}

	/**
	 * Centres the thumb on position times the extent; a null thumbRect means layout has not run,
	 * so the clip sizes are set to -1 to force updateLayout at the next draw.
	 */
	private void updateThumbRect() {
		if(thumbRect == null) {
			clipRight = -1;
			clipBottom = -1;
			return;
		}		
		if(vertical) {
			thumbRect.top = (int)(clipBottom*position - thumbHalfHeight);
			thumbRect.bottom = (int)(clipBottom*position + thumbHalfHeight);
			thumbRect.left = 4;
			thumbRect.right = clipRight-4;
		} else {
			thumbRect.left = (int)(clipRight*position - thumbHalfWidth);
			thumbRect.right = (int)(clipRight*position + thumbHalfWidth);
			thumbRect.top = 4;
			thumbRect.bottom = clipBottom-4;
		}
	}
	
	@Override
	public int getMaximum() {
		return maximum;
	}
		
	/**
	 * Returns the wheel's preferred size, scaled by the display density.
	 * @return float[]{width, height}
	 */
	protected float[] getPreferredSize() {
		// View.getMinimumWidth needs API 16, so older platforms use only the density-scaled
		// default width.
		if(Build.VERSION.SDK_INT < 16) return new float[] {40 * density, 120 * density};
		return new float[] {Math.max(this.getMinimumWidth(), 40 * density), 120 * density};
	}

	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		 resetSizeIfChanged(0, 0);
		 // update layout on size change
		 if(clipRight < 0 || clipBottom < 0) {
				canvas.getClipBounds(clipRect);
				updateLayout();
			}
		 // A renderer draws the whole component; only the edit frame is added on top.
		 if (renderer != null) {
			 renderer.draw(canvas);
			 drawEditFrame(canvas);
			 return;
		 }

		 // Built-in look: outer frame in colors[1], black interior, four gradient bevel strips,
		 // the highlighted track on each side of the thumb unless highlightDisabled, then the
		 // thumb.
		 canvas.save();
		try {		 
		if(vertical) {
			fillPaint.setColor(colors[1]);
		    canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
			fillPaint.setColor(Color.BLACK);
		    canvas.drawRect(3, 3, clipRight-3, clipBottom-3, fillPaint);
		    int midColor = DebugLog.scaleColor(colors[1], 0.4f);
			
			 secondaryShader = new LinearGradient(0, -10, 0, 5, colors[0], midColor,  Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(0, 0, 3, clipBottom, gradientPaint);
			 
			 secondaryShader = new LinearGradient(0, clipBottom-5, 0, clipBottom+10, midColor, colors[0], Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(clipRight-3, 0, clipRight, clipBottom, gradientPaint);
			
			 secondaryShader = new LinearGradient(-10, 0, 5, 0, colors[0], midColor,  Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(3, 0, clipRight-3, 3, gradientPaint);
			 
			 secondaryShader = new LinearGradient(clipRight-5, 0, clipRight+10, 0, midColor, colors[0], Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(3, clipBottom-3, clipRight, clipBottom, gradientPaint);
			 // track
			 float trackHalf = clipBottom*0.125f;
			 int color = colors[6];
			 if(!highlightDisabled) {
				 primaryShader = new LinearGradient(4, 4, 4, (clipBottom*position)-trackHalf+50, colors[0], DebugLog.scaleColor(color, 1), Shader.TileMode.CLAMP);
				 gradientPaint.setShader(primaryShader);
				 canvas.drawRect(4, 4, clipRight-4, (clipBottom*position)-trackHalf, gradientPaint);
				 primaryShader = new LinearGradient(0, (clipBottom*position)+trackHalf-50, 0, clipBottom, DebugLog.scaleColor(color, 1), colors[0], Shader.TileMode.CLAMP);
				 gradientPaint.setShader(primaryShader);
				 canvas.drawRect(4, (clipBottom*position)+trackHalf, clipRight-4, clipBottom-4, gradientPaint);
			 }
			 // thumb
			 float thHalf = (float)clipBottom*0.118f;
			 // thumbRect is rebuilt here every frame, so onTouch2 hit-tests against the thumb as
			 // last drawn.
			 thumbRect.top = (int)(clipBottom*position - thHalf);
			 thumbRect.bottom = (int)(clipBottom*position + thHalf);
			 thumbRect.left = 4;
			 thumbRect.right = clipRight-4;
			 primaryShader = new LinearGradient(0, clipBottom*position-thHalf*4, 0, clipBottom*position, DebugLog.scaleColor(color, 0.5f), DebugLog.scaleColor(colors[0], 1.3f),  Shader.TileMode.MIRROR);
			 gradientPaint.setShader(primaryShader);
			 canvas.drawRect(thumbRect, gradientPaint);
			 
			 // A translucent grey overlay marks the disabled state.
			 if(!touchEnabled) {
					fillPaint.setColor(0x66383838);
					canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
				}
		} else {
			fillPaint.setColor(colors[1]);
		    canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
			fillPaint.setColor(Color.BLACK);
		    canvas.drawRect(3, 3, clipRight-3, clipBottom-3, fillPaint);
		    int midColor = DebugLog.scaleColor(colors[1], 0.4f);
		    
		    secondaryShader = new LinearGradient(0, -10, 0, 5, colors[0], midColor,  Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(0, 0, clipRight, 3, gradientPaint);
			 
			 secondaryShader = new LinearGradient(0, clipBottom-5, 0, clipBottom+10, midColor, colors[0], Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(0, clipBottom-3, clipRight, clipBottom, gradientPaint);
			
			 secondaryShader = new LinearGradient(-10, 0, 5, 0, colors[0], midColor,  Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(0, 3, 3, clipBottom-3, gradientPaint);
			 
			 secondaryShader = new LinearGradient(clipRight-5, 0, clipRight+10, 0, midColor, colors[0], Shader.TileMode.CLAMP);
			 gradientPaint.setShader(secondaryShader);
			 canvas.drawRect(clipRight-3, 3, clipRight, clipBottom-3, gradientPaint);
			 // track
			 float trackHalf = clipRight*0.125f;
			 int color = colors[6];
			 if(!highlightDisabled) {
				 primaryShader = new LinearGradient(4, 4, (clipRight*position)-trackHalf+50, 4, colors[0], DebugLog.scaleColor(color, 1), Shader.TileMode.CLAMP);
				 gradientPaint.setShader(primaryShader);
				 canvas.drawRect(4, 4, (clipRight*position)-trackHalf, clipBottom-4, gradientPaint);
				 primaryShader = new LinearGradient((clipRight*position)+trackHalf-50, 0, clipRight, 0, DebugLog.scaleColor(color, 1), colors[0], Shader.TileMode.CLAMP);
				 gradientPaint.setShader(primaryShader);
				 canvas.drawRect((clipRight*position)+trackHalf, 4, clipRight-4, clipBottom-4, gradientPaint);
			 }
			 // Same thumb ratio as the vertical case, measured along the width.
			 float thHalf = (float)clipRight*0.118f;
			 thumbRect.left = (int)(clipRight*position - thHalf);
			 thumbRect.right = (int)(clipRight*position + thHalf);
			 thumbRect.top = 4;
			 thumbRect.bottom = clipBottom-4;
			 primaryShader = new LinearGradient(clipRight*position-thHalf*4, 0, clipRight*position, 0, DebugLog.scaleColor(color, 0.5f), DebugLog.scaleColor(colors[0], 1.3f),  Shader.TileMode.MIRROR);
			 gradientPaint.setShader(primaryShader);
			 canvas.drawRect(thumbRect, gradientPaint);
			 
			 if(!touchEnabled) {
					fillPaint.setColor(0x66383838);
					canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);
				}
		}
		} catch(Exception e) {e.printStackTrace();}
		canvas.restore();
		drawEditFrame(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 int width = 0;
		 switch(MeasureSpec.getMode(widthMeasureSpec)) {
		 	case MeasureSpec.AT_MOST:
		 		float aw = measuredHeightSpec != 0 ? measuredHeightSpec * 4.8f :  Math.max(getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
		 		width = (int)aw;
		 		break;
		 	case MeasureSpec.EXACTLY:
		 		width = MeasureSpec.getSize(widthMeasureSpec);
		 		measuredWidthSpec = width;
		 		break;
		 	case MeasureSpec.UNSPECIFIED: width = (int)getPreferredSize()[0];
		 }
		 int height = 0;
		 switch(MeasureSpec.getMode(heightMeasureSpec)) {
		 	case MeasureSpec.AT_MOST:
		 		float ah = measuredWidthSpec != 0 ? measuredWidthSpec * 0.21f : Math.max(getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
		 		height = (int)ah;
		 		break;
		 	case MeasureSpec.EXACTLY:
		 		height = MeasureSpec.getSize(heightMeasureSpec);
		 		measuredHeightSpec = height;
		 		break;
		 	case MeasureSpec.UNSPECIFIED: height = (int) getPreferredSize()[1];
		 }
		 if (width != 0 || height != 0) setMeasuredDimension(width, height); 
		 else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Bit 2 of modeFlags mirrors allowJumps so setModeFlags can restore it.
	 */
	public void setAllowJumps(boolean allowJumps) {
		this.allowJumps = allowJumps;
		if(allowJumps) modeFlags |= 2;
		else modeFlags &= ~2;		
	}
	
	/**
	 * Enabling picks snap mode 3 and animates from the current value to the centre right away;
	 * disabling only clears centeredMode and leaves snapBackMode as it was.
	 */
	public void setCentered(boolean centered) {
		centeredMode = centered ? 224 : 0;
		if(centered) {
			setSnapBack(3);
			position = 0.5f;
			animateSnapBack();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		touchEnabled = enabled;
	}
	
	/**
	 * Sets the inverted flag. Effectively switches the order of the component's output 
	 * values from ascending (default) to descending (if true) 
	 * @param inverted true if the inverted flag should be set on this component
	 */
	public void setInverted(boolean inverted) {
		// Bit 1 of modeFlags mirrors this flag.
		this.inverted = inverted;
		if(inverted) modeFlags |= 1;
		else modeFlags &= ~1;		
	}
	
	@Override
	public void setMaximum(int max) {
		// A maximum of 1024 is stored as 1023, so values run 0..1023; initialValue is applied only
		// if strictly between 0 and the new maximum.
		maximum = max;
		if(maximum == 1024) maximum--;
		if(initialValue > 0 && initialValue < maximum) setValue(initialValue);
	}
	
	@Override
	public void setModeFlags(int flags) {
		// Bit 1 sets inverted, bit 2 allowJumps, bit 4 centered mode. If centering is asked for
		// before layout (clipRight negative), it is deferred 200 ms and the value is then
		// re-derived from position; a clear bit 4 turns centering off.
		modeFlags = flags;
		inverted = (modeFlags & 1) != 0;
		allowJumps = (modeFlags & 2) != 0;
		if(clipRight < 0 && (modeFlags & 4) != 0) {
			postDelayed(new Runnable() {
				public void run() {
					setCentered(true);
					updateValueFromTouch(null, -1);
				}
			}, 200);
		} else setCentered((modeFlags & 4) != 0);
	}
	
	/**
	 * When false, a move that leaves the view ends the touch and tells listeners.
	 */
	public void setOutsideMoveable(boolean allowOutsideMove) {
		this.outsideMoveable = allowOutsideMove;
	}
	
	/**
	 * Sets the renderer to be used for drawing the slider. 
	 * The slider logic is handled internally.
	 * @param renderer a Renderer redrawing the background of the slider component. 
	 */
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		// Resetting the clip sizes forces updateLayout at the next draw, which passes the size to
		// the new renderer.
		this.renderer = renderer;
		clipBottom = -1;
		clipRight = -1;
	}
	
	/**
	 * 1 to 3 animate with falling speed, 4 resets instantly, any other number disables snap-back.
	 */
	public void setSnapBack(int factor) {
		snapBackMode = factor;
	}
	
	@Override
	public void setValue(int value) {
		try {
			if(this.value != value && !touching) {
				if(value < 0) value = 0;
				else if (value > maximum) value = maximum;
				this.value = value;
				position = (float) this.value / (float) maximum;
				if(inverted) position = 1-position;
				if(vertical) position = 1-position;
				if(renderer != null) updateThumbRect();
				refresh();
			}
		} catch(Exception e) {e.printStackTrace();}
	}
	
	@Override 
	public void initFromAttributes(AttributeSet attributes) {
		try {
			super.initFromAttributes(attributes);
			for(int i = 0; attributes != null && i < attributes.getAttributeCount(); i++) {
				if(attributes.getAttributeName(i).equalsIgnoreCase("value")) {
					try {initialValue = Integer.valueOf(attributes.getAttributeValue(i));} catch(Exception e) {}
				} else if(attributes.getAttributeName(i).equalsIgnoreCase("midi_status")) {
					try {centeredMode = attributes.getAttributeIntValue(i, 0x07);} catch(Exception e) {}
				} else if(attributes.getAttributeName(i).equalsIgnoreCase("dyn_insets")) {
					try {dynInsets = attributes.getAttributeBooleanValue(i, false);} catch(Exception e) {}
				}
			}
			
			// Orientation is first guessed from the preferred size; updateLayout later replaces it
			// with the real aspect ratio.
			vertical = getPreferredSize()[0] < getPreferredSize()[1];
			gradientPaint = new Paint();
			if(vertical) {
				 primaryShader = new LinearGradient(0, -40, 0, 40, 0xffBBBBBB, 0xff999999,  Shader.TileMode.CLAMP);
				 secondaryShader = new LinearGradient(0, -40, 0, 40, 0xffDDDDDD, 0xffAAAAAA,  Shader.TileMode.CLAMP);
				 renderState = new MeasureHelper((int)(baseWidth*scale3), (int)(baseHeight*baseScale));
			} else {
				primaryShader = new LinearGradient(0, 0, 40, 0, 0xff000000, colors[3], Shader.TileMode.CLAMP);
				secondaryShader = new LinearGradient(0, 0, 40, 0, colors[3], 0xff000000,  Shader.TileMode.CLAMP);
				renderState = new MeasureHelper((int)(baseWidth*baseScale), (int)(baseHeight*scale3));
			}
			fillPaint.setColor(0xff000000);
			strokePaint.setARGB(255, 40, 40, 40);
			
			density = this.getContext().getResources().getDisplayMetrics().density;

			textPaint.setColor(0xff333333);
			Typeface font = ObjectTunnel.getTypeface(getContext(), 0);
			try {
				textPaint.setTypeface(font);
			} catch(Exception e) {textPaint.setTypeface(Typeface.MONOSPACE);}
			textPaint.setTextSize(11);

		} catch(Exception e) {}
	}
	
	/**
	 * Takes the size from clipRect as filled in onDraw, sets orientation from the aspect ratio and
	 * a thumb of twice 11.8% of the long side. An unset vertical position defaults to 1, the
	 * bottom and value 0, or 0.5 when centered; horizontally, centered mode always resets to 0.5
	 * and an unset position becomes 0.
	 */
	private void updateLayout() {
		try {
			clipRight = clipRect.right;
			clipBottom = clipRect.bottom;
			vertical = clipBottom>clipRight;
			if(this.vertical) {
				float relativeExtent = (float)clipBottom*0.118f;
				thumbHalfHeight = (int)relativeExtent;
				thumbHeight = 2*(int)relativeExtent;
				if(centeredMode == 224) thumbRect = new Rect(4, (int)((clipBottom*0.5f)-thumbHalfHeight), clipRight-4, (int)((clipBottom*0.5f)+thumbHalfHeight));
				else thumbRect = new Rect(4, clipBottom-thumbHeight, clipRight-4, clipBottom-4);
				int halfHeight = clipBottom /2;
				trackLength = clipBottom-8;
				if(position < 0) {
					if(centeredMode == 224) position = 0.5f;
					else position = 1;
				}
			} else {
				float relativeExtent = (float)clipRight*0.118f;
				thumbHalfWidth = (int)relativeExtent;
				thumbWidth = 2*(int)relativeExtent;
				if(centeredMode == 224) thumbRect = new Rect((int)((clipRight*0.5f)-thumbHalfWidth), 4, (int)((clipRight*position)+thumbHalfWidth), clipBottom-4);
				else thumbRect = new Rect(4, 4, thumbWidth, clipBottom-4);
				int halfHeight = clipBottom/2;
				trackLength = clipRight-8;
				if(centeredMode == 224) position = 0.5f;
				else if(position < 0) position = 0;
			}
			if(renderer != null) {
				updateThumbRect();
				renderer.setSize(clipRight, clipBottom, density);
			}
		} catch(Exception e) {}
	}

	@Override
	public boolean onTouch2(MotionEvent ev, int idx) {
		if(dataOffset[0] < 0) getLocationOnScreen(dataOffset);
		if(!touchEnabled) return false;
		if(ev.getEdgeFlags() != 0) {
			touching = false;
			for(ChangeListener l : changeListener) l.onTouchStateChanged(touching, touching || channelMinor == getValue() ? 0 : 1);
		}
		int action = ev.getAction()&MotionEvent.ACTION_MASK;
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			touching = action == MotionEvent.ACTION_DOWN;
			if(touching) stopSnapBack();
			if(touching) channelMinor = getValue();
			if(!touching && centeredMode==224) channelMinor = -1;
			for(ChangeListener l : changeListener) l.onTouchStateChanged(touching, touching || channelMinor == getValue() ? 0 : 1);
			if(vertical) {
				// The vertical hit zone extends touchSlop*density past the thumb, the horizontal
				// one 10*density.
				hitThumb = ev.getY(idx)-dataOffset[1] > thumbRect.top - touchSlop*density && ev.getY(idx)-dataOffset[1] < thumbRect.bottom +touchSlop*density;
				if(hitThumb) {
					dragOffset = (int) (ev.getY(idx)-dataOffset[1] - (thumbRect.top+ (thumbRect.bottom-thumbRect.top)/2));
					dragOffset *= -1;
				}
			} else {
				hitThumb = ev.getX(idx)-dataOffset[0] > thumbRect.left - 10*density && ev.getX(idx)-dataOffset[0] < thumbRect.right + 10*density;
				if(hitThumb) dragOffset = (int) (ev.getX(idx)-dataOffset[0] - (thumbRect.left+ (thumbRect.right-thumbRect.left)/2));
			}
			// Releasing in centered mode animates back to the middle, unless the thumb was missed
			// and jumps are off.
			if(!touching && centeredMode==224) {
				if(!hitThumb && !allowJumps) return false;
				animateSnapBack();
				return true;
			}
			// A thumb hit starts a drag without changing the value.
			if(hitThumb) return true;
			dragOffset = 0;
			// A miss with jumps disallowed rejects the touch.
			if(!allowJumps) {
				touching = false;
				return false;
			}
			updateValueFromTouch(ev, 0);
		} else if((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
			touching = (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN;
			if(touching) stopSnapBack();
			if(!touching && centeredMode==224) channelMinor = -1;
			for(ChangeListener l : changeListener) l.onTouchStateChanged(touching, touching || channelMinor == getValue() ? 0 : 1);
			if(vertical) {
				// Secondary pointers use a 10*density zone vertically and 40*density horizontally.
				hitThumb = ev.getY(idx)-dataOffset[1] > thumbRect.top - 10*density && ev.getY(idx)-dataOffset[1] < thumbRect.bottom + 10*density;
				if(hitThumb) {
					dragOffset = (int) (ev.getY(idx)-dataOffset[1] - (thumbRect.top+ (thumbRect.bottom-thumbRect.top)/2));
					dragOffset *= -1;
				}
			} else {
				hitThumb = ev.getX(idx)-dataOffset[0] > thumbRect.left - 40*density && ev.getX(idx)-dataOffset[0] < thumbRect.right + 40*density;
				if(hitThumb) dragOffset = (int) (ev.getX(idx)-dataOffset[0] - (thumbRect.left+ (thumbRect.right-thumbRect.left)/2));
			}
			if(!touching && centeredMode==224) {
				if(!hitThumb && !allowJumps) return false;
				animateSnapBack();
				return true;
			}
			if(hitThumb) return true;
			dragOffset = 0;
			if(!allowJumps) {
				touching = false;
				return false;
			}
			updateValueFromTouch(ev, idx);
		} else {
			// Moves are ignored unless a touch was accepted.
			if(!touching) return false;
			if(!outsideMoveable && !isTouchInside(ev, idx)) {
				touching = false;
				for(ChangeListener l : changeListener) l.onTouchStateChanged(touching, 0);
				return true;
			} else {
				updateValueFromTouch(ev, idx);
			}
		}
		return true;
	}
	
	@Override
	public int getInt(int key) {
		// Key 16 returns the raw bits of position (Float.intBitsToFloat restores it), 19 the
		// dynInsets flag, 0 touchEnabled as 1 or 0, any other key -1.
		if(key == 16) return Float.floatToIntBits(position);
		if(key == 19) return dynInsets ? 1 : 0;
		if(key == 0) return touchEnabled ? 1 : 0;
		return -1;
	}
	
	@Override
	public Object getObject(int key) {
		return null;
	}
}
