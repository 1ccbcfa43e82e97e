/*
 * Contract for a preference entry tied to a DOM Element, holding indexed byte values that can be
 * set or removed, plus flags, a name and an edit mode.
 */
package de.rennotro.android.widget.music;

import org.w3c.dom.Element;

public interface PreferenceNode { 
	
	public abstract int getCount();
	    
	public abstract void setValueAt(int pos, byte val);
	
	public abstract Element getXMLNode();
	
	public abstract void setXMLNode(Element elem);
	
	public abstract int getPreferenceFlags();

	public abstract void setPreferenceFlags(int type);

	public abstract String getNodeName();

	public abstract void removeAt(int position);
	
	public abstract void setEditMode(boolean mode);
}
