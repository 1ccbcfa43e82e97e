package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

import de.rennotro.android.widget.skin.SkinHost;

/**
 * A skinnable variant of {@link Fader}.
 */

public class SmallFader extends Fader implements SkinHost {

	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public SmallFader(Context context, AttributeSet attrs, int defStyle) {
		// SmallFader is concrete, so everything SkinHost requires is supplied by Fader or its
		// ancestors. All constructors pass straight through.
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor for inflation via code.
	 * @param ctx the Context this view is running in, through which it can access the current theme, resources, etc.
	 * @see View
	 */
	public SmallFader(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public SmallFader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
