package de.rennotro.android.widget;

/**
 * Receives what a control reports: its value (a new value or a step), presses and releases, and
 * events such as 16 for a double tap, 8 for a long click or an arrow index.
 */
public interface ChangeListener {

	void onValueChanged(int value);

	/**
	 * @param pressed true on press, false on release
	 * @param flags bit 0 value changed since the press, bit 1 press not on the knob, 0x10|n speed
	 */
	void onTouchStateChanged(boolean pressed, int flags);

	void onEvent(int event, int value);
}
