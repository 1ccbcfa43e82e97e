package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.MeasureHelper;
import de.rennotro.android.widget.MultitouchComponent;

/**
 * A potentiometer like widget.
 */

public final class Potentiometer extends MultitouchComponent {
	/**
	 * When true, the knob is drawn at value, which is measured from startPosition; when false it
	 * is drawn at the raw position.
	 */
	private boolean circular = true;
	
	private Shader gradient;
	
	private int outlineStrokeWidth;
	private int dotRadius;
	private int knobRadius = 8;
	
	/**
	 * Number of knob positions on the outer ring. Touch angles in degrees are scaled into this
	 * range, e.g. 270 degrees becomes 135.
	 */
	private int outerSteps = 180;
	private int halfSteps;
	
	private int innerSteps = 120;
	
	private int minimumWidth = 80;
	private int startPosition;
	private int position;
	private int value;
	
	private int reportedPosition;
	private int lastPosition;
	
	private int radius;
	
	private int indicatorOffset;
	private int tickIndex;
	
	private float touchX, touchY;
	
	private float[][] outerPoints;
	private float[][] innerPoints;
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public Potentiometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new RectF(6, 6, 70, 70);
		gradient = new RadialGradient(-120, -100, 260, 0xffbb8833, 0xff000000 , Shader.TileMode.CLAMP);
		initFromAttributes(attrs);
	}
	
	/**
	 * Applies attributes from the attribute-set to mappable properties. 
	 * 
	 * @param attrs AttributeSet extracted from the XML layout file.
	 */
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		// Both constructors call this, so the guard keeps a second pass from rebuilding the point
		// tables.
		if(initialized) return;
		
		super.initFromAttributes(attrs);
		
		String attrName;
		
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
			attrName = attrs.getAttributeName(i);
				// minWidth is read first as an integer, then as the part before a decimal point
				// ("80.5" gives 80). The attribute-int fallback with default 60 runs only if that
				// second parse throws. A value without a point, such as "80dp", keeps 80.
				if(attrName.equalsIgnoreCase("minWidth")){
					try {
						minimumWidth = Integer.valueOf(attrs.getAttributeValue(i));
					} catch (Exception e) {
						try{ if (attrs.getAttributeValue(i).indexOf(".") != -1) minimumWidth = Integer.valueOf(attrs.getAttributeValue(i).substring(0, attrs.getAttributeValue(i).indexOf(".")));
						
						}catch(Exception e1){ 
							minimumWidth = attrs.getAttributeIntValue(i, 60);
						}
					}
				} 	
		}
		Display dis = ((WindowManager)getContext().getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = dis.getWidth();
		screenHeight = dis.getHeight();
		
		// Scale is the longer screen side over 320. An 800 px side gives 2.5, so minWidth 80 gives
		// a 200 px square and radius 100.
		baseScale = Math.max(screenHeight, screenWidth) / 320f;
		
		radius = (int)(minimumWidth * baseScale) / 2;
		
		renderState = new MeasureHelper((int)(minimumWidth * baseScale), (int)(minimumWidth * baseScale));
		
		fillPaint.setARGB(255, 90, 90, 90);
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true); 
		
		// The integer division runs before scaling: 80 / 11 = 7, times 2.5 gives 17.
		knobRadius = (int)(minimumWidth / 11 * baseScale);
		
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent eve) {
		    	System.out.println(eve);
		    	
		    	eve.getAction();
		    	
		    	return true;
			}
	    });
		
		halfSteps = (int)(outerSteps / 2);
		
		strokePaint.setARGB(255, 40, 40, 40);
		
		// Both radii are computed in unscaled units and then scaled. With minWidth 80 the outer
		// ring uses 21 and the inner ring 41, each times baseScale.
		outerPoints = createCirclePoints((int)((int)((minimumWidth / 2) / 2 + 1) * baseScale), outerSteps);
		innerPoints = createCirclePoints((int)((int)((minimumWidth / 2) + 1) * baseScale), innerSteps);
		outlineStrokeWidth = (int)(3 * baseScale);
		dotRadius = (int)(4 * baseScale);
		indicatorOffset = (int)(4 * baseScale);
	}
	
	/**
	 * Returns x in row 0 and y in row 1, relative to the centre. An odd step count is reduced by
	 * one so the two halves can be swapped evenly. After the swap, index i lies at angle (i +
	 * steps/2) * 360 / steps, so index 0 is at the left and steps/2 at the right.
	 */
	float[][] createCirclePoints(int r, int steps){
		if(steps % 2 != 0) steps-=1;
		float radiansPerStep = (float)((2 * Math.PI)/(double)steps);
		 
		float[][] points = new float[2][steps];
		
		for(int i = -1; ++i < steps;){
			points[0][i] = (float)(r * Math.cos(radiansPerStep * i));
			points[1][i] = (float)(r * Math.sin(radiansPerStep * i));
		}
		// swap the two halves so the point list starts at the opposite side
		float[] f1 = new float[steps / 2];
		
		System.arraycopy(points[0], steps / 2, f1, 0, steps / 2);
		System.arraycopy(points[0], 0, points[0], steps / 2, steps / 2);
		System.arraycopy(f1, 0, points[0], 0, steps / 2);
		
		System.arraycopy(points[1], steps / 2, f1, 0, steps / 2);
		System.arraycopy(points[1], 0, points[1], steps / 2, steps / 2);
		System.arraycopy(f1, 0, points[1], 0, steps / 2);
		
		return points; 
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @see View
	 */
	
	public Potentiometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		new RectF(6, 6, 70, 70);
		gradient = new RadialGradient(-120, -100, 260, 0xffbb8833, 0xff000000 , Shader.TileMode.CLAMP);
		initFromAttributes(attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas){ 
		super.onDraw(canvas);
		
		// Clip bounds are read only while both are negative. The radius is then taken from the
		// clip width, which replaces the value set in initFromAttributes.
		if(clipRight < 0 && clipBottom < 0){
			canvas.getClipBounds(clipRect);
			clipRight = clipRect.right - 2;
			clipBottom = clipRect.bottom - 2;
			radius = (int)(clipRight / 2);
		}
		fillPaint.setARGB(255, 90, 90, 90);
		canvas.drawCircle(radius, radius, radius, fillPaint);
		strokePaint.setARGB(255, 40, 40, 40);
		strokePaint.setStrokeWidth(outlineStrokeWidth);
			strokePaint.setShader(gradient);
		canvas.drawCircle(radius, radius, (radius - dotRadius), strokePaint);
		strokePaint.setShader(null);
		
		fillPaint.setARGB(255, 40, 40, 40);
		// Draws every fourth inner point starting at tickIndex. With 120 points that is 30 dots.
		for(int i = tickIndex; i < innerSteps; i = i + 4){
			canvas.drawCircle(radius + innerPoints[0][i], radius + innerPoints[1][i], dotRadius, fillPaint);
		}
		
		strokePaint.setARGB(255, 0, 0, 0);
		strokePaint.setStrokeWidth(outlineStrokeWidth);
		canvas.drawCircle(radius, radius, radius + indicatorOffset, strokePaint);
		
			fillPaint.setARGB(255, 110, 60, 60);
			// tickIndex steps through 0..3 in the direction of movement, so the dot ring appears
			// to turn with the knob.
			if(position > lastPosition){
				tickIndex++;
				if( tickIndex > 3) tickIndex = 0;
			}else if(position < lastPosition){
				tickIndex--;
				if( tickIndex < 0) tickIndex = 3;
			}
			lastPosition = position;
			// An index outside outerPoints throws here, and the knob is then left out of this
			// frame.
			try{
				canvas.drawCircle(radius + outerPoints[0][(circular) ? value : position], radius + outerPoints[1][(circular) ? value : position], knobRadius, fillPaint);
			}catch(Exception e ){}
		
		fillPaint.setShader(null);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// renderState is created in initFromAttributes; once it exists, sizing is left to
		// MeasureHelper.
		if(renderState == null){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			float d = getResources().getDisplayMetrics().density;
			if(width < height){
				height = (int)(width * d);
			}else{
				width = (int)(height / d);
			}
			setMeasuredDimension(width, height);
		}else{
			renderState.measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(renderState.getMeasuredWidth(), renderState.getMeasuredHeight());
		}
	}
	
	@Override
	public boolean onTouch2(MotionEvent event, int index) {
		// The screen offset is fetched once, while its x is still negative. Touch coordinates are
		// compared against it, so they are in screen space.
		if(dataOffset[0] < 0) getLocationOnScreen(dataOffset); 
		if(event.getX(index) < dataOffset[0] || event.getX(index) > dataOffset[0] + getWidth() || 
				event.getY(index) < dataOffset[1] || event.getY(index) > (dataOffset[1] + (getHeight()))){ 
			
			
			touchX = event.getX(index) - dataOffset[0];
			touchY = event.getY(index) - dataOffset[1];
			
			position = -1;
			// quadrant of the touch point relative to the centre
			int q = (touchX < radius) ? (touchY < radius) ? 0 : 3 : (touchY < radius) ? 1 : 2;
			// If touchY equals radius, the double division yields an infinity and atan gives plus
			// or minus 90 degrees, with no exception. A touch straight above the centre gives 90
			// degrees.
			double p = Math.toDegrees(Math.atan((double)(radius - touchX) / (radius - touchY)));
			position = q * 90;
			
			switch(q){
				case 0:
					position+=(int)(90 - p);
					break;
				case 1:
					position+=(int)(p * -1);
					break;
				case 2:
					position+=(int)(90 - p);
					break;
				case 3:
					position+=(int)(p * -1);
					break;
			}
			
			// Maps 0..360 degrees onto outerSteps. With 180 steps, 90 degrees becomes 45.
			position = (int)(position *  (outerSteps / 360f));
			if(reportedPosition != position){
				
				if(circular) {
					// Wraps into 0..outerSteps-1. Position 10 with start 30 gives -20, stored as 160.
					value = position - startPosition;
					if(value < 0) value = outerSteps+value;
				}
				
				// Listeners get only the direction of the change, never how many steps were
				// jumped.
				for(ChangeListener cl : changeListener) cl.onValueChanged(((reportedPosition < position) ? 1 : -1));
				
				reportedPosition = position;
				invalidate();
			}
			return false;
		}else{
			// In the upper half, x across the width maps to 0..halfSteps from left to right. In
			// the lower half it runs from 90 at the right edge up to 179 toward the left edge, where
			// it wraps to 0. The literal 90 matches halfSteps only while outerSteps is 180.
			int position2 = (int)((event.getX(index) - dataOffset[0]) / (float)getWidth() * halfSteps);
			
			if((event.getY(index) - dataOffset[1]) > (getHeight()/2)){
				position = (halfSteps - position2 + 90) % outerSteps;
			}else position = position2;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP){
				for(ChangeListener cl : changeListener) cl.onTouchStateChanged((event.getAction() == MotionEvent.ACTION_DOWN), 0);
				
				// On press, startPosition is set so that value stays unchanged, so grabbing
				// the knob does not make it jump.
				if(circular && event.getAction() == MotionEvent.ACTION_DOWN){
					startPosition = position - value;
					if(startPosition < 0) startPosition = outerSteps + startPosition;
				}
			}
			
			if(reportedPosition != position){
				if(circular){
					// Right after a press this equals the previous value. Later moves shift it by
					// the same amount as position, wrapped into 0..outerSteps-1.
					value = position - startPosition;
					if(value < 0) value = outerSteps + value;
				}
				
				for(ChangeListener cl : changeListener) cl.onValueChanged((reportedPosition < position) ? 1 : -1);
				
				reportedPosition = position;
				invalidate();
				
			}
		}
		
		return true;
	}
	
}
