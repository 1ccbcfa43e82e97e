/*
 * A round touch wheel that turns finger positions around its center into angles and reports the
 * changes to its listeners. Drawing goes through an attached renderer if one is set; otherwise the
 * wheel draws itself. onDraw rebuilds the geometry (center, radius, point tables and clip paths)
 * lazily, whenever the cached clip size is reset or drifts from the view size, and setRenderer
 * forces that rebuild. onTouch2 handles the gesture. A press inside the wheel records a point and
 * schedules a long-click message. A release counts taps and reports double taps. A move emits
 * single steps or an absolute position. getInt and getObject expose state by numeric key.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.Util;

public class ScrubWheel extends Encoder implements SkinHost {

	
	//
	// Constructors
	//
	
	public ScrubWheel( Context context ) {
		super(context);
		initFromAttributes(null);
	}
		
	public ScrubWheel( Context context, AttributeSet attrs ) {
		super(context, attrs);
		initFromAttributes(attrs);
	}
	
	public ScrubWheel( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}
	
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		// Once initialized is set this returns at once, so a second call leaves point and
		// angleRange untouched.
		if (initialized) return;
		// With a full turn of 360, the point tables are indexed by whole degrees from 0 to 359.
		angleRange = 360;
		// point is the press position, null while untouched.
		point = null;
		super.initFromAttributes(attrs);
	}

	/**
	 * Either 0 or a power of two from 1 to 128, set by setTravelRange; it scales getVelocity.
	 */
	private int travelRange = 0;
	private int velocity, lastPosition, centerX, offsetX, offsetY, relativePosition, startPosition;
	private long downTime;
	private boolean linked;
	private int[] extras;
	
	// velocity grows with the number of consecutive steps in one direction, scaled by the travel range
	public int getVelocity() {
		// Fewer than 8 steps in a row give 0. Otherwise the excess over 8, clamped to 0..32 and
		// divided by 32, goes through Util.curve. The result is scaled by travelRange and finally
		// clamped to 0..63.
		int val = Math.max(positiveStepCount, negativeStepCount);
		if (val<8) return 0;
		velocity = Math.round(Util.curve(DebugLog.clamp(val-8, 0, 32, false)/32f)*travelRange);
		return DebugLog.clamp(velocity, 0, 63, false);
	}
	
	//
	// GRAPHICS
	//

	protected float[][] tickPoints;
	private Path outerClipPath, innerClipPath;
	private int dialAngle;
	private ComponentRenderer renderer;
	
	@Override
	protected void onDraw(Canvas c) {
		try {
			// If the view size differs from the cached clip by more than 10 pixels in either axis,
			// the geometry is invalidated and rebuilt below.
			if ( (Math.abs(clipBottom-getHeight())>10) ||  
					(Math.abs(clipRight-getWidth())>10 )) {
				clipRight = clipBottom = -1;
			}
			
			if ((clipRight<=0) ||(clipBottom<=0)) {
				updateClip(c);
				// updateClip can still leave a non-positive size, for example before layout, and
				// then nothing is drawn.
				if ((clipRight<=0) ||(clipBottom<=0)) return;
				centerX = clipRight/2;
				centerY = clipBottom/2;
				// The radius is half the width, so a 200x200 view gives center (100,100) and
				// radius 100.
				radius = centerX; 
				// The hub ring sits at 40% of the radius; its points are shifted from
				// center-relative to view coordinates.
				circlePoints = computeCirclePoints((int)(radius*0.4f), angleRange);
				for (int i = 0; i<circlePoints[0].length; i++) {
					circlePoints[0][i] = circlePoints[0][i]+centerX;
					circlePoints[1][i] = circlePoints[1][i]+centerY; 
				}
				
				// The outer points at full radius carry the rotating ticks.
				tickPoints = computeCirclePoints(radius, angleRange);
				for (int i = 0; i<circlePoints[0].length; i++) {
					tickPoints[0][i] = tickPoints[0][i]+centerX;
					tickPoints[1][i] = tickPoints[1][i]+centerY; 
				}

				// The outer clip lies just inside the rim; the inner clip limits the hub dimples
				// to 27% of the radius.
				outerClipPath = new Path();
				outerClipPath.addCircle(centerX, centerY, radius*0.985f, Path.Direction.CCW);
				
				innerClipPath = new Path();
				innerClipPath.addCircle(centerX, centerY, radius*0.27f, Path.Direction.CCW);
				
				if (renderer != null) renderer.setSize(clipRight, clipBottom, density);
			}
			
			// With a renderer, it and the edit frame are all that is drawn.
			if (renderer != null) {
				renderer.draw(c);
				drawEditFrame(c);
				return;
			}

			fillPaint.setColor(0xFF000000);
			c.save();

			c.clipPath(outerClipPath, Region.Op.INTERSECT);

			fillPaint.setColor(colors[1]);
			c.drawCircle(centerX, centerY, radius*0.985f, fillPaint);

			// Ticks are spaced 18 degrees apart and start at lastPosition mod 18, so they shift as
			// the wheel turns; lastPosition 50 gives ticks at 14, 32, 50 and so on.
			for (int i =(lastPosition%18); i<angleRange; i += 18) {
				fillPaint.setColor(0xFF333333);
				c.drawCircle(tickPoints[0][i], tickPoints[1][i], radius*0.1f, fillPaint);	
			}
			
			
			fillPaint.setColor(colors[1]);
			c.drawCircle(centerX, centerY, radius*0.965f, fillPaint);

			fillPaint.setColor(colors[0]);
			c.drawCircle(centerX, centerY, radius*0.9f, fillPaint);
				
			if (angle>0) {
				if (angle>lastPosition) dialAngle += 2;
				else if (angle<lastPosition) dialAngle -= 2;
				// lastPosition follows the touch angle, which rotates both the tick pattern and
				// the hub dimples.
				lastPosition = angle;
				if (dialAngle >= angleRange) dialAngle = 0;
				else if (dialAngle < 0) dialAngle = angleRange-1;
				dialAngle = angle;
			}

			fillPaint.setColor(0xFF444444);
			fillPaint.setStrokeWidth(density*2);
			strokePaint.setColor(0x99080808);
			
			fillPaint.setColor(colors[0]);
			c.drawCircle(centerX, centerY, radius*0.27f, fillPaint);
			fillPaint.setShader(null);
		
			fillPaint.setColor(0xFF111111);
			c.drawCircle(centerX, centerY, radius*0.26f, fillPaint);
			// While pressed, the hub is repainted in colors[3].
			if (point != null) {
				fillPaint.setColor(colors[3]);
				c.drawCircle(centerX, centerY, radius*0.26f, fillPaint);
				fillPaint.setShader(null);
			}
			
		
			fillPaint.setColor(0xFF111111);
			// Restoring here drops the outer clip before the inner clip is applied.
			c.restore();
		
			c.save();
			c.clipPath(innerClipPath, Region.Op.INTERSECT);

			strokePaint.setStrokeWidth(1f);
			fillPaint.setColor(colors[1]);
			
			// Three dimples sit 120 degrees apart on the 40% ring and are cut by the 27% clip;
			// lastPosition 200 places them at 80, 200 and 320.
			for (int i =(lastPosition%120); i<angleRange; i += 120) {
				float r =  radius*0.31f;
	
				c.drawCircle(circlePoints[0][i%angleRange], circlePoints[1][i%angleRange], r, fillPaint);	
				strokePaint.setColor(colors[0]);
				c.drawCircle(circlePoints[0][i%angleRange], circlePoints[1][i%angleRange], r, strokePaint);	
			}
			
			// A disabled wheel gets a translucent grey cover over its full radius.
			if (!enabled) {
				fillPaint.setColor(0x66383838);
				c.drawCircle(centerX, centerY, radius, fillPaint);
			}
			
			c.restore();
			drawEditFrame(c);
		} catch(Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void setRenderer( ComponentRenderer r ) {
		this.renderer = r;
		// Resetting the clip makes the next onDraw rebuild the geometry and pass the size to the
		// new renderer.
		clipRight = clipBottom = -1;
	}

	public void setTravelRange( int val ) {
		// The input is clamped to 0..8; 0 gives 0, otherwise 2^(range-1), so 1 gives 1 and 8 or
		// more gives 128.
		int range = Math.max(0, Math.min(val, 8));
		if (range == 0) travelRange = 0;
		else travelRange = 1<<(range-1);
	}

	//
	// EVENT HANDLING
	//
	
	@Override
	public String getObject(int key) {
		if ( key == 39 ) return text;
		return null;
	}

	@Override
	public int getInt(int key) {
		if ( key == 32 ) return mode;
		if ( key == 34 ) return channel;
		if ( key == 35 ) return angle;
		if ( key == 36 ) return arcOffset;
		if ( key == 37 ) return value;
		if ( key == 33 ) return channelId;
		// Bit layout: 1 dragging, 2 selected, 4 active, 8 showValue, 0x10 switchable, 0x20 linked,
		// 0x80 pressed.
		if ( key == 38 ) {
			int flags = dragging ? 1 : 0;
			flags += selected ? 2 : 0;
			flags += active ? 4 : 0;
			flags += showValue ? 8 : 0;
			flags += switchable ? 0x10 : 0;
			flags += linked ? 0x20 : 0;
			flags |= (point != null) ? 0x80 : 0;
			return flags;
		}
		if ( key == 0 ) return enabled ? 1 : 0;
		if ( key == 40 ) return idLocation;
		// An extras entry is returned only when the array is long enough, otherwise 0; unknown
		// keys give -1.
		if ( key == 2048 ) return (extras!=null && extras.length>=2) ? extras[1] : 0;
		if ( key == 1792 ) return (extras!=null && extras.length>=3) ? extras[2] : 0;
		
		return -1;
	}
	
	/** -1 when the point, in screen coordinates, lies on the wheel, 0 when it lies outside. */
	private int hitTest(int x, int y) {
		// dataOffset converts screen coordinates to view coordinates; squared distances avoid a
		// square root.
		float dx = x - dataOffset[0] - centerX, dy = y - dataOffset[1] - centerY;
		return dx * dx + dy * dy <= radius * radius ? -1 : 0;
	}

	@Override
	public boolean onTouch2( MotionEvent event, int type ) {
		if( !enabled ) return true;
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // An edge-flagged event ends the press: the long-click is canceled and listeners get 1 if
        // the value moved since the press.
        if (event.getEdgeFlags() != 0) {
            cancelMessages(8);
            point = null;
            for (ChangeListener l : changeListener) l.onTouchStateChanged(false, (channelMinor!=value) ? 1 : 0);
            return true;
        }

        // A secondary pointer going down (action 5) counts as a press too.
        if ( action == MotionEvent.ACTION_DOWN || ((action&5)>=5) ) {
        	int flags = hitTest((int)event.getX(type)+offsetX, (int)event.getY(type)+offsetY);
	        // A press outside the wheel returns false and stays unhandled.
	        if( (flags >= 0)) return false;
	
	        if ( !highlightMode && !ringFlag && (!switchable && !noInsertMode))  { 
	        	long t = System.currentTimeMillis();
	        	downTime = t;
	        	pressTime = (switchable) ? 0 : t;
	        	
	        	// A press within 300 ms of lastDownTime is swallowed without starting a gesture.
	        	if ((t-lastDownTime)<300) return true;
	    
	        	// A gap of more than 500 ms since the last release restarts tap counting.
	        	if ((pressTime-lastUpTime)>500) tapCount = 0;
	        	for (ChangeListener l : changeListener) 
	        		l.onTouchStateChanged(true, (switchable) ? 2 : 0);
	            point = new Point((int)event.getX(type), (int)event.getY(type));
	           	// Value and angle are captured here so the release can tell whether anything
	           	// moved.
	           	channelMinor = value;
	           	touchDownAngle = angle;
	           	changed = false;
	            // The long-click fires after 1000 ms unless a release, an edge event or a move of
	            // more than 15 dp cancels it.
	            postMessage(8, "long_click", channelId, 1000);
				return true;
	        } else {  
	        	// Presses in the other modes report code 1 in highlight mode, 2 in ring or
	        	// switchable mode and 3 otherwise, without tracking a point.
	        	for (ChangeListener l : changeListener) l.onTouchStateChanged(true, (highlightMode ? 1 :
					((ringFlag || switchable) ? 2 : 3)));
	        	tapCount = 0;
	        	return true;
	        }
        } else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || ((action&6)>=6)) {
        	// Presses in highlight, ring, switchable or no-insert mode set no point and are
        	// released all the same.
        	if (point == null && !highlightMode && !ringFlag && !switchable && !noInsertMode)
        		return false;

        	lastUpTime = System.currentTimeMillis();
        	cancelMessages(8);
        	       	
        	// Secondary pointer releases reach this branch as well, through the (action&6) test.
        	if( !highlightMode && !ringFlag ) {
        		dragging = false;
			
				point = null;

				// A tap is a non-canceled release within 200 ms of pressTime; the second tap in a
				// row sends onEvent(16, 1).
				if ( action == MotionEvent.ACTION_CANCEL || System.currentTimeMillis() - pressTime  > 200 ) tapCount = 0;
				else {
					tapCount++;
					if ( tapCount > 1 ) {
						for (ChangeListener l : changeListener) 
							l.onEvent(16, 1);
					
						tapCount = 0;
						pressTime = Long.MAX_VALUE;
						
						return true;
					}
				}
				
				refresh();
				// A release counts as a change if the value moved or the angle differs from the
				// press by more than 2 degrees, but never in switchable mode.
				changed = (!switchable && (value!=channelMinor || Math.abs(angle-touchDownAngle)>2));
				for (ChangeListener l : changeListener) l.onTouchStateChanged(false, (changed) ? 1 : 0);
			
	            return true;
        	}

        	// Highlight and ring modes only note the release time, which the 300 ms check uses.
        	lastDownTime = System.currentTimeMillis();
        	tapCount = 0;
        	return true;
        } else {
        	tapCount = 0;
        	float turnX = event.getX(type)+offsetX, turnY = event.getY(type)+offsetY;

        	dragging = !relativeMode;  
       		int newPos;
			touchOffsetX = turnX - dataOffset[0];
			touchOffsetY = turnY - dataOffset[1];

        	angle = -1;
			// The quadrants are 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left, with y
			// growing downward. The angle runs clockwise from 9 o'clock: left is 0, top 90, right
			// 180, bottom 270. A touch up and right at 45 degrees gives atan(-1) = -45, so newPos
			// = 90 + 45 = 135.
			int quad = (touchOffsetX<centerX) ? ((touchOffsetY<centerY) ? 0 : 3) : ((touchOffsetY<centerY) ? 1 : 2);
			double angleOS = 
				Math.toDegrees((Math.atan((double)(centerX-touchOffsetX)/((double)(centerY-touchOffsetY)))));
			newPos = 90*quad;
		
			switch(quad) {
				case 0: newPos += (int)(90- angleOS); break;
				case 1: newPos += (int)(angleOS*-1); break; 
				case 2: newPos += (int)(90- angleOS); break;
				case 3: newPos += (int)(angleOS*-1); break;
			}	 		
			angle = (int)(newPos*(angleRange/360f));
        
        	if (point != null && (Math.abs((event.getX(type)-point.x)) > (density*(15))
        			|| Math.abs((event.getY(type)-point.y)) > (density*(15)))) 
        		cancelMessages(8);
			
			if ( lastAngle != angle) {
				 // An angle on a quadrant boundary that jumps more than 10 from the last one is
				 // dropped without updating lastAngle.
				 if (((angle%90)==0) && Math.abs((lastAngle-angle))>10)     {
					return true;
				} if (Math.abs((angle-lastAngle))>=(angleRange - ((System.currentTimeMillis() - downTime) > 100 ? 
						20 : 4))) {
					lastAngle = angle;
					return true;
				} else {
					changed = true;
				}
				
				if (lastAngle == angle) return true;
				
				// Each move yields one step of ±1, flipped when inverted. Resetting the opposite
				// counter keeps getVelocity counting runs in one direction.
				int dir = (lastAngle<angle) ? 1 : -1;
				step = 0;
				if ( !relativeMode ) {
					if ( dir < 0 ) {
						positiveStepCount = 0;
						step = (++negativeStepCount>=1) ?  ((inverted) ? 1 : -1) : step;
					} else {
						negativeStepCount = 0;
						step = (++positiveStepCount>=1) ?  ((inverted) ? -1 : 1) : step;
					}
					
					if (relativeMode)  {
						relativePosition = angle-startPosition;
						if (relativePosition < 0) relativePosition += angleRange;
					}
					
					if (step!=0) {
						for (ChangeListener l : changeListener) l.onValueChanged(step);
						pendingStep = 0;
					}
				} else {
					// Absolute mode rises to maximum at 180 and falls back to 0 at 360; angle 90
					// with maximum 127 gives 63, reported as maximum minus step when inverted.
					step = (int)(((angle<180) ? (angle/180f) : (1f-(angle-180)/180f)) * maximum);
					for (ChangeListener l : changeListener) l.onValueChanged(inverted ? (int)((maximum-step)) : step);
				} 
			
				lastAngle = angle;
				refresh();
			}
             
            return true;        
       	}
	}
}
