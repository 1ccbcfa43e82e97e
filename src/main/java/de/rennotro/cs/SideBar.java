/*
 * Detects a rightward swipe and hides the bar. handleSwipe records the x position of a down event
 * and, on an up event for the same pointer index, calls hide when the finger moved right far
 * enough. hide collapses the bar and clears the margins of the handle view found through the
 * parent.
 */
package de.rennotro.cs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SideBar extends LinearLayout {
    private int downX;
    /**
     * This stays 1 unless the two-argument constructor reads the display density.
     */
    private float density = 1f;
    
    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);  
    }
    

    public SideBar(Context context) {
        super(context);   
    }
    
    public void handleSwipe(MotionEvent evt, int pointer) {

        int actionCode = evt.getAction()&0xff;
        
    	if(actionCode == 0 || (actionCode&5) == 5 ) downX = (int)evt.getX(pointer);
    	if(actionCode == 1 || (actionCode&6) == 6 ) {
    		// The threshold is 30 scaled by density, so with density 2 the move must exceed 60
    		// pixels.
    		if(evt.getX(pointer) > downX && (evt.getX(pointer)-downX) > (density*30) ) hide();
    	}
    	
    }
    
    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        try {
	    	density = context.getResources().getDisplayMetrics().density;
        } catch(Exception e) {}
    
    }

    public void hide() {
    	try {
    		setVisibility(View.GONE);
    		View h = (View)getParent();
    		h = h.findViewById(ViewIds.handle);
    		FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams)h.getLayoutParams());
    		lp.setMargins(0,0,0,0);
    		h.setLayoutParams(lp);
    	} catch(Exception e) {}
    }
}
