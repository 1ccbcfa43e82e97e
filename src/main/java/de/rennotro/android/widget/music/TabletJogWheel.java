package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.rennotro.android.widget.MeasureHelper;

/**
 * A circular virtual jog wheel sized for large screens.
 */
public class TabletJogWheel extends JogShuttle {
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public TabletJogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		// Guards against a second pass when both a constructor and a subclass call this.
		if(initialized) return;
		
		super.initFromAttributes(attrs);
		
		// Only screens with a side over 1000 px override the size. Smaller screens keep the
		// superclass values.
		if (screenWidth > 1000 || screenHeight > 1000) {
			if (density > 1.0f) {
				preferredWidth = 120;
				baseScale = 1.2f;
				ringStrokeWidth = 8;
				halfRingStrokeWidth = 4;
			}else{
				preferredWidth = 120;
				baseScale = 1.6f;
				ringStrokeWidth = 10;
				halfRingStrokeWidth = 5;
			}
		}
		
		// 120 * 1.6 = 192, giving a radius of 96.
		radius = (int)(preferredWidth * baseScale) / 2;
		renderState = new MeasureHelper((int)(preferredWidth * baseScale), (int)(preferredWidth * baseScale));
		
		fillPaint.setARGB(255, 90, 90, 90);
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true); 
		
		// Integer division first. At density 1 or below: 120 / 10 * 1.6 = 19. Above it: 120 / 12 *
		// 1.2 = 12.
		dotSize = (int)(preferredWidth / (density > 1.0f ? 12 : 10) * baseScale);
		
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent eve) {
		    	System.out.println(eve);
		    	
				eve.getAction();
				
		    	return true;
			}
		});
		
		outerDotOffsets = computeDotOffsets((int)(((preferredWidth / 2) / 2 - 1) * baseScale), channelRange);
		innerDotOffsets = computeDotOffsets((int)(((preferredWidth / 2) + 1) * baseScale), triCount);
		
		thinStrokeWidth = (int)(3 * baseScale);
		dotRadius = (int)(2 * baseScale);
		ringOffset = (int)(4 * baseScale);
		// These two are multiplied by density last, after the branch above has set them. The dot
		// offsets above use baseScale only.
		ringStrokeWidth*=density;
		halfRingStrokeWidth*=density;
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public TabletJogWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
