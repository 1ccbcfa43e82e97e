/*
 * Single callback receiving a tick with a type and a value.
 */
package de.rennotro.android.widget.music;

public interface TickListener { 
	
    public void onTick(int type, int val);
}
