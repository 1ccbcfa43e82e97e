/*
 * Implements a round jog wheel view that turns finger movement around its center into stepped
 * value changes for its ChangeListeners. onTouch2 converts each pointer to an angle with getAngle
 * and derives a direction from it. It multiplies that direction by a speed that a background
 * asyncFrictionTracker thread estimates from recent position changes, and fires onValueChanged
 * once every few moves as set by setSensitivity. The touch handler and the tracker share position,
 * speed and the spinning flag. onDraw recomputes its geometry from the clip bounds when needed,
 * then either hands drawing to a ComponentRenderer or draws a ring, turning touch dots and a
 * position indicator from precomputed circle offsets.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

public class JogShuttle extends MultitouchComponent implements SkinHost{
	
	protected int radius;
	protected float touchDeltaX, touchDeltaY;
	protected int stepCounter;
	/**
	 * Written by the friction tracker thread and read in onTouch2; speed ranges from 1 to 6 and
	 * scales each emitted step.
	 */
	protected volatile int scrollDirection, speed = 1;
	protected int dotRadius, ringOffset;
	protected float[][] outerDotOffsets, innerDotOffsets;
	/**
	 * position is the current getAngle value in 0..channelRange, previousPosition is the last
	 * handled one, lastFramePosition is the one seen by the previous onDraw, and frameIndex cycles
	 * from 0 to 3 to animate the touch dots.
	 */
	protected int previousPosition, position, lastFramePosition, frameIndex;
	/**
	 * touching and spinning are shared with the tracker thread; clearing spinning ends its loop.
	 */
	private volatile boolean touching, spinning, accelerated = true, wrapAround =true;
	/**
	 * Steps per full turn: getAngle scales 360 degrees onto this range, and the indicator dots are
	 * laid out with this many positions.
	 */
	protected int channelRange = 180;
	protected int triCount = 120;
	protected int preferredWidth = 80;
	protected int dotSize = 4;
	protected int baseLine = 0;
	protected int baseAngle = 0;
	protected int ringStrokeWidth = 8;
	protected int halfRingStrokeWidth = ringStrokeWidth / 2;
	/**
	 * Keeps the unscaled width of 8 so initFromAttributes rescales from it each time instead of
	 * compounding earlier density factors.
	 */
	private final int baseRingStrokeWidth = ringStrokeWidth;
	protected int speedMultiplier =1;
	protected int lastAction = -1,  actionStartPosition, channelSpread = 0, thinStrokeWidth;
	private int[] hist = new int[] {200, 200, 200, 200, 200};
	private int specifiedWidth = 0, specifiedHeight = 0;
	
	private ComponentRenderer renderer;
	/**
	 * Identity of the live tracker; a new touch replaces it, and the old thread sees the mismatch
	 * and exits.
	 */
	private volatile asyncFrictionTracker frictionTracker;
	
	public JogShuttle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}
	
	public JogShuttle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(attrs);
	}


	public JogShuttle(Context context) {
		super(context);
		initialize();
	}
	
	/** Maps the pointer position to an angle around the center, scaled to channelRange. */
	private int getAngle(MotionEvent e, int w){
    	int currAngle=0;
    	float x = e.getX(w);
    	float y = e.getY(w);
    	// Offsets are taken relative to dataOffset and compared with radius to pick a quadrant
    	// around the center point (radius, radius).
    	touchDeltaX = x-this.dataOffset[0];
    	touchDeltaY = y-this.dataOffset[1];
    	if (touchDeltaX<radius) {
        	if (touchDeltaY<radius) currAngle=0;
        	else currAngle=3;
        }	else {
        	if (touchDeltaY<radius) currAngle=1;
        	else currAngle=2;
        }       
        double radiusDelta = Math.toDegrees(Math.atan((radius-touchDeltaX)/(double)(radius-touchDeltaY)));
       
    	// Quadrant offsets make 0 the left edge and raise the angle clockwise on screen: a point
    	// left of center gives about 0, straight above gives 90, right gives about 180, below
    	// gives 270.
    	switch (currAngle) {
    		case 1: currAngle = 90+(int)(-1*radiusDelta);
    	        	break;
    		case 2: currAngle = 180+(int)(90-radiusDelta);
    	        	break;
    		case 3: currAngle = 270+(int)(-1*radiusDelta);
    	        	break;
    		default: currAngle = (int)(90-radiusDelta);
    	}
    	// The compound assignment truncates back to int; with channelRange 180, a point straight
    	// below (270 degrees) becomes 135.
    	currAngle*=(channelRange / 360f);
    	return currAngle;
	}
	
    /**
     * Square preferred size in pixels; for example, 80 at density 2 gives 160 by 160.
     */
    private  float[] getPreferredSize() {
    	return new float[] { preferredWidth*density, preferredWidth*density};
    }
    
    
    /**
     * sens values below 1 are raised to 1, so the step threshold in onTouch2 never drops to zero;
     * accel turns on the distance-based speedMultiplier.
     */
    public void setSensitivity(int sens, boolean accel){
    	accelerated = accel;
    	channelSpread = Math.max(sens, 1);
    }
	
	/** Estimates the spin speed from recent position changes while spinning. */
	private class asyncFrictionTracker extends Thread{
		private int[] ist = new int[8], sst = new int[6];
		private int lastAngle;
		private int staticCount;
			
		private asyncFrictionTracker(){
			// Set before the thread starts, so the loop condition holds on its first check.
			spinning = true;
		}
		
		@Override
		public void run() {
			// Polls about every 100 ms and stops when the touch ends or a newer tracker has taken
			// over.
			while (spinning && frictionTracker == this) {
				int cAngle = Math.abs(position -90);
				if (Math.abs(cAngle - lastAngle) != 0){
					staticCount = 0;
					// Slides the last 8 per-sample changes, averages them into m, maps m to a
					// level from 1 to 6, and averages the last 6 levels into speed. Both windows
					// start at zero, so a first change of 40 gives m = round(40/8) = 5, level 1,
					// mv = round(1/6) = 0 and speed 1; speed rises only over several fast samples.
					for (int i=1; i<ist.length; i++) ist[i-1] = ist[i];
					ist[ist.length-1] = Math.abs(cAngle - lastAngle);
					int m = 0, mv=0;
					for (int i=0; i<ist.length; i++) m+=ist[i];
					m = Math.round(m/(float)ist.length);
					for (int i=1; i<sst.length; i++) sst[i-1] = sst[i];
					if (m<9) sst[sst.length-1] = 1;
					else if (m<22) sst[sst.length-1] = 2;
					else if (m<33) sst[sst.length-1] = 3;
					else if (m<45) sst[sst.length-1] = 4;
					else if (m<55) sst[sst.length-1] = 5;
					else sst[sst.length-1] = 6;
					for (int i=0; i<sst.length; i++) mv+=sst[i];
					mv = Math.round(mv/(float)sst.length);
					speed = Math.max(1, mv); 
					lastAngle = cAngle;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						
					}
				} else {
					// After more than 50 unchanged samples, roughly five seconds, spinning ends
					// and speed falls back to 1, unless another tracker has already replaced this
					// one.
					staticCount++;
					if (staticCount>50){ 
						if (frictionTracker == this) {
							spinning = false;
							speed=1;
						}
						break;
					}  else {
						lastAngle=cAngle;
						try {
							Thread.sleep(100);
						} catch (InterruptedException e){}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Returns x and y offsets for count points on a circle of radius rad, rounding an odd count
	 * down to even. Points start at angle 0 on the right and the halves are then swapped, so index
	 * 0 lands on the left edge and indices run clockwise on screen, matching getAngle. With count
	 * 180 each index is 2 degrees, and index 45 sits straight above the center.
	 */
	float[][] computeDotOffsets(int rad, int count) {
		int n = count%2==0 ? count : count-1;
		float step = (float)(2*Math.PI/n);
		float[][] off = new float[2][n];
		for (int i=-1; ++i<n; ) {
			off[0][i] = (float) (rad * Math.cos(i*step));
			off[1][i] = (float) (rad * Math.sin(i*step));
		}
		// Rotates each row by n/2 through the buffer d: the upper half is copied aside, the lower
		// half shifts up, and the saved half goes first.
		float[] d = new float[n/2];
		System.arraycopy(off[0], d.length, d, 0, d.length);
		System.arraycopy(off[0], 0, off[0], d.length, d.length);
		System.arraycopy(d, 0, off[0], 0, d.length);
		System.arraycopy(off[1], d.length, d, 0, d.length);
		System.arraycopy(off[1], 0, off[1], d.length, d.length);
		System.arraycopy(d, 0, off[1], 0, d.length);
		return off;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Geometry is recomputed when the clip drifts more than 10 px from the view size, or after
		// setRenderer has set both clip values to -1.
		if (Math.abs(clipBottom-getHeight())>10 || Math.abs(clipRight-getWidth())>10) clipBottom = clipRight = -1;
		if (clipRight<0 && clipBottom<0) {
			canvas.getClipBounds(clipRect);
			clipRight = clipRect.right-2;
			clipBottom = clipRect.bottom-2;
			radius = clipRight/2;
			dotSize = (int)(clipRight/12f);
			// Indicator dots get channelRange positions at half the radius; touch ring dots get
			// triCount positions just outside the radius.
			outerDotOffsets = computeDotOffsets((int)((radius/2-1)*baseScale), channelRange);
			innerDotOffsets = computeDotOffsets((int)((radius+1)*baseScale), triCount);
			if (renderer!=null) renderer.setSize(clipRight, clipBottom, density);
		}
		// With a renderer set, the renderer draws everything and the built-in painting below is
		// skipped.
		if (renderer!=null) {
			renderer.draw(canvas);
			return;
		}
		try{
			strokePaint.setColor(colors[3]);
			strokePaint.setStrokeWidth(ringStrokeWidth);
			// Subtracting half the stroke width keeps the thick ring inside the view bounds.
			canvas.drawCircle(radius, radius, radius-halfRingStrokeWidth, strokePaint);
			if (touching) {
				fillPaint.setColor(colors[0]);
				// Draws every fourth dot starting at frameIndex; shifting frameIndex by one per
				// frame makes the dots appear to turn.
				for (int i=frameIndex; i<triCount; i+=4) {
					canvas.drawCircle(radius+innerDotOffsets[0][i], radius+innerDotOffsets[1][i], dotRadius, fillPaint);
				}
				strokePaint.setColor(colors[0]);
				strokePaint.setStrokeWidth(thinStrokeWidth);
				canvas.drawCircle(radius, radius, radius+ringOffset, strokePaint);
			}
			fillPaint.setColor(colors[6]);
			int val;
			// frameIndex follows the direction of the last movement and wraps within 0..3; the
			// change shows in the dots on the next frame.
			if (position>lastFramePosition) {
				frameIndex++;
				if (frameIndex>3) frameIndex=0;
			} else if (position<lastFramePosition) {
				frameIndex--;
				if (frameIndex<0) frameIndex=3;
			}
			lastFramePosition = position;
			// With wrapAround the indicator shows baseLine, which carries the offset recorded at
			// touch-down, so grabbing the wheel anywhere does not make the dot jump.
			val = wrapAround ? baseLine : position;
			// Clamps to a valid dot index, and falls back to dot 0 if the point would lie outside
			// the clip.
			if (val<0) val=0; else if (val>=outerDotOffsets[0].length) val=outerDotOffsets[0].length-1;
			float px = radius + outerDotOffsets[0][val];
			float py = radius + outerDotOffsets[1][val];
			if (px<0 || px>clipRight || py<0 || py>clipBottom) {
				px = radius + outerDotOffsets[0][0];
				py = radius + outerDotOffsets[1][0];
			}
			try {
				canvas.drawCircle(px, py, dotSize, fillPaint);	
			} catch (Exception e) {}
			fillPaint.setShader(null);
		} catch (NullPointerException e) {
			initialized = false;
			try {
				initialize();
			} catch (Exception e1) {}
		} catch (Exception e) {}
	}
	
	
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        //Measure Width
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
        	case MeasureSpec.EXACTLY:
        		width = MeasureSpec.getSize(widthMeasureSpec);
        		specifiedWidth = width;
        		break;
        	// Width can only use a height saved by an earlier pass, while height AT_MOST below can
        	// use the width recorded earlier in this same call.
        	case MeasureSpec.AT_MOST:
        		width = specifiedHeight!=0 ? Math.min(specifiedHeight, MeasureSpec.getSize(widthMeasureSpec)) : (int)Math.min(getPreferredSize()[0], MeasureSpec.getSize(widthMeasureSpec));
        		break;
        	case MeasureSpec.UNSPECIFIED:
        		width = (int)(getPreferredSize()[0]);
        		break;
        	default:
        		width = 0;
        }

        //Measure Height       
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
	        case MeasureSpec.EXACTLY:
	            height = MeasureSpec.getSize(heightMeasureSpec);
	            specifiedHeight = height;
	            break;
	        case MeasureSpec.AT_MOST:
	           height = specifiedWidth!=0 ? Math.min(specifiedWidth, MeasureSpec.getSize(heightMeasureSpec)) : (int)Math.min(getPreferredSize()[1], MeasureSpec.getSize(heightMeasureSpec));
	            break;
	        case MeasureSpec.UNSPECIFIED:
	            height = (int)(getPreferredSize()[1]);
	            break;
	        default:
	            height = 0;
        }
		// If both axes resolve to 0, the base class measures instead.
		if (height==0 && width==0)super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else {
			// The view is always square: width EXACTLY 300 with height AT_MOST 500 gives height
			// min(300, 500) = 300 and a 300 by 300 size.
			int ms = Math.min(width, height);
			setMeasuredDimension(ms, ms); 
		}
    }

	public void setPreferredWidth(int pw){
		preferredWidth = pw;
		// Clears initialized so initFromAttributes runs again; with null attributes,
		// preferredWidth keeps the new value.
		initialized = false;
		initFromAttributes(null);
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		// Makes onDraw recompute geometry and pass the size to the new renderer.
		clipBottom = clipRight = -1;
	}
	
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		if (initialized) return;
		super.initFromAttributes(attrs);
		String attr;

		if (attrs != null) {
	        for (int i=0; i<attrs.getAttributeCount(); i++) {
	        	attr = attrs.getAttributeName(i);
	        	if (attr.equalsIgnoreCase("minWidth")) {
	        		try {
	        			// minWidth is parsed as a plain integer. On failure the part before a dot
	        			// is tried ("80.0" gives 80), and if that throws, the attribute's int
	        			// value with default 60 is used. A value with no dot that is not an
	        			// integer leaves preferredWidth unchanged.
	        			preferredWidth = Integer.valueOf(attrs.getAttributeValue(i));
	        			
	        		} catch(Exception e) {
	        			try {
	        				if (attrs.getAttributeValue(i).indexOf(".") !=-1) preferredWidth = Integer.valueOf(attrs.getAttributeValue(i).substring(0, attrs.getAttributeValue(i).indexOf(".")));
	        			}
	        			catch(Exception e1) {
	        				preferredWidth = attrs.getAttributeIntValue(i, 60); 
	        			}
	        		}
	        	} 
	        }
		}
		// Example: the base of 8 at density 3 on a 1440-wide screen becomes 24, then 28 after the
		// 1.2 factor is truncated.
		ringStrokeWidth = baseRingStrokeWidth;
		if (screenWidth>=600 && density<1.5) {
			ringStrokeWidth*=2;
		}
		ringStrokeWidth = (int)(ringStrokeWidth*density);
		if (screenWidth>=1400 && density>=3f) ringStrokeWidth *=1.2f;
		halfRingStrokeWidth = ringStrokeWidth/2;
		thinStrokeWidth = (int)(3*density);
		dotRadius = (int)(2*density);
		ringOffset = (int)(density*4);
		fillPaint.setAntiAlias(true);
	}

	@Override
	public boolean onTouch2(MotionEvent e, int w) {
		// dataOffset is filled on the first touch, while its first entry is still negative.
		if (dataOffset[0]<0) getLocationOnScreen(dataOffset);
		if (e.getAction()==MotionEvent.ACTION_DOWN || e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_POINTER_DOWN || e.getAction()==MotionEvent.ACTION_POINTER_UP || e.getAction()==MotionEvent.ACTION_CANCEL) {
			// Only a down event inside the radius starts touching; any up or cancel event clears
			// it.
			touching = (e.getAction()==MotionEvent.ACTION_DOWN || e.getAction()==MotionEvent.ACTION_POINTER_DOWN) && DebugLog.isWithinRadius((int)(e.getX(w)-dataOffset[0]), (int)(e.getY(w)-dataOffset[1]), radius);
			if (touching) {
				// Each new touch starts a fresh tracker; the previous one sees that
				// frictionTracker has changed and exits.
				frictionTracker = new asyncFrictionTracker();
				new Thread(frictionTracker).start();
				for (int i=0; i<hist.length; i++) hist[i] = 200;
				System.currentTimeMillis();
				channelMinor = position;
			} 
			// Drops a repeat of the same action when the wheel has not moved since, so listeners
			// are not notified twice.
			if (e.getAction() == lastAction && position==actionStartPosition) return true;
			lastAction = e.getAction();
			actionStartPosition = position;
			int pos = getAngle(e, w);
			// The second argument is 0 when the touch point's angle equals the current position,
			// otherwise 1.
			for (ChangeListener l : changeListener) l.onTouchStateChanged(touching, position==pos ? 0 : 1);
			if (wrapAround && touching) {
				// Stores the offset between the indicator and the finger, normalized into
				// 0..channelRange, so later moves add it back to get baseLine.
				baseAngle = baseLine - pos;
				if (baseAngle<0) baseAngle= baseAngle+channelRange;
			}
			// Releasing stops the tracker loop and redraws without the touch ring.
			if (!touching) {
				spinning= false;
				invalidate();
				return true;
			}
			
		} 
		touchDeltaX = e.getX(w)-dataOffset[0];
    	touchDeltaY = e.getY(w)-dataOffset[1];
    	// A move that starts inside the radius without a down event can begin touching here.
    	if (!touching) touching = DebugLog.isWithinRadius((int)(e.getX(w)-dataOffset[0]), (int)(e.getY(w)-dataOffset[1]), radius);
    	if (!touching) return true;
    	if (accelerated) {
    		// The larger axis distance from the center, divided by radius, gives the multiplier.
    		// Within one radius it stays 1, and at 2.5 radii it is 2, which raises the number of
    		// moves needed per step.
    		int delay=(int)Math.max(Math.abs(touchDeltaX-radius),Math.abs(touchDeltaY-radius));
			speedMultiplier = delay>radius ? delay/radius : 1;
    	}
		position = getAngle(e, w);
		if (previousPosition != position) {
			// A jump of more than 10 onto a multiple of 90 is treated as a quadrant boundary
			// glitch: the position is recorded, but no step is sent.
			if (position%90==0 && Math.abs(previousPosition-position)>10) {
				previousPosition= position;
				return true;
			}
			if (wrapAround) {
				baseLine = position+ baseAngle;
				if (baseLine>channelRange) baseLine = baseLine-channelRange;
			}
			scrollDirection = previousPosition < position ? 1 : -1;
			// Crossing between the last 10 and the first 10 units keeps the direction of travel
			// instead of reading as a full reverse turn.
			if (position<=10 && previousPosition>channelRange-10) scrollDirection=1;
			else if (position>=channelRange-10 && previousPosition <=10) scrollDirection=-1;
			if (scrollDirection==0) scrollDirection=1;
			scrollDirection*=speed;
			// Because of the post-increment, a step fires after threshold + 1 changed moves. With
			// channelSpread 1 and multiplier 1, every second move sends scrollDirection, which
			// already carries the tracker's speed.
			if (stepCounter++>=channelSpread*speedMultiplier) {
				for (ChangeListener l : changeListener) l.onValueChanged(scrollDirection);
				stepCounter=0;
			}
			previousPosition = position;
			invalidate();
		}
		return true;
	}
	
	public void onScrollStep(final int direction, int pos){
	}
	

	
	/**
	 * Returns the int value for the given id, or -1 for unknown ids.
	 */
	@Override
	public int getInt(int idx) {
		// position is the last getAngle value, in 0..channelRange.
		if (idx==81) return position;
		if (idx==82) return 0;
		if (idx==0) return enabled ? 1 :0; 
		else return -1;
	}

	@Override
	public Object getObject(int idx) { 
		return null;
	}
}
