/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receiving side of a channel. Every message that arrives goes to each callback added with
 * addInputListener, then to each output linked with connect (MIDI thru).
 */
public abstract class MidiInput extends MidiPort {
	private final CopyOnWriteArrayList<MidiInputCallback> callbacks = new CopyOnWriteArrayList<MidiInputCallback>();
	private final CopyOnWriteArrayList<MidiOutput> thru = new CopyOnWriteArrayList<MidiOutput>();
	private long lastTime = System.currentTimeMillis();

	protected MidiInput(int port) {
		super(port);
	}

	public void addInputListener(MidiInputCallback callback) {
		callbacks.addIfAbsent(callback);
	}

	public void removeInputListener(MidiInputCallback callback) {
		callbacks.remove(callback);
	}

	/** Links (on) or unlinks this input to an output, so what arrives here is also sent there. */
	public void connect(MidiOutput output, boolean on) {
		if (on) thru.addIfAbsent(output);
		else thru.remove(output);
	}

	/** Hands one received message on; a callback's exception doesn't stop the others. */
	protected void deliver(byte[] data) {
		if (data.length == 0 || status == 0) return;
		status = 2;
		long now = System.currentTimeMillis();
		long delta = now - lastTime;
		lastTime = now;
		for (MidiInputCallback callback : callbacks) {
			try {
				callback.onMidiInput(port, data[0] & 0xFF, data.clone(), delta);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		for (MidiOutput output : thru) {
			try {
				output.send(data.clone());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
