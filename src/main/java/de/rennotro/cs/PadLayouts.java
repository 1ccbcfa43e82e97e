package de.rennotro.cs;

/**
 * Tables for the slider and pad layouts that EditableSubActivity and KeyboardActivity generate.
 */
public final class PadLayouts {

	/**
	 * Footages of the nine organ drawbars, lowest first. The sub-octaves (16', 5 1/3') and the
	 * off-octave drawbars (2 2/3', 1 3/5', 1 1/3') are the ones the layouts mark with mode bit 0x20.
	 */
	public static final String[] drawbarTitles = {"16'", "5 1/3'", "8'", "4'", "2 2/3'", "2'", "1 3/5'", "1 1/3'", "1'"};

	/**
	 * General MIDI drum notes, the most used sounds first: kick, snares, hi-hats, toms, cymbals,
	 * then the percussion from 58 up. It covers notes 35 to 81 once each.
	 */
	private static final int[] kit = {36, 38, 42, 46, 39, 37, 40, 44, 41, 43, 45, 47, 48, 50, 49, 51, 57, 53, 55, 52, 59, 54, 56, 35,
			58, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81};

	/**
	 * Drum pad notes as offsets from note 36, one row per drum map: 0 to 3 for grids of 3, 4, 6
	 * and 8 columns, 4 for 16 columns, 5 for 4x6 and 6 for 8x3. A row is indexed by pad cell (row
	 * * columns + column); the first eight cells hold the transport pads and are not read. The kit
	 * fills the grid from the bottom row up, left to right, so the kick sits bottom left. Cells
	 * past the grid, for taller grids, go on with the remaining notes; every row has 128 entries.
	 */
	public static final int[][] drumMaps = {drumMap(3, 3), drumMap(4, 4), drumMap(6, 6), drumMap(8, 8), drumMap(16, 8), drumMap(4, 6), drumMap(8, 3)};

	private PadLayouts() {}

	private static int[] drumMap(int cols, int rows) {
		int[] map = new int[128];
		int next = 0;
		for (int row = rows - 1; row >= 0; row--) {
			for (int col = 0; col < cols; col++) {
				if (row * cols + col >= 8) map[row * cols + col] = noteAt(next++) - 36;
			}
		}
		for (int cell = Math.max(8, cols * rows); cell < map.length; cell++) map[cell] = noteAt(next++) - 36;
		return map;
	}

	/**
	 * The kit, then notes 82 to 127, then 0 to 34, so every note comes once.
	 */
	private static int noteAt(int i) {
		if (i < kit.length) return kit[i];
		if (i < kit.length + 46) return 82 + i - kit.length;
		return (i - kit.length - 46) % 35;
	}
}
