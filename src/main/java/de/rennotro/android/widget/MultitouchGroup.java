/*
 * Declares a multitouch container subclass that adds no behavior: each of its three constructors
 * only passes its arguments to the matching superclass constructor.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MultitouchGroup extends MultitouchContainer {

	public MultitouchGroup(Context c){
		super(c);
	}
	
	public MultitouchGroup(Context c, AttributeSet attrs){
		super(c, attrs);
	}
	
	public MultitouchGroup(Context c, AttributeSet attrs, int defStyle){
		super(c, attrs, defStyle);
	}
}
