/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

/**
 * Receives the MIDI that arrives on a MidiInput, one message per call.
 */
public interface MidiInputCallback {
	/**
	 * @param port the channel the message came in on
	 * @param status the message's first byte, 0 to 255
	 * @param data the message; each callback gets its own copy
	 * @param deltaTime milliseconds since the previous message on this port
	 */
	void onMidiInput(int port, int status, byte[] data, long deltaTime);
}
