package de.rennotro.cs;

/**
 * Fixed tables the surfaces and controls share.
 */
public final class SurfaceHost {
	/** Pitch class names, C = 0. */
	public static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	private SurfaceHost() {
	}
}
