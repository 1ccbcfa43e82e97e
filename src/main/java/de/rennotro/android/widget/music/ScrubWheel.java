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
import de.rennotro.android.widget.skin.Skinnable;
import de.rennotro.cs.Util;

public class ScrubWheel extends Encoder implements Skinnable {

	
	//
	// Constructors
	//
	
	public ScrubWheel( Context context ) {
		super(context);
		initWheel(null);
	}
		
	public ScrubWheel( Context context, AttributeSet attrs ) {
		super(context, attrs);
		initWheel(attrs);
	}
	
	public ScrubWheel( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		initWheel(attrs);
	}
	
	@Override
	public void initWheel(AttributeSet attrs) {
		if (initialized) return;
		steps = 360;
		super.initWheel(attrs);
	}

	private int travelRange = 0;
	
	// velocity grows with the number of consecutive steps in one direction, scaled by the travel range
	@Override
	public int getVelocity() {
		// Fewer than 8 consecutive steps return 0 and leave the velocity field untouched. From 40
		// steps on, the curve input saturates at 1. The result is capped at 63.
		int val = Math.max(forwardCount, backwardCount);
		if (val<8) return 0;
		velocity = Math.round(Util.curve(Util.clamp(val-8, 0, 32, false)/32f)*travelRange);
		return Util.clamp(velocity, 0, 63, false);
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
			// Size changes of 10 px or less reuse the cached geometry. Larger changes force a
			// rebuild below.
			if ( (Math.abs(cachedHeight-getHeight())>10) ||  
					(Math.abs(cachedWidth-getWidth())>10 )) {
				cachedWidth = cachedHeight = -1;
			}
			
			if ((cachedWidth<=0) ||(cachedHeight<=0)) {
				updateSize(c);
				// If updateSize still yields no size, nothing is drawn this frame.
				if ((cachedWidth<=0) ||(cachedHeight<=0)) return;
				centerX = cachedWidth/2;
				centerY = cachedHeight/2;
				radius = centerX; 
				// The inner ring sits at 40% of the radius. Its points are shifted from
				// center-relative to canvas coordinates.
				innerPoints = circlePoints((int)(radius*0.4f), steps);
				for (int i = 0; i<innerPoints[0].length; i++) {
					innerPoints[0][i] = innerPoints[0][i]+centerX;
					innerPoints[1][i] = innerPoints[1][i]+centerY; 
				}
				
				tickPoints = circlePoints(radius, steps);
				for (int i = 0; i<innerPoints[0].length; i++) {
					tickPoints[0][i] = tickPoints[0][i]+centerX;
					tickPoints[1][i] = tickPoints[1][i]+centerY; 
				}

				outerClipPath = new Path();
				outerClipPath.addCircle(centerX, centerY, radius*0.985f, Path.Direction.CCW);
				
				innerClipPath = new Path();
				innerClipPath.addCircle(centerX, centerY, radius*0.27f, Path.Direction.CCW);
				
				if (renderer != null) renderer.setSize(cachedWidth, cachedHeight, density);
			}
			
			// A renderer replaces all built-in drawing, but the overlay is still drawn.
			if (renderer != null) {
				renderer.draw(c);
				drawOverlay(c);
				return;
			}

			fillPaint.setColor(0xFF000000);
			c.save();

			c.clipPath(outerClipPath, Region.Op.INTERSECT);

			fillPaint.setColor(colors[1]);
			c.drawCircle(centerX, centerY, radius*0.985f, fillPaint);

			// There is a dot every 18 steps, which is 20 per turn at 360 steps. The dots are
			// offset by lastPosition so they appear to turn with the wheel.
			for (int i =(lastPosition%18); i<steps; i += 18) {
				fillPaint.setColor(0xFF333333);
				c.drawCircle(tickPoints[0][i], tickPoints[1][i], radius*0.1f, fillPaint);	
			}
			
			
			fillPaint.setColor(colors[1]);
			c.drawCircle(centerX, centerY, radius*0.965f, fillPaint);

			fillPaint.setColor(colors[0]);
			c.drawCircle(centerX, centerY, radius*0.9f, fillPaint);
				
			if (position>0) {
				if (position>lastPosition) dialAngle += 2;
				else if (position<lastPosition) dialAngle -= 2;
				lastPosition = position;
				if (dialAngle >= steps) dialAngle = 0;
				else if (dialAngle < 0) dialAngle = steps-1;
				dialAngle = position;
			}

			fillPaint.setColor(0xFF444444);
			fillPaint.setStrokeWidth(density*2);
			strokePaint.setColor(0x99080808);
			
			fillPaint.setColor(colors[0]);
			c.drawCircle(centerX, centerY, radius*0.27f, fillPaint);
			fillPaint.setShader(null);
		
			fillPaint.setColor(0xFF111111);
			c.drawCircle(centerX, centerY, radius*0.26f, fillPaint);
			if (touchDownPoint != null) {
				fillPaint.setColor(colors[3]);
				c.drawCircle(centerX, centerY, radius*0.26f, fillPaint);
				fillPaint.setShader(null);
			}
			
		
			fillPaint.setColor(0xFF111111);
			c.restore();
		
			c.save();
			c.clipPath(innerClipPath, Region.Op.INTERSECT);

			strokePaint.setStrokeWidth(1f);
			fillPaint.setColor(colors[1]);
			
			// Three marks sit 120 steps apart, clipped to the hub circle at 27% of the radius.
			for (int i =(lastPosition%120); i<steps; i += 120) {
				float r =  radius*0.31f;
	
				c.drawCircle(innerPoints[0][i%steps], innerPoints[1][i%steps], r, fillPaint);	
				strokePaint.setColor(colors[0]);
				c.drawCircle(innerPoints[0][i%steps], innerPoints[1][i%steps], r, strokePaint);	
			}
			
			if (!enabled) {
				fillPaint.setColor(0x66383838);
				c.drawCircle(centerX, centerY, radius, fillPaint);
			}
			
			c.restore();
			drawOverlay(c);
		} catch(Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void setRenderer( ComponentRenderer r ) {
		this.renderer = r;
		// Clearing the size cache makes the next draw pass the size to the new renderer.
		cachedWidth = cachedHeight = -1;
	}

	/**
	 * The input is clamped to 0..8 and mapped to powers of two: 1 gives 1 and 8 gives 128. Zero or
	 * negative values give 0.
	 */
	public void setTravelRange( int val ) {
		int range = Math.max(0, Math.min(val, 8));
		if (range == 0) travelRange = 0;
		else travelRange = 1<<(range-1);
	}

	//
	// EVENT HANDLING
	//
	
	@Override
	public String getObject(int key) {
		if ( key == 39 ) return label;
		return null;
	}

	@Override
	public int getInt(int key) {
		if ( key == 32 ) return parameter;
		if ( key == 34 ) return channel;
		if ( key == 35 ) return position;
		if ( key == 36 ) return group;
		if ( key == 37 ) return value;
		if ( key == 33 ) return controlId;
		if ( key == 38 ) {
			int flags = touched ? 1 : 0;
			flags += selected ? 2 : 0;
			flags += highlighted ? 4 : 0;
			flags += focused ? 8 : 0;
			flags += toggleMode ? 0x10 : 0;
			flags += linked ? 0x20 : 0;
			// Bits 0x01 to 0x20 hold the states above, and 0x80 means a touch is in progress.
			flags |= (touchDownPoint != null) ? 0x80 : 0;
			return flags;
		}
		if ( key == 0 ) return enabled ? 1 : 0;
		if ( key == 40 ) return layer;
		// These return 0 when extras is too short. Unknown keys return -1.
		if ( key == 2048 ) return (extras!=null && extras.length>=2) ? extras[1] : 0;
		if ( key == 1792 ) return (extras!=null && extras.length>=3) ? extras[2] : 0;
		
		return -1;
	}
	
	@Override
	public boolean handleTouch( MotionEvent event, int type ) {
		if( !enabled ) return true;
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        // An edge touch ends the gesture, reporting whether the value changed.
        if (event.getEdgeFlags() != 0) {
            for (ChangeListener l : changeListener) l.onTouchStateChanged(false, (valueAtDown!=value) ? 1 : 0);
            return true;
        }

        // This also matches ACTION_POINTER_DOWN (5).
        if ( action == MotionEvent.ACTION_DOWN || ((action&5)>=5) ) {
        	int flags = hitTest((int)event.getX(type)+offsetX, (int)event.getY(type)+offsetY);
	        if( (flags >= 0)) return false;
	
	        if ( !pushMode && !holdMode && (!toggleMode && !blocked))  { 
	        	long t = System.currentTimeMillis();
	        	downTime = t;
	        	clickTime = (toggleMode) ? 0 : t;
	        	
	        	// A new touch within 300 ms of a release is consumed without starting a gesture.
	        	if ((t-releaseTime)<300) return true;
	    
	        	if ((clickTime-upTime)>500) clickCount = 0;
	        	for (ChangeListener l : changeListener) 
	        		l.onTouchStateChanged(true, (toggleMode) ? 2 : 0);
	            touchDownPoint = new Point((int)event.getX(type), (int)event.getY(type));
	           	valueAtDown = value;
	           	positionAtDown = position;
	           	changed = false;
	            // The long click fires after 1 s. It is cancelled on release or on a move over 15
	            // dp.
	            sendDelayedMessage(8, "long_click", controlId, 1000);
				return true;
	        } else {  
	        	for (ChangeListener l : changeListener) l.onTouchStateChanged(true, (pushMode ? 1 :
					((holdMode || toggleMode) ? 2 : 3)));
	        	clickCount = 0;
	        	return true;
	        }
        } else if( action == MotionEvent.ACTION_UP || ((action&6)>=6)) {
        	if ((touchDownPoint == null))
        		return false;

        	upTime = System.currentTimeMillis();
        	cancelMessage(8);
        	       	
        	if( !pushMode && !holdMode ) {
        		touched = false;
			
				touchDownPoint = null;

				if ( System.currentTimeMillis() - clickTime  > 200 ) clickCount = 0;
				else {
					clickCount++;
					if ( clickCount > 1 ) {
						for (ChangeListener l : changeListener) 
							l.onEvent(16, 1);
					
						clickCount = 0;
						clickTime = Long.MAX_VALUE;
						
						return true;
					}
				}
				
				refresh();
				// The touch counts as changed if the value moved or the position moved more than 2
				// steps.
				changed = (!toggleMode && (value!=valueAtDown || Math.abs(position-positionAtDown)>2));
				for (ChangeListener l : changeListener) l.onTouchStateChanged(false, (changed) ? 1 : 0);
			
	            return true;
        	}

        	releaseTime = System.currentTimeMillis();
        	clickCount = 0;
        	return true;
        } else {
        	clickCount = 0;
        	float turnX = event.getX(type)+offsetX, turnY = event.getY(type)+offsetY;

        	touched = !absoluteMode;  
       		int newPos;
			touchX = turnX - origin[0];
			touchY = turnY - origin[1];

        	position = -1;
			// Quadrants run clockwise from the top left: 0 is top left, 1 top right, 2 bottom
			// right, 3 bottom left, in screen coordinates where y grows downward.
			int quad = (touchX<centerX) ? ((touchY<centerX) ? 0 : 3) : ((touchY<centerX) ? 1 : 2);
			double angle = 
				Math.toDegrees((Math.atan((double)(centerX-touchX)/((double)(centerX-touchY)))));
			newPos = 90*quad;
		
			switch(quad) {
				case 0: newPos += (int)(90- angle); break;
				case 1: newPos += (int)(angle*-1); break; 
				case 2: newPos += (int)(90- angle); break;
				case 3: newPos += (int)(angle*-1); break;
			}	 		
			// This scales degrees to steps. With steps at 360 the factor is 1.
			position = (int)(newPos*(steps/360f));
        
        	if (touchDownPoint != null && (Math.abs((event.getX(type)-touchDownPoint.x)) > (density*(15))
        			|| Math.abs((event.getY(type)-touchDownPoint.y)) > (density*(15)))) 
        		cancelMessage(8);
			
			if ( previousPosition != position) {
				 // A move landing exactly on a multiple of 90 that jumps more than 10 steps is
				 // dropped, and previousPosition is left unchanged.
				 if (((position%90)==0) && Math.abs((previousPosition-position))>10)     {
					return true;
				} if (Math.abs((position-previousPosition))>=(steps - ((System.currentTimeMillis() - downTime) > 100 ? 
						20 : 4))) {
					previousPosition = position;
					return true;
				} else {
					changed = true;
				}
				
				if (previousPosition == position) return true;
				
				int dir = (previousPosition<position) ? 1 : -1;
				step = 0;
				if ( !absoluteMode ) {
					if ( dir < 0 ) {
						forwardCount = 0;
						// Reversing direction resets the opposite counter, and inverted flips the
						// sign.
						step = (++backwardCount>=1) ?  ((inverted) ? 1 : -1) : step;
					} else {
						backwardCount = 0;
						step = (++forwardCount>=1) ?  ((inverted) ? -1 : 1) : step;
					}
					
					if (relativeMode)  {
						relativePosition = position-startPosition;
						// This wraps relativePosition into 0..steps-1.
						if (relativePosition < 0) relativePosition += steps;
					}
					
					if (step!=0) {
						for (ChangeListener l : changeListener) l.onValueChanged(step);
						pendingSteps = 0;
					}
				} else {
					// Absolute mode maps angle to a triangle: 0 gives 0, 180 gives valueRange, and
					// it falls back to 0 at 360. Position 90 gives half of valueRange.
					step = (int)(((position<180) ? (position/180f) : (1f-(position-180)/180f)) * valueRange);
					for (ChangeListener l : changeListener) l.onValueChanged(inverted ? (int)((valueRange-step)) : step);
				} 
			
				previousPosition = position;
				refresh();
			}
             
            return true;        
       	}
	}
}
