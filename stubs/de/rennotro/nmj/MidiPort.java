/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

/**
 * One open direction of a channel. getStatus gives 0 once closed, 1 while open and 2 once MIDI has
 * passed; StateFlags.toIndicatorState turns that into a state indicator value.
 */
public abstract class MidiPort {
	protected final int port;
	protected volatile int status = 1;
	protected MidiListener listener;

	protected MidiPort(int port) {
		this.port = port;
	}

	/** The channel number, with bit 0x10000 for a device of Android's MIDI service. */
	public int getPort() {
		return port;
	}

	public int getStatus() {
		return status;
	}

	public void setListener(MidiListener listener) {
		this.listener = listener;
	}

	/** Closes the port; opening the channel again gives a new port. */
	public void close(MidiListener listener) {
		status = 0;
		this.listener = null;
		release();
	}

	/** Frees what the port holds (socket, thread). */
	protected abstract void release();
}
