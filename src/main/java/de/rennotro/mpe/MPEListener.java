package de.rennotro.mpe;

/**
 * Receives the MIDI messages an {@link MPEGenerator} makes, one complete message per call.
 */
public interface MPEListener {
	void onMpeMessage(byte[] data);
}
