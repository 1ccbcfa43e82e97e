/*
 * Single callback reporting a changed integer value with an id.
 */
package de.rennotro.android.widget.music;

public interface ValueListener {
	 void onValueChanged(int val, int id);
}
