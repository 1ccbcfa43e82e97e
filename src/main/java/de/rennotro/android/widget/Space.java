package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.SkinHost;

/**
 * A blank spacer component, for use in row/col-arranged layouts.
 * Used to create blank space.
 * 
 */
public class Space extends MultitouchComponent implements SkinHost {
	
	/**
	 * Constructor.
	 * @param context Context.
	 */
	public Space(Context context) {
		super(context);
		// getEditRect refills and returns this one Rect, so every constructor allocates it up
		// front.
		touchRect = new Rect();
		initialize();
	}
	
	/**
	 * Constructor.
	 * @param context Context.
	 * @param attrs AttributeSet.
	 */
	public Space(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchRect = new Rect();
		initialize();
	}
	
	/**
	 * Constructor.
	 * @param context Context.
	 * @param attrs AttributeSet.
	 * @param defStyle Default style.
	 */
	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchRect = new Rect();
		initialize();
	}
	
	@Override
	public boolean onTouch2(MotionEvent ev, int index) {
		// This compares the raw action, so only the first pointer's down notifies listeners. A
		// later pointer's down carries an index in the high bits and does not match.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			for (ChangeListener cl : changeListener)
				cl.onTouchStateChanged(true, MotionEvent.ACTION_DOWN);
		}
		// Always returns false, so the event is never consumed here.
		return false;
	}
	
	@Override
	public Rect getEditRect() {
		// Callers get the same instance on every call and should copy it if they keep it.
		if (touchRect == null)
			touchRect = new Rect();
		
		getLocalVisibleRect(touchRect);
		return touchRect;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas c) {
		drawEditFrame(c);
	}
	
	@Override
	public Object getObject(int what) {
		return null;
	}

	@Override
	public int getInt(int what) {
		return 0;
	}
}
