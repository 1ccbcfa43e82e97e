/*
 * Replacement written for this project, not the maker's library: de.rennotro.nmj can't be had, so
 * stubs/ holds a small working stand-in with only the types and members the app calls.
 */
package de.rennotro.nmj;

/**
 * Tells which channels have an open port.
 */
public class ChannelState {
	private static final ChannelState instance = new ChannelState();

	private ChannelState() {
	}

	public static ChannelState getInstance() {
		return instance;
	}

	/** direction 0 input, 1 output, -1 either. */
	public boolean isOpen(int direction, int channel) {
		MidiPortProvider provider = MidiPortProvider.peek();
		if (provider == null) return false;
		synchronized (provider) {
			return (direction != 1 && provider.inputs.containsKey(channel))
					|| (direction != 0 && provider.outputs.containsKey(channel));
		}
	}
}
