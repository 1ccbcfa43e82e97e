package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link LevelMeter} variant for tablet layouts.
 */
public class TabletLevelMeter extends LevelMeter {
  
	/**
	 * Constructor for inflation via code.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @see View
	 */
	public TabletLevelMeter(Context context) {
		// Every constructor passes straight through to LevelMeter. The class adds no members.
		super(context);
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public TabletLevelMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */  
	public TabletLevelMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
};
