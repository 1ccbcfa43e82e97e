/*
 * A handle view that, when pressed, makes its drag target visible. On API 11 and later, the target
 * and the handle fade in together from alpha 0 in steps every 20 ms, and the handle gets a 170 px
 * right margin. A press while the target is already visible only sets pendingShow, and the
 * matching release puts the margins back to 0. setDragTarget must be called before any press,
 * since target is dereferenced.
 */
package de.rennotro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class DragHandle extends MultitouchComponent {

	private FrameLayout.LayoutParams p;
	private View target;
	private boolean pressed, pendingShow;

	public void setDragTarget(View view) {
		this.target = view;
	}
	
	public DragHandle(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			screenWidth = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			// If this yields null or fails, onTouch2 fetches the params again on the first touch.
			p = (FrameLayout.LayoutParams)getLayoutParams();
		} catch (Exception e) {};
	}
	public DragHandle(Context context) {
		super(context);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouch2(MotionEvent e, int pointerIndex) {
		if (!enabled) return false;
		// A non-zero edge flag reports the handle as released to each listener, but the event is
		// still handled below.
		if (e.getEdgeFlags() != 0) {
			pressed = false;
			for (ChangeListener l : changeListener)
				l.onTouchStateChanged(pressed, 0);
		}
		int action = e.getAction() & MotionEvent.ACTION_MASK;
		if (p == null) p = ((FrameLayout.LayoutParams)getLayoutParams());
		if (action == MotionEvent.ACTION_DOWN || ((action & MotionEvent.ACTION_POINTER_1_DOWN) == MotionEvent.ACTION_POINTER_1_DOWN)) {
			pressed = true;
			if (target.getVisibility() == View.GONE) {
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					target.setAlpha(0); 
					target.setVisibility(View.VISIBLE);
					final Handler h = new Handler();
					p.setMargins(0, 0, 170, 0);
					setLayoutParams(p);
					setAlpha(0);
					h.post(new Runnable() {
						@Override
						public void run() {
							// The step is 0.1 below API 17 and 0.05 from 17 on, so the fade takes
							// about 10 or 20 frames of 20 ms.
							target.setAlpha(target.getAlpha() + (android.os.Build.VERSION.SDK_INT < 17 ? 0.1f : 0.05f));
							DragHandle.this.setAlpha(target.getAlpha());
							if (target.getAlpha() >= 1) DragHandle.this.setAlpha(1);
							else h.postDelayed(this, 20);
						}
					});
				} else {
					target.setVisibility(View.VISIBLE);
				}
				pendingShow = false;
			} else {
				pendingShow = true;
			}
		} else if (action == MotionEvent.ACTION_UP || ((action & MotionEvent.ACTION_POINTER_1_UP) == MotionEvent.ACTION_POINTER_1_UP)) {
			pressed = false;
			if (pendingShow) {
				try {
					p.setMargins(0,0,0,0);
					setLayoutParams(p);	
				} catch (Exception ex) { ex.printStackTrace(); }
				pendingShow = false;
			}
		}
		return true;
	}

	public DragHandle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
