package de.rennotro.android.widget.music;

import de.rennotro.cs.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * A color wraper that holds or creates key-index to color mappings to <code>Keyboard</code>s. <br>
 * </p>
 */

public class ColorCode {

	private String name;
	private int id;
	private Element element;
	private ColorEntry[] colors;
	
	public ColorCode(int idx, Element elem, int checkID){
		id = idx;
		name = "Unnamed Colorcode";
		element = elem;
		
		// The "name" attribute wins. Otherwise the name is built from checkID, so checkID 0 gives
		// "User 1".
		name = (element.hasAttribute("name")) ? element.getAttribute("name") : "User "+ (checkID + 1); 
	}
	
	
	/**
	 * Appends a color to internal array.
	 * @param value color (rgb)
	 * @param key corresponding key position or velocity value
	 * @param blinkType blink flag value
	 */
	public void addColor(int value, int key, int blinkType){
		// The colors array must already exist, so call parseColors first. The entry fills the
		// first empty slot, and a full array drops it.
		ColorEntry ce = new ColorEntry(value, key, blinkType);
		
		int pos = 0;
		while(pos < colors.length){
			if(colors[pos] == null){
				colors[pos] = ce;
				break;
			}
			++pos;
		}
	}
	
	
	/**
	 * Parses the information passed at construction time.
	 */
	public void parseColors(){
		if(element == null) return;
		
		NodeList colorList = element.getElementsByTagName("color");
		
		// Skips re-parsing when the entry count is unchanged.
		if(colors != null && colors.length == colorList.getLength()) return;
		
		
		colors = new ColorEntry[colorList.getLength()];
		
		Element kEle;
		String def;
		int cnt = 0, key = 0;
		
		while(cnt < colorList.getLength()){
			kEle = (Element)colorList.item(cnt);
			def = kEle.getAttribute("value");
			
			// Parses the hex digits after the first "x". A value without an "x" is parsed whole.
			// Going through long lets values with the top bit set survive the cast to int as
			// negative numbers.
			int color = (int)Long.parseLong(def.substring(def.indexOf("x") + 1), 16);
			
			if(kEle.hasAttribute("velocity")){
				key = XmlUtils.getIntAttribute(kEle, "velocity");
			}
			
			int blinkType = 0;
			
			if(kEle.hasAttribute("flags")){
				blinkType = XmlUtils.getIntAttribute(kEle, "flags");
			}
			if(kEle.hasAttribute("blink")){
				if(kEle.getAttribute("blink").equalsIgnoreCase("true")){
					// blink flag
					blinkType |= 1;
				}
			}
			addColor(color, (kEle.hasAttribute("velocity") ? key : key), blinkType);
			
			// entries without a velocity attribute take consecutive positions
			++key;
			
			++cnt;
		}
	}
	
	
	@Override
	public String toString(){ 
		if(colors == null) if(element != null) parseColors();
		StringBuffer tS = new StringBuffer();
		tS.append("ColorCode id: " + id + ", name: " + name + "\n");
		for(int i = 0; i < colors.length; i++){
			// The mask prints the colour as unsigned hex.
			tS.append("   "+ Long.toHexString(colors[i].code & 0xffffffffl) + " " + colors[i].position +  " " + colors[i].flags);
			if(i < colors.length - 1) tS.append("\n");
		}
		return tS.toString();
	}

	
	/**
	 * Gets color value for given key position.
	 * 
	 * @param key
	 * @return Array containing color and flag value.
	 */
	public int[] colorsFor(int key){
		// Assumes positions ascend. A key below the first position falls through to the last
		// entry. The returned pair is the entry's own array, not a copy.
		if(colors.length == 0) return new int[]{0, 0};
		
		for (int j = 0; j < colors.length - 1; j++) {
			if(key >= colors[j].position && key < colors[j + 1].position) return colors[j].pair;
		}
		return colors[colors.length - 1].pair;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Private class to hold color code information for 
	 * <code>Keyboard</code> instances.
	 *
	 */
	private class ColorEntry {
		private int code, position, flags;
		private int[] pair = new int[2];
		
		/**
		 * Color creation with assignment of color code, key position, blink flag.
		 */
		private ColorEntry(int c, int p, int f){
			code = c;
			position = p;
			flags = f;
			pair[0] = c; pair[1] = f;
		}
	}
}
