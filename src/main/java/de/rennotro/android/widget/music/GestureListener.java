/*
 * Callbacks for press and release with velocity, pointer moves with float coordinates and
 * pressure, and selection at a point.
 */
package de.rennotro.android.widget.music;

public interface GestureListener {
	
	public void onPressed(int val, int velocity, int id);
	
    public void onReleased(int val, int velocity, int id);
    
    public void onPointerMove(int flags, float x, float y, float pressure); 
    
    public void onSelect(int x, int y);
}
