package de.rennotro.android.widget;

/**
 * Receives the values of buttons: 1 pressed, 0 released, and for lockable buttons 17 locked by a
 * double tap, 273 locked by sliding out and 16 unlocked. Also holds the built-in scales, each a
 * list of steps above the root.
 */
public interface ControlListener {

	String[] scaleNames = {"Chromatic", "Major", "Natural Minor", "Harmonic Minor", "Melodic Minor",
			"Dorian", "Phrygian", "Lydian", "Mixolydian", "Locrian", "Whole Tone", "Blues",
			"Major Pentatonic", "Minor Pentatonic", "Diminished", "Hungarian Minor"};

	int[][] scaleSteps = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 2, 4, 5, 7, 9, 11},
			{0, 2, 3, 5, 7, 8, 10}, {0, 2, 3, 5, 7, 8, 11}, {0, 2, 3, 5, 7, 9, 11},
			{0, 2, 3, 5, 7, 9, 10}, {0, 1, 3, 5, 7, 8, 10}, {0, 2, 4, 6, 7, 9, 11},
			{0, 2, 4, 5, 7, 9, 10}, {0, 1, 3, 5, 6, 8, 10}, {0, 2, 4, 6, 8, 10}, {0, 3, 5, 6, 7, 10},
			{0, 2, 4, 7, 9}, {0, 3, 5, 7, 10}, {0, 2, 3, 5, 6, 8, 9, 11}, {0, 2, 3, 6, 7, 8, 11}};

	/**
	 * @param id view id of the button
	 * @param value the button's new value
	 * @return true if the value was handled
	 */
	boolean onControlChanged(int id, int value);
}
