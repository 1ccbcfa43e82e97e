package de.rennotro.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;

import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.skin.SkinHost;

/**
 * An image based button carrying a transport type read from the
 * <code>transportType</code> attribute.
 */

public class TransportButton extends ImageButton implements SkinHost {
	private int transportType;
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */ 
	public TransportButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Applies attributes from the attribute-set to mappable properties. 
	 * 
	 * @param attrs AttributeSet extracted from the XML layout file.
	 */
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		// There is no initialized guard here. A null attrs leaves transportType unchanged.
		super.initFromAttributes(attrs);
		
		if(attrs != null){
			String attrName;
			
			for(int i = 0; i < attrs.getAttributeCount(); i++) {
				attrName = attrs.getAttributeName(i);
				
				
				if(attrName.equalsIgnoreCase("transportType")){
					try{
						// A non-integer value leaves transportType as it was, 0 if never set.
						transportType = Integer.parseInt(attrs.getAttributeValue(i));
					}catch(Exception e){}
				}
			}
		}
	}
	
	@Override
	public int getInt(int type){
		// Type 66 answers with the transportType attribute; all other types go to the superclass.
		if(type == 66) return transportType;
		return super.getInt(type);
	}

	@Override
	public String getObject(int type) {
		return null;
	}
}
