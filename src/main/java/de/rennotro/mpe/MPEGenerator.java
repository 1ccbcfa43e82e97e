package de.rennotro.mpe;

import android.view.MotionEvent;

import java.util.Vector;

/**
 * Turns the touches of a keyboard into MPE (MIDI Polyphonic Expression) messages: every held
 * note gets a member channel of its own, which carries its pitch bend, slide controller and
 * pressure.
 */
public interface MPEGenerator {

	/**
	 * Feeds one touch event. keyData holds note, state (2 first finger down, 3 further finger
	 * down, 4 move), x, y, velocity (-1 on moves), octave width, key width, key height and touch
	 * offset, in view pixels. With keyData null the finger pointerId is up, or every finger
	 * when pointerId is -1. A down takes its finger from touch.
	 * @return the touch rectangles of all held notes
	 */
	Vector<MPE.MPERect> update(int[] keyData, MPE.MPERect touch, int pointerId);

	/**
	 * The touch of pointer index pointerIndex in view coordinates (screen position less
	 * screenOffset). radiusPx is the contact size that counts as full pressure.
	 */
	MPE.MPERect getTouchPoint(MotionEvent ev, int pointerIndex, int[] screenOffset, int radiusPx, int viewId);

	/** Incoming MIDI: RPN 0 on a member channel sets the bend range, RPN 6 on the master channel the zone size. */
	void processData(byte[] data);

	/** Sends a message of the app's own, such as the bend range, to the output. */
	void sendMessage(byte[] msg);
}
