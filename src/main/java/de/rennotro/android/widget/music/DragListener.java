/*
 * Callbacks for a drag: start and end carry flags, coordinates and an id.
 */
package de.rennotro.android.widget.music;

public interface DragListener {
	
	public void onDragStart(int flags, int x, int y, int id);
	
	public void onDragEnd(int flags, int x, int y, int id);
    
    public void onDrag(int x, int y, int id); 
}
