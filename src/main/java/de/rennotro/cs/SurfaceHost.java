package de.rennotro.cs;

/**
 * Fixed tables the surfaces and controls share.
 */
public final class SurfaceHost {
	/** Pitch class names, C = 0. */
	public static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
	/** MIDI message types by status nibble: 8 and 9 give 0, then 10 to 14 give 1 to 5. */
	public static final String[] messageTypes = {"Note", "PAft", "CC", "PC", "CAft", "PB"};
	/** Send modes of a MIDI map button: 0 push, 1 toggle, 2 once. */
	public static final String[] buttonModes = {"Push", "Togl", "Once"};
	/** The fields of an RPN or NRPN assignment, one per channel label. */
	public static final String[] channelParams = {"Ch", "MSB", "LSB", "Value"};
	/** The second label row of an NRPN assignment. */
	public static final String[] nrpnLabels = {"NRPN", "", "", ""};

	private SurfaceHost() {
	}
}
