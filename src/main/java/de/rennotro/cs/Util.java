package de.rennotro.cs;

/**
 * Response curves of the controls.
 */
public final class Util {

	/**
	 * Maps 0..1 onto 0..1 slowly at first and steeper towards 1 (the square), so short runs of
	 * steps stay fine and long runs speed up. Values outside 0..1 are held at the ends.
	 */
	public static float curve(float x) {
		x = Math.max(0f, Math.min(1f, x));
		return x * x;
	}

	private Util() {
	}
}
